/*
 * Sends the arguments after the first one to the topic named by the first, and waits until each of
 * them comes back.
 */
package net.ixratro.jkmq.mqmgr.kafka

import java.util.concurrent.CountDownLatch
import kotlin.system.exitProcess

/**
 * 示例: 启动broker, 订阅第一个参数指定的主题, 发送其余的参数, 打印收到的每条消息, 全部收到后退出
 */
public fun main(args: Array<String>) {
    EmbeddedBroker.start()
    val topic = args[0]
    // Counts the messages only. With just a topic argument the count is 0, so await() returns at
    // once.
    val arrived = CountDownLatch(args.size - 1)
    val mq = KafkaMqManager()
    mq.subscribeMq(topic) { msg ->
        println("received: $msg")
        arrived.countDown()
    }
    for (msg in args.drop(1))
        mq.sendMq(topic, msg, topic).get()
    arrived.await()
    exitProcess(0)
}
