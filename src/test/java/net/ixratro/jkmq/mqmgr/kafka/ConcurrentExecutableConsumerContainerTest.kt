/*
 * Runs containers against the embedded broker and checks three things: that poll() merges the
 * records of all consumers, that subscribe() reaches each consumer, and that close() during
 * polling closes each consumer and ends its poll thread.
 */
package net.ixratro.jkmq.mqmgr.kafka

import java.time.Duration

import org.apache.kafka.clients.consumer.ConsumerRecord
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

/**
 * The timeout covers the loops that wait on the broker, such as the wait for partition assignment.
 */
@Timeout(120)
class ConcurrentExecutableConsumerContainerTest {

    companion object {
        @BeforeAll
        @JvmStatic
        fun startBroker() = EmbeddedBroker.start()
    }

    @Test
    fun pollMergesTheRecordsOfEveryConsumer() {
        val container = KafkaConsumerFactory.getKafkaConsumerContainer()
        container.subscribe(listOf("merged"))
        // Polls until every consumer has partitions, so the group is balanced before any message
        // is sent.
        while (container.any { it.assignment().isEmpty() })
            container.poll(Duration.ofMillis(100))
        val keys = (1..8).map { "key$it" }
        for (key in keys)
            // Each message uses itself as the key, so the eight records spread over the topic's
            // partitions.
            KafkaMqManager().sendMq("merged", key, key).get()
        val records = mutableListOf<ConsumerRecord<String, Any>>()
        while (records.size < keys.size)
            records += container.poll(Duration.ofMillis(100))
        // Sorted because the order across partitions is not fixed. Sorting "key1".."key8" as
        // strings gives the sent order.
        assertEquals(keys, records.map { it.value() }.sortedBy { it as String })
        val partitions = records.map { it.partition() }.toSet()
        for (consumer in container)
            // Every consumer must own a partition that received a record, so the merged result
            // really came from all of them.
            assertTrue(consumer.assignment().any { it.partition() in partitions })
        container.close()
    }

    @Test
    fun subscribeReachesEveryConsumer() {
        val container = KafkaConsumerFactory.getKafkaConsumerContainer()
        container.subscribe(listOf("fanout"))
        for (consumer in container)
            assertEquals(setOf("fanout"), consumer.subscription())
        container.close()
    }

    @Test
    fun closeWhilePollingClosesEveryConsumerAndEndsItsThread() {
        val pollThreads = { Thread.getAllStackTraces().keys.filter { it.name == "kafka-consumer-poll" }.toSet() }
        val before = pollThreads()
        val container = KafkaConsumerFactory.getKafkaConsumerContainer()
        container.subscribe(listOf("closing"))
        container.startPoll()
        // One poll thread is expected per consumer, each named "kafka-consumer-poll".
        assertEquals(before.size + container.size, pollThreads().size)
        // Lets the threads enter poll(), so the subscribe and close calls that follow must wake
        // them.
        Thread.sleep(500)
        container.subscribe(listOf("closing", "reopening"))
        container.close()
        assertEquals(before, pollThreads())
        for (consumer in container)
            // A closed KafkaConsumer throws IllegalStateException on subscription().
            assertThrows(IllegalStateException::class.java) { consumer.subscription() }
    }
}
