/*
 * Maps a value to a derived key chosen by a fixed mapping id: a server to its id, or a coroutine
 * context element to the dispatcher it is, with any other id returning the value unchanged.
 */
package com.example.myvpn.ui.screens

import com.example.myvpn.data.VpnServer
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlin.coroutines.CoroutineContext

private class ServerKeyMapper(private val mappingId: Int) : (Any?) -> Any? {
    override fun invoke(payload: Any?): Any? = when (mappingId) {
        0 -> {
            // The cast is not checked against the id, so a payload of another type throws
            // ClassCastException.
            val server = payload as VpnServer
            server.id
        }
        1 -> {
            val element = payload as CoroutineContext.Element
            // as? yields null when the element is not a dispatcher, rather than throwing.
            element as? CoroutineDispatcher
        }
        2 -> {
            val element = payload as CoroutineContext.Element
            element as? ExecutorCoroutineDispatcher
        }
        else -> payload
    }
}
