/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.evsanor.xhh.ui

/** 默认 contentType，恒为 null */
object LogsTabDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
