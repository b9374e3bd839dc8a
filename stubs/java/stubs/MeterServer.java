package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Stand-in for the PAC3200 meter (a device): a Modbus TCP server that answers function 3 (read
 * holding registers) from any unit id. Registers 1..70 hold 35 floats of a three-phase supply,
 * 801..840 hold 10 doubles of energy that grows as time passes.
 */
public class MeterServer {
	final long startTime = System.currentTimeMillis();

	public MeterServer(int port) throws IOException {
		Stubs.acceptEach(new ServerSocket(port), this::serve);
	}

	/** The 35 values of registers 1..70, in the order of the meter's register list. */
	public float[] values() {
		float[] v = new float[35];
		float[] vn = { 230.1f, 229.8f, 230.4f }, i = { 10.2f, 9.8f, 10.5f };
		float pf = 0.95f, sum[] = new float[6];
		for (int p = 0; p < 3; p++) {
			v[p] = vn[p];
			v[3 + p] = (float) Math.sqrt(3) * (vn[p] + vn[(p + 1) % 3]) / 2;
			v[6 + p] = i[p];
			v[9 + p] = vn[p] * i[p];
			v[12 + p] = v[9 + p] * pf;
			v[15 + p] = v[9 + p] * (float) Math.sqrt(1 - pf * pf);
			v[18 + p] = pf;
			v[21 + p] = 2.1f + p / 10f;
			v[24 + p] = 4.3f + p / 10f;
			// averages of voltages ph-n, ph-ph and current, then sums of apparent, active, reactive power
			for (int k = 0; k < 3; k++) sum[k] += v[3 * k + p] / 3;
			for (int k = 3; k < 6; k++) sum[k] += v[3 * k + p];
		}
		v[27] = 50.0f;
		System.arraycopy(sum, 0, v, 28, 6);
		v[34] = pf;
		return v;
	}

	/** The 10 values of registers 801..840: energies in Wh, varh and VAh since the start. */
	public double[] energies() {
		double hours = (System.currentTimeMillis() - startTime) / 3600000.0;
		float[] v = values();
		return new double[] { v[32] * hours, 0, 0, 0, v[33] * hours, 0, 0, 0, v[31] * hours, 0 };
	}

	void serve(Socket socket) {
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				byte[] header = new byte[7];
				in.readFully(header);
				// Only the length field of the MBAP header is read; the protocol id in bytes 2 and
				// 3 is never checked here, unlike Modbus TCP, where it must be 0.
				byte[] pdu = new byte[((header[4] & 0xff) << 8 | (header[5] & 0xff)) - 1];
				in.readFully(pdu);
				ByteBuffer request = ByteBuffer.wrap(pdu);
				byte[] reply = read(request.get(), request.getShort(1) & 0xffff, request.getShort(3) & 0xffff);
				// MBAP: transaction id echoed, protocol 0, length of unit id and PDU, unit id
				ByteBuffer frame = ByteBuffer.allocate(7 + reply.length);
				frame.put(header, 0, 4).putShort((short) (reply.length + 1)).put(header[6]).put(reply);
				out.write(frame.array());
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	byte[] read(byte function, int start, int count) {
		if (function != 3) return new byte[] { (byte) (function | 0x80), 1 };
		ByteBuffer registers = ByteBuffer.allocate(2 * 2048);
		for (float f : values()) registers.putFloat(f);
		registers.position(2 * 800);
		for (double d : energies()) registers.putDouble(d);
		// registers 1..70 and 801..840 only
		boolean inFloats = start >= 1 && start + count <= 71, inDoubles = start >= 801 && start + count <= 841;
		// A count over 125 gets exception code 2 here, while Modbus answers a bad quantity of
		// registers with exception code 3.
		if (count < 1 || count > 125 || !(inFloats || inDoubles)) return new byte[] { (byte) 0x83, 2 };
		ByteBuffer reply = ByteBuffer.allocate(2 + 2 * count);
		reply.put((byte) 3).put((byte) (2 * count)).put(registers.array(), 2 * (start - 1), 2 * count);
		return reply.array();
	}
}
