package utils

import java.util.concurrent.CopyOnWriteArrayList

/** The participants on the grid's current page: a list that may be read while another thread changes it. */
class CollectionsActive<T> : CopyOnWriteArrayList<T>()
