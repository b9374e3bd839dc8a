/*
 * Hands messages between threads through a bounded queue. putDataForSending stamps each message
 * with the time and a reference, and takeDataForSending waits up to five seconds for one. Both
 * lock this object, so wait and notify pair on it.
 */
package BIMG;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.Queue;

public class PiS_DataForSendingPool {
	private Queue <ByteBuffer> queue = new LinkedList<ByteBuffer>();
	public synchronized void resetQueue() {
		queue.clear();
	}
	
	public synchronized void putDataForSending(int refPiS, byte [] byteMsg) throws InterruptedException {
		// A message arriving while more than 8 are queued is dropped without notice, so at most 9
		// are held.
		if (queue.size()>8) {
			return;
		}
		//for sending msg to PIS
		ByteBuffer dataForSending = ByteBuffer.allocate(12+byteMsg.length);
		// The layout is an 8-byte time in milliseconds, a 4-byte refPiS, then the message; a
		// 5-byte message gives 17 bytes.
		dataForSending.order(ByteOrder.BIG_ENDIAN);
		dataForSending.putLong(System.currentTimeMillis());
		dataForSending.putInt(refPiS);
		dataForSending.put(byteMsg);
		queue.add(dataForSending);
		notify();
	}
	public synchronized ByteBuffer takeDataForSending() throws InterruptedException {
		if (queue.isEmpty()) {
			wait(5000);
		}
		if (queue.isEmpty()) {
			return null;
		}
		ByteBuffer dataForSending = queue.remove();
		notify();
		return dataForSending;
	} 
}
