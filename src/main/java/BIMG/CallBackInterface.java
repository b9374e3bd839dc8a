/*
 * Callbacks through which worker code hands results to a main thread and asks it for state.
 * RunnableCOM_SCPI calls mainThreadCallbackSCPI with each instrument reply: a big-endian int
 * serial number followed by the reply bytes.
 */
package BIMG;

import java.nio.ByteBuffer;

public interface CallBackInterface
{
	void mainThreadCallbackWS_NormalRefreshSetting(ByteBuffer setting);
	void mainThreadCallbackWS_EnergyRefreshSetting(ByteBuffer setting);
	void mainThreadCallbackWS_ServerSwitching(String server);
	void mainThreadCallbackWS_ServerSettingTime(String settingTime);
	int mainThreadCallbackWS_DeviceCommState();
	int mainThreadCallbackWS_PiSystemState();
	String mainThreadCallbackWS_CurrentWiFiRouter();
	void mainThreadCallbackWS_PiSystemSetting(byte[] settingBytes, String settingStr);
	void mainThreadCallbackWS_SavingToFile(boolean flag, char type, String content);
	
	void mainThreadCallbackWS(ByteBuffer data);
	void mainThreadCallbackPAC3200(ByteBuffer data);
	void mainThreadCallbackSCPI(ByteBuffer data);
	
}
