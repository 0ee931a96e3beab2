/*
 * A content-type function that ignores its item and always returns null.
 */
package com.evsanor.xhh.ui

private object AccountsTabDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
