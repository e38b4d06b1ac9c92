// Stand-in for the maker's utility library net.ixratro.jkutil (not to be had): only the members this project calls.
package net.ixratro.jkutil.common

import org.yaml.snakeyaml.Yaml

/**
 * 配置: 从classpath加载 <name>.<type> 文件
 * @param props 文件中的键值
 */
public class Config(public val props: Map<String, Any?>) {

    public companion object {
        /**
         * 加载配置
         * @param name 配置名
         * @param type 文件类型, 仅支持yaml
         */
        public fun instance(name: String, type: String): Config {
            val file = "$name.$type"
            val input = Config::class.java.classLoader.getResourceAsStream(file) ?: throw IllegalArgumentException("No config file: $file")
            return input.use { Config(Yaml().load<Map<String, Any?>>(it)) }
        }
    }
}

/**
 * 通过反射读取属性值, 沿父类查找
 * @param name 属性名
 */
public fun Any.getPropertyValue(name: String): Any? {
    var clazz: Class<*>? = javaClass
    while (clazz != null) {
        val field = clazz.declaredFields.find { it.name == name }
        if (field != null) {
            field.isAccessible = true
            return field.get(this)
        }
        clazz = clazz.superclass
    }
    throw NoSuchFieldException(name)
}
