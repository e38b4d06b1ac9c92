/*
 * Serializes a nested map with FstValueSerializer and checks that FstValueDeserializer gives back
 * an equal value.
 */
package net.ixratro.jkmq.mqmgr.kafka.serialization

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FstValueSerializerTest {

    @Test
    fun roundTripsANestedValue() {
        val value = mapOf("list" to listOf(1, 2L, "three"), "map" to mapOf("pi" to 3.14, "none" to null))
        val bytes = FstValueSerializer().serialize("topic", value)!!
        assertEquals(value, FstValueDeserializer().deserialize("topic", bytes))
    }
}
