/*
 * Opens a UDP channel to the selected server and runs a handshake to get the interface settings.
 * The handshake has two threads: a sender repeats the shared secret with growing delays, while the
 * calling thread blocks until the server answers with a parameter packet. That packet is parsed
 * into a VpnService.Builder, and the established descriptor goes back to
 * QuickVpnService.onTunnelConnected. Any failure closes the channel and calls
 * QuickVpnService.onError. Failures thrown by connect or the handshake are also logged to Firebase
 * Analytics.
 */
package com.jalnorex.freefastvpn

import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel

class TunnelConnector(private val service : QuickVpnService, private val serverIndex: Int,
                      private val port : Int, private val sharedSecret : String) : Runnable {

    override fun run() {
        // The server is looked up by the index captured when this connector was created, not at
        // run time.
        val server = VpnManager.instance.servers[serverIndex].serverName
        val serverAddress = InetSocketAddress(server, port)
        val tunnel = DatagramChannel.open()
        tunnel.configureBlocking(true)
        // Protect the tunnel before connecting to avoid loopback.
        service.protect(tunnel.socket())
        try {
            tunnel.connect(serverAddress)
            // Authenticate and configure the virtual network interface.
            val descriptor = handshake(tunnel)
            // Builder.establish returns null when the VPN cannot be set up, so a null result is
            // treated as a failure. This path is not sent to analytics.
            if (descriptor == null) {
                closeOnError(tunnel, Exception("VpnService.Builder error"))
            } else {
                // Now we are connected.
                service.onTunnelConnected(descriptor, tunnel)

            }
        } catch (e: Exception) {
            closeOnError(tunnel, e)
            // firebase
            reportError(server, e)
        }
    }

    private fun reportError(server: String, e: Exception) {
        e.printStackTrace()
        val firebase = FirebaseAnalytics.getInstance(service)
        val b = Bundle()
        b.putString("hostname", server)
        // Records the message of the exception's cause, which is null when the exception has no
        // cause.
        b.putString("message", e.cause?.message)
        firebase.logEvent("connection_error", b)
    }

    /**
     * The channel is closed only if still open, because an interrupted write may already have
     * closed it. The service is notified in both cases.
     */
    private fun closeOnError(tunnel: DatagramChannel, e : Exception) {
        if (tunnel.isOpen) {
            tunnel.close()
        }
        service.onError(e)
    }

    @Throws(IOException::class)
    private fun handshake(tunnel: DatagramChannel): ParcelFileDescriptor? {
        // To build a secured tunnel, we should perform mutual authentication
        // and exchange session keys for encryption. To keep things simple in
        // this demo, we just use a pre-shared key for authentication.
        val sender = Thread(Runnable {
            sendSecretOn(tunnel)
        })
        sender.start()
        // The buffer holds 1024 bytes, so a longer datagram is cut off at 1024 bytes.
        val packet = ByteBuffer.allocate(1024)
        while (true) {
            val length = tunnel.read(packet)
            // A reply is accepted only if it is non-empty and its first byte is 0. Any other
            // datagram is logged and the read is repeated.
            if (length > 0 && packet[0].toInt() == 0) {
                // The interrupt is taken under the tunnel lock, so it cannot land during the
                // sender's write (which would close the channel). It lands during or before the
                // sleep instead, and the sender then exits.
                synchronized(tunnel) { sender.interrupt() }
                val list = packet.array()
                // Skips the leading 0 byte and decodes the rest with the default charset. For
                // example, a 20-byte reply gives a 19-byte string, trimmed of surrounding
                // whitespace.
                val paramString = String(list, 1, length - 1).trim()
                return configureBuilder(paramString)
            }
            Log.e("WEIRD", "get a wrong packet from server")
            // Resets the position so the next datagram is read from the start of the buffer.
            packet.position(0)
        }
    }

    private fun sendSecretOn(tunnel: DatagramChannel) {
        val packet = ByteBuffer.allocate(1024)
        // The packet is a 0 byte followed by the secret's bytes. flip limits the write to exactly
        // those bytes.
        packet.put(0.toByte()).put(sharedSecret.toByteArray()).flip()
        // Send the secret several times in case of packet loss.
        var time : Long = 100
        try {
            while (true){
                // Under the tunnel's lock: an interrupt during the write would close the tunnel.
                synchronized(tunnel) { tunnel.write(packet) }
                Thread.sleep(time)
                time *= 2
                packet.position(0)
            }
        } catch (e: InterruptedException) {
            Log.d("RECEIVED", "Get a parameter from the server.")
        } catch (e: Exception){
            e.printStackTrace()
            closeOnError(tunnel, e)
        }
    }

    private fun configureBuilder(paramString : String) : ParcelFileDescriptor? {
        val builder = service.Builder()

        for (line in paramString.split(" ")) {
            val parameter = line.split(",")
            try {
                when (parameter[0]) {
                    "m" -> builder.setMtu(Integer.parseInt(parameter[1]))
                    "a" -> builder.addAddress(parameter[1], Integer.parseInt(parameter[2]))
                    "r" -> builder.addRoute(parameter[1], Integer.parseInt(parameter[2]))
                    "d" -> builder.addDnsServer(parameter[1])
                    "s" -> builder.addSearchDomain(parameter[1])
                }
                builder.setBlocking(true)
            } catch (e: NumberFormatException) {
                // Only number-parsing failures are rewrapped. Other exceptions, such as a missing
                // field, propagate to the catch in run.
                throw IllegalArgumentException("Bad parameter: $line")
            }
        }

        // Exclude this app from the VPN.
        builder.addDisallowedApplication(service.packageName)

        // Create a new interface using the builder.
        return builder.establish()
    }
}
