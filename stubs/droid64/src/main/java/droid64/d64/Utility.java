// Local replacement for the droid64 library's API used by the program: file and name helpers.
package droid64.d64;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public class Utility {

	private static final String CBM_NAME_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 []()/;:<>.-_+&%$@#!";

	private Utility() {
	}

	public static byte[] readFile(File file) throws CbmException {
		if (file == null || !file.isFile())
			throw new CbmException("File not found: " + file);
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new CbmException("Unable to read " + file + ": " + e.getMessage());
		}
	}

	/** Upper-cased name holding only characters valid in a CBM file name, at most max long. */
	public static String cbmFileName(String name, int max) {
		StringBuilder sb = new StringBuilder();
		for (char c : String.valueOf(name).toUpperCase().toCharArray())
			if (CBM_NAME_CHARS.indexOf(c) >= 0 && sb.length() < max)
				sb.append(c);
		return sb.toString();
	}

	/** PETSCII to text: letters stay upper case, every other byte maps to the char of the same code. */
	static String toText(byte[] data, int offset, int length) {
		int end = offset + length;
		while (end > offset && ((data[end - 1] & 0xFF) == 0xA0))
			end--;
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < end; i++)
			sb.append((char) (data[i] & 0xFF));
		return sb.toString();
	}

	/** Text to PETSCII, padded with 0xA0 (shifted space) or cut to length bytes. */
	static byte[] toPetscii(String text, int length) {
		byte[] b = new byte[length];
		Arrays.fill(b, (byte) 0xA0);
		String s = text == null ? "" : text;
		for (int i = 0; i < Math.min(length, s.length()); i++) {
			char c = s.charAt(i);
			if (c >= 'a' && c <= 'z')
				c -= 32;
			b[i] = (byte) (c <= 0xFF ? c : '?');
		}
		return b;
	}

	/** Raw name bytes padded with 0xA0 or cut to 16. */
	static byte[] pad16(byte[] raw) {
		byte[] b = new byte[16];
		Arrays.fill(b, (byte) 0xA0);
		System.arraycopy(raw, 0, b, 0, Math.min(16, raw.length));
		return b;
	}
}
