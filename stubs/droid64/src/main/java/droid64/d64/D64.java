// Local replacement for the droid64 library's API used by the program: 1541 disk image (35 or 40 tracks).
package droid64.d64;

import droid64.gui.ConsoleStream;

public class D64 extends DiskImage {

	public D64(ConsoleStream consoleStream) {
		this(consoleStream, 35);
	}

	D64(ConsoleStream consoleStream, int tracks) {
		super(DiskImageType.D64, consoleStream);
		this.tracks = tracks;
		sectorsPerTrack = new int[41];
		for (int t = 1; t <= 40; t++)
			sectorsPerTrack[t] = zoneSectors(t);
		dirTrack = 18;
		firstDirSector = 1;
		interleave = 10;
		dirInterleave = 3;
		fileTracks = new int[34];
		for (int i = 0; i < 17; i++) {
			fileTracks[i] = 17 - i;
			fileTracks[17 + i] = 19 + i;
		}
	}

	/** Sectors of a 1541 track (the 1571's second side repeats these zones). */
	static int zoneSectors(int track) {
		return track <= 17 ? 21 : track <= 24 ? 19 : track <= 30 ? 18 : 17;
	}

	@Override
	public DiskImageType getDiskImageType() {
		return DiskImageType.D64;
	}

	@Override
	protected void format() {
		tracks = 35;
		blank(174848);
		header(0x00);
	}

	/** 1541/1571 header at 18/0 and empty directory at 18/1, both marked used. */
	protected void header(int sides) {
		int h = offset(18, 0);
		image[h] = 18;
		image[h + 1] = 1;
		image[h + 2] = 0x41;
		image[h + 3] = (byte) sides;
		java.util.Arrays.fill(image, h + 0x90, h + 0xAB, (byte) 0xA0);
		image[h + 0xA5] = '2';
		image[h + 0xA6] = 'A';
		image[offset(18, 1) + 1] = (byte) 0xFF;
		setFree(18, 0, false);
		setFree(18, 1, false);
	}

	@Override
	protected int bamCountPos(int track) {
		return offset(18, 0) + 4 * track;
	}

	@Override
	protected int bamMapPos(int track) {
		return bamCountPos(track) + 1;
	}

	@Override
	protected int namePos() {
		return offset(18, 0) + 0x90;
	}

	@Override
	protected int idPos() {
		return offset(18, 0) + 0xA2;
	}
}
