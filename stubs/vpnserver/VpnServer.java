// Stand-in for the VPN server the app connects to (UDP, port 8000), written from the app's own callers:
// PingTask, TunnelConnector, QuickVpnService.sendStopSignal and TunnelToTunReader. It reaches no network.
// Run by hand: java stubs/vpnserver/VpnServer.java [port] [secret]
package vpnserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class VpnServer implements Runnable {

	/** The session parameters in the form TunnelConnector.configureBuilder parses. */
	public static final String PARAMETERS = "m,1400 a,10.0.0.2,32 r,0.0.0.0,0 d,10.0.0.1";

	private final DatagramChannel channel = DatagramChannel.open();
	private final String secret;
	private final String parameters;
	/** Clients that passed the handshake and have not ended their session. */
	public final Set<SocketAddress> sessions = ConcurrentHashMap.newKeySet();
	private Thread thread;

	public VpnServer(int port, String secret, String parameters) throws IOException {
		this.secret = secret;
		this.parameters = parameters;
		channel.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
	}

	public static void main(String[] args) throws IOException {
		VpnServer server = new VpnServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000, args.length > 1 ? args[1] : "test", PARAMETERS);
		System.out.println("VPN stand-in listening on " + server.channel.getLocalAddress());
		server.run();
	}

	public VpnServer start() {
		thread = new Thread(this, "VpnServer");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	/** Waits for the server's thread, which holds the port until its receive ends, so the port is closed on return. */
	public void close() throws IOException, InterruptedException {
		channel.close();
		if (thread != null) thread.join();
	}

	public void run() {
		ByteBuffer packet = ByteBuffer.allocate(2000);
		try {
			while (true) {
				packet.clear();
				SocketAddress client = channel.receive(packet);
				packet.flip();
				ByteBuffer reply = answer(client, packet);
				if (reply != null) channel.send(reply, client);
			}
		} catch (IOException closed) {
			// The channel was closed: the server stops.
		}
	}

	private ByteBuffer answer(SocketAddress client, ByteBuffer packet) {
		int length = packet.remaining();
		if (length == 1 && packet.get(0) == (byte) 0xFF) {
			sessions.remove(client);
			return null;
		}
		// A probe gets a reply of the same size, so the client can time the round trip.
		if (length == 1) return ByteBuffer.wrap(new byte[] {0});
		if (packet.get(0) == 0) {
			String given = StandardCharsets.UTF_8.decode(packet.position(1)).toString();
			if (!given.equals(secret)) return null;
			sessions.add(client);
			return ByteBuffer.wrap(("\0" + parameters).getBytes(StandardCharsets.UTF_8));
		}
		return sessions.contains(client) ? echoReply(packet) : null;
	}

	/** The reply to an IPv4 ICMP echo request; null for any other packet, which this server cannot route. */
	static ByteBuffer echoReply(ByteBuffer packet) {
		byte[] ip = new byte[packet.remaining()];
		packet.get(ip);
		int header = (ip[0] & 0x0F) * 4;
		if (ip.length < header + 8 || (ip[0] & 0xF0) != 0x40 || ip[9] != 1 || ip[header] != 8) return null;
		for (int i = 12; i < 16; i++) {
			byte source = ip[i];
			ip[i] = ip[i + 4];
			ip[i + 4] = source;
		}
		ip[header] = 0;
		checksum(ip, 10, 0, header);
		checksum(ip, header + 2, header, ip.length);
		return ByteBuffer.wrap(ip);
	}

	/** Writes the internet checksum of bytes from..to at the given offset. */
	private static void checksum(byte[] data, int at, int from, int to) {
		data[at] = 0;
		data[at + 1] = 0;
		int sum = 0;
		for (int i = from; i < to; i += 2) sum += ((data[i] & 0xFF) << 8) | (i + 1 < to ? data[i + 1] & 0xFF : 0);
		while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
		data[at] = (byte) (~sum >> 8);
		data[at + 1] = (byte) ~sum;
	}
}
