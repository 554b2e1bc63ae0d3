// Local stand-in helper: formats blank D64/D71/D81 images for the Ultimate device stand-in.
package stubs.servers.ultimate;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class BlankDisk {

	private BlankDisk() {
	}

	private static int sectors(String type, int track) {
		if (type.equals("d81"))
			return 40;
		int t = track > 35 ? track - 35 : track;
		return t <= 17 ? 21 : t <= 24 ? 19 : t <= 30 ? 18 : 17;
	}

	/** A freshly formatted, empty image of the given type ("d64", "d71" or "d81"). */
	static byte[] create(String type, String name) {
		boolean d81 = type.equals("d81"), d71 = type.equals("d71");
		int tracks = d81 ? 80 : d71 ? 70 : 35;
		int[] start = new int[tracks + 2];
		for (int t = 1; t <= tracks; t++)
			start[t + 1] = start[t] + sectors(type, t);
		byte[] d = new byte[start[tracks + 1] * 256];
		int dirTrack = d81 ? 40 : 18, hdr = start[dirTrack] * 256;
		for (int t = 1; t <= tracks; t++) {
			int spt = sectors(type, t);
			// Used: header/BAM/directory sectors of the directory track, and all of track 53 (second BAM) on a D71.
			int used = t == dirTrack ? (d81 ? 4 : 2) : d71 && t == 53 ? spt : 0;
			int at;
			if (d81) {
				at = hdr + (t <= 40 ? 256 : 512) + 0x10 + ((t - 1) % 40) * 6;
				d[at++] = (byte) (spt - used);
			} else if (t <= 35) {
				at = hdr + 4 + (t - 1) * 4;
				d[at++] = (byte) (spt - used);
			} else {
				d[hdr + 0xDD + t - 36] = (byte) (spt - used);
				at = start[53] * 256 + (t - 36) * 3;
			}
			for (int s = used; s < spt; s++)
				d[at + s / 8] |= 1 << (s % 8);
		}
		byte[] label = name.toUpperCase().getBytes(StandardCharsets.US_ASCII);
		int nameAt = d81 ? hdr + 4 : hdr + 0x90;
		Arrays.fill(d, nameAt, nameAt + (d81 ? 25 : 27), (byte) 0xA0);
		System.arraycopy(label, 0, d, nameAt, Math.min(16, label.length));
		d[nameAt + 18] = '0';
		d[nameAt + 19] = '1';
		d[nameAt + 21] = d81 ? (byte) '3' : (byte) '2';
		d[nameAt + 22] = d81 ? (byte) 'D' : (byte) 'A';
		if (d81) {
			byte[] head = { 40, 3, 0x44, 0 }, bam1 = { 40, 2, 0x44, (byte) 0xBB, '0', '1', (byte) 0xC0, 0 };
			System.arraycopy(head, 0, d, hdr, 4);
			System.arraycopy(bam1, 0, d, hdr + 256, 8);
			System.arraycopy(bam1, 0, d, hdr + 512, 8);
			d[hdr + 512] = 0;
			d[hdr + 513] = (byte) 0xFF;
			d[hdr + 769] = (byte) 0xFF;
		} else {
			d[hdr] = 18;
			d[hdr + 1] = 1;
			d[hdr + 2] = 0x41;
			d[hdr + 3] = (byte) (d71 ? 0x80 : 0);
			d[hdr + 257] = (byte) 0xFF;
		}
		return d;
	}
}
