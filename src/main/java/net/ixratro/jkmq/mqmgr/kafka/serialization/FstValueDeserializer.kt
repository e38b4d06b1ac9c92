/*
 * Turns Kafka record value bytes back into objects with the shared "fst" serializer, reversing
 * FstValueSerializer; configure and close do nothing.
 */
package net.ixratro.jkmq.mqmgr.kafka.serialization

import net.ixratro.jkutil.serialize.FstSerializer
import net.ixratro.jkutil.serialize.ISerializer

import org.apache.kafka.common.serialization.Deserializer

/**
 * kafka value的fst反序列化器
 */
class FstValueDeserializer: Deserializer<Any> {

    /**
     * fst序列化器
     */
    protected val fst: FstSerializer = ISerializer.instance("fst") as FstSerializer

    /**
     * 反序列化
     * @param topic
     * @param data
     * @return
     */
    override fun deserialize(topic: String, data: ByteArray): Any? {
        // The topic is ignored, so every topic is decoded the same way.
        return fst.unserialize(data)
    }

    override fun configure(configs: Map<String, *>?, isKey: Boolean) {
    }

    override fun close() {
    }

}
