/*
 * Joins the program's parts: the constructor reads the settings, starts the PI client's sending
 * thread and opens the WebSocket link, then starts the meter poller and the instrument link on
 * threads of their own when their hosts are set. main then stays in keepLinkUp, which rebuilds the
 * link whenever its state reaches 4096. Meter replies go to both the link's pool and the PI pool,
 * instrument replies go to the link only, and data frames from the server become commands in the
 * shared SCPI queue.
 */
package BIMG;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.java_websocket.drafts.Draft_17;

/**
 * The start: reads the settings, creates the PI client, the meter poller, the instrument link and
 * the control-server link, and answers their callbacks.
 */
public class MainThreadBIMG implements CallBackInterface {
	String configFileName;
	String configServerURI;
	/**
	 * serverURI is what the next connectLink dials; configServerURI keeps the settings value for a
	 * switch frame that names no server.
	 */
	String serverURI;
	long clientUID;
	String clientName;
	boolean heartbeatEnable;
	boolean enableDisplayFlag;

	PiS_DataForSendingPool myPiS_DataForSendingPool = new PiS_DataForSendingPool();
	PiSystemClientBIMG myPiSystemClient;
	RunnableModBUS_PAC3200 myModBUS_PAC3200;
	QueueComdSendingWS myQueueComdSendingWS = new QueueComdSendingWS();
	RunnableCOM_SCPI myCOM_SCPI;
	/**
	 * connectLink replaces both on the keepLinkUp thread while the meter and instrument threads
	 * read them in their callbacks, hence volatile.
	 */
	volatile WS_MsgForSendingPool myWS_MsgForSendingPool;
	volatile WebSocketClientBIMG myWebSocketClient;

	public static void main(String[] args) throws InterruptedException {
		// With no argument the settings come from config.properties in the working directory;
		// keepLinkUp never returns, so the main thread becomes the reconnect loop.
		new MainThreadBIMG(args.length > 0 ? args[0] : "config.properties").keepLinkUp();
	}

	MainThreadBIMG(String configFileName) {
		this.configFileName = configFileName;
		Config myConfig = new Config(configFileName);
		configServerURI = serverURI = myConfig.getStringProperty("Server URI", "ws://127.0.0.1:8887");
		// Long.decode takes decimal or 0x hex, so "0x10" gives 16; a malformed value throws out of
		// the constructor.
		clientUID = Long.decode(myConfig.getStringProperty("Client UID", "1"));
		clientName = myConfig.getStringProperty("Client Name", "RTU");
		heartbeatEnable = Boolean.parseBoolean(myConfig.getStringProperty("Heartbeat", "true"));
		enableDisplayFlag = Boolean.parseBoolean(myConfig.getStringProperty("Display", "false"));

		myPiSystemClient = new PiSystemClientBIMG(Integer.parseInt(myConfig.getStringProperty("RTU Type", "4")),
				myConfig, myPiS_DataForSendingPool, enableDisplayFlag);
		myPiSystemClient.startPiDataSendingThread();
		// the link's sending pool exists before the meter's and the instrument's first replies
		connectLink();

		String meterHost = myConfig.getStringProperty("Meter Host", "");
		// An empty or missing Meter Host leaves myModBUS_PAC3200 null, which the refresh and
		// device-state callbacks check for.
		if (!meterHost.isEmpty()) {
			myModBUS_PAC3200 = new RunnableModBUS_PAC3200(meterHost,
					Integer.parseInt(myConfig.getStringProperty("Meter Port", "502")),
					Integer.parseInt(myConfig.getStringProperty("Meter Timeout", "10000")), this);
			new Thread(myModBUS_PAC3200).start();
		}
		String scpiHost = myConfig.getStringProperty("SCPI Host", "");
		if (!scpiHost.isEmpty()) {
			myCOM_SCPI = new RunnableCOM_SCPI(scpiHost, Integer.parseInt(myConfig.getStringProperty("SCPI Port", "4944")),
					Integer.parseInt(myConfig.getStringProperty("SCPI Timeout", "300000")), this,
					myQueueComdSendingWS, enableDisplayFlag);
			new Thread(myCOM_SCPI).start();
		}
	}

	void connectLink() {
		if (myWebSocketClient != null) myWebSocketClient.close();
		// a new pool, so the old link's sending thread takes no frame of the new one
		myWS_MsgForSendingPool = new WS_MsgForSendingPool();
		myWebSocketClient = new WebSocketClientBIMG(URI.create(serverURI), new Draft_17(), clientUID, clientName, this,
				myWS_MsgForSendingPool, heartbeatEnable, enableDisplayFlag);
		myWebSocketClient.startMsgSendingThread();
		myWebSocketClient.connect();
	}

	void keepLinkUp() throws InterruptedException {
		while (true) {
			Thread.sleep(1000);
			// The state is checked once a second; any value of 1 << 12 (4096) or more, including a
			// switch asked for by the server, rebuilds the link to the current serverURI.
			if (myWebSocketClient.getStateComm() >= (1 << 12)) connectLink();
		}
	}

	/**
	 * Gives only the first line of the command's merged output and error, after the process has
	 * ended; "" when it prints nothing or cannot run.
	 */
	static String runCommand(String... command) {
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
			process.waitFor();
			return line == null ? "" : line;
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			return "";
		}
	}

	@Override
	public void mainThreadCallbackWS_NormalRefreshSetting(ByteBuffer setting) {
		if (myModBUS_PAC3200 == null) return;
		// Eight bytes or more carry a new poll period as a long, in milliseconds as the test's "n
		// 1000" shows; a shorter frame only raises the poller's request flag.
		if (setting.remaining() >= 8) myModBUS_PAC3200.setTimeDelay(setting.getLong());
		else myModBUS_PAC3200.setRequestTimerFlag();
	}

	@Override
	public void mainThreadCallbackWS_EnergyRefreshSetting(ByteBuffer setting) {
		if (myModBUS_PAC3200 == null) return;
		if (setting.remaining() >= 8) myModBUS_PAC3200.setTimeDelayACC(setting.getLong());
		else myModBUS_PAC3200.setRequestAccTimerFlag();
	}

	@Override
	public void mainThreadCallbackWS_ServerSwitching(String server) {
		// the link has set its state to switching; keepLinkUp connects to this
		serverURI = server == null ? configServerURI : "ws://" + server;
	}

	@Override
	public void mainThreadCallbackWS_ServerSettingTime(String settingTime) {
		runCommand("date", "-s", settingTime);
	}

	@Override
	public int mainThreadCallbackWS_DeviceCommState() {
		if (myModBUS_PAC3200 != null) return myModBUS_PAC3200.checkStateProcessSocketModBUS();
		return myCOM_SCPI != null ? myCOM_SCPI.checkStateProcessSocketCOM() : 0;
	}

	@Override
	public int mainThreadCallbackWS_PiSystemState() {
		return myPiSystemClient.checkStatePiS();
	}

	@Override
	public String mainThreadCallbackWS_CurrentWiFiRouter() {
		return runCommand("iwgetid", "-r");
	}

	@Override
	public void mainThreadCallbackWS_PiSystemSetting(byte[] settingBytes, String settingStr) {
		if (settingBytes != null) {
			myPiSystemClient.setPiSystemToInitialization(-1, settingBytes, settingStr);
			return;
		}
		try {
			byte[] address = InetAddress.getByName(new URL(myPiSystemClient.getBasePiSURL()).getHost()).getAddress();
			byte[] root = String.valueOf(myPiSystemClient.getRootElementWebID()).getBytes();
			// the reply: 'P' with an IPv4 or 'p' with an IPv6 address of the PI host in use, then the
			// root element WebID
			ByteBuffer reply = ByteBuffer.allocate(address.length + root.length);
			reply.put(address);
			reply.put(root);
			// The letter rides in the top byte of the UID, 0x50 for P and 0x70 for p, so clientUID
			// must leave that byte zero.
			myWS_MsgForSendingPool.putMsgForSending(clientUID | (address.length == 4 ? 0x5000000000000000L : 0x7000000000000000L),
					reply.array());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void mainThreadCallbackWS_SavingToFile(boolean flag, char type, String content) {
		File file;
		// '1' to '6' index the tag file names in the working directory, e.g. '3' the
		// MapTagPiSforDC_MeterN.xml the test checks; any other type is ignored.
		if (type == '0') file = new File(configFileName);
		else if (type >= '1' && type <= '6')
			file = new File(System.getProperty("user.dir") + "/" + myPiSystemClient.tagFileName[type - '0']);
		else return;
		try {
			Files.write(file.toPath(), content.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		if (flag) runCommand("reboot");
	}

	@Override
	public void mainThreadCallbackWS(ByteBuffer data) {
		// The body is a 4-byte serial, then the SCPI text in the platform charset; the serial
		// comes back with each reply.
		int serialNo = data.getInt();
		byte[] text = new byte[data.remaining()];
		data.get(text);
		myQueueComdSendingWS.putSCPIcmdForSending(serialNo, new String(text));
	}

	@Override
	public void mainThreadCallbackPAC3200(ByteBuffer data) {
		myWS_MsgForSendingPool.putMsgForSending(clientUID, data.array());
		try {
			// A first int of -1 marks a timed poll, queued for PI as index 1; any other, such as
			// the energy reply's -2, goes as index 2.
			myPiS_DataForSendingPool.putDataForSending(data.getInt(0) == -1 ? 1 : 2, data.array());
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void mainThreadCallbackSCPI(ByteBuffer data) {
		myWS_MsgForSendingPool.putMsgForSending(clientUID, data.array());
	}
}
