/*
 * Each instance runs on its own thread and times one UDP round trip to a server. The elapsed
 * milliseconds go into the ServerInfo and into the "profile" preferences under the server's
 * location. A timeout, a send failure or an empty reply leaves both untouched.
 */
package com.jalnorex.freefastvpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

// Measures a server's round-trip time with a one-byte UDP probe.
public final class PingTask implements Runnable {
   /**
    * Sends a zero byte to port 8000 of the server and waits up to two seconds for any reply.
    */
   private final Context context;
   private final ServerInfo server;

   public PingTask(Context context, ServerInfo server) {
      super();
      this.context = context;
      this.server = server;
   }

   @Override
   public void run() {
      try {
         DatagramChannel channel = DatagramChannel.open();
         channel.configureBlocking(true);
         // The timeout applies to the socket adaptor's receive used below; when it expires a
         // SocketTimeoutException reaches the inner catch and nothing is stored.
         channel.socket().setSoTimeout(2000);
         InetSocketAddress address = new InetSocketAddress(this.server.getServerName(), 8000);

         try {
            channel.connect(address);
            ByteBuffer buffer = ByteBuffer.allocate(1);
            // rewind moves the position back to 0 after put, so write sends the single byte.
            buffer.put((byte)0).rewind();
            long start = System.currentTimeMillis();
            channel.write(buffer);
            // clear makes the whole one-byte array available again, so the reply packet reuses it
            // with length 1; any non-empty reply counts as an answer.
            buffer.clear();
            DatagramPacket reply = new DatagramPacket(buffer.array(), buffer.remaining());
            channel.socket().receive(reply);
            if (reply.getLength() > 0) {
               long elapsed = System.currentTimeMillis() - start;
               this.server.setMilliSec(elapsed);
               SharedPreferences prefs = this.context.getSharedPreferences("profile", Context.MODE_PRIVATE);
               // The value is stored as a long keyed by the location name, so servers that share a
               // location overwrite each other's entry.
               prefs.edit().putLong(this.server.getLocation(), this.server.getMilliSec()).apply();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         channel.close();
      } catch (Throwable e) {
         // open, configureBlocking, setSoTimeout and close can throw checked IOException; any
         // failure here is rethrown unchecked and ends the thread.
         throw sneakyThrow(e);
      }
   }

   // Rethrows a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
