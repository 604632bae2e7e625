package utils

import java.util.concurrent.CopyOnWriteArrayList

/** The meeting's joined participants: a list that may be read while another thread changes it. */
class CollectionsJoined<T> : CopyOnWriteArrayList<T>()
