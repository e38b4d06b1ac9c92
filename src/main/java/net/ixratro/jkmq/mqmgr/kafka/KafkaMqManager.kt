package net.ixratro.jkmq.mqmgr.kafka

import java.util.concurrent.CompletableFuture

import org.apache.kafka.clients.producer.Callback
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.clients.producer.RecordMetadata

import net.ixratro.jkmq.mqmgr.IMqManager

/**
 * kafka 消息队列管理器
 *    使用 kafka-producer.default 配置来初始化kafka producer. 强制使用固定的key.serializer, value.serializer
 *    使用默认的kafka consumer容器来消费消息
 *
 *    所有topic共用一个KafkaProducer实例
 */
class KafkaMqManager: IMqManager {

    /**
     * 是否自动flush()
     *   让send()后自动flush(), 把消息发出去
     */
    public val autoFlush: Boolean = true;

    /**
     * 发送消息到kafka message query
     * @param topic 队列名
     * @param msg 消息
     * @param key 消息的路由key, 同一key的消息发布到同一partition
     * @return
     */
    override fun sendMq(topic: String, msg: Any, key: String?): CompletableFuture<Void> {
        // 获得生产者
        val producer: KafkaProducer<String, Any> = KafkaProducerFactory.getKafkaProducer();

        // send() 是异步的, 执行函数会立即返回, 不阻塞
        val record = ProducerRecord<String, Any>(topic, key, msg)
        val future = CompletableFuture<Void>();
        producer.send(record, object : Callback {
            override fun onCompletion(metadata: RecordMetadata?, exception: Exception?) {
                if (exception == null)
                    future.complete(null) // 发送成功, complete
                else
                    future.completeExceptionally(exception) // 发送失败, 抛异常
            }
        })

        // 把缓冲区的消息扔出去
        if(autoFlush)
            producer.flush();
        // 返回结果
        return future
    }

    /**
     *  接收kafka message query
     * @param topic 队列名
     * @param handler 接收消息的回调函数
     */
    override fun subscribeMq(topic: String, handler: (msg: Any) -> Unit) {
        // 获得消费者容器
        val consumer = KafkaConsumerFactory.getKafkaConsumerContainer();
        // 订阅主题
        consumer.subscribe(listOf(topic))
        // 绑定消息队列
        consumer.putListener(topic, handler)
        //  轮询拉取消息
        consumer.startPoll()
    }
}
