/*
 * Adapts a Boolean lambda into a LiveData Observer. Equality and hashing use the wrapped function,
 * so two wrappers around the same function object compare equal and share a hash code.
 */
package com.belrozo.videobox.view.mm

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class FunctionObserver(
    private val function: (Boolean) -> Unit
) : Observer<Boolean>, FunctionAdapter {

    override fun getFunctionDelegate(): Function<*> = function

    override fun equals(other: Any?): Boolean {
        return other is Observer<*> &&
            other is FunctionAdapter &&
            getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }

    override fun onChanged(value: Boolean) {
        function(value)
    }
}
