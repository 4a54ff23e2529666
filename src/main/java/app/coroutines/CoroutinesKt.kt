// The continuation base classes and debug probes are internal to the standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

/**
 * Only ContinuationImpl has an interceptor to apply; any other continuation is returned as is.
 */
internal fun <T> Continuation<T>.intercepted(): Continuation<T> =
    (this as? ContinuationImpl)?.intercepted() ?: this

/**
 * Creates a coroutine that runs this block with [receiver] and reports to [completion].
 */
@Suppress("UNCHECKED_CAST")
internal fun Function2<Any?, Continuation<Any?>, Any?>.createCoroutine(
    receiver: Any?,
    completion: Continuation<Any?>
): Continuation<Unit> {
    // Probes are notified once, before wrapping, so every path below completes through the probed
    // continuation.
    val probeCompletion = probeCoroutineCreated(completion)
    // Compiled suspend lambdas build their own state machine; other function objects need a
    // wrapper.
    return if (this is BaseContinuationImpl) {
        create(receiver, probeCompletion)
    } else {
        val coroutineContext = probeCompletion.context
        // An empty context has no interceptor, so the restricted base class suffices.
        if (coroutineContext === EmptyCoroutineContext) {
            UninterceptedCoroutine(probeCompletion, this, receiver)
        } else {
            InterceptedCoroutine(probeCompletion, coroutineContext, this, receiver)
        }
    }
}

@Suppress("UNCHECKED_CAST")
private fun wrapIntercepted(completion: Continuation<Any?>): Continuation<Any?> =
    completion.context.let { coroutineContext ->
        if (coroutineContext === EmptyCoroutineContext) {
            UninterceptedCompletion(completion)
        } else {
            InterceptedCompletion(completion, coroutineContext)
        }
    }

/**
 * Invokes this block with [receiver], handing it [completion] wrapped in a continuation.
 */
@Suppress("UNCHECKED_CAST")
internal fun Function2<Any?, Continuation<Any?>, Any?>.invokeBlock(
    receiver: Any?,
    completion: Continuation<Any?>
): Any? =
    invoke(receiver, wrapIntercepted(probeCoroutineCreated(completion)))
