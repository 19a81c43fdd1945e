import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;


// A plain ini file: [Section] lines and Key=Value lines, kept in the order they were read or written
public class JIniFile {

	private String strFileName;
	private Map<String, Map<String, String>> mapSections = new LinkedHashMap<String, Map<String, String>>();

	// Reads the file when it exists; a missing file gives an empty one
	public JIniFile(String fileName) {

		strFileName = fileName;
		File file = new File(fileName);
		if (!file.exists()) { return; }

		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			Map<String, String> section = null;
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				int posEqual = line.indexOf('=');
				if (line.startsWith("[") && line.endsWith("]")) {
					section = getSection(line.substring(1, line.length() - 1));
				} else if ((section != null) && (posEqual > 0)) {
					section.put(line.substring(0, posEqual), line.substring(posEqual + 1));
				}
			}
		} catch (IOException e) {
		}

	}

	private Map<String, String> getSection(String section) {
		Map<String, String> keys = mapSections.get(section);
		if (keys == null) {
			keys = new LinkedHashMap<String, String>();
			mapSections.put(section, keys);
		}
		return keys;
	}

	public String ReadString(String section, String key, String defaultValue) {
		Map<String, String> keys = mapSections.get(section);
		if ((keys == null) || !keys.containsKey(key)) { return defaultValue; }
		return keys.get(key);
	}

	// The default stands for a missing key and for a value that is not a number
	public int ReadInteger(String section, String key, int defaultValue) {
		try {
			return Integer.parseInt(ReadString(section, key, "").trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public void WriteString(String section, String key, String value) {
		getSection(section).put(key, value);
	}

	public void WriteInteger(String section, String key, int value) {
		WriteString(section, key, Integer.toString(value));
	}

	public void EraseSection(String section) {
		mapSections.remove(section);
	}

	// Writes every section back to the file
	public void UpdateFile() {

		try (PrintWriter out = new PrintWriter(new FileWriter(strFileName))) {
			for (Map.Entry<String, Map<String, String>> section : mapSections.entrySet()) {
				out.println("[" + section.getKey() + "]");
				for (Map.Entry<String, String> key : section.getValue().entrySet()) {
					out.println(key.getKey() + "=" + key.getValue());
				}
				out.println();
			}
		} catch (IOException e) {
		}

	}

}
