/*
 * Wraps a Kafka Consumer so that one dedicated thread can poll it while other threads subscribe,
 * unsubscribe or close it. All Consumer methods delegate to the wrapped consumer, except the ones
 * overridden here. After startPoll(), the poll thread hands each record's value to the owner
 * container's listener for that record's topic. Any other thread wakes the poll and then takes the
 * same fair lock before touching the consumer, so the two sides never use it at the same time.
 * Call setContainer() before startPoll(); until then, records are polled but dropped.
 */
package net.ixratro.jkmq.mqmgr.kafka

import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import java.util.regex.Pattern
import kotlin.concurrent.thread
import kotlin.concurrent.withLock

import org.apache.kafka.clients.consumer.Consumer
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.apache.kafka.common.errors.WakeupException

/**
 * 可执行的消息消费者
 *    实现了Consumer接口, 方法都代理给底层的consumer
 *    startPoll() 后在自己的线程中轮询拉取, 把消息交给容器中该主题的监听器
 *    订阅、退订、关闭可在其他线程调用: 先唤醒拉取, 再在锁内执行
 */
public class ExecutableConsumer<K, V>(protected val consumer: Consumer<K, V>): Consumer<K, V> by consumer {

    /**
     * 所属容器
     */
    protected var owner: ConcurrentExecutableConsumerContainer<K, V>? = null

    /**
     * 拉取线程, startPoll()前为null
     */
    protected var poller: Thread? = null

    /**
     * 公平锁: 拉取线程与其他线程轮流使用consumer
     */
    protected val lock = ReentrantLock(true)

    /**
     * 是否已关闭
     */
    @Volatile
    protected var closed = false

    /**
     * 设置所属容器
     */
    public fun setContainer(container: ConcurrentExecutableConsumerContainer<K, V>){
        owner = container
    }

    /**
     * 在自己的线程中轮询拉取, 直到关闭
     */
    public fun startPoll(){
        poller = thread(name = "kafka-consumer-poll"){
            while (!closed){
                val records = try {
                    // Checks closed again inside the lock, because stop() may have closed the
                    // consumer while this thread waited for the lock, and polling a closed
                    // consumer would throw.
                    lock.withLock{ if (closed) ConsumerRecords.empty() else consumer.poll(Duration.ofMillis(100)) }
                } catch (e: WakeupException) {
                    ConsumerRecords.empty() // 被其他线程唤醒, 让出consumer
                }
                for (record in records)
                    // The listener runs on the poll thread outside the lock, so other threads can
                    // take the consumer while it runs. A record is dropped if there is no owner or
                    // no listener for its topic.
                    owner?.getListener(record.topic())?.invoke(record.value())
            }
        }
    }

    /**
     * 从其他线程使用consumer: 唤醒拉取, 拿到锁后执行
     */
    protected fun <T> exclusive(action: () -> T): T {
        // A wakeup makes the current or the next poll throw WakeupException, so the poll thread
        // soon releases the lock. Without a poll thread there is nothing to wake, and a wakeup
        // left pending would make some later poll throw.
        if (poller != null)
            consumer.wakeup()
        return lock.withLock(action)
    }

    /**
     * 停止拉取, 关闭consumer, 等待拉取线程结束
     */
    protected fun stop(close: () -> Unit){
        // Set before taking the lock, so the poll thread skips polling once it gets the lock back
        // and its loop then ends.
        closed = true
        exclusive(close)
        // Joins only after the lock is released, so the poll thread can finish its last pass.
        poller?.join()
    }

    public override fun subscribe(topics: Collection<String>) = exclusive{ consumer.subscribe(topics) }

    public override fun subscribe(topics: Collection<String>, callback: ConsumerRebalanceListener) = exclusive{ consumer.subscribe(topics, callback) }

    public override fun subscribe(pattern: Pattern, callback: ConsumerRebalanceListener) = exclusive{ consumer.subscribe(pattern, callback) }

    public override fun subscribe(pattern: Pattern) = exclusive{ consumer.subscribe(pattern) }

    public override fun unsubscribe() = exclusive{ consumer.unsubscribe() }

    public override fun close() = stop{ consumer.close() }

    public override fun close(timeout: Long, unit: TimeUnit?) = stop{ consumer.close(timeout, unit) }

    public override fun close(timeout: Duration?) = stop{ consumer.close(timeout) }
}
