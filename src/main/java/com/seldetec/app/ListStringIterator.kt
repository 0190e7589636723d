package com.seldetec.app

import io.nekohasekai.libbox.StringIterator

/**
 * Hands a list of strings to libbox.
 */
class ListStringIterator(list: List<String>) : StringIterator {
    private val iterator = list.iterator()

    override fun hasNext(): Boolean = iterator.hasNext()

    override fun next(): String = iterator.next()
}
