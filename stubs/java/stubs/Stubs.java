package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Consumer;

/**
 * Starts the four stand-ins on this machine: control server, meter, SCPI instrument and PI Web
 * API; each line typed on the input is a command of the control server.
 * Arguments: control port, meter port, SCPI port, PI port (8887 5020 5025 443).
 */
public class Stubs {
	/** Serves each connection of serverSocket in a thread of its own. */
	public static void acceptEach(ServerSocket serverSocket, Consumer<Socket> serve) {
		new Thread(() -> {
			while (true) {
				try {
					Socket socket = serverSocket.accept();
					new Thread(() -> serve.accept(socket)).start();
				} catch (IOException e) {
					return;
				}
			}
		}).start();
	}

	public static void main(String[] args) throws Exception {
		int[] port = { 8887, 5020, 5025, 443 };
		for (int i = 0; i < args.length && i < 4; i++) port[i] = Integer.parseInt(args[i]);
		ControlServer control = new ControlServer(port[0], 0x5345525645L, "control");
		control.start();
		new MeterServer(port[1]);
		new ScpiServer(port[2]);
		new PiWebApiServer(port[3], "stubs/pi-elements.json");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			try {
				control.command(line);
			} catch (Exception e) {
				System.out.println("command not understood: " + e);
			}
		}
	}
}
