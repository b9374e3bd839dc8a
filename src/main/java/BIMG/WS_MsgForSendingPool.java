/*
 * Holds framed messages in arrival order under the object's monitor: any thread may put, and the
 * sending thread takes them, woken by notify.
 */
package BIMG;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Frames waiting for the sending thread of WebSocketClientBIMG.
 */
public class WS_MsgForSendingPool {
	private Queue <ByteBuffer> queue = new LinkedList<ByteBuffer>();

	public synchronized void putMsgForSending(long clientUID, byte [] byteMsg) {
		// Frame: the 8-byte client UID, then the message
		ByteBuffer msgForSending = ByteBuffer.allocate(8+byteMsg.length);
		msgForSending.order(ByteOrder.BIG_ENDIAN);
		msgForSending.putLong(clientUID);
		msgForSending.put(byteMsg);
		queue.add(msgForSending);
		notify();
	}
	/**
	 * Waits no longer than 1 s, so that the sending thread's heartbeat and time-out checks keep
	 * running; null when nothing came.
	 */
	public synchronized ByteBuffer takeMsgForSending() throws InterruptedException {
		if (queue.isEmpty()) {
			// A single timed wait; if the queue is still empty after it, for whatever reason, null
			// follows.
			wait(1000);
		}
		if (queue.isEmpty()) {
			return null;
		}
		return queue.remove();
	}
}
