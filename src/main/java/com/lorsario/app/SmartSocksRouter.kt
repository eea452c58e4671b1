package com.lorsario.app

import android.net.VpnService
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import kotlin.concurrent.thread

// The advanced mode's router: it serves the tunnel's SOCKS5 connections on 127.0.0.1:listenPort
// and relays each one, both ways, to ciadpi's SOCKS5 proxy on 127.0.0.1:upstreamPort.
class SmartSocksRouter(service: VpnService, private val listenPort: Int, private val upstreamPort: Int) {

    private var serverSocket: ServerSocket? = null
    private val openSockets = Collections.synchronizedSet(mutableSetOf<Socket>())

    fun start() {
        // The port is bound here, so a port in use fails the start; connections are served in
        // the background.
        val server = ServerSocket()
        server.reuseAddress = true
        server.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), listenPort))
        serverSocket = server
        thread(isDaemon = true) {
            while (!server.isClosed) {
                try { relay(server.accept()) } catch (_: Exception) {}
            }
        }
    }

    fun stop() {
        try { serverSocket?.close() } catch (_: Exception) {}
        serverSocket = null
        synchronized(openSockets) {
            openSockets.forEach { try { it.close() } catch (_: Exception) {} }
            openSockets.clear()
        }
    }

    private fun relay(client: Socket) {
        openSockets += client
        thread(isDaemon = true) {
            try {
                val upstream = Socket(InetAddress.getLoopbackAddress(), upstreamPort)
                openSockets += upstream
                thread(isDaemon = true) { pipe(upstream, client) }
                pipe(client, upstream)
            } catch (_: Exception) {
                close(client)
            }
        }
    }

    // Copies one direction until its side closes, then ends the relay both ways.
    private fun pipe(from: Socket, to: Socket) {
        try { from.getInputStream().copyTo(to.getOutputStream()) } catch (_: Exception) {}
        close(from)
        close(to)
    }

    private fun close(socket: Socket) {
        try { socket.close() } catch (_: Exception) {}
        openSockets -= socket
    }
}
