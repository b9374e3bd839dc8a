/*
 * Starts one whole program against local test servers (two control servers, a Modbus meter, an
 * SCPI instrument and a PI Web API server) from a copy of config.properties pointed at their ports
 * in a temp directory, then runs ordered tests that share that program and build on its state.
 * keepLinkUp runs on a daemon thread so the run can end. Helpers poll the decoded frames the
 * control servers keep, the values the PI server received, or the BOARD_LOG file, whose lines the
 * tests match with the external commands the program runs.
 */
package BIMG;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.ControlServer;
import stubs.MeterServer;
import stubs.PiWebApiServer;
import stubs.ScpiServer;

/** One running program, joined by MainThreadBIMG, against the stand-ins. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainThreadBIMGTest {
	/**
	 * control listens on the rewritten Server URI port; second serves only as the target of the
	 * switch test.
	 */
	ControlServer control = new ControlServer(18887, 0x5345525645L, "control");
	ControlServer second = new ControlServer(18888, 0x5345525646L, "second");
	MeterServer meter;
	PiWebApiServer pi;
	MainThreadBIMG program;
	/**
	 * BOARD_LOG must be set in the environment, since Paths.get throws on null.
	 */
	Path dir, config, boardLog = Paths.get(System.getenv("BOARD_LOG"));

	@BeforeAll
	void start() throws Exception {
		control.start();
		second.start();
		meter = new MeterServer(15020);
		new ScpiServer(15025);
		pi = new PiWebApiServer(443, "stubs/pi-elements.json");
		dir = Files.createTempDirectory("rtu");
		// user.dir points at the temp directory so that tag files written through it land there.
		System.setProperty("user.dir", dir.toString());
		// Cleared so that each count of board calls starts from zero.
		Files.deleteIfExists(boardLog);
		config = dir.resolve("config.properties");
		// The meter and instrument ports and the client name are rewritten too, so the frames
		// carry RTU-T.
		Files.writeString(config, Files.readString(Paths.get("config.properties"))
				.replace(":8887", ":18887").replace("5020", "15020").replace("5025", "15025")
				.replace("Client Name=RTU-001", "Client Name=RTU-T"));
		program = new MainThreadBIMG(config.toString());
		Thread link = new Thread(() -> {
			try {
				program.keepLinkUp();
			} catch (InterruptedException e) {
				// the test run ends
			}
		});
		link.setDaemon(true);
		link.start();
	}

	/** Waits for a frame that starts with prefix, received from index from on. */
	static String await(ControlServer server, int from, String prefix, long ms) throws InterruptedException {
		// Polls every 100 ms; from is clamped to the list size, so an index past the end scans
		// nothing yet.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(100)) {
			synchronized (server.received) {
				for (String frame : server.received.subList(Math.min(from, server.received.size()), server.received.size()))
					if (frame.startsWith(prefix)) return frame;
			}
		}
		fail("no frame " + prefix + " from " + from + " in " + server.received);
		return null;
	}

	/** Sends a typed command to the control server and waits for the frame that answers it. */
	String reply(String command, String prefix) throws Exception {
		// The size is taken before sending, so an earlier frame with the same prefix cannot match.
		int from = size(control);
		control.command(command);
		return await(control, from, prefix, 5000);
	}

	static void waitUntil(Callable<Boolean> done, long ms) throws Exception {
		// Returns quietly at the time-out; callers assert the condition themselves afterwards.
		for (long end = System.currentTimeMillis() + ms; !done.call() && System.currentTimeMillis() < end;)
			Thread.sleep(100);
	}

	static int size(ControlServer server) {
		synchronized (server.received) {
			return server.received.size();
		}
	}

	long count(List<String> frames, String prefix) {
		synchronized (frames) {
			return frames.stream().filter(f -> f.startsWith(prefix)).count();
		}
	}

	long boardCalls(String prefix) throws Exception {
		return Files.exists(boardLog) ? Files.readAllLines(boardLog).stream().filter(l -> l.startsWith(prefix)).count() : 0;
	}

	@Test
	@Order(1)
	void linkIdentifiesAndKeepsUpHeartbeats() throws Exception {
		int from = size(control);
		await(control, 0, "I RTU-T", 10000);
		await(control, from, "H ", 15000);
		assertEquals(2, program.myWebSocketClient.getStateComm());
	}

	@Test
	@Order(2)
	void meterValuesReachControlServerAndPiServer() throws Exception {
		float van = meter.values()[0];
		// The control server's ternary widens each float to double before printing, so the
		// expected text is built from (double) van.
		assertTrue(await(control, 0, "meter -1 ", 10000).startsWith("meter -1 " + (double) van + " "));
		waitUntil(() -> pi.values.containsKey("E-AC-001.Van"), 15000);
		// The PI server keys posted values by WebID, and the first tag's WebID is E-AC-001.Van, as
		// test 11 shows.
		assertEquals(van, (float) new JSONObject(pi.values.get("E-AC-001.Van")).getDouble("Value"));
	}

	@Test
	@Order(3)
	void meterGettersReadTheValuesBehindTheTag() throws Exception {
		// Waits for an energy reply so that the double getters have data.
		await(control, 0, "meter -2 ", 20000);
		RunnableModBUS_PAC3200 poller = program.myModBUS_PAC3200;
		float[] values = meter.values();
		// Index 2n+1 reads value n: 1 gives values[0] and 69 gives values[34], the last of 35.
		assertEquals(values[0], poller.getfData(1));
		assertEquals(values[34], poller.getfData(69));
		assertEquals(String.format("%4.3f", values[0]) + "V", poller.getDataString(0, true));
		poller.setIndexSelected(1);
		assertEquals(values[1], poller.getfData());
		assertEquals(String.format("%4.3f V", values[1]), poller.getSelectedDataString());
		double energy = poller.getdData(801);
		assertTrue(energy > 0 && energy <= meter.energies()[0], "energy " + energy);
		// Index 36 is the first energy; "% ,.2f" adds a leading space for positives and grouping
		// separators.
		assertEquals(String.format("% ,.2f", energy), poller.getDataString(36, false));
	}

	@Test
	@Order(3)
	void callersOwnRequestKeepsItsReplyBehindTheTag() throws Exception {
		// a poller of its own, whose next timer poll after the first is ten minutes away
		RunnableModBUS_PAC3200 poller = new RunnableModBUS_PAC3200("127.0.0.1", 15020, 10000, program);
		poller.setTimeDelay(600000);
		new Thread(poller).start();
		// Waits until responseTimerACC no longer has capacity 200, that is until it has been
		// replaced.
		waitUntil(() -> poller.responseTimerACC.capacity() != 200, 5000);
		// two registers from 57, transaction id 0x1234
		poller.waitingToSetNewRequest(ByteBuffer.wrap(new byte[] { 0x12, 0x34, 0, 0, 0, 6, (byte) 0xff, 3, 0, 57, 0, 2 }));
		// 57 = 2 × 28 + 1, the same 2n+1 rule as getfData, so the reply holds values[28].
		float average = meter.values()[28];
		// The reply is kept as an int tag, then the Modbus header from byte 4 with the transaction
		// id first, then floats from byte 13.
		waitUntil(() -> poller.response.getShort(4) == 0x1234 && poller.response.getFloat(13) == average, 5000);
		// The caller's own request is tagged -1, like a timed poll.
		assertEquals(-1, poller.response.getInt(0));
		assertEquals(0x1234, poller.response.getShort(4));
		assertEquals(average, poller.response.getFloat(13));
	}

	@Test
	@Order(4)
	void instrumentRepliesComeBackWithTheirSerialNumbers() throws Exception {
		assertEquals("SCPI 7 BIMG,SCPI stand-in,0,1.0", reply("d 7 *IDN?", "SCPI 7"));
		// The two commands split on <<>>; only the query answers, under the same serial.
		assertEquals("SCPI 8 12", reply("d 8 VOLT 12<<>>VOLT?", "SCPI 8"));
	}

	@Test
	@Order(5)
	void statusRequestGetsStatusWithTheWiFiName() throws Exception {
		assertEquals("S 2 1000 2 BIMG-WiFi", reply("s", "S "));
	}

	@Test
	@Order(6)
	void timeFrameSetsTheBoardClock() throws Exception {
		// 2026-12-30T00:00Z, in Singapore time, in the calendar year
		String line = "date -s Dec 30 08:00:00 2026";
		control.command("t 1798588800000");
		waitUntil(() -> boardCalls(line) == 1, 5000);
		assertEquals(1, boardCalls(line));
	}

	@Test
	@Order(7)
	void pollPeriodShortensAndEnergyIsReadOnRequest() throws Exception {
		control.command("n 1000");
		Thread.sleep(3500);
		long polls = count(control.received, "meter -1 ");
		Thread.sleep(4000);
		// one poll a period: about four in four seconds
		polls = count(control.received, "meter -1 ") - polls;
		assertTrue(polls >= 3 && polls <= 5, polls + " polls");
		int from = size(control);
		control.command("e");
		// A bare e sends an empty e frame, shorter than 8 bytes, so the poller is only asked for
		// an energy read now.
		await(control, from, "meter -2 ", 2500);
	}

	@Test
	@Order(8)
	void unknownLetterIsReported() throws Exception {
		assertEquals("E 256 RTU-T", reply("z", "E "));
	}

	@Test
	@Order(9)
	void serverSwitchMovesTheLinkAndBack() throws Exception {
		control.command("r 127.0.0.1:18888");
		// a frame the link does not know, before it has switched
		control.command("z");
		await(second, 0, "I RTU-T", 10000);
		int from = size(control);
		// A bare r names no server, and the link goes back to the address from the settings.
		second.command("r");
		await(control, from, "I RTU-T", 10000);
	}

	@Test
	@Order(10)
	void savingToFileWritesTheTagFileAndAsksForReboot() throws Exception {
		long reboots = boardCalls("reboot");
		// B asks for a reboot after saving; 3 picks the DC_MeterN tag file, and the content is
		// written as given.
		control.command("x B 3 <BIMG.MapData/>");
		Path file = dir.resolve("MapTagPiSforDC_MeterN.xml");
		waitUntil(() -> boardCalls("reboot") == reboots + 1, 5000);
		assertEquals("<BIMG.MapData/>", Files.readString(file));
		assertEquals(reboots + 1, boardCalls("reboot"));
	}

	@Test
	@Order(11)
	void tagMapSavedAtTheFirstStartIsReadBackAtTheNext() {
		// A second client built from the same settings reads the tag maps the program saved.
		PiSystemClientBIMG next = new PiSystemClientBIMG(4, new Config(config.toString()), new PiS_DataForSendingPool(), false);
		assertEquals("https://127.0.0.1/piwebapi/", next.mapData[1].PiSystemURL);
		// mapData[1] maps the 35 timed values; mapData[2] maps the energies.
		assertEquals(35, next.mapData[1].MapWebIDs.size());
		assertEquals("E-AC-001.Van", next.mapData[1].MapWebIDs.get(0).WebID);
		assertEquals("E-AC-001.AE2", next.mapData[2].MapWebIDs.get(9).WebID);
	}

	@Test
	@Order(12)
	void piSettingReinitialisesThePiClientAndIsReported() throws Exception {
		// A bare p asks for the current PI host and root; P marks an IPv4 address.
		assertEquals("P 127.0.0.1 ROOT-AC", reply("p", "P "));
		// Lowercase p with ::1 sends 16 address bytes; the saved URL shows the address in
		// brackets, written in full.
		control.command("p ::1 ROOT-AC");
		Path map = dir.resolve("MapTagPiSforAC_MeterN.xml");
		waitUntil(() -> Files.readString(map).contains("https://[0:0:0:0:0:0:0:1]/piwebapi/"), 10000);
		assertTrue(Files.readString(map).contains("https://[0:0:0:0:0:0:0:1]/piwebapi/"));
		assertEquals("p 0:0:0:0:0:0:0:1 ROOT-AC", reply("p", "p "));
		// values posted to the IPv6 address after its tag map was saved
		pi.values.clear();
		waitUntil(() -> pi.values.containsKey("E-AC-001.Van") && program.myPiSystemClient.checkStatePiS() == 2, 10000);
		assertTrue(pi.values.containsKey("E-AC-001.Van"));
		assertEquals(2, program.myPiSystemClient.checkStatePiS());
		// Capital P sends four bytes and moves the client back to an IPv4 address.
		control.command("P 127.0.0.2 ROOT-AC");
		waitUntil(() -> Files.readString(map).contains("127.0.0.2"), 10000);
		assertEquals("P 127.0.0.2 ROOT-AC", reply("p", "P "));
		// an energy read now, so that the energy map is saved before the next start reads it
		control.command("e");
		Path energyMap = dir.resolve("MapTagPiSforAC_MeterE.xml");
		waitUntil(() -> Files.readString(energyMap).contains("127.0.0.2"), 10000);
		// the next start reads the new address from the saved map and posts to it
		PiS_DataForSendingPool pool = new PiS_DataForSendingPool();
		PiSystemClientBIMG next = new PiSystemClientBIMG(4, new Config(config.toString()), pool, false);
		// a WebID of its own for Van, so that its post is told from the program's
		next.mapData[1].MapWebIDs.get(0).WebID = "next.Van";
		next.startPiDataSendingThread();
		long before = System.currentTimeMillis();
		// Two copies of the program's last timed reply go in, with the clock read just before and
		// after them.
		for (int i = 0; i < 2; i++) pool.putDataForSending(1, program.myModBUS_PAC3200.responseTimer.array());
		long after = System.currentTimeMillis();
		waitUntil(() -> pi.values.containsKey("next.Van"), 10000);
		JSONObject value = new JSONObject(pi.values.get("next.Van"));
		// The Timestamp text is read as UTC and must fall within the puts, since the pool stamps
		// each frame when it is put.
		long stamp = LocalDateTime.parse(value.getString("Timestamp").replace(' ', 'T')).toInstant(ZoneOffset.UTC).toEpochMilli();
		assertTrue(stamp >= before && stamp <= after, before + " <= " + stamp + " <= " + after);
		waitUntil(() -> next.checkStatePiS() != 0, 10000);
		assertEquals(2, next.checkStatePiS());
	}

	@Test
	@Order(13)
	void piClientRefusesAServerItCannotCheck() throws Exception {
		// no certificate named, so the stand-in's own is not trusted; and a host its certificate does not name
		String[][] cases = { { Files.writeString(dir.resolve("none.properties"), "").toString(), "1" }, { config.toString(), "3" } };
		for (String[] c : cases) {
			PiS_DataForSendingPool pool = new PiS_DataForSendingPool();
			PiSystemClientBIMG client = new PiSystemClientBIMG(4, new Config(c[0]), pool, false);
			client.setPiSystemToInitialization(-1, new byte[] { 127, 0, 0, Byte.parseByte(c[1]) }, "ROOT-AC");
			client.startPiDataSendingThread();
			pool.putDataForSending(1, program.myModBUS_PAC3200.responseTimer.array());
			waitUntil(() -> client.checkStatePiS() != 0, 10000);
			// Both cases end in state 1000, not 2.
			assertEquals(1000, client.checkStatePiS(), c[0]);
		}
	}

	@Test
	@Order(14)
	void piLookupRefusedByTheServerIsTriedAgain() throws Exception {
		PiS_DataForSendingPool pool = new PiS_DataForSendingPool();
		PiSystemClientBIMG client = new PiSystemClientBIMG(4, new Config(config.toString()), pool, false);
		client.setPiSystemToInitialization(-1, new byte[] { 127, 0, 0, 1 }, "ROOT-NEW");
		// as at a first start, no tag map yet
		client.mapData[1] = null;
		client.startPiDataSendingThread();
		byte[] values = program.myModBUS_PAC3200.responseTimer.array();
		pool.putDataForSending(1, values);
		// the stand-in has no such root element yet
		waitUntil(() -> client.checkStatePiS() == 404, 10000);
		assertEquals(404, client.checkStatePiS());
		pi.elements.put("ROOT-NEW", new JSONObject().put("Name", "New").put("Elements", List.of("E-AC-001")));
		// the next values look the tags up again, the ones after are posted
		for (int i = 0; i < 2; i++) pool.putDataForSending(1, values);
		waitUntil(() -> client.checkStatePiS() == 2, 10000);
		assertEquals(2, client.checkStatePiS());
	}
}
