/*
 * Turns a per-line key function into an index-based one over these log lines.
 */
package com.evsanor.xhh.ui

/** 按下标取出日志行后交给 key 计算 */
class LogsTabKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
