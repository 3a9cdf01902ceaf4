/*
 * Suspends a channel producer until its channel closes or it is cancelled, then runs block in
 * either case.
 */
package producer

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

@ExperimentalCoroutinesApi
public suspend inline fun ProducerScope<*>.awaitClose(noinline block: () -> Unit = {}) {
    // Rejects callers whose Job is not the producer itself, such as child coroutines.
    check(kotlin.coroutines.coroutineContext[Job] === this@awaitClose) {
        "awaitClose() can only be invoked from the producer context"
    }
    try {
        suspendCancellableCoroutine<Unit> { cont ->
            invokeOnClose {
                cont.resume(Unit)
            }
        }
    } finally {
        block()
    }
}
