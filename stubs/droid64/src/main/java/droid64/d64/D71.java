// Local replacement for the droid64 library's API used by the program: 1571 double-sided disk image.
package droid64.d64;

import droid64.gui.ConsoleStream;

public class D71 extends D64 {

	public D71(ConsoleStream consoleStream) {
		super(consoleStream, 70);
		imageFormat = DiskImageType.D71;
		sectorsPerTrack = new int[71];
		for (int t = 1; t <= 70; t++)
			sectorsPerTrack[t] = zoneSectors(t > 35 ? t - 35 : t);
		fileTracks = new int[68];
		for (int i = 0; i < 17; i++) {
			fileTracks[i] = 17 - i;
			fileTracks[17 + i] = 19 + i;
			fileTracks[34 + i] = 52 - i;
			fileTracks[51 + i] = 54 + i;
		}
	}

	@Override
	public DiskImageType getDiskImageType() {
		return DiskImageType.D71;
	}

	@Override
	protected void format() {
		tracks = 70;
		blank(349696);
		header(0x80);
		// Track 53 holds the BAM of side two and is not used for files.
		for (int s = 0; s < sectorsPerTrack[53]; s++)
			setFree(53, s, false);
	}

	@Override
	protected int bamCountPos(int track) {
		return track <= 35 ? super.bamCountPos(track) : offset(18, 0) + 0xDD + track - 36;
	}

	@Override
	protected int bamMapPos(int track) {
		return track <= 35 ? super.bamMapPos(track) : offset(53, 0) + 3 * (track - 36);
	}
}
