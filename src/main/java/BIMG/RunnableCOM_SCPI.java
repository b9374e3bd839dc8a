/*
 * Keeps a TCP link to an SCPI instrument and forwards queued commands over it. run loops forever.
 * While unconnected it retries every 100 ms; once connected it polls QueueComdSendingWS every 100
 * ms and writes each command as a line. For a query, it reads one reply line and passes it to the
 * callback as a serial number plus bytes. Any read failure closes the socket so the next pass
 * reconnects, and stateProcessSocketCOM keeps the last error code for other threads to poll.
 */
package BIMG;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class RunnableCOM_SCPI implements Runnable{
	CallBackInterface myCallBack;
	boolean firstStartingCOM_SCPI = false;
	long timeDelay = 300000;
	public void setTimeDelay(long timeDelay) {
		this.timeDelay = timeDelay;
	}
	boolean responseFlag = false;
	public void setResponseFlag(boolean responseFlag) {
		this.responseFlag = responseFlag;
	}
	String commandFirstStarting = "*CLS;*ESE 1;*SRE 32\n*IDN?\n";
	boolean enableDisplayFlag = false;
	boolean commandTimerFlag = false;
	Socket socketCOM = null;
	PrintWriter socketCOM_Out = null;
	BufferedReader socketCOM_in = null;
	
	int OperatingSerialNo;
	public Socket getSocketCOM() {
		return socketCOM;
	}
	String hostName = "10.0.0.2";
	int portNumber = 4944;
	int timeoutSetting = 300000;
	/**
	 * Holds the last status code. The codes are 10004 for unknown host, 10028 for connect failure,
	 * 10010 for waiting to reconnect, 10001 for read timeout, 10003 for a socket error or a stream
	 * closed by the instrument, and 10002 for other I/O errors. Only resetStateProcessSocketCOM
	 * sets it back to 0.
	 */
	private int stateProcessSocketCOM;
	QueueComdSendingWS myQueueComdSendingWS;
	
	public int checkStateProcessSocketCOM() {
		return stateProcessSocketCOM;
	}
	public void resetStateProcessSocketCOM() {
		stateProcessSocketCOM = 0;
	}
	
	/**
	 * The host, port and reply timeout replace the field defaults. enableDisplayFlag turns on
	 * console tracing of each command and reply.
	 */
	RunnableCOM_SCPI(String hostName, int portNumber,int timeoutSetting, CallBackInterface mainThread, 
			QueueComdSendingWS myQueueComdSendingWS,boolean enableDisplayFlag) {
		this.hostName = hostName;
		this.portNumber = portNumber;
		this.timeoutSetting = timeoutSetting;
		firstStartingCOM_SCPI = true;
		this.myQueueComdSendingWS = myQueueComdSendingWS;
		this.myCallBack = mainThread ;
		this.enableDisplayFlag = enableDisplayFlag;
	}

	public void run() {
		while (true) {
			if (socketCOM==null) {
				System.out.println("Socket SCPI run() "+hostName+"  "+String.valueOf(portNumber)+" "+String.valueOf(stateProcessSocketCOM)); 
				try {
						socketCOM = new Socket(hostName, portNumber);
						System.out.println("Connected");
						// With autoflush on, each println is sent at once rather than held in the
						// buffer.
						socketCOM_Out =
					        new PrintWriter(socketCOM.getOutputStream(), true);							  
						socketCOM_in =
						    new BufferedReader(
						        new InputStreamReader(socketCOM.getInputStream()));
				} catch (UnknownHostException e1) {
					System.err.println("Don't know about host : "+hostName);
					stateProcessSocketCOM = 10004;
					socketCOM = null;
					e1.printStackTrace();
				}catch (IOException  e1) {
					stateProcessSocketCOM = 10028;
					socketCOM = null;
					e1.printStackTrace();
				}
			}
			// Reached only when the connect above failed. The code 10010 then overwrites 10004 or
			// 10028 before the 100 ms retry.
			if (socketCOM == null) {
				stateProcessSocketCOM = 10010;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
				continue;
			}
			Pair cmdForSending = null;
			// takeCommandForSending returns null at once on an empty queue, so this loop polls
			// with a 100 ms sleep before each try.
			do {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
				cmdForSending = myQueueComdSendingWS.takeCommandForSending();
			} while (cmdForSending==null);
			boolean responseFlag = false;
			String tmpCmdStr = cmdForSending.getValueStr();
			if (enableDisplayFlag) {
				System.out.println("Socket SCPI run() "
						+String.valueOf(cmdForSending.getKey()+"  "
						+	(int)tmpCmdStr.charAt(tmpCmdStr.length()-1)
						+	tmpCmdStr+
						Arrays.toString(tmpCmdStr.toCharArray())));
			}
			// A query command expects a reply from the instrument
			if (tmpCmdStr.endsWith("?")||tmpCmdStr.endsWith("?\n")||tmpCmdStr.endsWith("?\r\n")) {
				if (enableDisplayFlag) {
					System.out.println("Socket SCPI run() 111"+String.valueOf(cmdForSending.getKey()+"  "
							+	tmpCmdStr+
							Arrays.toString(tmpCmdStr.toCharArray())));
				}
				// For example, "*IDN?\n" sets this, while "*CLS\n" does not and is sent without
				// waiting for a reply.
				responseFlag = true;
			}
			socketCOM_Out.println(tmpCmdStr);
			if (responseFlag) {
				int numRead;
				try {
										int operatingSerialNo = cmdForSending.getKey();
					    				// The timeout covers only the wait for this reply and is
					    				// set back to 0, meaning no timeout, once the reply is
					    				// read.
					    				socketCOM.setSoTimeout(timeoutSetting);
					    				if (enableDisplayFlag) {
					    					System.out.println("Socket SCPI run() 5555 !!!!!!!!!!!");
					    				}
					    				// Reading stops when 400 chars are held, even if no
					    				// newline has come.
					    				char [] myReadBuffer = new char [400];
					    				int myReadBufferOffset = 0;
				    					String responseStr;
							    		// reads until the reply's line ends, or the buffer is full
							    		do {
							    			// A read may return only part of the line, so chunks
							    			// are appended at the offset until the text ends in a
							    			// newline. A return of -1 means the instrument closed
							    			// the stream.
							    			numRead = socketCOM_in.read(myReadBuffer,myReadBufferOffset,myReadBuffer.length-myReadBufferOffset);
							    			if (numRead < 0)
							    				throw new SocketException("closed by the instrument");
							    			myReadBufferOffset += numRead;
									    	responseStr = new String(myReadBuffer, 0, myReadBufferOffset);
							    		} while (!responseStr.endsWith("\n") && myReadBufferOffset < myReadBuffer.length);
							    		// trim drops the line end and surrounding spaces, so "
							    		// 1.23\r\n" becomes "1.23".
							    		responseStr = responseStr.trim();
					    				if (enableDisplayFlag) {
									    	System.out.println(responseStr+" length ="+String.valueOf(responseStr.length()));
									    }
					    				socketCOM.setSoTimeout(0);
									    // getBytes uses the platform's default charset.
									    byte[] responseBytes = responseStr.getBytes();
									    // The layout is a 4-byte serial number, then the reply
									    // bytes; "OK" gives a 6-byte buffer.
									    ByteBuffer response = ByteBuffer.allocate(4+responseBytes.length);
										response.order(ByteOrder.BIG_ENDIAN);
										response.putInt(operatingSerialNo);
										response.put(responseBytes);
										myCallBack.mainThreadCallbackSCPI(response);
				} catch (SocketTimeoutException s) {
					System.out.println("Second time of Socket timed out!");
					// After a read error the link is opened anew, so that a late reply is not read as
					// the next one's.
					stateProcessSocketCOM = 10001;
					closeSocketCOM();
				}catch (SocketException s) {
					stateProcessSocketCOM = 10003;
					closeSocketCOM();
				} catch (IOException e) {
					e.printStackTrace();
					stateProcessSocketCOM = 10002;
					closeSocketCOM();
				}  //End of try catch
			} //End of if
		} //End of while
	}

	/**
	 * Setting socketCOM to null makes run's next pass reconnect, and the reader and writer are
	 * then replaced too.
	 */
	void closeSocketCOM() {
		try {
			socketCOM.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		socketCOM = null;
	}
} //End of class
