package com.evsanor.xhh.ui

/**
 * Maps a list position to the key of the item at that position.
 */
private class AccountsTabKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must lie within items; key receives the item itself.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
