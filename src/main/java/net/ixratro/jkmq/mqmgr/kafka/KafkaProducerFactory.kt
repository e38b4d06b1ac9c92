/*
 * Keeps one KafkaProducer per config name in a concurrent map, creating each on first request from
 * the "kafka-producer.<name>" yaml config and returning the cached instance on later calls with
 * that name. close() closes every cached producer and then clears the map, so a later request
 * builds a new one.
 */
package net.ixratro.jkmq.mqmgr.kafka

import java.util.concurrent.ConcurrentHashMap

import net.ixratro.jkmq.mqmgr.kafka.serialization.FstValueSerializer
import net.ixratro.jkutil.common.Config
import net.ixratro.jkutil.scope.ClosingOnShutdown

import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.common.serialization.StringSerializer

/**
 * KafkaProducer 工厂
 *    多个KafkaProducer要注意创建和管理
 *        1、kafka client囊括了一个线程池和内存池，可以认定为是一个重量级对象。床架 KafkaProducer，开销和竞争比较大。所以最好是单例。
 *        2、kafka发送的消息都在缓冲区，刷新线程不止一个，创建KafkaProducer，对多线程的频繁访问和切换是昂贵的。
 *
 */
object KafkaProducerFactory: ClosingOnShutdown() {

    /**
     * kafka producers map
     */
    private val producers = ConcurrentHashMap<String, KafkaProducer<String, Any>>();

    /**
     * 获得KafkaProducer
     * @param name 配置名
     */
    public fun getKafkaProducer(name: String = "default"): KafkaProducer<String, Any> {
        // 读取配置, 获得kafka客户端配置
        val producer = producers.getOrPut(name){
            // With the default name this reads the "kafka-producer.default" config.
            val cfg = Config.instance("kafka-producer.$name", "yaml")
            // The cast makes the properties writable so the two overrides below replace any
            // serializers set in the yaml.
            val config = cfg.props as MutableMap<String, Any?>  // 去除类型信息
            // 强制覆盖key、value的序列化器
            config["key.serializer"] = StringSerializer::class.java.name  // 消息的键用string序列化, 便于按key路由
            // Values go out fst-encoded, so consumers need a matching fst deserializer such as
            // FstValueDeserializer.
            config["value.serializer"] = FstValueSerializer::class.java.name // 消息体用fst序列化器
            // kafka消息生产者
            KafkaProducer<String, Any>(config)
        }

        // 返回
        return producer
    }

    /**
     * 回调函数：关闭回调函数
     */
    override fun close(){
        // 所有 producer.close()
        for((name, producer) in producers){
            // Closing each producer first lets it finish sending what is buffered.
            producer.close();
        }

        // 清空容器
        producers.clear();
    }
}
