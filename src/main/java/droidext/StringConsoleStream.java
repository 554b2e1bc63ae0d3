package droidext;

import droid64.gui.ConsoleStream;

/**
 * A console stream for headless use: the disk-image library's feedback text is collected in memory
 * and read back with toString().
 */
public class StringConsoleStream extends ConsoleStream {
}
