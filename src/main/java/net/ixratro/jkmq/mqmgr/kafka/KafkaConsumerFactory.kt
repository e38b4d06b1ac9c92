/*
 * Builds consumer containers from the YAML config "kafka-consumer.<name>". Each consumer gets a
 * KafkaConsumer with the same client properties, and the value deserializer is forced to FST.
 * Every container is kept in a queue, so that close() can close it, whether called explicitly or
 * from the JVM shutdown hook.
 */
package net.ixratro.jkmq.mqmgr.kafka

import java.util.concurrent.ConcurrentLinkedQueue

import net.ixratro.jkmq.mqmgr.kafka.serialization.FstValueDeserializer
import net.ixratro.jkutil.common.Config
import net.ixratro.jkutil.scope.ClosingOnShutdown

import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.serialization.StringDeserializer

/**
 * KafkaConsumer容器 工厂
 *    每次调用都创建新的容器, 各自订阅各自的主题
 *    关闭时(包括jvm关闭时)关闭所有创建过的容器
 */
object KafkaConsumerFactory: ClosingOnShutdown() {

    /**
     * 创建过的consumer容器
     */
    private val containers = ConcurrentLinkedQueue<ConcurrentExecutableConsumerContainer<String, Any>>()

    /**
     * 创建consumer容器
     * @param name 配置名
     */
    public fun getKafkaConsumerContainer(name: String = "default"): ConcurrentExecutableConsumerContainer<String, Any> {
        // 读取配置, 获得kafka客户端配置
        val config = Config.instance("kafka-consumer.$name", "yaml").props as MutableMap<String, Any?>
        // 容器中consumer的个数, 不是kafka客户端配置
        val concurrency = config.remove("concurrency") as Int
        // 强制覆盖key、value的反序列化器
        config["key.deserializer"] = StringDeserializer::class.java.name
        // Set after the config has been loaded, so these values replace any deserializers the YAML
        // file names.
        config["value.deserializer"] = FstValueDeserializer::class.java.name
        // 每个consumer一个KafkaConsumer
        val container = ConcurrentExecutableConsumerContainer(concurrency){ KafkaConsumer<String, Any>(config) }
        // Entries leave the queue only when close() clears it.
        containers.add(container)
        return container
    }

    /**
     * 回调函数：关闭所有容器
     */
    override fun close(){
        for (container in containers)
            container.close()
        // Cleared so that a second close(), for example the shutdown hook after an explicit call,
        // does not close the same containers again.
        containers.clear()
    }
}
