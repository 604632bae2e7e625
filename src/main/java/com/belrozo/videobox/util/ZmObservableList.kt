/*
 * Keeps an ArrayList whose overridden mutators report each change that succeeds to the registered
 * ListObserver instances. Each notification calls a content callback (onAdded, onRemoved or
 * onClear) and then onSizeChanged, observer by observer. Overrides that return Boolean notify only
 * when the list actually changed. Bulk removals work out the departing values before the list is
 * mutated.
 */
package com.belrozo.videobox.util

import us.zoom.proguard.ListObserver

// ArrayList that notifies its observers of every addition, removal and size change.
class ZmObservableList<E> : ArrayList<E>() {

    /**
     * A HashSet, so registering the same observer twice still yields one callback, and callback
     * order is not registration order. An observer that calls addObserver or removeObserver inside
     * a callback makes the set's iterator throw ConcurrentModificationException.
     */
    private val observers = HashSet<ListObserver<E>>()

    private inline fun forEachObserver(block: (ListObserver<E>) -> Unit) {
        for (item in observers) {
            block(item)
        }
    }

    /**
     * Returns its receiver unchanged, so each override still reports whether the list changed, and
     * runs the block only on true. For example, addAll(emptyList()) returns false and notifies no
     * one.
     */
    private inline fun Boolean.runIfTrue(block: () -> Unit): Boolean {
        if (this) block()
        return this
    }

    /**
     * This overload returns Unit, so observers are notified whenever super.add returns. An
     * out-of-range index throws first, and then no observer is called.
     */
    override fun add(index: Int, element: E) {
        super.add(index, element).let {
            forEachObserver {
                it.onAdded(element)
                it.onSizeChanged()
            }
        }
    }

    override fun add(element: E) =
        super.add(element).runIfTrue {
            forEachObserver {
                it.onAdded(element)
                it.onSizeChanged()
            }
        }

    override fun addAll(index: Int, elements: Collection<E>) =
        super.addAll(index, elements).runIfTrue {
            forEachObserver {
                it.onAdded(elements)
                it.onSizeChanged()
            }
        }

    override fun addAll(elements: Collection<E>) =
        super.addAll(elements).runIfTrue {
            forEachObserver {
                it.onAdded(elements)
                it.onSizeChanged()
            }
        }

    fun addObserver(observer: ListObserver<E>) {
        observers.add(observer)
    }

    /**
     * Notifies even when the list was already empty, unlike the Boolean-returning overrides.
     */
    override fun clear() {
        super.clear().let {
            forEachObserver {
                it.onClear()
                it.onSizeChanged()
            }
        }
    }

    override val size: Int
        get() = super.size

    /**
     * Observers receive the stored element taken out of the list, not an index. An invalid index
     * throws before any notification.
     */
    override fun removeAt(index: Int): E {
        return super.removeAt(index).also { removed ->
            forEachObserver {
                it.onRemoved(removed)
                it.onSizeChanged()
            }
        }
    }

    /**
     * Observers receive the argument, not the stored instance it equalled. Nothing is reported
     * when no equal element was found.
     */
    override fun remove(element: E) =
        super.remove(element).runIfTrue {
            forEachObserver {
                it.onRemoved(element)
                it.onSizeChanged()
            }
        }

    override fun removeAll(elements: Collection<E>): Boolean {
        // Collected before removal because contains() is false for these values afterwards; each
        // copy that leaves the list is listed once.
        val removing = elements.toSet()
        val elementsToBeRemoved = ArrayList<E>()
        for (value in this) {
            if (value in removing) {
                elementsToBeRemoved.add(value)
            }
        }
        // Example: for list [a, b, a] and elements [a], observers get [a, a] and the list becomes
        // [b].
        return super.removeAll(removing).runIfTrue {
            forEachObserver {
                it.onRemoved(elementsToBeRemoved)
                it.onSizeChanged()
            }
        }
    }

    fun removeObserver(observer: ListObserver<E>) {
        observers.remove(observer)
    }

    override fun retainAll(elements: Collection<E>): Boolean {
        // Built before super.retainAll changes the list; the values that leave it are what
        // onRemoved receives.
        val retaining = elements.toSet()
        val removedValues = ArrayList<E>()
        for (value in this) {
            if (value !in retaining) {
                removedValues.add(value)
            }
        }
        // Example: for list [a, b, c] and elements [b], observers get [a, c] and the list becomes
        // [b].
        return super.retainAll(retaining).runIfTrue {
            forEachObserver {
                it.onRemoved(removedValues)
                it.onSizeChanged()
            }
        }
    }
}
