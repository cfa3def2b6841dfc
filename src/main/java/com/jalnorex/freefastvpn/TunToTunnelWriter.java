/*
 * Copies packets read from the tun device into the datagram tunnel on whatever thread runs it, one
 * read per datagram, through a reused 2000-byte buffer. The loop ends when a read returns no bytes
 * or the channel closes, and the tunnel is then closed; other failures close it and go to the
 * ErrorListener.
 */
package com.jalnorex.freefastvpn;

import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;

import kotlin.jvm.internal.Intrinsics;

public final class TunToTunnelWriter implements Runnable {

	private final @NonNull ParcelFileDescriptor tun;
	private final @NonNull DatagramChannel tunnel;
	private final @NonNull ErrorListener listener;

	public TunToTunnelWriter(@NonNull ParcelFileDescriptor tun, @NonNull DatagramChannel tunnel, @NonNull ErrorListener listener) {
		super();

		Intrinsics.checkNotNullParameter(tun, "tun");
		Intrinsics.checkNotNullParameter(tunnel, "tunnel");
		Intrinsics.checkNotNullParameter(listener, "listener");

		this.tun = tun;
		this.tunnel = tunnel;
		this.listener = listener;
	}

	/**
	 * Reads straight into the backing array, so the position stays 0 and the limit marks the
	 * packet end; a closed channel, including one closed by an interrupt, yields 0 and stops the
	 * loop.
	 */
	private final int forwardPacket(@NonNull ByteBuffer packet, @NonNull FileInputStream in) throws IOException {
		int count = in.read(packet.array());

		if (count > 0) {
			((Buffer) packet).limit(count);

			try {
				tunnel.write(packet);
			} catch (ClosedChannelException e) {
				return 0;
			}

			((Buffer) packet).clear();
		}

		return count;
	}

	public void run() {
		try {
			FileInputStream in = new FileInputStream(tun.getFileDescriptor());
			ByteBuffer packet = ByteBuffer.allocate(2000);

			try {
				while (forwardPacket(packet, in) > 0) {
				}
			} catch (Exception e) {
				if (e instanceof ClosedByInterruptException || e instanceof ClosedChannelException) {
					e.printStackTrace();
					return;
				}

				if (tunnel.isConnected()) tunnel.close();

				listener.onError(e);
			}

			tunnel.close();
		} catch (IOException closeError) {
			// A failing close is rethrown unchecked, because run cannot declare IOException.
			throw TunToTunnelWriter.<RuntimeException>sneakyThrow(closeError);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
