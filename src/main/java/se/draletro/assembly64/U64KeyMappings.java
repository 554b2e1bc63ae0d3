/*
 * Turns JavaFX key events or key names into a single byte and a display string, using a table read
 * once from a classpath resource. A SHIFT or CONTROL press with no mapping of its own is
 * remembered, so the next key is first looked up as a combined "SHIFT_…" or "CONTROL_…" entry. A
 * mapped code of -1 yields no byte.
 */
package se.draletro.assembly64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class U64KeyMappings {

	private static final Logger logger = LoggerFactory.getLogger(U64KeyMappings.class);

	/**
	 * One-shot modifier, cleared after the next event whether or not a combined mapping matched.
	 */
	private static KeyCode lastPressedKey = null;

	// key to c64 keycode and pet ascii
	private static Map<String, Pair<Integer, String>> u64KeyMappings = getKeyMappings();

	private static Map<String, Pair<Integer, String>> getKeyMappings() {

		List<String> mappings = new ArrayList<>();

		try (InputStream mappingStream =
					U64KeyMappings.class.getResourceAsStream("/se/draletro/assembly64/fx/ultimate64-key-mappings.txt");
			InputStreamReader ior = new InputStreamReader(mappingStream);

			BufferedReader br = new BufferedReader(ior)) {
			String line = null;
			while ((line = br.readLine()) != null) {
				mappings.add(line);
			}
		} catch (Exception e) {
			logger.error("Exception in keymap", e);
		}

		// Each line is pipe-separated: key, integer code, and an optional third field used as the
		// string; "K|10" maps K to (10, "K") and "K|10|k" maps it to (10, "k"). Duplicate keys
		// make toMap throw, and if reading fails only the lines read so far are mapped.
		return mappings.stream().collect(Collectors.toMap(
				item -> item.split("\\|")[0],
				item -> {
					String[] items = item.split("\\|");
					if (items.length == 2) {
						return Pair.of(Integer.valueOf(item.split("\\|")[1]), items[0]);
					} else return Pair.of(Integer.valueOf(item.split("\\|")[1]), items[2]);
				}));
	}

	private static byte[] createResponseArray(int code) {
		if (code == -1) {
			// -1 means there is no byte to send
			return null;
		}
		byte[] result = new byte[1];
		// The cast keeps the low 8 bits, so 200 becomes -56.
		result[0] = (byte) code;
		return result;
	}

	public static byte[] convertToC64Byte(KeyEvent keyEvent) {
		Pair<String, byte[]> stringPair = convertToC64ByteWithChar(keyEvent);
		return stringPair != null ? stringPair.getRight() : null;
	}

	public static Pair<String, byte[]> convertToC64ByteWithChar(KeyEvent keyEvent) {
		KeyCode code = keyEvent.getCode();

		if (lastPressedKey != null) {
			// The modifier name is joined to the event text first, then to the key code name, such
			// as "SHIFT_DIGIT1".
			try {
				// shift and control or combination, looked up by text first and then by keycode
				Pair<Integer, String> combinedMapping1Res =
						u64KeyMappings.get(lastPressedKey.name() + "_" + keyEvent.getText());
				if (combinedMapping1Res != null) {
					return Pair.of(combinedMapping1Res.getRight(), createResponseArray(combinedMapping1Res.getLeft()));
				}
				Pair<Integer, String> combinedMapping2Res = u64KeyMappings.get(lastPressedKey.name() + "_" + code.name());
				if (combinedMapping2Res != null) {
					return Pair.of(combinedMapping2Res.getRight(), createResponseArray(combinedMapping2Res.getLeft()));
				}
			} finally {
				lastPressedKey = null;
			}
		}

		// After a miss on the combination, the plain lookup tries the text first, then the key
		// code name.
		Pair<Integer, String> mapping = u64KeyMappings.get(keyEvent.getText());
		if (mapping != null) {
			return Pair.of(mapping.getRight(), createResponseArray(mapping.getLeft()));
		}
		mapping = u64KeyMappings.get(code.name());
		if (mapping != null) {
			return Pair.of(mapping.getRight(), createResponseArray(mapping.getLeft()));
		}
		// A modifier is remembered only when it has no mapping of its own.
		if (code == KeyCode.CONTROL || code == KeyCode.SHIFT) {
			lastPressedKey = code;
		} else {
			logger.warn("No mapping for " + keyEvent.getText() + " " + code.name());
		}
		return null;
	}

	public static Pair<String, byte[]> convertToC64ByteWithChar(String key) {

		// Keys are upper-cased, so only upper-case table keys can match here.
		Pair<Integer, String> mapping = u64KeyMappings.get(key.toUpperCase());
		if (mapping != null) {
			return Pair.of(mapping.getRight(), createResponseArray(mapping.getLeft()));
		}
		return null;
	}

}
