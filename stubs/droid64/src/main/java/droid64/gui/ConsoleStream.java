// Local replacement for the droid64 library's API used by the program: feedback text sink (no Swing).
package droid64.gui;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ConsoleStream extends OutputStream {

	protected final StringBuilder text = new StringBuilder();

	@Override
	public void write(int b) {
		text.append((char) (b & 0xFF));
	}

	public ConsoleStream append(Object o) {
		for (byte b : String.valueOf(o).getBytes(StandardCharsets.ISO_8859_1))
			write(b);
		return this;
	}

	@Override
	public String toString() {
		return text.toString();
	}
}
