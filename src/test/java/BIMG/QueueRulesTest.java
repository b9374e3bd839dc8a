/*
 * Checks the two queues without threads: how QueueComdSendingWS splits and caps SCPI commands, and
 * how PiS_DataForSendingPool frames and limits PI data.
 */
package BIMG;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class QueueRulesTest {
	@Test
	void scpiCommandsSplitOnTheirMarkerAndEndInNewlines() {
		QueueComdSendingWS queue = new QueueComdSendingWS();
		assertTrue(queue.putSCPIcmdForSending(5, "*RST<<>>VOLT?\n"));
		Pair first = queue.takeCommandForSending(), second = queue.takeCommandForSending();
		// A missing newline is added and one already there is kept single, so "*RST" and "VOLT?\n"
		// both end in exactly one.
		assertEquals("*RST\n", first.getValueStr());
		assertEquals("VOLT?\n", second.getValueStr());
		// Each part keeps the serial of the whole command.
		assertEquals(5, second.getKey());
		assertNull(queue.takeCommandForSending());
		assertFalse(queue.putSCPIcmdForSending(5, null));
	}

	@Test
	void scpiQueueRefusesOnlyOnceItHoldsAHundred() {
		QueueComdSendingWS queue = new QueueComdSendingWS();
		for (int i = 0; i < 99; i++) assertTrue(queue.putSCPIcmdForSending(i, "A"));
		// the check comes before a split adds its parts, so 99 + 3 pass the limit
		assertTrue(queue.putSCPIcmdForSending(99, "A<<>>B<<>>C"));
		assertFalse(queue.putSCPIcmdForSending(100, "D"));
		int held = 0;
		while (queue.takeCommandForSending() != null) held++;
		assertEquals(102, held);
	}

	@Test
	void piPoolFramesTimeAndIndexAndDropsPastEight() throws InterruptedException {
		PiS_DataForSendingPool pool = new PiS_DataForSendingPool();
		long before = System.currentTimeMillis();
		for (int i = 0; i < 12; i++) pool.putDataForSending(i, new byte[] { 1, 2, 3, 4, 5 });
		ByteBuffer frame = pool.takeDataForSending();
		// 8 bytes of time, 4 of index, then the 5 data bytes: 17.
		assertEquals(17, frame.capacity());
		assertTrue(frame.getLong(0) >= before);
		assertEquals(0, frame.getInt(8));
		assertEquals(5, frame.get(16));
		int held = 1;
		while (pool.takeDataForSending() != null) held++;
		// Twelve puts leave nine, and the first one taken still has index 0, so it is the later
		// ones that are dropped.
		assertEquals(9, held);
	}
}
