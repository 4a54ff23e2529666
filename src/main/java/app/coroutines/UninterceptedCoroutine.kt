// The continuation base classes are internal to the standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl

/**
 * First resume starts the block, second returns its result, and any later resume throws.
 */
internal class UninterceptedCoroutine(
    completion: Continuation<Any?>,
    private val block: Function2<Any?, Continuation<Any?>, Any?>,
    private val receiver: Any?
) : RestrictedContinuationImpl(completion) {
    private var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
            0 -> {
                // Set before the call so a resume during the block reaches the result branch.
                label = 1
                result.getOrThrow() // just rethrow exceptions
                block(receiver, this)
            }
            1 -> {
                label = 2
                result.getOrThrow() // the result of the suspended block
            }
            else -> error("This coroutine had already completed")
        }
}
