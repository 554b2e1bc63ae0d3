// Local replacement for the droid64 library's API used by the program: 1581 disk image.
package droid64.d64;

import droid64.gui.ConsoleStream;

public class D81 extends DiskImage {

	public D81(ConsoleStream consoleStream) {
		super(DiskImageType.D81, consoleStream);
		tracks = 80;
		sectorsPerTrack = new int[81];
		java.util.Arrays.fill(sectorsPerTrack, 1, 81, 40);
		dirTrack = 40;
		firstDirSector = 3;
		interleave = 1;
		dirInterleave = 1;
		fileTracks = new int[79];
		for (int i = 0; i < 39; i++)
			fileTracks[i] = 39 - i;
		for (int i = 0; i < 40; i++)
			fileTracks[39 + i] = 41 + i;
	}

	@Override
	public DiskImageType getDiskImageType() {
		return DiskImageType.D81;
	}

	@Override
	protected void format() {
		blank(819200);
		int h = offset(40, 0);
		image[h] = 40;
		image[h + 1] = 3;
		image[h + 2] = 0x44;
		java.util.Arrays.fill(image, h + 0x04, h + 0x1D, (byte) 0xA0);
		image[h + 0x19] = '3';
		image[h + 0x1A] = 'D';
		for (int s = 1; s <= 2; s++) {
			int b = offset(40, s);
			image[b] = (byte) (s == 1 ? 40 : 0);
			image[b + 1] = (byte) (s == 1 ? 2 : 0xFF);
			image[b + 2] = 0x44;
			image[b + 3] = (byte) 0xBB;
			image[b + 6] = (byte) 0xC0;
		}
		image[offset(40, 3) + 1] = (byte) 0xFF;
		for (int s = 0; s <= 3; s++)
			setFree(40, s, false);
	}

	@Override
	protected void setHeader(String name, String id) {
		super.setHeader(name, id);
		// The BAM sectors carry a copy of the ID.
		System.arraycopy(image, idPos(), image, offset(40, 1) + 4, 2);
		System.arraycopy(image, idPos(), image, offset(40, 2) + 4, 2);
	}

	@Override
	protected int bamCountPos(int track) {
		return offset(40, track <= 40 ? 1 : 2) + 0x10 + 6 * ((track - 1) % 40);
	}

	@Override
	protected int bamMapPos(int track) {
		return bamCountPos(track) + 1;
	}

	@Override
	protected int namePos() {
		return offset(40, 0) + 0x04;
	}

	@Override
	protected int idPos() {
		return offset(40, 0) + 0x16;
	}
}
