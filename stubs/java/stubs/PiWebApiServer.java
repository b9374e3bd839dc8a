package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the PI Web API server (a server that can't be had): HTTPS with a self-signed
 * certificate made at start for localhost, 127.0.0.1, 127.0.0.2 and ::1 and written to
 * pi-stand-in.cer in the working directory, holding the element tree of a data file (pi-elements.json beside
 * it). Serves the child elements and attributes of an element, stores posted stream values and
 * returns the last one.
 */
public class PiWebApiServer {
	public final JSONObject elements;
	public final Map<String, String> values = new ConcurrentHashMap<String, String>();

	public PiWebApiServer(int port, String dataFile) throws Exception {
		elements = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile))));
		File keyStore = File.createTempFile("pi-stand-in", ".p12");
		keyStore.delete();
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
				keyStore.getPath(), "-storetype", "PKCS12", "-storepass", "stand-in", "-keyalg", "RSA",
				"-alias", "pi", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1,ip:127.0.0.2,ip:::1",
				"-validity", "3650").inheritIO().start().waitFor();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore)) {
			store.load(in, "stand-in".toCharArray());
		}
		keyStore.delete();
		// the certificate, for the settings' PiSystem Certificate
		Files.write(Paths.get("pi-stand-in.cer"), store.getCertificate("pi").getEncoded());
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "stand-in".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/piwebapi/", this::handle);
		server.start();
	}

	void handle(HttpExchange exchange) throws IOException {
		// /piwebapi/elements/{webId}/elements|attributes, /piwebapi/streams/{webId}/value
		String[] path = exchange.getRequestURI().getPath().split("/");
		String body = null;
		int code = 404;
		if (path.length == 5 && path[2].equals("elements") && elements.has(path[3])) {
			JSONObject element = elements.getJSONObject(path[3]);
			JSONArray items = new JSONArray();
			if (path[4].equals("elements")) {
				for (Object child : element.optJSONArray("Elements", new JSONArray()))
					items.put(new JSONObject().put("Name", elements.getJSONObject((String) child).getString("Name"))
							.put("WebId", child));
			} else if (path[4].equals("attributes")) {
				for (Object name : element.optJSONArray("Attributes", new JSONArray()))
					items.put(new JSONObject().put("Name", name).put("WebId", path[3] + "." + name));
			}
			body = new JSONObject().put("Items", items).toString();
			code = 200;
		} else if (path.length == 5 && path[2].equals("streams") && path[4].equals("value")) {
			if (exchange.getRequestMethod().equals("POST")) {
				values.put(path[3], new String(exchange.getRequestBody().readAllBytes()));
				code = 202;
			} else if (values.containsKey(path[3])) {
				// A GET returns the last posted body exactly as stored, without the fields the PI
				// Web API fills in itself, such as a Timestamp.
				body = values.get(path[3]);
				code = 200;
			}
		}
		byte[] bytes = body == null ? new byte[0] : body.getBytes();
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
