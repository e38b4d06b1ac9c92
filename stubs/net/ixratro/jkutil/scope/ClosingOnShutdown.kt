// Stand-in for the maker's utility library net.ixratro.jkutil (not to be had): only the members this project calls.
package net.ixratro.jkutil.scope

/**
 * jvm关闭时调用close()的对象
 */
public abstract class ClosingOnShutdown {

    init {
        Runtime.getRuntime().addShutdownHook(Thread { close() })
    }

    /**
     * 关闭
     */
    public abstract fun close()
}
