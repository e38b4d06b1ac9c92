/*
 * Checks that one name yields the same producer until close(), and a new producer after it.
 */
package net.ixratro.jkmq.mqmgr.kafka

import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class KafkaProducerFactoryTest {

    @Test
    fun sharesOneProducerPerNameUntilClosed() {
        val producer = KafkaProducerFactory.getKafkaProducer()
        assertSame(producer, KafkaProducerFactory.getKafkaProducer("default"))
        KafkaProducerFactory.close()
        assertNotSame(producer, KafkaProducerFactory.getKafkaProducer())
    }
}
