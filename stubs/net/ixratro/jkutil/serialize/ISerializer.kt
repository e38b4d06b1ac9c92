// Stand-in for the maker's utility library net.ixratro.jkutil (not to be had): only the members this project calls.
package net.ixratro.jkutil.serialize

import java.util.concurrent.ConcurrentHashMap

import org.nustaq.serialization.FSTConfiguration

/**
 * 序列化器
 */
public interface ISerializer {

    public companion object {
        /**
         * 类型 => 序列化器单例
         */
        private val instances = ConcurrentHashMap<String, ISerializer>()

        /**
         * 获得序列化器
         * @param type 类型, 仅支持fst
         */
        public fun instance(type: String): ISerializer {
            return instances.getOrPut(type) {
                when (type) {
                    "fst" -> FstSerializer()
                    else -> throw IllegalArgumentException("Unknown serializer type: $type")
                }
            }
        }
    }
}

/**
 * fst序列化器
 */
public class FstSerializer: ISerializer {

    /**
     * fst配置, 线程安全
     */
    protected val conf: FSTConfiguration = FSTConfiguration.createDefaultConfiguration()

    /**
     * 序列化
     */
    public fun serialize(obj: Any): ByteArray {
        return conf.asByteArray(obj)
    }

    /**
     * 反序列化
     */
    public fun unserialize(bytes: ByteArray): Any? {
        return conf.asObject(bytes)
    }
}
