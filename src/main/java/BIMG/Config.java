/*
 * Reads key=value lines into a map once, in the constructor; lookups then give the caller's
 * default for any key that is absent or could not be read.
 */
package BIMG;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings file: one key=value a line; keys may hold spaces, lines starting with # are
 * comments.
 */
public class Config {
	private Map<String, String> properties = new HashMap<String, String>();

	public Config(String fileName) {
		try {
			for (String line : Files.readAllLines(Paths.get(fileName))) {
				int i = line.indexOf('=');
				// A line needs at least one character before '=', and a repeated key keeps its
				// last value.
				if (i > 0 && !line.startsWith("#"))
					properties.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getStringProperty(String key, String defaultValue) {
		return properties.getOrDefault(key, defaultValue);
	}
}
