/*
 * Copies datagrams arriving on the tunnel into the tun device while the channel stays connected,
 * reusing one 2000-byte buffer. Each datagram is written whole unless its first byte is zero. A
 * read of zero or fewer bytes, or an interrupt, ends the loop quietly, while other failures close
 * the tunnel and go to the ErrorListener.
 */
package com.jalnorex.freefastvpn;

import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;

import kotlin.jvm.internal.Intrinsics;

public final class TunnelToTunReader implements Runnable {

	private final @NonNull ParcelFileDescriptor tun;
	private final @NonNull DatagramChannel tunnel;
	private final @NonNull ErrorListener listener;

	public TunnelToTunReader(@NonNull ParcelFileDescriptor tun, @NonNull DatagramChannel tunnel, @NonNull ErrorListener listener) {
		super();

		Intrinsics.checkNotNullParameter(tun, "tun");
		Intrinsics.checkNotNullParameter(tunnel, "tunnel");
		Intrinsics.checkNotNullParameter(listener, "listener");

		this.tun = tun;
		this.tunnel = tunnel;
		this.listener = listener;
	}

	/**
	 * An interrupt during the read becomes 0, so run leaves its loop without reporting an error;
	 * the buffer is cleared only after a write, which is enough because a read of 0 or -1 ends the
	 * loop.
	 */
	private final int readPacket(@NonNull ByteBuffer packet, @NonNull FileOutputStream out) throws IOException {
		int count;

		try {
			count = tunnel.read(packet);

			if (count > 0) writePacket(packet, out, count);
		} catch (ClosedByInterruptException e) {
			count = 0;
		}

		return count;
	}

	/**
	 * If close throws, that IOException is rethrown unchecked and the listener never hears of the
	 * original error.
	 */
	private final void handleError(@NonNull Exception e) {
		try {
			if (tunnel.isConnected()) tunnel.close();

			listener.onError(e);
		} catch (IOException closeError) {
			throw TunnelToTunReader.<RuntimeException>sneakyThrow(closeError);
		}
	}

	private final void writePacket(@NonNull ByteBuffer packet, @NonNull FileOutputStream out, int count) throws IOException {
		// Packets starting with a zero byte are not written to the tun device.

		if (packet.get(0) != 0) out.write(packet.array(), 0, count);

		((Buffer) packet).clear();
	}

	public void run() {
		FileOutputStream out = new FileOutputStream(tun.getFileDescriptor());

		ByteBuffer packet = ByteBuffer.allocate(2000);

		try {
			while (tunnel.isConnected()) {
				if (readPacket(packet, out) > 0) continue;

				break;
			}
		} catch (Exception e) {
			if (e instanceof ClosedByInterruptException || e instanceof ClosedChannelException) e.printStackTrace();
			else handleError(e);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
