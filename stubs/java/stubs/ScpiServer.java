package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the SCPI instrument (a device): a TCP server of text lines. *IDN? answers an
 * identity; a setting such as "VOLT 12" is kept and "VOLT?" answers it; commands may be joined
 * by ';'; empty lines are ignored.
 */
public class ScpiServer {
	final Map<String, String> settings = new ConcurrentHashMap<String, String>();

	public ScpiServer(int port) throws IOException {
		Stubs.acceptEach(new ServerSocket(port), this::serve);
	}

	void serve(Socket socket) {
		try (socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			for (String line; (line = in.readLine()) != null;) {
				for (String command : line.split(";")) {
					String answer = answer(command.trim());
					if (answer != null) out.print(answer + "\n");
				}
				out.flush();
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	String answer(String command) {
		if (command.isEmpty()) return null;
		if (command.equalsIgnoreCase("*IDN?")) return "BIMG,SCPI stand-in,0,1.0";
		// Any query not set before answers "0" here, whereas a SCPI instrument answers an
		// undefined header with no reply and a queued error.
		if (command.endsWith("?")) return settings.getOrDefault(command.substring(0, command.length() - 1).toUpperCase(), "0");
		String[] setting = command.split("\\s+", 2);
		settings.put(setting[0].toUpperCase(), setting.length > 1 ? setting[1] : "");
		return null;
	}
}
