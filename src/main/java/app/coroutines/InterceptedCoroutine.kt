// The continuation base classes are internal to the standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Same state machine as UninterceptedCoroutine, but it keeps the given context for interception.
 */
internal class InterceptedCoroutine(
    completion: Continuation<Any?>,
    coroutineContext: CoroutineContext,
    private val block: Function2<Any?, Continuation<Any?>, Any?>,
    private val receiver: Any?
) : ContinuationImpl(completion, coroutineContext) {
    private var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
            0 -> {
                // Advanced before invoking the block so its later resume lands in branch 1.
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
