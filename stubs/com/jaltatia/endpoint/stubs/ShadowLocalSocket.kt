// Stand-in for the phone's android.net.LocalSocket, whose native socket Robolectric lacks.
// It connects to the Unix-domain socket of the same name in CpConfigServer.socketFolder().
package com.jaltatia.endpoint.stubs

import android.net.LocalSocket
import android.net.LocalSocketAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.SocketChannel

@Implements(LocalSocket::class)
class ShadowLocalSocket {
    private var channel: SocketChannel? = null

    @Implementation
    fun connect(endpoint: LocalSocketAddress) {
        // Ignores the address's namespace and any directories in its name, unlike Android's
        // LocalSocket, which connects according to the namespace.
        val path = CpConfigServer.socketFolder().resolve(File(endpoint.name).name)
        channel = SocketChannel.open(StandardProtocolFamily.UNIX).apply { connect(UnixDomainSocketAddress.of(path)) }
    }

    @Implementation
    fun getInputStream(): InputStream = Channels.newInputStream(channel!!)

    @Implementation
    fun getOutputStream(): OutputStream = Channels.newOutputStream(channel!!)

    @Implementation
    fun close() {
        channel?.close()
    }
}
