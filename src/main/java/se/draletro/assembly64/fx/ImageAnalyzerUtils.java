/*
 * Static text helpers for the image analyzer: tab padding based on name length, and a preservation
 * label built from the best checksum match.
 */
package se.draletro.assembly64.fx;

import java.util.List;

import se.draletro.assembly64.model.preserve.ChecksumResponse;
import se.draletro.assembly64.model.preserve.ChecksumResponseEntry;

public class ImageAnalyzerUtils {

	public ImageAnalyzerUtils() {
	}
	
	/**
	 * Length 1 gives three tabs, lengths 2 to 9 give two tabs, and an empty name or a length of 10
	 * or more gives one tab.
	 */
	public static String getTabs(String name) {
		int len = name.length();
		String res = "";
		if(len>0 && len<=1) {
			res = "\t\t\t";
		}else if(len>0 && len<=9) {
			res = "\t\t";
		}else {
			res = "\t";
		}
		return res;
	}
	
	/**
	 * Keeps the highest count of matching slices among the entries. Eight matches gives "(P)";
	 * anything else is rounded up to a percentage, so 5 matches gives 62.5, shown as "63%". No
	 * entries gives "0%".
	 */
	public static String getPreservationString(ChecksumResponse entry) {
		String[] chksumsRef = entry.getChecksum().split(",");
		List<ChecksumResponseEntry> entries = entry.getEntries();
		int prevMatchCnt = 0;
		for(ChecksumResponseEntry e : entries) {
			String[] entryChksums = e.getChecksum().split(",");
			int matchCnt = 0;
			for(int i=0;i<8;i++) {
				if(entryChksums[i].equals(chksumsRef[i])) {
					matchCnt++;
				}
			}
			if(matchCnt>prevMatchCnt) {
				prevMatchCnt = matchCnt;
			}			
		}
		if(prevMatchCnt==8) {
			return "(P)";
		}
		return (int) Math.ceil(((double)prevMatchCnt/8)*100) + "%";
	}

}
