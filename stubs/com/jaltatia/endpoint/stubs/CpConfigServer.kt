// Stand-in for the phone's CP configuration server on /data/vendor/cp/config_sock, which is not
// part of this app. It listens on a real Unix-domain socket, reads a request up to its NUL and
// answers a GetConfigFileRequest with "Content-Length:N", a newline and the N characters of
// the configuration file's SET lines.
package com.jaltatia.endpoint.stubs

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path

class CpConfigServer(private val configFile: File) : Closeable {
    private val socket = socketPath()
    private val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)

    init {
        Files.createDirectories(socket.toAbsolutePath().parent)
        Files.deleteIfExists(socket)
        server.bind(UnixDomainSocketAddress.of(socket))
        Thread({ serve() }, "cp-config-server").apply { isDaemon = true }.start()
    }

    private fun serve() {
        while (server.isOpen) {
            val client = try { server.accept() } catch (e: Exception) { return }
            client.use { answer(it) }
        }
    }

    private fun answer(client: SocketChannel) {
        val request = ByteArrayOutputStream()
        val one = ByteBuffer.allocate(1)
        while (true) {
            one.clear()
            if (client.read(one) < 0) return
            if (one.get(0) == 0.toByte()) break
            request.write(one.get(0).toInt())
        }
        if (!request.toString(Charsets.UTF_8).contains("GetConfigFileRequest")) return
        val config = configFile.readText()
        client.write(ByteBuffer.wrap("Content-Length:${config.length}\n$config".toByteArray()))
    }

    override fun close() {
        server.close()
        Files.deleteIfExists(socket)
    }

    companion object {
        /** The folder that stands for the phone's socket folder (a setting, not the machine's /data). */
        fun socketFolder(): Path = Path.of(System.getProperty("cp.socket.dir", "target/cp"))

        /** Where the stand-in listens: the phone's config_sock, in that folder. */
        fun socketPath(): Path = socketFolder().resolve("config_sock")
    }
}
