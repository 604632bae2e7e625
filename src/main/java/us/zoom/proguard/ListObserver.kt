package us.zoom.proguard

/** Told by ZmObservableList about each change, after it happened. */
interface ListObserver<E> {
    fun onAdded(element: E)
    fun onAdded(elements: Collection<E>)
    fun onRemoved(element: E)
    fun onRemoved(elements: Collection<E>)
    fun onClear()
    fun onSizeChanged()
}
