// The continuation base classes are internal to the standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Used for a non-empty context, which ContinuationImpl keeps for interception; the result or
 * exception goes on to completion.
 */
internal class InterceptedCompletion(
    completion: Continuation<Any?>,
    coroutineContext: CoroutineContext
) : ContinuationImpl(completion, coroutineContext) {
    override fun invokeSuspend(result: Result<Any?>): Any? =
        result.getOrThrow()
}
