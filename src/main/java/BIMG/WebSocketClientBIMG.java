/*
 * Runs a binary WebSocket client link in which every frame starts with a big-endian long whose top
 * byte is a type letter and whose low seven bytes are a UID. onOpen sends this client's
 * identification, onMessage reads the server's identification and then dispatches server frames to
 * CallBackInterface callbacks, and one background thread sends pooled messages, heartbeats and
 * state reports. The socket callbacks and that thread share stateComm and the two maintenance
 * timers, which are volatile for that reason. Sending only happens after the server has identified
 * itself, and any state from 1 << 12 upwards stops it until the state is reset.
 */
package BIMG;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketClientBIMG extends WebSocketClient {	
	String thisClientName = null;	
	/**
	 * Server UID with its type byte cleared; 0 until an 'i'/'I' frame arrives, so before then only
	 * a header of eight zero bytes matches it exactly.
	 */
	long currentServerUID = 0;	
	public long getCurrentServerUID() {
		return currentServerUID;
	}

	String currentServerName = null;
	
	private SimpleDateFormat simpleDateFormat; 		
	private Calendar calendar;              

	/**
	 * Times of the last send and the last accepted frame, in epoch milliseconds; most frames from
	 * the identified server reset both timers together.
	 */
	volatile long selfMaintenanceTimerSend; 	volatile long selfMaintenanceTimerReceive;
	/**
	 * Used both as the heartbeat-response timeout in the sending thread and as the connect timeout
	 * in getStateComm.
	 */
	volatile long heartbeatReceivingTimeThreshold = 35000;
	
	public long getHeartbeatReceivingTimeThreshold() {
		return heartbeatReceivingTimeThreshold;
	}
	public void setHeartbeatReceivingTimeThreshold(long heartbeatReceivingTimeThreshold) {
		this.heartbeatReceivingTimeThreshold = heartbeatReceivingTimeThreshold;		
	}

	boolean enableDisplayFlag = false;
	
	/**
	 * When true, every frame sent through sendMessage restarts the heartbeat interval; when false,
	 * only the heartbeat itself does. Messages from the pool go out without sendMessage and never
	 * restart the interval.
	 */
	boolean heartbeatReplaceMode = true;
	public void setHeartbeatReplaceMode(boolean heartbeatReplaceMode) {
		this.heartbeatReplaceMode = heartbeatReplaceMode;
	}
	
	volatile boolean heartbeatEnable = true;	
	public boolean isHeartbeatEnable() {
		return heartbeatEnable;
	}
	public void setHeartbeatEnable(boolean heartbeatEnable) {
		this.heartbeatEnable = heartbeatEnable;
	}
	
	/**
	 * Configured interval, kept apart from the live value below because the constructor (30 s),
	 * onOpen (15 s) and 'h' frames overwrite only the live value, and an identification restores
	 * it from here.
	 */
	long heartbeatSendingTimeThresholdSetting = 5000;
	volatile long heartbeatSendingTimeThreshold = heartbeatSendingTimeThresholdSetting;	
	public long getHeartbeatSendingTimeThreshold() {
		return heartbeatSendingTimeThresholdSetting;
	}
	public void setHeartbeatSendingTimeThreshold(long heartbeatSendingTimeThreshold) {
		this.heartbeatSendingTimeThreshold = heartbeatSendingTimeThreshold;
		this.heartbeatSendingTimeThresholdSetting = heartbeatSendingTimeThreshold;		
	}
	
	
	
	/**
	 * Communication state as set by this class:
	 * 0 : the state after client's initialization
	 * 1 : the socket is open, waiting for the server's identification
	 * 2 : the server has identified itself
	 * 1 << 8 : an unknown message was received and reported to the server
	 * 1 << 12 : the connection was closed
	 * (1 << 13) : not connected within the receiving time threshold
	 * (1 << 13) | (1 << 12) : the connection was refused
	 * 1 << 14 : another websocket error occurred
	 * (1 << 14) | (1 << 12) : identification or heartbeat response timed out
	 * (1 << 14) | (1 << 13) | (1 << 12) : the server requested switching to another server
	 * Values from 1 << 12 upwards stop the sending thread from sending.
	 */
	volatile int stateComm = 0; 
	
	/**
	 * The last exception passed to onError, kept even when it has no message and the state is left
	 * unchanged.
	 */
	Exception errorWebsocket = null;
	/**
	 * The most recently constructed instance; all sends and the ready-state check in getStateComm
	 * go through it, not necessarily through this instance.
	 */
	static WebSocketClientBIMG lastBuiltClient;
	CallBackInterface myCallBack;
	
	long thisClientUID = 0;
	
	WS_MsgForSendingPool myWS_MsgForSendingPool; 

	Thread myThread=null;
	/**
	 * Starts the loop at most once per instance; the loop never exits. Each pass handles one value
	 * taken from the pool, and a null value or an interrupted take makes that pass do upkeep
	 * instead: the bit-11 report or the heartbeat checks.
	 */
	public void startMsgSendingThread(){ 		
		if(myThread==null){							
			myThread=new Thread(new Runnable() {									
				@Override
				public void run() {
					System.out.println("Run of start Msg Sending Thread");
					while(true){					
						ByteBuffer sendMsgBuffer = null;
						try {
							sendMsgBuffer = myWS_MsgForSendingPool.takeMsgForSending();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}				
										
						long tmpMaintenanceTimer = System.currentTimeMillis();
						// Before the server identifies itself, taken messages are dropped; once
						// the live interval since the last send runs out (15 s after onOpen), the
						// state becomes 20480, an identification timeout.
						if(stateComm < 2){
							if(tmpMaintenanceTimer < selfMaintenanceTimerSend + heartbeatSendingTimeThreshold){
								continue;
							}else{
								stateComm = (1 << 14) | (1 << 12);
							}
						}						
						
						if(stateComm >= (1<<12)){
							continue;
						}else if(sendMsgBuffer != null){
							// Sends the whole backing array, whatever its position and limit.
							lastBuiltClient.send(sendMsgBuffer.array());
							if(enableDisplayFlag){
								sendMsgBuffer.position(0);
								byte[] tmp = new byte[Math.min(50, sendMsgBuffer.remaining())];
								sendMsgBuffer.get(tmp);
								System.out.println("Time:"+(new Date())+" >>> RTU sendMessage BIMG ="+Arrays.toString(tmp));
							}							
						} else if((stateComm & (1<<11)) != 0) { 
							stateComm &= 0xffff7ff; 
							// Rebuilt each time, because the buffer made in the constructor holds
							// the fixed code 256 rather than the current state; size is 8 + 4 +
							// name length, e.g. 16 bytes for a 4-character name.
							myWriteBufferE = ByteBuffer.allocate(12+thisClientName.length());
							myWriteBufferE.order(ByteOrder.BIG_ENDIAN);
							myWriteBufferE.putLong(thisClientUID | 0x4500000000000000L);
							myWriteBufferE.putInt(stateComm); myWriteBufferE.put(thisClientName.getBytes());
							sendMessage(myWriteBufferE);	
						} else if (heartbeatEnable){ 							
							// Example with the default 35000: if the last accepted frame came at
							// 100000, any pass after 135000 sets 20480, and sending stops.
							if(tmpMaintenanceTimer > selfMaintenanceTimerReceive + heartbeatReceivingTimeThreshold){
								stateComm = (1 << 14) | (1 << 12);
								if(enableDisplayFlag) System.err.println("ReceiveMessage stateComm : "+String.valueOf(stateComm)); 
							}else if(tmpMaintenanceTimer < selfMaintenanceTimerSend + heartbeatSendingTimeThreshold){
							}else{
								if(enableDisplayFlag) System.err.println("sendHeartBeatMessage: "+String.valueOf(tmpMaintenanceTimer - (selfMaintenanceTimerSend+ heartbeatSendingTimeThreshold))+
										"  ReceiveHeartBeatResponse: "+String.valueOf(tmpMaintenanceTimer - (selfMaintenanceTimerReceive+ heartbeatReceivingTimeThreshold)));
								// A heartbeat goes out once now reaches the last send time plus
								// the interval, e.g. at 105000 or later for a 5000 ms interval
								// after a send at 100000. The timer is set before the send so the
								// next interval counts from here even when replace mode is off.
								selfMaintenanceTimerSend = tmpMaintenanceTimer;
								// Absolute puts rewrite the UID header and timestamp in the
								// prebuilt buffer; the name bytes after offset 16 are left as
								// written by the constructor.
								myWriteBufferH.putLong(0,(thisClientUID | 0x4800000000000000L));
								myWriteBufferH.putLong(8,tmpMaintenanceTimer);
								sendMessage(myWriteBufferH);
							}
						}					
					}
				}
			});			
			myThread.start();
		}
	}

	@Override
	public void onError( Exception ex ) {
		errorWebsocket = ex;
		if(ex.getMessage()==null){
			System.err.println( "an unknown error of Websocket occured"  );
			return;
		}
		System.err.println( "an error of Websocket occured: "  + ex + " "+ ex.getMessage() + " "+ex.toString() );
		// Only this exact message text yields the refused state 12288; every other error with a
		// message yields 16384.
		if(ex.getMessage().equals("Connection refused: connect")){
			stateComm = (1<<13) | (1<<12);
		}else{
			stateComm = (1<<14);
		}
		System.err.println( "an error of Websocket occured: "  + ex + " ex No. = "+String.valueOf(stateComm)+" "+ ex.getMessage() + " "+ex.toString() );
	}

	@Override
	public void onClose( int code, String reason, boolean remote ) {
		System.out.println( "closed with exit code "+ code + " additional info: " + reason );
		stateComm = (1<<12);
	}	
	public void setServerURI(URI serverURI){
		this.uri = serverURI;
	}
	
	/**
	 * Turns state 0 into 8192 when the socket still is not connected after the receiving
	 * threshold, counted from construction, since onOpen has not reset the timers; other states
	 * are returned as they are.
	 */
	public int getStateComm(){
		if(stateComm == 0){
			if(lastBuiltClient.getReadyState() == READYSTATE.NOT_YET_CONNECTED && (System.currentTimeMillis()>(selfMaintenanceTimerReceive+heartbeatReceivingTimeThreshold))){ 
				stateComm = (1<<13);
			}
		}
		
		if(enableDisplayFlag && oldWebSocketREADYSTATE != lastBuiltClient.getReadyState()){
			oldWebSocketREADYSTATE = lastBuiltClient.getReadyState();
			System.out.println("getReadyState() = "+String.valueOf(lastBuiltClient.getReadyState())+" stateComm = "+String.valueOf(stateComm));
		}
		return stateComm;		
	}
	
	public void setStateComm(int stateComm) {
		this.stateComm = stateComm;
	}
	public void resetStateComm() {
		this.stateComm = 0;
	}
	
	int stateCommOld = 0;
	ByteBuffer myWriteBuffer = null,myWriteBufferH=null,myWriteBufferE=null, myWriteBufferS=null;	
	ByteBuffer myReadBuffer;
	WebSocket.READYSTATE oldWebSocketREADYSTATE;
	
	/**
	 * Prebuilds the heartbeat frame ('H' header, timestamp, name) and the unknown-message report
	 * ('E' header, code 256, name). Because the UID is ORed with a type byte, a clientUID must fit
	 * in the low seven bytes, or its top byte mixes with the type letter.
	 */
	public WebSocketClientBIMG( URI serverUri, Draft_17 draft_17,long clientUID,String clientName,CallBackInterface mainThread,WS_MsgForSendingPool myWS_MsgForSendingPool,boolean heartbeatEnable,boolean enableDisplayFlag) {
		super( serverUri, draft_17 );
		thisClientUID = clientUID;
		thisClientName = clientName;
		this.heartbeatEnable = heartbeatEnable;		
		selfMaintenanceTimerReceive = selfMaintenanceTimerSend = System.currentTimeMillis();
		// With this 30 s live interval, an open that does not come within 30 s of construction
		// makes the sending thread declare an identification timeout once state 1 is set.
		heartbeatSendingTimeThreshold = 30*1000;
		
		myWriteBufferH = ByteBuffer.allocate(16+thisClientName.length());
		myWriteBufferH.order(ByteOrder.BIG_ENDIAN);
		myWriteBufferH.putLong(thisClientUID | 0x4800000000000000L);
		myWriteBufferH.putLong(selfMaintenanceTimerSend); myWriteBufferH.put(thisClientName.getBytes());
		
		myWriteBufferE = ByteBuffer.allocate(12+thisClientName.length());
		myWriteBufferE.order(ByteOrder.BIG_ENDIAN);
		myWriteBufferE.putLong(thisClientUID | 0x4500000000000000L);
		myWriteBufferE.putInt(256); myWriteBufferE.put(thisClientName.getBytes());
		
		this.myCallBack = mainThread;		
		this.myWS_MsgForSendingPool = myWS_MsgForSendingPool; 
		this.enableDisplayFlag = enableDisplayFlag;
		
		// Server times are formatted in this fixed zone before they are passed to callbacks.
		WebSocketClientBIMG.lastBuiltClient = this;				
		TimeZone timeZone = TimeZone.getTimeZone("Asia/Singapore");
	    calendar = Calendar.getInstance(timeZone);
	    simpleDateFormat = new SimpleDateFormat("MMM dd HH:mm:ss yyyy");
	    simpleDateFormat.setTimeZone(timeZone);		
	}
	
	@Override
	public void onOpen( ServerHandshake handshakedata ) {		
		// Sends the identification frame: UID ORed with 0x49 ('I') in the top byte, followed by
		// the name, e.g. 12 bytes for a 4-character name.
		stateComm = 1;
		heartbeatSendingTimeThreshold = 15*1000; 	
		selfMaintenanceTimerReceive = selfMaintenanceTimerSend = System.currentTimeMillis();
		
		myWriteBuffer = ByteBuffer.allocate(8+thisClientName.length());
		myWriteBuffer.order(ByteOrder.BIG_ENDIAN);
		myWriteBuffer.putLong(thisClientUID | 0x4900000000000000L);
		myWriteBuffer.put(thisClientName.getBytes());
		sendMessage(myWriteBuffer);
	}
	
	@Override
	public void onMessage( String message ) {
		if(enableDisplayFlag) System.out.println("received string message: "  + message );		
	}
	
	@Override
	public void onMessage(  ByteBuffer byteMessage ){ 
		// Capacity, not remaining bytes, is checked, so frames with backing arrays of 2048 bytes
		// or more are dropped without any reply.
		if(byteMessage.capacity() >= 2048){
			if(enableDisplayFlag) System.out.println("the received message is too large!!!");
			return;
		}
		
		if(enableDisplayFlag) System.out.println("received bytebuffer message: "  +  Arrays.toString(byteMessage.array()) );
		
		byteMessage.order(ByteOrder.BIG_ENDIAN);
		long tempUID = byteMessage.getLong();
		// An exact match means a type byte of zero and this server's UID; the payload goes on with
		// its position just past the 8-byte header.
		if(currentServerUID == tempUID){
			selfMaintenanceTimerReceive = selfMaintenanceTimerSend = System.currentTimeMillis(); 
			myCallBack.mainThreadCallbackWS(byteMessage);
			return;
		}
		// Absolute read of the header's top byte, the type letter; e.g. header 0x4900000000001234
		// gives 'I' and server UID 0x1234.
		byte myPDT = byteMessage.get(0);
		switch(myPDT){
			case 0: break;
			case (byte)'e':case (byte)'E': 
				if(currentServerUID == (tempUID & 0x00ffffffffffffffL)){
					selfMaintenanceTimerReceive = selfMaintenanceTimerSend = System.currentTimeMillis(); 
					myCallBack.mainThreadCallbackWS_EnergyRefreshSetting(byteMessage);
					return;
				}				
				break;
			case (byte)'i':case (byte)'I': 			
				// The identification is accepted from any UID and replaces the current server; it
				// is the only way the state reaches 2 and the live sending interval returns to its
				// configured value.
				currentServerUID = (tempUID & 0x00ffffffffffffffL);
				stateComm = 2; 		
				
				heartbeatSendingTimeThreshold = heartbeatSendingTimeThresholdSetting;	
				selfMaintenanceTimerReceive = selfMaintenanceTimerSend = System.currentTimeMillis();
				// A lowercase 'i' with more than 8 bytes left carries the server time in
				// milliseconds and then the server name; with 1 to 8 bytes, or with 'I', the
				// remaining bytes are taken as the name only.
				if(myPDT == (byte)'i' && byteMessage.remaining()>8){
					long tmp = byteMessage.getLong();
					
				    calendar.setTimeInMillis(tmp);    
				    byte dst[] = new byte[byteMessage.remaining()];
					byteMessage.get(dst, 0, byteMessage.remaining());
					currentServerName = new String(dst);							
											
					if(enableDisplayFlag) System.out.println("!!!ServerTime Setting = "+simpleDateFormat.format(calendar.getTime())+" t= "+String.valueOf(tmp));		
					if(enableDisplayFlag) System.out.println("!!!ServerTime Setting = "+calendar.getTime()+" t= "+String.valueOf(tmp));	
					if(enableDisplayFlag) System.out.println("!!!ServerTime Setting = "+simpleDateFormat.format(calendar.getTime())+" t= "+String.valueOf(new Date(tmp)));							
					myCallBack.mainThreadCallbackWS_ServerSettingTime(simpleDateFormat.format(calendar.getTime()));
					return;
				}else{
					if(byteMessage.remaining()>0) {
						byte dst[] = new byte[byteMessage.remaining()];
						byteMessage.get(dst, 0, byteMessage.remaining());
						this.currentServerName = new String(dst);
						return;
					}
				}
				// an identification without payload falls through to the server switching handling
			case (byte)'r':case (byte)'R': 
				// Sets 28672, which stops sending; the remaining bytes, if any, name the server to
				// switch to. A frame from another server falls through the 's' and 't' checks to
				// the 't' return, so it gets no unknown-message report.
				if(currentServerUID == (tempUID & 0x00ffffffffffffffL)){
					stateComm = (1 << 14) | (1 << 13) | (1 << 12);					
					if(byteMessage.remaining()>0) {
						byte dstS[] = new byte[byteMessage.remaining()];
						byteMessage.get(dstS, 0, byteMessage.remaining());
						String assignedServerName = new String(dstS);
						
						myCallBack.mainThreadCallbackWS_ServerSwitching(assignedServerName);						
					}else{
						myCallBack.mainThreadCallbackWS_ServerSwitching(null);						
					}
					return;
				}
			case (byte)'s':case (byte)'S': 
				if(currentServerUID == (tempUID & 0x00ffffffffffffffL)){
					selfMaintenanceTimerReceive = selfMaintenanceTimerSend = System.currentTimeMillis(); 
					String currentWifiRouter = myCallBack.mainThreadCallbackWS_CurrentWiFiRouter();
					
					// Status reply: 'S' header, this link's state, device and system states from
					// the callbacks, then the router string, e.g. 20 + 6 bytes for a 6-character
					// string.
					myWriteBufferS = ByteBuffer.allocate(20+currentWifiRouter.length());
					myWriteBufferS.order(ByteOrder.BIG_ENDIAN);
					myWriteBufferS.putLong(thisClientUID | 0x5300000000000000L);
					myWriteBufferS.position(8); myWriteBufferS.putInt(stateComm);
					myWriteBufferS.putInt(myCallBack.mainThreadCallbackWS_DeviceCommState());
					myWriteBufferS.putInt(myCallBack.mainThreadCallbackWS_PiSystemState());
					myWriteBufferS.put(currentWifiRouter.getBytes());
					sendMessage(myWriteBufferS);
					return;
				}
				
			case (byte)'t':case (byte)'T':
				if(currentServerUID == (tempUID & 0x00ffffffffffffffL)){					
					selfMaintenanceTimerReceive = selfMaintenanceTimerSend = System.currentTimeMillis();
					// The time is applied only when exactly one long follows the header; any other
					// length just resets the timers.
					if(byteMessage.remaining()==8){
						calendar.setTimeInMillis(byteMessage.getLong());
						myCallBack.mainThreadCallbackWS_ServerSettingTime(simpleDateFormat.format(calendar.getTime()));		
					}
				}return;
								
			case (byte)'h':case (byte)'H':
				if(currentServerUID == (tempUID & 0x00ffffffffffffffL)){
					if(enableDisplayFlag) System.out.println("Receive HeartBeat Message !!!!");
					// Uppercase 'H' turns replace mode off and lowercase 'h' turns it on. The new
					// intervals change only the live values, so a later identification resets the
					// sending interval to its configured value.
					if(myPDT == (byte)'H') heartbeatReplaceMode = false; else heartbeatReplaceMode = true;
					if(byteMessage.remaining()>=8){
						// A positive sending threshold enables heartbeats; zero or negative
						// disables them. The receiving threshold is read only if a second long
						// follows.
						heartbeatSendingTimeThreshold = byteMessage.getLong();
						
						if(heartbeatSendingTimeThreshold>0){
							this.heartbeatEnable = true;
						}else{
							this.heartbeatEnable = false;
						}
					} 
					if(byteMessage.remaining()>=8){
						heartbeatReceivingTimeThreshold = byteMessage.getLong(); 							
					}
					selfMaintenanceTimerReceive = selfMaintenanceTimerSend = System.currentTimeMillis();						
				}
				return;
			case (byte)'p':case (byte)'P':
				if(currentServerUID == (tempUID & 0x00ffffffffffffffL)){
					selfMaintenanceTimerReceive = selfMaintenanceTimerSend = System.currentTimeMillis();
					// A 'p'/'P' frame from another server falls through the 'n' and 'X' checks to
					// the 'X' return, so it gets no unknown-message report.
					if(byteMessage.remaining() == 0){ //get setting information of RPi system
						myCallBack.mainThreadCallbackWS_PiSystemSetting(null,null);	
					}
					else{ //Setting of RPi system  						
						byte[] ipBuf = null; 
						// The address is 4 bytes for 'P' and 16 for 'p'. The rest of the frame is
						// the root element WebID.
						if(myPDT == (byte)'P'){
							ipBuf = new byte[4];
						}else{
							ipBuf = new byte[16];
						}
						if(byteMessage.remaining() < ipBuf.length){
							if(enableDisplayFlag) System.out.println("the received setting message is too short!!!");
							return;
						}
						byteMessage.get(ipBuf, 0, ipBuf.length);
						
						byte dstS[] = new byte[byteMessage.remaining()];
						byteMessage.get(dstS, 0, byteMessage.remaining());
						String rootElementWebID = new String(dstS);
						myCallBack.mainThreadCallbackWS_PiSystemSetting(ipBuf, rootElementWebID);						
					}
					return;
				}				
			case (byte)'n':case (byte)'N':
				if(currentServerUID == (tempUID & 0x00ffffffffffffffL)){
					selfMaintenanceTimerReceive = selfMaintenanceTimerSend = System.currentTimeMillis();
					// More than 8 remaining bytes are a new server name; 0 to 8 bytes go to the
					// refresh callback with the buffer positioned after the header.
					if(byteMessage.remaining()>8){
						byte dstS[] = new byte[byteMessage.remaining()];
						byteMessage.get(dstS, 0, byteMessage.remaining());
						currentServerName = new String(dstS);
					}else{
						myCallBack.mainThreadCallbackWS_NormalRefreshSetting(byteMessage);	
					}
					return;
				}				
			case (byte)'X':case (byte)'x':
				if(currentServerUID == (tempUID & 0x00ffffffffffffffL)){
					selfMaintenanceTimerReceive = selfMaintenanceTimerSend = System.currentTimeMillis();
					// Payload is one flag byte ('B' or 'b' means true), one index byte, then the
					// text; shorter frames only reset the timers.
					if(byteMessage.remaining()>=2){
						char bootFlag = (char)byteMessage.get();
						char index = (char)byteMessage.get();
	
						byte dst[] = new byte[byteMessage.remaining()];
						byteMessage.get(dst, 0, byteMessage.remaining());
						if(bootFlag=='B' || bootFlag=='b'){
							myCallBack.mainThreadCallbackWS_SavingToFile(true, index, new String(dst));
						}else{
							myCallBack.mainThreadCallbackWS_SavingToFile(false, index, new String(dst));
						}
					}					
				}
				return;
		}		
		
		// Reached for type 0, unknown letters and an 'e' from another server. It reports 256 back
		// to the server; the state records it only once the server is identified and while the
		// link is neither closed nor switching.
		if(stateComm >= 2 && stateComm < (1<<12)) stateComm = 1<<8;
		myWriteBufferE = ByteBuffer.allocate(12+thisClientName.length());
		myWriteBufferE.order(ByteOrder.BIG_ENDIAN);
		myWriteBufferE.putLong(thisClientUID | 0x4500000000000000L);
		myWriteBufferE.putInt(1<<8); myWriteBufferE.put(thisClientName.getBytes());
		sendMessage(myWriteBufferE);
	}
	
	/**
	 * Synchronized because both the socket's callback thread and the sending thread call it.
	 */
	private synchronized void sendMessage(ByteBuffer msg){	
		// Only in replace mode does this frame postpone the next heartbeat.
		if(heartbeatReplaceMode) selfMaintenanceTimerSend = System.currentTimeMillis();
		lastBuiltClient.send(msg.array());
		// Moving the position here is harmless, because sending uses the whole backing array and
		// the heartbeat buffer is written with absolute puts.
		if(enableDisplayFlag){
			msg.position(0);
			byte[] tmp = new byte[Math.min(50, msg.remaining())];
			msg.get(tmp);
			System.out.println("Time:"+(new Date())+" sendMessage = "+Arrays.toString(tmp));	
		}		
	}	
}
