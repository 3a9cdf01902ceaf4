/*
 * Pins down awaitClose inside produce: its block runs when the channel is closed from within or
 * the producer is cancelled, and any other coroutine calling it fails.
 */
package producer

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class AwaitCloseTest {
    @Test
    fun blockRunsWhenTheChannelClosesOrIsCancelled() = runBlocking {
        val events = mutableListOf<String>()
        val closed = produce<Int> {
            send(1)
            launch { close() }
            awaitClose { events.add("closed") }
        }
        assertEquals(listOf(1), closed.toList())
        val waiting = CompletableDeferred<Unit>()
        val cancelled = launch {
            produce<Int> {
                // Signals that the producer body has started; cancelled before that, it would
                // never reach awaitClose and its block would not run.
                waiting.complete(Unit)
                awaitClose { events.add("cancelled") }
            }
        }
        waiting.await()
        // cancelAndJoin also waits for the producer, a child of this job, so its entry is recorded
        // before the check.
        cancelled.cancelAndJoin()
        assertEquals(listOf("closed", "cancelled"), events)
    }

    @Test
    fun refusedOutsideTheProducersOwnCoroutine() = runBlocking {
        var failure: Throwable? = null
        val channel = produce<Int> {
            launch {
                try {
                    awaitClose()
                } catch (e: IllegalStateException) {
                    failure = e
                }
            }.join()
        }
        channel.toList()
        assertTrue(failure?.message!!.contains("producer context"))
    }
}
