/*
 * Turns a per-line content-type function into an index-based one over these log lines.
 */
package com.evsanor.xhh.ui

/** 按下标取出日志行后交给 contentType 计算 */
class LogsTabContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
