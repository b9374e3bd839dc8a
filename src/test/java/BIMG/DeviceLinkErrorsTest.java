/*
 * Tests the instrument link and the meter poller alone, through a proxy callback that records SCPI
 * replies as "serial text" and counts meter replies by their first int. The instrument test drives
 * a local server whose answer misbehaves per query, then checks which serials got replies and on
 * which connection.
 */
package BIMG;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import stubs.MeterServer;
import stubs.Stubs;

/** The instrument link and the meter poller on their own, against replies that go wrong. */
class DeviceLinkErrorsTest {
	final List<String> replies = new ArrayList<String>();
	/**
	 * periodic counts the replies tagged -1, energy all the others.
	 */
	final AtomicInteger periodic = new AtomicInteger(), energy = new AtomicInteger();
	/** records the instrument's replies and counts the meter's */
	final CallBackInterface callback = (CallBackInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { CallBackInterface.class }, (proxy, method, args) -> {
				ByteBuffer data = (ByteBuffer) args[0];
				if (method.getName().equals("mainThreadCallbackSCPI")) {
					synchronized (replies) {
						// A reply is a 4-byte serial, then text read as UTF-8 up to the capacity.
						replies.add(data.getInt(0) + " " + new String(data.array(), 4, data.capacity() - 4, UTF_8));
					}
				} else (data.getInt(0) == -1 ? periodic : energy).incrementAndGet();
				return null;
			});

	/** An instrument whose replies come in two parts, late, not at all, or in UTF-8; others name the link. */
	static void answer(Socket socket, int link) {
		try (socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
			OutputStream out = socket.getOutputStream();
			for (String line; (line = in.readLine()) != null;) {
				switch (line) {
				case "": break;
				// The two parts arrive 100 ms apart, so the link must read on to the newline for
				// serial 1 to give 1234.
				case "SPLIT?": out.write("12".getBytes()); out.flush(); Thread.sleep(100); out.write("34\n".getBytes()); break;
				// Six seconds outlast the 2000 ms time-out given at start, so serial 4 gets no
				// reply and its link is given up.
				case "LATE?": Thread.sleep(6000); out.write("late\n".getBytes()); break;
				// Closing without a reply: serial 2 gets nothing and link 2 serves serial 3.
				case "QUIT?": return;
				// µ takes two bytes in UTF-8, so this checks that the reply is decoded as UTF-8.
				case "UNIT?": out.write("µA\n".getBytes(UTF_8)); break;
				default: out.write(("link " + link + "\n").getBytes());
				}
			}
		} catch (IOException | InterruptedException e) {
			// the link was closed
		}
	}

	@Test
	void instrumentLinkKeepsEachReplyWithItsQuery() throws Exception {
		ServerSocket server = new ServerSocket(0);
		AtomicInteger links = new AtomicInteger();
		// a link is opened only once the one before it is done with
		Stubs.acceptEach(server, socket -> answer(socket, links.incrementAndGet()));
		QueueComdSendingWS queue = new QueueComdSendingWS();
		new Thread(new RunnableCOM_SCPI("127.0.0.1", server.getLocalPort(), 2000, callback, queue, false)).start();
		String[] queries = { "SPLIT?", "QUIT?", "ID?", "LATE?", "UNIT?", "ID?" };
		for (int i = 0; i < queries.length; i++) queue.putSCPIcmdForSending(i + 1, queries[i]);
		MainThreadBIMGTest.waitUntil(() -> {
			synchronized (replies) {
				return replies.stream().anyMatch(r -> r.startsWith("6 "));
			}
		}, 15000);
		// a closed link and a query timed out are each followed by a new link
		synchronized (replies) {
			// The late reply sent on link 2 never shows up under serial 5, which link 3 answers.
			assertEquals(List.of("1 1234", "3 link 2", "5 µA", "6 link 3"), replies);
		}
	}

	@Test
	void meterLinkTestLeavesTimedPollingRunning() throws Exception {
		new MeterServer(15030);
		RunnableModBUS_PAC3200 poller = new RunnableModBUS_PAC3200("127.0.0.1", 15030, 10000, callback);
		poller.setTimeDelay(500);
		// A 500 ms poll period, and an energy period of ten minutes so that only the first energy
		// read happens.
		poller.setTimeDelayACC(600000);
		new Thread(poller).start();
		// the energy read that follows the first poll, then no other for ten minutes
		MainThreadBIMGTest.waitUntil(() -> energy.get() == 1, 5000);
		poller.waitingToSetNewRequestTest();
		int polls = periodic.get();
		MainThreadBIMGTest.waitUntil(() -> periodic.get() >= polls + 2, 5000);
		assertTrue(periodic.get() >= polls + 2, periodic.get() + " polls");
	}
}
