/*
 * Encodes Kafka record values as bytes with the shared "fst" serializer, the format
 * FstValueDeserializer reads back; configure and close do nothing.
 */
package net.ixratro.jkmq.mqmgr.kafka.serialization

import net.ixratro.jkutil.serialize.FstSerializer
import net.ixratro.jkutil.serialize.ISerializer

import org.apache.kafka.common.serialization.Serializer

/**
 * kafka value的fst序列化器
 */
class FstValueSerializer: Serializer<Any> {

    /**
     * fst序列化器
     */
    protected val fst: FstSerializer = ISerializer.instance("fst") as FstSerializer

    /**
     * 序列化
     * @param topic
     * @param data
     * @return
     */
    override fun serialize(topic: String, data: Any): ByteArray? {
        // The topic is ignored, so every topic uses the same encoding.
        return fst.serialize(data)
    }

    override fun configure(configs: Map<String, *>?, isKey: Boolean) {
    }

    override fun close() {
    }

}
