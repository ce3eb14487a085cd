/*
 * Wraps one OkHttp WebSocket connection for sending binary frames. openWebSocket must run before
 * sendBytes or closeWebSocket, because both use the lateinit socket it assigns.
 */
package com.jallelor.sdk.public_

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString

internal class WebSocketSession(private val client: OkHttpClient, private val request: Request) {
    private lateinit var webSocket: WebSocket

    fun closeWebSocket(msg: String?) {
        // Code 1000 is the WebSocket normal-closure status.
        webSocket.close(1000, msg)
        // Shutting down the shared client's dispatcher executor stops its asynchronous work, so
        // this client cannot open further calls.
        client.dispatcher.executorService.shutdown()
    }

    fun openWebSocket(listener: WebSocketListener) {
        webSocket = client.newWebSocket(request, listener)
    }

    fun sendBytes(bytes: ByteArray) {
        webSocket.send(bytes.toByteString())
    }

    companion object
}
