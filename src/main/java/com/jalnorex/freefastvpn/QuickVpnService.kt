/*
 * Runs the VPN as a foreground Android service that reacts to start, disconnect, cancel and ping
 * intents. A plain start hands a TunnelConnector to a background thread. When the tunnel is up,
 * the connector calls onTunnelConnected, which starts a sender and a receiver thread between the
 * TUN descriptor and the UDP tunnel. The notification is posted as a message to the Handler, whose
 * `what` carries a string resource id. Two AtomicReferences hold the running connector thread and
 * the pump threads with their descriptor, so cleanUp can interrupt them and close the descriptor.
 */
package com.jalnorex.freefastvpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Message
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.IOException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.util.concurrent.atomic.AtomicReference

class QuickVpnService : VpnService(), Handler.Callback {

    private val logTag = javaClass.simpleName
    /**
     * Created on the thread that builds the service, so messages sent from the connector thread
     * are handled there and reach showNotification.
     */
    private val handler = Handler(this)
    /**
     * Holds the latest connector thread. replaceThread swaps it in, and cleanUp interrupts it.
     */
    private val connectionThread = AtomicReference<Thread>()
    /**
     * Holds the pair of pump threads (sender, receiver) together with the TUN descriptor they use,
     * so both can be stopped and the descriptor closed together.
     */
    private val activeConnection = AtomicReference<Pair<Pair<Thread, Thread>, ParcelFileDescriptor>>()
    /**
     * Set only in onTunnelConnected. DISCONNECT checks isInitialized before sending the stop byte,
     * because no tunnel exists until a handshake succeeds.
     */
    private lateinit var tunnel: DatagramChannel

    override fun onCreate() {
        Log.d(logTag, "onCreate() is called.")

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(logTag, "onStartCommand() with Intent: ${intent?.action}, flags: $flags, " +
                "startId: $startId")
        if (intent != null) {
            // DISCONNECT sends the stop byte (if connected), cleans up and reports disconnection.
            // CANCEL only cleans up. Both paths then report onConnectCanceled and return
            // START_NOT_STICKY, so the system does not restart the service.
            if (intent.action == "com.jalnorex.freefastvpn.DISCONNECT" || intent.action == "com.jalnorex.freefastvpn.CANCEL") {
                if (intent.action == "com.jalnorex.freefastvpn.DISCONNECT") {
                    if (this::tunnel.isInitialized) {
                        sendStopSignal()
                    }
                    cleanUp()
                    VpnManager.instance.onDisconnected(this)
                } else cleanUp()
                VpnManager.instance.onConnectCanceled(this)
                return START_NOT_STICKY
            } else if (intent.action == "com.jalnorex.freefastvpn.PROTECT") {
                // Starts one PingTask thread per configured server and keeps the service sticky
                // without starting a connection.
                for (server in VpnManager.instance.servers)
                    Thread(PingTask(this,server)).start()
                return START_STICKY
            }
        }
        // Reached for a null intent (a sticky restart) or any other action, so either case starts
        // a new connection.
        startConnection()
        return START_STICKY
    }

    override fun onDestroy() {
        Log.d(logTag, "onDestroy()")
    }

    override fun onRevoke() {
        Log.d(logTag, "onRevoke()")
        cleanUp()
        VpnManager.instance.onDisconnected(this)
    }

    override fun handleMessage(message: Message?): Boolean {
        if (message != null) {
            showNotification(message.what)
        }
        return true
    }

    private fun startConnection() {

        val selectedIndex = getSelectedIndex()

        // The notification shows "connecting" right away. Its text is built from the location of
        // the selected server.
        handler.sendEmptyMessage(R.string.connecting)

        val connectorBackend = TunnelConnector(this, selectedIndex, 8000, "test")
        val connectionThread = Thread(connectorBackend, "QuickVpnThread")
        // Interrupts any earlier connector thread before the new one runs, so only one handshake
        // is active.
        replaceThread(connectionThread)
        connectionThread.start()
    }

    private fun getSelectedIndex() = VpnManager.instance.selectedIndex

    private fun showNotification(stringId: Int) {
        val channelId = "quick_vpn_channel"
        createNotificationChannel(channelId)
        val intent = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT)
        val index = VpnManager.instance.selectedIndex
        val title = VpnManager.instance.servers[index].location
        // Only the connecting and connected strings take the server location as a format argument.
        // Any other id is shown as is.
        val text = when (stringId){
            R.string.connecting, R.string.connected -> getString(stringId, title)
            else -> getString(stringId)
        }
        val notification = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(intent)
                .build()
        // Always uses notification id 1, so each new state replaces the previous foreground
        // notification.
        startForeground(1, notification)
    }

    /**
     * Called on the connector's thread once the handshake has built the interface. Each pump's
     * ErrorListener tears down the whole connection and reports it as disconnected.
     */
    fun onTunnelConnected(tunInterface: ParcelFileDescriptor, tunnel: DatagramChannel) {
        this.tunnel = tunnel
        handler.sendEmptyMessage(R.string.connected)

        val sender = Thread(TunToTunnelWriter(tunInterface, tunnel, object : ErrorListener{
            override fun onError(e: java.lang.Exception) {
                e.printStackTrace()
                cleanUp()
                VpnManager.instance.onDisconnected(this@QuickVpnService)
            }
        }), "Sender")
        sender.start()

        val receiver = Thread(TunnelToTunReader(tunInterface, tunnel, object : ErrorListener {
            override fun onError(e: Exception) {
                e.printStackTrace()
                cleanUp()
                VpnManager.instance.onDisconnected(this@QuickVpnService)
            }
        }), "Receiver")

        receiver.start()
        // Stores the new pumps. If a connection was already stored, its threads are interrupted
        // and its descriptor is closed.
        setConnection(Pair(Pair(sender, receiver), tunInterface))
        VpnManager.instance.onConnected(this)
    }

    private fun createNotificationChannel(id: String){
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel(id,
                    "QuickVpn Service", NotificationManager.IMPORTANCE_HIGH))
        }
    }

    private fun replaceThread(thread: Thread) {
        // getAndSet returns the earlier thread, which is interrupted only if it is still alive.
        if (this.connectionThread.get() != null) {
            val connectionThread = this.connectionThread.getAndSet(thread)
            interruptThread(connectionThread)
        } else {
            this.connectionThread.set(thread)
        }
    }

    /**
     * Writes one byte of -1 to the server on a separate thread. join makes the caller wait until
     * the write finishes, so cleanUp only runs after the byte is sent.
     */
    private fun sendStopSignal(){
        val task = Thread(Runnable {
            if (tunnel.isConnected){
                val stopSignal = ByteBuffer.allocate(1).put((-1).toByte())
                (stopSignal as Buffer).flip()
                try {
                    tunnel.write(stopSignal)
                }catch (e : Exception){
                    e.printStackTrace()
                }
            }
        })
        task.start()
        task.join()
    }

    private fun setConnection(connection: Pair<Pair<Thread, Thread>,
            ParcelFileDescriptor>) {
        if (activeConnection.get() != null) {
            val old = activeConnection.getAndSet(connection)
            interruptBoth(old.first)
            try {
                old.second.close()
            } catch (e: IOException) {
                Log.e(logTag, "Closing VPN interface", e)
            }
        } else {
            activeConnection.set(connection)
        }
    }

    /**
     * Called by TunnelConnector when the connection fails. It removes the "connecting"
     * notification and reports the failure.
     */
    fun onError(e: Exception) {
        Log.d(logTag, e.toString(), e)
        stopForeground(true)
        VpnManager.instance.onConnectFailed(this)
    }

    /**
     * Interrupts the connector and both pumps, closes the TUN descriptor, and leaves the
     * foreground state. The references themselves are not cleared.
     */
    private fun cleanUp() {
        val currentThread = connectionThread.get()
        if (currentThread != null) {
            interruptThread(currentThread)
        }

        val connection = activeConnection.get()
        if (connection != null) {
            interruptBoth(connection.first)
            connection.second.close()
        }
        stopForeground(true)

    }

    private fun interruptThread(thread: Thread) {
        if (thread.isAlive) {
            thread.interrupt()
        }
    }

    private fun interruptBoth(threads: Pair<Thread, Thread>) {
        interruptThread(threads.first)
        interruptThread(threads.second)
    }

}
