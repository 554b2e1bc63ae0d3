/*
 * Clipboard writes must happen on the FX application thread, so the write runs at once when
 * already there and is otherwise queued with Platform.runLater; null text leaves the clipboard
 * untouched.
 */
package se.draletro.assembly64;

import javafx.application.Platform;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

/**
 * Puts text on the system clipboard (on the FX thread).
 */
public class ClipBoardHelper {

	private ClipBoardHelper() {
	}

	public static void putToClipBoard(String text) {
		if (text == null) {
			return;
		}
		Runnable put = () -> {
			ClipboardContent content = new ClipboardContent();
			content.putString(text);
			Clipboard.getSystemClipboard().setContent(content);
		};
		if (Platform.isFxApplicationThread()) {
			put.run();
		} else {
			Platform.runLater(put);
		}
	}
}
