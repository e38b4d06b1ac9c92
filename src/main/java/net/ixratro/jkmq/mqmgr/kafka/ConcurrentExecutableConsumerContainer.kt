/*
 * Wraps several Kafka consumers so that they act as one: subscribe, unsubscribe and close go to
 * every wrapped consumer, and any other Consumer method is forwarded to the first one only. A poll
 * runs all consumers at the same time and merges their results by partition. Topic listeners are
 * kept in a concurrent map that every ExecutableConsumer can reach through the back-reference set
 * at construction. The class also exposes the wrappers as a read-only List.
 */
package net.ixratro.jkmq.mqmgr.kafka

import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import net.ixratro.jkutil.common.getPropertyValue

import org.apache.kafka.clients.consumer.Consumer
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.apache.kafka.common.TopicPartition

/**
 * 并发的消息消费者容器
 *    实现了Consumer接口
 *    Consumer接口中未重写的方法, 都代理给底层第一个consumer的同名方法
 */
public class ConcurrentExecutableConsumerContainer<K, V>(public val consumers: List<ExecutableConsumer<K, V>>): Consumer<K, V> by consumers.first(), List<ExecutableConsumer<K, V>> {

    /**
     * 主题 => 自定义的回调函数
     */
    protected val listeners: MutableMap<String, (V)->Unit> = ConcurrentHashMap()

    /**
     * Calls the factory once per slot, so a concurrency of 3 makes three separate consumers. A
     * concurrency of 0 gives an empty list, and consumers.first() then throws
     * NoSuchElementException while the object is being built.
     */
    public constructor(concurrency: Int, factory: ()->Consumer<K, V>): this((0 until concurrency).map{ ExecutableConsumer(factory()) }) //Consumer工厂

    init{
        for (c in consumers)
            // Runs after the primary constructor has stored consumers, so every wrapper gets this
            // container before any poll can start.
            c.setContainer(this) // 回引
    }

    /**
     * 注册监听器
     */
    public fun putListener(topic: String, listener: (V)->Unit){
        // A second registration for the same topic replaces the first. The concurrent map lets
        // callers register listeners while polling threads are reading them.
        listeners[topic] = listener
    }

    /**
     * 获得监听器
     */
    public fun getListener(topic: String): ((V)->Unit)? {
        // Returns null when no listener was registered for the topic.
        return listeners[topic]
    }

    /**
     * 让所有consumer都在各自线程执行拉取
     */
    public fun startPoll(){
        for (c in consumers)
            c.startPoll()
    }

    /**
     * Overridden so that every consumer leaves its subscriptions, not just the delegate.
     */
    public override fun unsubscribe() {
        for (c in consumers)
            c.unsubscribe()
    }

    public override fun close() {
        for (c in consumers)
            c.close()
    }

    public override fun close(timeout: Long, unit: TimeUnit?) {
        for (c in consumers)
            c.close(timeout, unit)
    }

    public override fun close(timeout: Duration?) {
        for (c in consumers)
            c.close(timeout)
    }

    public override fun subscribe(topics: Collection<String>) {
        for (c in consumers)
            c.subscribe(topics)
    }

    public override fun subscribe(topics: Collection<String>, callback: ConsumerRebalanceListener) {
        for (c in consumers)
            c.subscribe(topics, callback)
    }

    public override fun subscribe(pattern: Pattern, callback: ConsumerRebalanceListener) {
        for (c in consumers)
            c.subscribe(pattern, callback)
    }

    public override fun subscribe(pattern: Pattern) {
        for (c in consumers)
            c.subscribe(pattern)
    }

    public override fun poll(timeout: Long): ConsumerRecords<K, V> {
        // The timeout applies to each consumer separately. Because they run in parallel, the wait
        // is about one timeout, not the sum of all of them.
        return innerPoll{ it.poll(timeout) }
    }

    public override fun poll(timeout: Duration): ConsumerRecords<K, V> {
        return innerPoll{ it.poll(timeout) }
    }

    /**
     * 并发调用 each consumer 的 poll(), 然后合并返回结果
     * 具体执行 poll() 的线程不确定, 也不固定
     */
    public fun innerPoll(poller: (Consumer<K, V>)->ConsumerRecords<K, V>): ConsumerRecords<K, V> {
        // 1 并发poll
        val futures = consumers.map{ c ->
            CompletableFuture.supplyAsync{
                // No executor is given, so each poll runs on ForkJoinPool.commonPool().
                poller(c)
            }
        }
        // 1.1 等待所有结果
        CompletableFuture.allOf(*futures.toTypedArray()).join()

        // 2 合并结果
        val result = HashMap<TopicPartition, List<ConsumerRecord<K, V>>>()
        for (f in futures){
            // 2.1 每个poll()返回的ConsumerRecords, 里面是 map<TopicPartition, List<ConsumerRecord>>
            val records = f.get().getPropertyValue("records") as Map<TopicPartition, List<ConsumerRecord<K, V>>>
            // If two consumers return the same partition, the consumer later in the list replaces
            // the earlier one's records.
            result.putAll(records)
        }

        // 2.2 返回的ConsumerRecords, 里面是 map<TopicPartition, List<ConsumerRecord>>
        return ConsumerRecords(result)
    }

    /**
     * Counts wrapped consumers, not records.
     */
    public override val size: Int
        get() = consumers.size

    //************************************ 只读List接口 **************************************
    public override fun contains(element: ExecutableConsumer<K, V>): Boolean {
        // The List methods answer from consumers, so callers can index or iterate the wrappers
        // directly.
        return consumers.contains(element)
    }
    public override fun containsAll(elements: Collection<ExecutableConsumer<K, V>>): Boolean {
        return consumers.containsAll(elements)
    }
    public override fun get(index: Int): ExecutableConsumer<K, V> {
        return consumers.get(index)
    }
    public override fun indexOf(element: ExecutableConsumer<K, V>): Int {
        return consumers.indexOf(element)
    }
    public override fun isEmpty(): Boolean {
        return consumers.isEmpty()
    }
    public override fun iterator(): Iterator<ExecutableConsumer<K, V>> {
        return consumers.iterator()
    }
    public override fun lastIndexOf(element: ExecutableConsumer<K, V>): Int {
        return consumers.lastIndexOf(element)
    }
    public override fun listIterator(): ListIterator<ExecutableConsumer<K, V>> {
        return consumers.listIterator()
    }
    public override fun listIterator(index: Int): ListIterator<ExecutableConsumer<K, V>> {
        return consumers.listIterator(index)
    }
    public override fun subList(fromIndex: Int, toIndex: Int): List<ExecutableConsumer<K, V>> {
        return consumers.subList(fromIndex, toIndex)
    }
}
