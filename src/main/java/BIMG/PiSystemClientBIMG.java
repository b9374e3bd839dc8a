/*
 * Forwards meter, relay and switch readings taken from a shared sending pool to a PI Web API
 * server over HTTPS, one POST per tag. The constructor loads cached tag-to-WebID maps from XML
 * files in the working directory, queues a placeholder for each map it lacks, and settles the base
 * URL and root element WebID from those maps or the settings. One background thread, started by
 * startPiDataSendingThread after construction, takes each message. If the message's map is not yet
 * ready, the thread looks up the element under the root element and then its attributes, saves the
 * map to XML and marks it ready. Otherwise it decodes the values from the message body and posts
 * each one with a UTC timestamp. initialFlag, mapData, ElementWebID, strTimestamp and statePiS are
 * read and written both by that thread and by the public methods.
 */
package BIMG;

import com.thoughtworks.xstream.XStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.util.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PiSystemClientBIMG {

	int testCT = 0;
	
	/**
	 * Static, so shared by every instance; rebuilt from Base_PiS_URL by the constructor and
	 * setPiSystemToInitialization, and FormHTTPRequestPost appends webid + "/value" to it.
	 */
	private static String BASE_PiS_URI_POST        = "https://203.0.113.10/piwebapi/streams/";
	/**
	 * Elements endpoint prefix, used for both the child-element lookup and the attribute lookup;
	 * also static and rebuilt alongside the POST prefix.
	 */
	private static String BASE_PiS_URI_GET_ELEMENT = "https://203.0.113.11/piwebapi/elements/";

	// Basic authentication credentials, from the settings
	private String encoding;
	// the PI server's certificate file, from the settings; none: the JVM's trusted certificates
	private String certificateFile;
	/**
	 * Starts as the JVM default so requests still have a factory if building the custom context at
	 * thread start fails.
	 */
	private SSLSocketFactory sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
	
	/**
	 * Created in the sending thread before the loop; strTimestamp is set per message and read by
	 * FormHTTPRequestPost, so it must be set before any post.
	 */
	private SimpleDateFormat simpleDateFormat;
    private Calendar calendar;
    private String strTimestamp;
	
	/**
	 * Ends in "/piwebapi/" when built from an address, because the endpoint names are appended to
	 * it directly.
	 */
	private String Base_PiS_URL = null;
	private String RootElementWebID = null;
	/**
	 * Null means the element lookup must run; set by FormHTTPRequestGetElement when a child's name
	 * matches ElementName.
	 */
	private String ElementWebID = null;
	private String ElementName = "SG.CR11.BIMG.AC_BRANCH_001_001";
	/**
	 * Added in milliseconds to every message timestamp; the shown code only ever assigns it 0.
	 */
	int localTimeOffset = 0;
	
	/**
	 * Indexed by message kind 1 to 6 (AC meter N, AC meter E, DC meter N, DC meter E, relays,
	 * switches, following tagFileName); slot 0 stays null, so kind-0 messages are skipped.
	 */
	MapData[] mapData = new MapData[7];
	/**
	 * Per kind: 0 means post values; positive means a loaded map is promoted to 0 on the next
	 * message, which is dropped; negative means the WebID lookup is pending.
	 */
	int[] initialFlag = {1,1,1,1,1,1,1};
	
	String[] tagFileName;
	
	/**
	 * Per kind, the tag names in the order their values sit in the message body; the decode loop
	 * reads one value per entry whose WebID is set, in this order.
	 */
	String[][] AttrTagName = {new String[0],
							  {"Van","Vbn","Vcn","Vab","Vbc","Vca",
							   "Ia","Ib","Ic",
							   "APa","APb","APc",
							   "Pa","Pb","Pc",
							   "RPa","RPb","RPc",
							   "PFa","PFb","PFc",
							   "THD_R_Va","THD_R_Vb","THD_R_Vc","THD_R_Ia","THD_R_Ib","THD_R_Ic",
							   "Freq","AveVn","AveVph","AveIn","APsum","Psum","RPsum","PFsum"},
							   {"E1_P","E2_P","E1_N","E2_N","RE1_P","RE2_P","RE1_N","RE2_N","AE1","AE2"},
							   {"V","I","P"},
							   {"E_P","E_N","TotalE","NetE"},
							   {"RELAY1","RELAY2"},
							   {"SW1","SW2"}
	};
	
	String thisPiS_URL = null;
	boolean enableDisplayFlag;
	/**
	 * 0 after reset or before any request, 2 after an accepted post, 1000 after a URL or I/O
	 * failure, otherwise the last rejected HTTP status code.
	 */
	int statePiS = 0;
	PiS_DataForSendingPool myPiS_DataForSendingPool;
	Thread myThread;
	
    /**
     * InetAddress.getByAddress accepts 4 or 16 bytes; any other length throws UnknownHostException
     * and null is returned.
     */
    public String bytesToInetAddressString(byte[] ipBuf) {
    	try {
    		String mystr = InetAddress.getByAddress(ipBuf).getHostAddress();
    		System.out.println("============LongToInetAddressString=====IP="+mystr);   
			return mystr;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return null;
		}    	
    }
    
	/**
	 * Points the client at a new server and sets every kind's initialFlag; passing -1 makes each
	 * kind redo its WebID lookup on its next message. The root WebID is replaced only when a
	 * non-null one is given.
	 */
	public void setPiSystemToInitialization(int myInitialFlag, byte[] piSystemAddress, String RootElementWebID) {		
		if (RootElementWebID != null) this.RootElementWebID = RootElementWebID;
							
		System.out.println("============setPiSystemToInitialization========================================");
		if (piSystemAddress.length != -1) {			
			System.out.println("1============setPiSystemToInitialization========================================");
			// an IPv6 literal goes into the URL in brackets
			String host = bytesToInetAddressString(piSystemAddress);
			Base_PiS_URL = "https://" + (piSystemAddress.length == 16 ? "[" + host + "]" : host) + "/piwebapi/";
			// Both static prefixes are rebuilt so later requests go to the new server.
			BASE_PiS_URI_POST = Base_PiS_URL + "streams/";
			BASE_PiS_URI_GET_ELEMENT = Base_PiS_URL + "elements/";
			if (enableDisplayFlag)
				System.out.println("Base_PiS_URL= "+Base_PiS_URL);
		}
		
		System.out.println("2============setPiSystemToInitialization========================================");
		// Covers all seven slots, including unused slot 0.
		for (int i = 0; i < initialFlag.length; i++) {
			initialFlag[i] = myInitialFlag;
		}
	}
	
	public String getBasePiSURL() {
		return Base_PiS_URL;
	}
	
	public String getRootElementWebID() {
		return RootElementWebID;
	}
	
	public int checkStatePiS() {
		return statePiS;
	}
	
	public void resetStatePiS() {
		statePiS = 0;
	}
	
	/**
	 * Only the first call starts a thread; later calls do nothing because myThread is already set.
	 */
	public void startPiDataSendingThread() {
		if (myThread == null) {			
			myThread = new Thread(new Runnable() {
				
				public void run() {				
					System.out.println("Run of start Pi Data Sending Thread");
					
		        	try {
		        		// the server's certificate is checked against the one the settings name, else
		        		// against the JVM's trusted ones, and must name the server's host
		        		KeyStore trustStore = null;
		        		// With no certificate file trustStore stays null, and
		        		// TrustManagerFactory.init(null) falls back to the JVM's default trust
		        		// store. The file must hold one X.509 certificate, stored under the alias
		        		// "PiSystem".
		        		if (certificateFile != null) {
		        			trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		        			trustStore.load(null, null);
		        			try (FileInputStream in = new FileInputStream(certificateFile)) {
		        				trustStore.setCertificateEntry("PiSystem", CertificateFactory.getInstance("X.509").generateCertificate(in));
		        			}
		        		}
		        		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		        		trustManagerFactory.init(trustStore);
		        	    SSLContext sc = SSLContext.getInstance("SSL");
		        	    sc.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
		        	    // On any exception above this line is skipped, and the default factory
		        	    // from the field initialiser stays in use.
		        	    sslSocketFactory = sc.getSocketFactory();
		        	} catch (GeneralSecurityException e1) {
		        		e1.printStackTrace();
		        	} catch (IOException e1) {
		        		e1.printStackTrace();
		        	}

		    	// The time-zone check only prints the zone name; localTimeOffset stays 0 either
		    	// way.
		    	TimeZone tz = Calendar.getInstance().getTimeZone();	  
		    	
		    	if (tz.getDisplayName().equals("Singapore Time")) {
		    		localTimeOffset = 0;
		    		if (enableDisplayFlag) System.out.println("TimeZone: " + tz.getDisplayName());
		    	}
		    		
		    	// Timestamps are formatted in UTC to the millisecond; for example, epoch
		    	// millisecond 0 gives "1970-01-01 00:00:00.000".
		    	TimeZone timeZone = TimeZone.getTimeZone("UTC");  		         	     	
		    	calendar = Calendar.getInstance(timeZone); 
		    	simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
		    	simpleDateFormat.setTimeZone(timeZone);
		    	
					ByteBuffer sendMsgBuffer = null;
					long mTimestamp;
					int indexPiSRef;
					// The loop never exits; each pass handles one message from the pool.
					while (true) 
					{
						sendMsgBuffer = null;
						
						try {							
							// An interrupt or a null result just restarts the loop with the next
							// message.
							sendMsgBuffer = myPiS_DataForSendingPool.takeDataForSending();							
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						if (sendMsgBuffer == null) 
							continue;
						
						// Header: an 8-byte epoch-millisecond timestamp at offset 0, then a 4-byte
						// kind index at offset 8; the index must be 0 to 6 or the array accesses
						// below throw.
						sendMsgBuffer.rewind();
						mTimestamp = sendMsgBuffer.getLong();
						indexPiSRef = sendMsgBuffer.getInt();
						
						if (initialFlag[indexPiSRef] == 0) {
			        	
			        		// Sets strTimestamp, which every FormHTTPRequestPost call for this
			        		// message reads.
			        		calendar.setTimeInMillis(localTimeOffset + mTimestamp);     	    			   
				        	strTimestamp = simpleDateFormat.format(calendar.getTime());
					        
			        		MapData myMapData = mapData[indexPiSRef];
			        		String valueStr = "";
			        		boolean firstTime = true;
			        		int len;
			        		
			        		// A ready flag with no map skips the message.
			        		if (myMapData == null) continue;
							
							if (enableDisplayFlag) {
								len = sendMsgBuffer.limit();													
								System.out.println(String.valueOf(indexPiSRef) + ">>>>>>PiSystem sendMsgBuffer.length " + String.valueOf(len)
										+ Arrays.toString(sendMsgBuffer.array()));
							}
							
							// values start after the message header
							if (indexPiSRef < 3)
								sendMsgBuffer.position(25);
							else
								sendMsgBuffer.position(19);

			        		// Each tag value is posted in its own HTTP request, so one message can
			        		// cause up to 35 requests for kind 1.
			        		for (int i=0; i < myMapData.MapWebIDs.size(); i++)	{
			        			if (myMapData.MapWebIDs.get(i).WebID == null) {
			        				continue;
			        			}
			        			
			        			switch (indexPiSRef) {
							        // Kinds 1 and 3 carry 4-byte floats, kind 2 carries 8-byte
							        // doubles and kind 4 carries 4-byte ints; each read advances
							        // the buffer position.
							        case 1: valueStr = String.valueOf(sendMsgBuffer.getFloat());
							       			break;
							        case 2: valueStr = String.valueOf(sendMsgBuffer.getDouble());
			       							break;
							        case 3: valueStr = String.valueOf(sendMsgBuffer.getFloat());
							       			break;		       			
							        case 4: valueStr = String.valueOf(sendMsgBuffer.getInt());
							       			break;
							        case 5:
							        // Relay and switch values read no bytes from the position: the
							        // first tag uses bit 0 and later tags use bit 1 of absolute
							        // byte 19. For example, 0x02 gives "false" then "true".
							        case 6: if (firstTime) {
							        			firstTime = false;
							        			if ((sendMsgBuffer.get(19) & 0x01) == 0)
							        				valueStr = "false";
							        			else
							        				valueStr = "true";							        			
							        		} else {
							        			if ((sendMsgBuffer.get(19) & 0x02) == 0)
							        				valueStr = "false";
							        			else
							        				valueStr = "true";							        			
							        		}
							        		break;
							        default: break;
								}				        				
			        			
			        			// Values are sent unquoted in the JSON, so numbers and the
			        			// booleans true and false go in as they are.
			        			FormHTTPRequestPost(myMapData.MapWebIDs.get(i).WebID, valueStr);
			        			
			        			// Only prints the outcome; a failed value is not sent again.
			        			if (statePiS >= 205 || statePiS == 0) {
			        				if (enableDisplayFlag) System.out.println("PiSystem is failed in receiving this data >>> "
			        						+ myMapData.MapWebIDs.get(i).TagName  + "   PiSystem State = " + String.valueOf(statePiS));
			        			} else {
			        				if (enableDisplayFlag) System.out.println("PiSystem is successful in receiving this data >>> " 
			        						+ myMapData.MapWebIDs.get(i).TagName  + "   PiSystem State = " + String.valueOf(statePiS));											
			        			}
			        		}						
						} else if ((initialFlag[indexPiSRef] > 0) && (mapData[indexPiSRef] != null)) {
							// A map loaded from disk is promoted on its kind's first message, and
							// that message is dropped.
							initialFlag[indexPiSRef] = 0;
							continue;
						} else {
							// Reached when the flag is negative, or positive with no map; a
							// missing map is built with every tag's WebID still null.
							if (mapData[indexPiSRef] == null) {
								initialFlag[indexPiSRef] = -1;		//initiating get Tag WebIDs
								mapData[indexPiSRef] = new MapData(RootElementWebID);
								for (int l=0, m=AttrTagName[indexPiSRef].length; l < m; l++) {
									mapData[indexPiSRef].MapWebIDs.add(new MapWebID(AttrTagName[indexPiSRef][l]));
								}
							}
			
							// Records the current server and root in the map so the saved XML
							// carries them; clearing ElementWebID forces a fresh element lookup.
							if (initialFlag[indexPiSRef] < 0)	{						
								mapData[indexPiSRef].PiSystemURL = Base_PiS_URL;
								mapData[indexPiSRef].RootElementWebID = RootElementWebID;
								ElementWebID = null;
								System.out.println(String.valueOf(initialFlag[indexPiSRef]) + " >>>>>>>>Base_PiS_URL= " + Base_PiS_URL + "!!!! RootElementWebID=" + RootElementWebID);
							}
			
							// Prefers the map's own root WebID and falls back to the client's.
							if (ElementWebID == null) {
								if (mapData[indexPiSRef].RootElementWebID != null)	{							
									FormHTTPRequestGetElement(mapData[indexPiSRef].RootElementWebID);
								} else {
									FormHTTPRequestGetElement(RootElementWebID);
								}
							}
			
							// a failed lookup is tried again with the next data
							if ((ElementWebID != null) && FormHTTPRequestGetAttribute(indexPiSRef, ElementWebID) && (initialFlag[indexPiSRef] < 0)) {							
								// Saved under the kind's file name in the working directory, the
								// same path getMapData reads at the next start; the save result is
								// not checked.
								File file = new File(System.getProperty("user.dir") + "/" + tagFileName[indexPiSRef]);
								mapDataToXML(mapData[indexPiSRef], file); 	//save it to harddisk
								initialFlag[indexPiSRef] = 0;
							}
						}
						
					} //while	
				
				} //public void run
				
			}); // myThread = new Thread(new Runnable()
			
			myThread.start();
		}
	}
	
	
	/**
	 * TYPE_RTU picks the kinds handled: 0 covers DC meters, relays and switches; 1 DC meters; 2
	 * relays and switches; 3 AC meters, relays and switches; 4 AC meters. The root element WebID
	 * is chosen per type at the end.
	 */
	public PiSystemClientBIMG(int TYPE_RTU, final Config myConfiguration, PiS_DataForSendingPool PiS_dataForSending, boolean enableDisplayFlag) {
		int i;
		
		tagFileName =  new String[] {null,
									    			"MapTagPiSforAC_MeterN.xml",
									    			"MapTagPiSforAC_MeterE.xml",
									    			"MapTagPiSforDC_MeterN.xml",
									    			"MapTagPiSforDC_MeterE.xml",
									    			"MapTagPiSforRelay.xml",
									    			"MapTagPiSforSwitch.xml"};
		
		// Settings override the element name; a configured element WebID skips the first element
		// lookup.
		ElementName = myConfiguration.getStringProperty("PiSystem Element Name", ElementName);
		ElementWebID = myConfiguration.getStringProperty("PiSystem Element WebID", null);
		// Basic authentication value: Base64 of "user:password" from the settings.
		encoding = Base64.encodeBytes((myConfiguration.getStringProperty("PiSystem User", "") + ":"
				+ myConfiguration.getStringProperty("PiSystem Password", "")).getBytes());
		certificateFile = myConfiguration.getStringProperty("PiSystem Certificate", null);
		
		this.myPiS_DataForSendingPool = PiS_dataForSending;	
		this.enableDisplayFlag = enableDisplayFlag;
    	
		// Each missing or unreadable file leaves that kind's map null, which triggers a lookup
		// below.
		for (i=1 ; i<=6; i++)
			mapData[i] = getMapData(tagFileName[i]);

		// Cleared before the placeholders are queued, so they are the first messages the thread
		// sees.
		myPiS_DataForSendingPool.resetQueue();
		
		try	{					
			switch (TYPE_RTU) {
	    		case 0: 		    			
			    case 2: 		    			
			    case 3:  	/*RELAYs and SWITCHes*/
			    			// Queues a placeholder for kind 5 so the thread runs its WebID lookup;
			    			// with a cached map, the map's server URL is used if none is set yet.
			    			if (mapData[5] == null) {
			    				initialFlag[5] = -1;		//initiating get Tag WebIDs
			    				myPiS_DataForSendingPool.putDataForSending(5, new byte[1]); //go to get the Tag WebIDs from PiWeb by HTTP
			    			} else if (Base_PiS_URL == null) {
			    				Base_PiS_URL = mapData[5].PiSystemURL;
			    			}
			    			
			    			if (mapData[6] == null) {
			    				initialFlag[6] = -1;		//initiating get Tag WebIDs
			    				myPiS_DataForSendingPool.putDataForSending(6, new byte[1]); //go to get the Tag WebIDs from PiWeb by HTTP
			    			} else if (Base_PiS_URL == null) {
			    				Base_PiS_URL = mapData[6].PiSystemURL;
			    			}
			    			break;
			    			
			    default: break;
			}
			
			switch (TYPE_RTU) {
			    /*DC BRANCHs*/			    				    			
		    	case 0:
		    	case 1:
				    			if (mapData[3] == null) {
				    				initialFlag[3] = -1;		//initiating get Tag WebIDs
				    				myPiS_DataForSendingPool.putDataForSending(3, new byte[1]); //go to get the Tag WebIDs from PiWeb by HTTP
				    			} else if (Base_PiS_URL == null) {
				    				Base_PiS_URL = mapData[3].PiSystemURL;
				    			}
				    			
				    			if (mapData[4] == null) {
				    				initialFlag[4] = -1;		//initiating get Tag WebIDs
				    				myPiS_DataForSendingPool.putDataForSending(4, new byte[1]); //go to get the Tag WebIDs from PiWeb by HTTP
				    			} else if (Base_PiS_URL == null) {
				    				Base_PiS_URL = mapData[4].PiSystemURL;
				    			}
					    		break;
					    		
			    /*AC BRANCHs*/
		    	case 3:
		    	case 4: if (mapData[1] == null) {
									initialFlag[1] = -1;		//initiating get Tag WebIDs
									myPiS_DataForSendingPool.putDataForSending(1, new byte[1]); //go to get the Tag WebIDs from PiWeb by HTTP
								} else if (Base_PiS_URL == null) {
									Base_PiS_URL = mapData[1].PiSystemURL;
								}
								
								if (mapData[2] == null) {
									initialFlag[2] = -1;		//initiating get Tag WebIDs
									myPiS_DataForSendingPool.putDataForSending(2, new byte[1]); //go to get the Tag WebIDs from PiWeb by HTTP
								} else if (Base_PiS_URL == null) {
									Base_PiS_URL = mapData[2].PiSystemURL;
								}
					    		break;
					    
					    default: break;    			
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Only when no cached map supplied a server does the "PiSystem_URL" setting apply; it must
		// end in "/" because endpoint names are appended directly.
		if (Base_PiS_URL == null) 
			Base_PiS_URL = myConfiguration.getStringProperty("PiSystem_URL", null);
						
		BASE_PiS_URI_POST = Base_PiS_URL + "streams/";
		BASE_PiS_URI_GET_ELEMENT = Base_PiS_URL + "elements/";
		
		// Type 3 uses the AC root even though it also queues the relay and switch kinds.
		switch (TYPE_RTU) {
			case 0: 
			case 1: RootElementWebID = myConfiguration.getStringProperty("PiSystem DC Branches Root_Element WebID", null);			
					break;
					
			case 3: 
			case 4: RootElementWebID = myConfiguration.getStringProperty("PiSystem AC Branches Root_Element WebID", null); 
					break;
		
			case 2: RootElementWebID = myConfiguration.getStringProperty("PiSystem Switches Root_Element WebID", null);			
					break;
		
			default: break;			
		}
	}

	
	/**
	 * Returns null for a null name, a missing file or an I/O error; the file lives in the working
	 * directory, as mapDataToXML writes it.
	 */
	MapData getMapData(String fileName) {
		XStream xstream = new XStream();
		xstream.processAnnotations(MapWebID.class);
		
		if (fileName != null) {
			File file = new File(System.getProperty("user.dir") + "/" + fileName);
			if (file.exists() == false) return null;
			
			try (FileReader reader = new FileReader(file)) {
				return (MapData)xstream.fromXML(reader);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		} else return null;
	}
	
	
	/**
	 * Returns false if any exception occurs while writing; the streams are closed either way.
	 */
	public static boolean mapDataToXML(MapData object, File file){		
	    XStream xStream = new XStream();
	    OutputStream outputStream = null;
	    Writer writer = null;
	    boolean flag = true;
	    try{
	        outputStream = new FileOutputStream(file);
	        writer = new OutputStreamWriter(outputStream, Charset.forName("UTF-8"));
	        xStream.toXML(object, outputStream);
	    }catch (Exception exp){
	        flag = false;
	    }finally{
	        try {
	            if (writer != null) writer.close();
	            if (outputStream != null) outputStream.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        writer = null;
	        outputStream = null;
	    }
	    return flag;
	}
		
	
	/**
	 * Posts one value to the stream's /value endpoint as
	 * {"Timestamp":"<strTimestamp>","Value":<value>} and records the outcome in statePiS.
	 */
	boolean FormHTTPRequestPost(String webid, String myValueStr) {
		String jsonTagPiS;
		try {
			URL url = new URL(BASE_PiS_URI_POST + webid + "/value");
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setSSLSocketFactory(sslSocketFactory);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type","text/json");
			conn.setRequestProperty("Authorization", "Basic " + encoding);
		
			jsonTagPiS = new StringBuilder()
						.append("{\"Timestamp\":\"")
						.append(strTimestamp)
						.append("\",")
						.append("\"Value\":")
						.append(myValueStr)
						.append("}")
						.toString();
		
		  	conn.setDoOutput(true);
		    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
		    wr.write(jsonTagPiS);
		    wr.flush();
		    wr.close();
		
			// The body is already written through getOutputStream, which opens the connection, so
			// this call adds nothing further.
			conn.connect();

			// 202 and 204 mean the value was accepted
			if ((conn.getResponseCode() != 202) && (conn.getResponseCode() != 204)) {
				// For example, a 401 reply sets statePiS to 401, which the sending loop reports as
				// a failure because it is 205 or above.
				statePiS = conn.getResponseCode();
				conn.disconnect();
				return false;
			} else {			
				statePiS = 2;
				conn.disconnect();								
			}			
			return true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			statePiS = 1000;
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			statePiS = 1000;
			return false;
		}
	}


	/**
	 * Lists the root element's children and sets ElementWebID to the WebId of the child whose Name
	 * matches ElementName, ignoring case; a later match overwrites an earlier one. It returns true
	 * even when nothing matched or the JSON failed to parse, so the caller tests ElementWebID
	 * instead.
	 */
	boolean FormHTTPRequestGetElement(String rootElementWebID) {
		try {
			URL url = new URL(BASE_PiS_URI_GET_ELEMENT + rootElementWebID + "/elements");
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setSSLSocketFactory(sslSocketFactory);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Authorization", "Basic " + encoding);
			conn.connect();

			if (conn.getResponseCode() != 200) {
				statePiS = conn.getResponseCode();
				conn.disconnect();
				return false;
			}

			BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
			// Only the first line of the body is parsed, so the JSON must arrive on a single line.
			String stringOutput = br.readLine();		
			conn.disconnect();
	
			if (enableDisplayFlag) System.out.println("=====================================================getElement   " + ElementName);
			if (enableDisplayFlag) System.out.println(stringOutput);
	
			// Parse the web_id of the element
			try { 
				JSONObject jObject = new JSONObject(stringOutput);
				JSONArray jArrayItems = jObject.getJSONArray("Items");
	
				for (int ii = 0; ii < jArrayItems.length(); ii++) {
					JSONObject jObj = jArrayItems.getJSONObject(ii);  
	
					if (ElementName.equalsIgnoreCase(jObj.getString("Name"))) {
						ElementWebID = jObj.getString("WebId");
						if (enableDisplayFlag) System.out.println("ElementName : " + ElementName + "  " + "ElementWebID : " + ElementWebID);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (MalformedURLException e) {
			statePiS = 1000;
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			statePiS = 1000;
			e.printStackTrace();
			return false;
		}
		return true;
	}


	/**
	 * Fills in WebIDs for the kind's tags by case-insensitive name match. Tags with no match keep
	 * a null WebID and are skipped when posting. It returns true even when nothing matched, so a
	 * partly filled map can be saved.
	 */
	boolean FormHTTPRequestGetAttribute(int indexPiSRef, String webid) {
		try {
			URL url = new URL(BASE_PiS_URI_GET_ELEMENT + webid + "/attributes");
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setSSLSocketFactory(sslSocketFactory);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Authorization", "Basic " + encoding);
			conn.connect();
			
			if (conn.getResponseCode() != 200) {
				statePiS = conn.getResponseCode();
				conn.disconnect();
				return false;
			}

			BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
			String stringOutput = br.readLine();		
			conn.disconnect();
			
			if (enableDisplayFlag) System.out.println("=====================================================get Attributes");
			if (enableDisplayFlag) System.out.println(stringOutput);

			// Parse the web_id of each tag of the element
			try {
				JSONObject jObject = new JSONObject(stringOutput);
				JSONArray jArrayItems = jObject.getJSONArray("Items");
	
				for (int ii = 0; ii < jArrayItems.length(); ii++) {
					JSONObject jObj = jArrayItems.getJSONObject(ii);  
					// Every item is compared with every tag; for kind 1, that is up to 35
					// comparisons per item.
					for (MapWebID e : mapData[indexPiSRef].MapWebIDs) {
						if (e.TagName.equalsIgnoreCase(jObj.getString("Name"))) {
							e.WebID = jObj.getString("WebId");
							if (enableDisplayFlag) System.out.println("TagName : " + e.TagName + " " + "WebID : " + e.WebID);
						}
					}
				}
			} catch (JSONException e) {
				// A parse error returns false, so the map is neither saved nor marked ready, and
				// the lookup repeats with the next message.
				e.printStackTrace();
				return false;
			}
		} catch (MalformedURLException e) {
			statePiS = 1000;
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			statePiS = 1000;
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
