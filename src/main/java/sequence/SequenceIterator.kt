/*
 * Walks a chain lazily: the first element comes from the generator's initial value, each later one
 * is derived from the previous element, and a null result ends the iteration. Both hasNext and
 * next compute on demand while the state is negative, and next sets it negative again.
 */
package sequence

import java.lang.reflect.Type
import java.util.NoSuchElementException

class SequenceIterator(coroutine: Generator<Any?>) : Iterator<Any> {
    val generator: Generator<Any?>
    var state = STATE_NOT_READY
    var current: Any? = null

    init {
        generator = coroutine
    }

    override fun hasNext(): Boolean {
        if (state < 0) {
            computeNext()
        }

        return state == STATE_DONE_WITH_VALUE
    }

    override fun next(): Any {
        if (state < 0) {
            computeNext()
        }
        if (state == STATE_DONE_WITHOUT_VALUE) {
            throw NoSuchElementException()
        }
        val result = current as Any
        state = STATE_GET_NEXT
        return result
    }

    fun computeNext() {
        current = if (state == STATE_NOT_READY) {
            (generator.initialValue as androidx.activity.e_2).d as Type
        } else {
            kotlin.reflect.f_2.k.e(current!!)
        }
        // Once done without a value, the state stays non-negative, so nothing is computed again
        // and hasNext keeps returning false.
        state = if (current == null) STATE_DONE_WITHOUT_VALUE else STATE_DONE_WITH_VALUE
    }

    companion object {
        private const val STATE_NOT_READY = -2
        // The next element has to be computed on the following access
        private const val STATE_GET_NEXT = -1
        private const val STATE_DONE_WITHOUT_VALUE = 0
        private const val STATE_DONE_WITH_VALUE = 1
    }
}
