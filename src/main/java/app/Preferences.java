package app;

import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads and writes SharedPreferences as a text file, one entry a line: {@code <type> <key>=<value>},
 * type being int, boolean, String, float or long. String values escape backslash and newline as
 * {@code \\} and {@code \n}.
 */
public class Preferences {

	/**
	 * Replaces the content of dst by the entries of src. Returns false, leaving dst unchanged, when
	 * the file can't be read or parsed.
	 */
	public static boolean loadSharedPreferencesFromFile(SharedPreferences dst, File src) {
		// The changes go only into the editor and are applied after the whole file has parsed, so
		// on a failure the editor is discarded and dst is untouched.
		SharedPreferences.Editor editor = dst.edit().clear();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(src), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.isEmpty()) continue;
				int sp = line.indexOf(' ');
				// The key ends at the first '=' after the space, so a key can't contain '=' but a
				// value can. A line without a space throws here and makes the load return false.
				int eq = line.indexOf('=', sp);
				String type = line.substring(0, sp);
				String key = line.substring(sp + 1, eq);
				String value = line.substring(eq + 1);
				switch (type) {
					case "int": editor.putInt(key, Integer.parseInt(value)); break;
					// Any value other than "true" (ignoring case) loads as false.
					case "boolean": editor.putBoolean(key, Boolean.parseBoolean(value)); break;
					case "String": editor.putString(key, unescape(value)); break;
					case "float": editor.putFloat(key, Float.parseFloat(value)); break;
					case "long": editor.putLong(key, Long.parseLong(value)); break;
					// An unknown type is thrown as IOException, so it is handled like any other
					// parse failure.
					default: throw new IOException("unknown type " + type);
				}
			}
		} catch (IOException | RuntimeException ex) {
			CoreApplication.logMsg("Preferences.loadSharedPreferencesFromFile() " + src + " err=" + ex.getMessage());
			return false;
		}
		editor.apply();
		return true;
	}

	/**
	 * Writes all entries of prefs, sorted by key, to dst.
	 */
	public static boolean saveSharedPreferencesToFile(SharedPreferences prefs, File dst) {
		try (Writer out = new OutputStreamWriter(new FileOutputStream(dst), StandardCharsets.UTF_8)) {
			// The TreeMap sorts entries by key, so the file order is stable.
			for (Map.Entry<String, ?> entry : new TreeMap<>(prefs.getAll()).entrySet()) {
				Object v = entry.getValue();
				String type = v instanceof Integer ? "int" : v instanceof Boolean ? "boolean" : v instanceof Float ? "float"
						: v instanceof Long ? "long" : v instanceof String ? "String" : null;
				// Values of other types, such as string sets, are not written.
				if (type == null) continue;
				// Backslashes are escaped before newlines, so the backslash added for a newline is
				// not doubled. A line break between a and b is written as a\n.
				String value = v instanceof String ? ((String) v).replace("\\", "\\\\").replace("\n", "\\n") : v.toString();
				out.write(type + " " + entry.getKey() + "=" + value + "\n");
			}
			return true;
		} catch (IOException ex) {
			CoreApplication.logMsg("Preferences.saveSharedPreferencesToFile() " + dst + " err=" + ex.getMessage());
			return false;
		}
	}

	private static String unescape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A backslash followed by any other character yields that character. A lone trailing
			// backslash is kept as it is.
			if (c == '\\' && i + 1 < s.length()) {
				c = s.charAt(++i) == 'n' ? '\n' : s.charAt(i);
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
