/*
 * Runs a worker loop that talks Modbus TCP to one meter over a single reused socket. It polls a
 * block of float registers on a short timer and a block of double energy counters on a slower
 * timer, and sends one caller-supplied request when asked. Callers hand over a request through
 * waitingToSetNewRequest, which sets newRequestFlag under the object lock; run picks it up, and
 * once a pass ends in state 1000 it clears the flag and notifies waiters. Each timer response is
 * kept in responseTimer or responseTimerACC and passed to the callback, and the getters read
 * values from those buffers at byte positions derived from the register offsets in dataProperty.
 */
package BIMG;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RunnableModBUS_PAC3200 implements Runnable {
	String[] item_Name = { "    Display Item Name    ", " Unit ", "  Value  ", "  Low Limit ", "  Up Limit ",
			" Offset " };

	public String[] getItem_Name() {
		return item_Name;
	}

	public void setItem_Name(String[] item_Name) {
		this.item_Name = item_Name;
	}

	public Object[][] getDataProperty() {
		return dataProperty;
	}

	public void setDataProperty(Object[][] dataProperty) {
		this.dataProperty = dataProperty;
	}

	/**
	 * Each row holds a name, a unit, three display cells and a register offset counted in 16-bit
	 * registers. Offsets below 800 address floats in responseTimer and offsets from 801 address
	 * doubles in responseTimerACC; the "---" row has no offset, and getDataString returns an empty
	 * string for it.
	 */
	Object[][] dataProperty = { { "     Voltage Van", "V", " --- ", " --- ", " --- ", "1" },
			{ "     Voltage Vbn", "V", " --- ", " --- ", " --- ", "3" },
			{ "     Voltage Vcn", "V", " --- ", " --- ", " --- ", "5" },
			{ "     Voltage Vab", "V", " --- ", " --- ", " --- ", "7" },
			{ "     Voltage Vbc", "V", " --- ", " --- ", " --- ", "9" },
			{ "     Voltage Vca", "V", " --- ", " --- ", " --- ", "11" },
			{ "      Current Ia", "A", " --- ", " --- ", " --- ", "13" },
			{ "      Current Ib", "A", " --- ", " --- ", " --- ", "15" },
			{ "      Current Ic", "A", " --- ", " --- ", " --- ", "17" },
			{ "  Apparent Power a", "VA", " --- ", " --- ", " --- ", "19" },
			{ "  Apparent Power b", "VA", " --- ", " --- ", " --- ", "21" },
			{ "  Apparent Power c", "VA", " --- ", " --- ", " --- ", "23" },
			{ "  Active Power a", "W", " --- ", " --- ", " --- ", "25" },
			{ "  Active Power b", "W", " --- ", " --- ", " --- ", "27" },
			{ "  Active Power c", "W", " --- ", " --- ", " --- ", "29" },
			{ "  Reactive Power a", "Var", " --- ", " --- ", " --- ", "31" },
			{ "  Reactive Power b", "Var", " --- ", " --- ", " --- ", "33" },
			{ "  Reactive Power c", "Var", " --- ", " --- ", " --- ", "35" },
			{ "   Power Factor a", "", " --- ", " --- ", " --- ", "37" },
			{ "   Power Factor b", "", " --- ", " --- ", " --- ", "39" },
			{ "   Power Factor c", "", " --- ", " --- ", " --- ", "41" },
			{ "   THD-R Voltage a", "%", " --- ", " --- ", " --- ", "43" },
			{ "   THD-R Voltage b", "%", " --- ", " --- ", " --- ", "45" },
			{ "   THD-R Voltage c", "%", " --- ", " --- ", " --- ", "47" },
			{ "   THD-R Current a", "%", " --- ", " --- ", " --- ", "49" },
			{ "   THD-R Current b", "%", " --- ", " --- ", " --- ", "51" },
			{ "   THD-R Current c", "%", " --- ", " --- ", " --- ", "53" },
			{ "   Frequency  ", "Hz", " --- ", " --- ", " --- ", "55" },
			{ " Average Voltage ph-n", "V", " --- ", " --- ", " --- ", "57" },
			{ " Average Voltage ph-ph", "V", " --- ", " --- ", " --- ", "59" },
			{ "    Average Current ", "A", " --- ", " --- ", " --- ", "61" },
			{ " Total Apparent Power", "VA", " --- ", " --- ", " --- ", "63" },
			{ "    Total Active Power", "W", " --- ", " --- ", " --- ", "65" },
			{ " Total Reactive Power", "VAR", " --- ", " --- ", " --- ", "67" },
			{ "   Total Power Factor", "", " --- ", " --- ", " --- ", "69" },
			{ "   ---                ", " --", " --- ", " --- ", " --- ", " --- " },
			{ " + Active Energy (Rate1)", "Wh", " --- ", " --- ", " --- ", "801" },
			{ " + Active Energy (Rate2)", "Wh", " --- ", " --- ", " --- ", "805" },
			{ " - Active Energy (Rate1)", "Wh", " --- ", " --- ", " --- ", "809" },
			{ " - Active Energy (Rate2)", "Wh", " --- ", " --- ", " --- ", "813" },
			{ "+ Reactive Energy (Rate1)", "Varh", " --- ", " --- ", " --- ", "817" },
			{ "+ Reactive Energy (Rate2)", "Varh", " --- ", " --- ", " --- ", "821" },
			{ "- Reactive Energy (Rate1)", "Varh", " --- ", " --- ", " --- ", "825" },
			{ "- Reactive Energy (Rate2)", "Varh", " --- ", " --- ", " --- ", "829" },
			{ " Apparent Energy (Rate1)", "VAh", " --- ", " --- ", " --- ", "833" },
			{ " Apparent Energy (Rate2)", "VAh", " --- ", " --- ", " --- ", "837" } };

	CallBackInterface myCallBack;
	private long lastTime = 0;
	long timeDelay = 3000; // (msSecond)

	public void setTimeDelay(long timeDelay) {
		this.timeDelay = timeDelay;
	}

	long timeDelayACC = 15000; // (msSecond)

	public void setTimeDelayACC(long timeDelayACC) {
		this.timeDelayACC = timeDelayACC;
	}

	/**
	 * Countdown that decides when a timer poll also queues the energy request. With the defaults
	 * it goes 0 to -3000, wraps to 12000 and sets the flag, then 9000, 6000, 3000, 0, then -3000
	 * again, so every fifth poll after the first triggers it.
	 */
	long ctTimeDelayACC = 0;
	/**
	 * The constructor copies the two arrays into these buffers once, so the arrays' contents at
	 * construction time are what gets sent.
	 */
	ByteBuffer requestTimer = ByteBuffer.allocate(12);
	ByteBuffer requestTimerACC = ByteBuffer.allocate(12);
	byte[] requestTimerArray = { 0x56, 0x50, 0x00, 0x00, 0x00, 0x06, (byte) 0xff, 0x03, 0x00, 0x01, 0x00, 0x46 };
	byte[] requestTimerACCArray = { 0x57, 0x57, 0x00, 0x00, 0x00, 0x06, (byte) 0xff, 0x03, 0x03, 0x21, 0x00, 0x28 };

	public byte[] getRequestTimerArray() {
		return requestTimerArray;
	}

	public void setRequestTimerArray(byte[] requestTimerArray) {
		this.requestTimerArray = requestTimerArray;
	}

	public byte[] getRequestTimerACCArray() {
		return requestTimerACCArray;
	}

	public void setRequestTimerACCArray(byte[] requestTimerACCArray) {
		this.requestTimerACCArray = requestTimerACCArray;
	}

	ByteBuffer request;

	public void setRequestTimer(ByteBuffer requestTimer) {
		this.requestTimer = requestTimer;
	}

	public void setRequest(ByteBuffer request) {
		this.request = request;
	}

	/**
	 * Written as the 4-byte tag in front of each response; timer responses overwrite it with -1 or
	 * -2.
	 */
	int operatingSerialNo = -1;
	ByteBuffer response;
	/**
	 * Both start as zero bytes, so the getters return 0 until the first response arrives. The
	 * largest positions read are 149 (float) and 85 (double), which fit these sizes.
	 */
	ByteBuffer responseTimer = ByteBuffer.allocate(300);
	ByteBuffer responseTimerACC = ByteBuffer.allocate(200);
	/**
	 * Slots stay null until set, and the float getters unbox them, so calling a getter before its
	 * setter throws NullPointerException.
	 */
	Float[] mLowLimit = new Float[7];
	Float[] mUpLimit = new Float[7];

	public float getLowLimit(int index) {
		return mLowLimit[index];
	}

	public void setLowLimit(float mLowLimit, int index) {
		this.mLowLimit[index] = mLowLimit;
	}

	public float getUpLimit(int index) {
		return mUpLimit[index];
	}

	public void setUpLimit(float mUpLimit, int index) {
		this.mUpLimit[index] = mUpLimit;
	}

	/**
	 * Starts at byte 13, which is offset 1 of the first row. A positive value is a float position
	 * in responseTimer and a negative one is a double position in responseTimerACC.
	 */
	int offsetSelected = 1 * 2 + 11;
	int indexSelected = 0;

	public int getIndexSelected() {
		return indexSelected;
	}

	/**
	 * Offset 3 gives 3*2+11 = 17. Offset 805 gives -((805-801)*2+13) = -21, which is read as a
	 * double at byte 21. A non-numeric offset leaves off at 0, which gives position 11.
	 */
	public void setIndexSelected(int index) {
		if (index >= 0 && index <= 69) {
			int off = 0;
			try {
				off = Integer.valueOf((String) dataProperty[index][5]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			// negative offsets select the accumulated-energy response
			if (off < 800)
				offsetSelected = off * 2 + 11;
			else
				offsetSelected = -((off - 801) * 2 + 13);
			indexSelected = index;

		}
	}

	public float getfData() {
		// An energy row is selected when the value is negative, and this returns 0 for it.
		return offsetSelected > 0 ? responseTimer.getFloat(offsetSelected) : 0.0f;
	}

	public String getSelectedDataString() {
		if (offsetSelected > 0)
			return String.format("%4.3f ", responseTimer.getFloat(offsetSelected)) + (String) dataProperty[indexSelected][1];
		else
			return String.format("% ,.2f ", responseTimerACC.getDouble(-offsetSelected)) + (String) dataProperty[indexSelected][1];
	}

	public String getDataString(int index, boolean withUnit) {
		String tmp;
		if (index >= 0 && index <= 69) {
			tmp = ((String) dataProperty[index][5]).trim();

			// The trim makes the padded "---" row match.
			if (tmp.startsWith("---"))
				return "";
			int off = Integer.valueOf(tmp);
			if (withUnit) {
				if (off < 800)
					return String.format("%4.3f", responseTimer.getFloat(off * 2 + 11)) + (String) dataProperty[index][1];
				else
					return String.format("% ,.2f", responseTimerACC.getDouble((off - 801) * 2 + 13))
							+ (String) dataProperty[index][1];
			} else {
				if (off < 800)
					return String.format("%4.3f", responseTimer.getFloat(off * 2 + 11));
				else
					return String.format("% ,.2f", responseTimerACC.getDouble((off - 801) * 2 + 13));
			}
		}
		return "";
	}

	public float getfData(int index) {
		if (index >= 0 && index <= 69)
			return responseTimer.getFloat(index * 2 + 11);
		return 0.0f;
	}

	/**
	 * Accepts register offsets 801..837. Offset 801 reads byte 13 and offset 837 reads byte 85.
	 */
	public double getdData(int index) {
		if (index >= 801 && index <= 837)
			return responseTimerACC.getDouble((index - 801) * 2 + 13);
		return 0.0d;
	}

	private boolean newRequestFlag = false;
	boolean testingFlag = false;
	int stateProcessSocketModBUS = 0;
	int heartBeating = 0;
	boolean requestTimerFlag = false;
	boolean requestAccTimerFlag = false;
	ServerSocket socketModBUS_S1;
	Socket socketModBUS_S;

	Socket socketModBUS;
	String nameSM = "10.25.188.131";

	public void setTestingFlag() {
		testingFlag = true;
	}

	public int checkStateProcessSocketModBUS() {
		return stateProcessSocketModBUS;
	}

	public void resetStateProcessSocketModBUS() {
		stateProcessSocketModBUS = 0;
	}

	public int getHeartBeating() {
		// Returns 8 before any pass has run, -1 while in an error state, and otherwise a counter
		// that cycles 0 to 7. The mask keeps it in range even after the int wraps.
		if (stateProcessSocketModBUS == 0)
			return 8;
		else if (stateProcessSocketModBUS > 10000)
			return -1;
		else
			return heartBeating++ & 0x07;
	}

	public void setRequestTimerFlag() {
		// With lastTime at 0, the next pass finds the delay already elapsed and polls at once,
		// unless a request is pending.
		lastTime = 0;
	}

	public void setRequestAccTimerFlag() {
		 requestAccTimerFlag=true;
	}

	public String getNameSM() {
		return nameSM;
	}

	int portNumberModBusTCP_SM = 502;
	InetAddress inetAddrModBusSM;
	int timeoutSetting = 10000;

	RunnableModBUS_PAC3200(String nameSM, int portNumberModBusTCP_SM, int timeoutSetting, CallBackInterface mainThread) {

		this.nameSM = nameSM;
		this.portNumberModBusTCP_SM = portNumberModBusTCP_SM;
		this.timeoutSetting = timeoutSetting;
		requestTimer.put(requestTimerArray);
		requestTimerACC.put(requestTimerACCArray);

		myCallBack = mainThread;
	}

	public synchronized boolean waitingToSetNewRequestTest() {
		// Same handshake as waitingToSetNewRequest, but it marks a test, so run sends the timer
		// request and only checks that an answer comes back.
		if (newRequestFlag) {
			try {
				wait(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		setTestingFlag();
		boolean tmp = newRequestFlag;
		if (!tmp)
			setNewRequestFlag();
		return tmp;
	}

	public synchronized boolean waitingToSetNewRequest(ByteBuffer request) {
		// Waits up to 20 s for a pending request to be cleared. It returns the flag as it was
		// after the wait, so true means the earlier request was still pending.
		if (newRequestFlag) {
			try {
				wait(20000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		this.request = request;
		boolean tmp = newRequestFlag;
		if (!tmp)
			setNewRequestFlag();
		return tmp;
	}

	public synchronized boolean waitingNewRequestFlag(long waitingTime) {
		try {
			// Woken early by setNewRequestFlag or clearNewRequestFlag. When no request is pending,
			// it passes the notify on to one other waiter, such as a caller blocked in
			// waitingToSetNewRequest.
			wait(waitingTime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (!newRequestFlag)
			notify();
		return newRequestFlag;
	}

	public synchronized void setNewRequestFlag() {
		newRequestFlag = true;
		notify();
	}

	public synchronized void clearNewRequestFlag() {
		newRequestFlag = false;
		notify();

	}

	public void run() {

		while (true) {
			ByteBuffer requestData = null;

			// The energy request is marked as a timer request too, so its response is routed by
			// its first byte further down.
			if (requestAccTimerFlag) {
				requestData = requestTimerACC;
				requestAccTimerFlag = false;
				requestTimerFlag = true;
			} else {

				long myTim = System.currentTimeMillis();
				// Milliseconds left until the next poll is due; zero or less means it is overdue.
				long tmp = lastTime + timeDelay - myTim;
				requestTimerFlag = false;

				// poll on the timer unless a new request is pending or arrives while waiting
				if (!newRequestFlag && (tmp <= 0 || !waitingNewRequestFlag(tmp))) {
					requestData = requestTimer; // timer
					lastTime = System.currentTimeMillis();
					requestTimerFlag = true;
					// Each poll spends one timeDelay from the countdown; when it goes negative,
					// the next pass sends the energy request instead of waiting.
					ctTimeDelayACC -= timeDelay;
					if (ctTimeDelayACC < 0) {
						ctTimeDelayACC += timeDelayACC;
						requestAccTimerFlag = true;
					}
				}

			}

			// Outside a timer poll or a test, the caller's request is sent. If there is none, the
			// state is set to 1000 and the pass ends. A test sends the timer request and only
			// checks that it is answered.
			if (!requestTimerFlag && !testingFlag) {
				if (request == null)
					stateProcessSocketModBUS = 1000;
				else
					requestData = request;
			} else if (!requestTimerFlag)
				requestData = requestTimer;

			// After an error, blocks up to 90 s before retrying unless a new request arrives, so a
			// dead link is not hammered.
			if (stateProcessSocketModBUS > 10000) {
				waitingNewRequestFlag(90000);
			}

			if (requestData == null)
				continue;

			// The connection is opened lazily and kept across passes. The catch blocks below null
			// it after a timeout or socket error, so the next pass reconnects.
			if (socketModBUS == null) {
				try {
					inetAddrModBusSM = InetAddress.getByName(nameSM);
					socketModBUS = new Socket(inetAddrModBusSM, portNumberModBusTCP_SM);
				} catch (UnknownHostException e1) {
					stateProcessSocketModBUS = 10004;
					e1.printStackTrace();
				} catch (IOException e1) {
					stateProcessSocketModBUS = 10002;
					e1.printStackTrace();
				}
			}

			if (socketModBUS == null)
				continue;

			int len;
			try {
				socketModBUS.setSoTimeout(timeoutSetting);
				// The write below sends the whole backing array, so the logged length is the array
				// length, not the buffer's limit.
				len = requestData.limit();
				requestData.rewind();
				OutputStream outToServer = socketModBUS.getOutputStream();

				DataOutputStream out = new DataOutputStream(outToServer);
				byte[] tmp = requestData.array();

				len = tmp.length;
				System.out.print(String.format("len=%d request = ", len));
				for (int i = 0; i < len; i++)
					System.out.print(String.format(" %02x", tmp[i]));
				System.out.print(" \n");
				out.write(requestData.array());

				byte[] buff = new byte[1024];
				int k = 0;
				int k1 = -1;
				InputStream in = socketModBUS.getInputStream();
				// read the MBAP header first, then as many bytes as its length field gives
				int frameLen = 6;
				boolean headerDone = false;
				// Reads at least the 6-byte header, then reads until the length field is
				// satisfied. For example, a length of 143 makes frameLen 149; a read of -1 stops
				// the loop early.
				while (k < frameLen && (k1 = in.read(buff, k, frameLen - k)) > -1) {
					k += k1;
					if (!headerDone && k >= 6) {
						headerDone = true;
						len = ((buff[4] & 0xff) << 8) | (buff[5] & 0xff);
						// Rejects a frame that would overflow the 1024-byte buffer.
						if (len > buff.length - 6)
							throw new SocketException(String.format("invalid response length %d", len));
						frameLen = len + 6;
					}
				}
				if (k < frameLen)
					throw new SocketException("incomplete response");
				// the first four bytes of the response buffer hold the request tag
				response = ByteBuffer.allocate(k + 4);
				response.order(ByteOrder.BIG_ENDIAN);
				// Bytes 0 to 3 hold the tag, so the frame starts at byte 4.
				response.putInt(operatingSerialNo);
				response.put(buff, 0, k);
				if (requestTimerFlag) {
					requestTimerFlag = false;
					response.order(ByteOrder.BIG_ENDIAN);
					response.rewind();
					response.position(4);
					byte tmpTransactionID_H = response.get();

					// The first frame byte is matched against the first byte of each request array
					// to tell the two timer responses apart. Any other value is neither stored nor
					// reported.
					if (tmpTransactionID_H == (byte) 0x56) {
						response.position(0);
						response.putInt(-1);
						responseTimer = response;
						myCallBack.mainThreadCallbackPAC3200(response);
					} else if (tmpTransactionID_H == (byte) 0x57) {
						response.position(0);
						response.putInt(-2);
						responseTimerACC = response;
						myCallBack.mainThreadCallbackPAC3200(response);
					}
				} else if (testingFlag) {
					testingFlag = false;

				}

				stateProcessSocketModBUS = 1000;
			} catch (SocketTimeoutException s) {
				// A timeout drops the connection and sets state 10001. If closing fails, the state
				// is 10002 and the socket is kept.
				try {
					socketModBUS.close();
					socketModBUS = null;
					stateProcessSocketModBUS = 10001;
				} catch (IOException e) {
					stateProcessSocketModBUS = 10002;
					e.printStackTrace();
				}
			} catch (SocketException e) {
				// Socket errors, including a bad length or a short frame from the read loop, drop
				// the connection with state 10003.
				try {
					socketModBUS.close();
					socketModBUS = null;
					stateProcessSocketModBUS = 10003;

				} catch (IOException e1) {
					stateProcessSocketModBUS = 10002;
					e1.printStackTrace();
				}

			} catch (IOException e) {
				// Other I/O errors keep the socket and set state 10002.
				stateProcessSocketModBUS = 10002;
				e.printStackTrace();
			}
			// Only a fully answered pass releases the caller: clearing the flag notifies threads
			// waiting in the handshake methods.
			if (stateProcessSocketModBUS == 1000) {
				clearNewRequestFlag();
				testingFlag = false;
			}
		}
	}

}
