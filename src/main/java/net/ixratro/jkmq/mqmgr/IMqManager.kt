package net.ixratro.jkmq.mqmgr

import java.util.concurrent.CompletableFuture

/**
 * 消息队列管理器
 */
public interface IMqManager {

    /**
     * 发送消息
     * @param topic 队列名
     * @param msg 消息
     * @param key 消息的路由key
     * @return 发送完成的future
     */
    public fun sendMq(topic: String, msg: Any, key: String?): CompletableFuture<Void>

    /**
     * 订阅消息
     * @param topic 队列名
     * @param handler 接收消息的回调函数
     */
    public fun subscribeMq(topic: String, handler: (msg: Any) -> Unit)
}
