package stubs;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the control server (a server that commands other machines): answers an I with an
 * i, each H with an h, prints every frame it gets, decoded, and sends a server frame for each
 * typed command (see command).
 */
public class ControlServer extends WebSocketServer {
	final long serverUID;
	final String serverName;
	/** every frame received, decoded as it was printed */
	public final List<String> received = new ArrayList<String>();

	public ControlServer(int port, long serverUID, String serverName) {
		super(new InetSocketAddress(port));
		this.serverUID = serverUID;
		this.serverName = serverName;
	}

	ByteBuffer frame(char letter, int size) {
		return ByteBuffer.allocate(8 + size).putLong(serverUID | (long) letter << 56);
	}

	@Override
	public void onMessage(WebSocket conn, ByteBuffer message) {
		char letter = (char) message.get(0);
		long uid = message.getLong() & 0x00ffffffffffffffL;
		String decoded;
		switch (letter) {
		case 'I':
			decoded = "I " + text(message);
			conn.send(frame('i', 8 + serverName.length()).putLong(System.currentTimeMillis()).put(serverName.getBytes()).array());
			break;
		case 'H':
			decoded = "H " + message.getLong() + " " + text(message);
			conn.send(frame('h', 0).array());
			break;
		case 'E':
			decoded = "E " + message.getInt() + " " + text(message);
			break;
		case 'S':
			decoded = "S " + message.getInt() + " " + message.getInt() + " " + message.getInt() + " " + text(message);
			break;
		case 'P': case 'p':
			byte[] address = new byte[letter == 'P' ? 4 : 16];
			message.get(address);
			try {
				decoded = letter + " " + InetAddress.getByAddress(address).getHostAddress() + " " + text(message);
			} catch (UnknownHostException e) {
				decoded = letter + " " + e;
			}
			break;
		case 0:
			int tag = message.getInt();
			if (tag == -1 || tag == -2) {
				// the Modbus TCP reply: 9 bytes of header, then 35 floats or 10 doubles
				message.position(message.position() + 9);
				StringBuilder values = new StringBuilder("meter " + tag);
				while (message.remaining() >= (tag == -1 ? 4 : 8))
					values.append(' ').append(tag == -1 ? message.getFloat() : message.getDouble());
				decoded = values.toString();
			} else {
				decoded = "SCPI " + tag + " " + text(message);
			}
			break;
		default:
			decoded = letter + " " + Arrays.toString(Arrays.copyOfRange(message.array(), 8, message.limit()));
		}
		System.out.println("<<< " + uid + " " + decoded);
		synchronized (received) {
			received.add(decoded);
		}
	}

	static String text(ByteBuffer message) {
		return new String(message.array(), message.position(), message.remaining());
	}

	/**
	 * Sends the frame of a typed command to every client: s, t [ms], n [ms], e [ms], r [name],
	 * p|P [address root], x [B] index content, h [send receive], d serial SCPI-text (a data frame);
	 * any other letter sends a frame of that letter.
	 */
	public void command(String line) throws Exception {
		String[] word = line.trim().split("\\s+", 2);
		if (word[0].isEmpty()) return;
		String rest = word.length > 1 ? word[1] : "";
		char letter = word[0].charAt(0);
		ByteBuffer frame;
		switch (letter) {
		case 't':
			frame = frame('t', 8).putLong(rest.isEmpty() ? System.currentTimeMillis() : Long.parseLong(rest));
			break;
		case 'n': case 'e':
			frame = rest.isEmpty() ? frame(letter, 0) : frame(letter, 8).putLong(Long.parseLong(rest));
			break;
		case 'h':
			String[] h = rest.isEmpty() ? new String[0] : rest.split("\\s+");
			frame = frame('h', 8 * h.length);
			for (String ms : h) frame.putLong(Long.parseLong(ms));
			break;
		case 'p': case 'P':
			String[] p = rest.split("\\s+", 2);
			byte[] address = rest.isEmpty() ? new byte[0] : InetAddress.getByName(p[0]).getAddress();
			byte[] root = p.length > 1 ? p[1].getBytes() : new byte[0];
			frame = frame(letter, address.length + root.length).put(address).put(root);
			break;
		case 'x':
			boolean boot = rest.startsWith("B ");
			String[] x = (boot ? rest.substring(2) : rest).split(" ", 2);
			byte[] content = (x.length > 1 ? x[1] : "").replace("\\n", "\n").getBytes();
			frame = frame('x', 2 + content.length).put((byte) (boot ? 'B' : '-')).put((byte) x[0].charAt(0)).put(content);
			break;
		case 'd':
			String[] d = rest.split("\\s+", 2);
			byte[] scpi = d[1].getBytes();
			frame = ByteBuffer.allocate(12 + scpi.length).putLong(serverUID).putInt(Integer.parseInt(d[0])).put(scpi);
			break;
		default: // s, r [name], and any other letter with its text
			frame = frame(letter, rest.length()).put(rest.getBytes());
		}
		broadcast(frame.array());
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		System.out.println("client connected: " + conn.getRemoteSocketAddress());
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		System.out.println("client closed: " + code + " " + reason);
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		System.out.println("<<< text " + message);
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		System.out.println("error: " + ex);
	}

	@Override
	public void onStart() {
		System.out.println("control server on port " + getPort());
	}

	void broadcast(byte[] frame) {
		for (WebSocket conn : connections()) conn.send(frame);
	}
}
