package net.ixratro.jkmq.mqmgr.kafka

import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files

import kafka.server.KafkaConfig
import kafka.server.KafkaServer
import org.apache.kafka.common.utils.Time
import org.apache.zookeeper.server.ServerCnxnFactory
import org.apache.zookeeper.server.ZooKeeperServer
import scala.Option

/**
 * 测试和示例用的kafka broker
 *    在进程内启动真实的ZooKeeper和kafka broker, 监听 127.0.0.1:9092 (配置文件中的地址)
 */
public object EmbeddedBroker {

    /**
     * 首次使用时启动的broker
     */
    private val broker: KafkaServer by lazy {
        val dir = Files.createTempDirectory("jkmq-broker").toFile()
        // Port 0 lets ZooKeeper pick a free port, and the broker reads it back through localPort.
        val zookeeper = ServerCnxnFactory.createFactory(InetSocketAddress("127.0.0.1", 0), 100)
        zookeeper.startup(ZooKeeperServer(File(dir, "zookeeper"), File(dir, "zookeeper"), 500))
        // With one broker, the offsets topic needs replication factor 1. A zero rebalance delay
        // lets consumer groups get partitions at once, and new topics get four partitions.
        val config = mapOf(
            "zookeeper.connect" to "127.0.0.1:${zookeeper.localPort}",
            "listeners" to "PLAINTEXT://127.0.0.1:9092",
            "log.dirs" to File(dir, "kafka").path,
            "num.partitions" to "4",
            "offsets.topic.num.partitions" to "1",
            "offsets.topic.replication.factor" to "1",
            "group.initial.rebalance.delay.ms" to "0")
        KafkaServer(KafkaConfig(config), Time.SYSTEM, Option.empty(), false).apply { startup() }
    }

    /**
     * 启动broker, 每个jvm只启动一次
     */
    public fun start() {
        broker
    }
}
