package com.seldetec.app

import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator

/**
 * Hands a list of network interfaces to libbox.
 */
class ListNetworkInterfaceIterator(list: List<NetworkInterface>) : NetworkInterfaceIterator {
    private val iterator = list.iterator()

    override fun hasNext(): Boolean = iterator.hasNext()

    override fun next(): NetworkInterface = iterator.next()
}
