/*
 * Tests KafkaMqManager against the embedded broker: each subscriber receives exactly its own
 * topic's messages, in order, and an oversized message fails through the returned future.
 */
package net.ixratro.jkmq.mqmgr.kafka

import java.util.concurrent.ExecutionException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

import org.apache.kafka.common.errors.RecordTooLargeException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class KafkaMqManagerTest {

    @Test
    fun eachSubscriberGetsOnlyItsOwnTopic() {
        EmbeddedBroker.start()
        val mq = KafkaMqManager()
        val sent = mapOf("orders" to listOf(mapOf("id" to 1, "items" to listOf("a", "b")), listOf(1, 2, 3)), "users" to listOf(mapOf("name" to "ann")))
        val received = sent.mapValues { LinkedBlockingQueue<Any>() }
        for ((topic, queue) in received)
            mq.subscribeMq(topic) { queue.add(it) }
        for ((topic, messages) in sent)
            for (msg in messages)
                mq.sendMq(topic, msg, topic).get(30, SECONDS)
        for ((topic, messages) in sent) {
            // Waits up to 60 s for each message and compares them in send order. A timeout yields
            // null, which fails the comparison.
            assertEquals(messages, messages.map { received.getValue(topic).poll(60, SECONDS) })
            // Checks that no extra message, such as one from the other topic, arrives within one
            // second.
            assertNull(received.getValue(topic).poll(1, SECONDS))
        }
    }

    @Test
    fun sendOverMaxRequestSizeCompletesExceptionally() {
        EmbeddedBroker.start()
        // 2 shl 20 is 2,097,152 bytes, which the test expects to exceed the producer's maximum
        // request size.
        val future = KafkaMqManager().sendMq("large", ByteArray(2 shl 20), "large")
        // The failure arrives through the future, not as an exception from sendMq.
        val error = assertThrows(ExecutionException::class.java) { future.get(30, SECONDS) }
        assertInstanceOf(RecordTooLargeException::class.java, error.cause)
    }
}
