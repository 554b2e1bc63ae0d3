/*
 * Downloads a Sidify track's SID file to the location Support picks, and checks whether another
 * track or subtrack follows a zero-based index.
 */
package se.draletro.assembly64;

import java.io.File;
import java.util.List;

import se.draletro.assembly64.model.SidifyTrack;
import se.draletro.assembly64.model.sidify.SidifyTrackData;
import se.draletro.assembly64.service.DownloadArtifactsService;

public class SidifySupport {

	public static File downloadSid(SidifyTrack sidifyTrack) {
		File sidFile = Support.getSid(sidifyTrack);
		DownloadArtifactsService.getInstance().downloadTo(sidFile, sidifyTrack.getItemId(), sidifyTrack.getCategoryId(), sidifyTrack.getFileId());
		return sidFile;
	}

	public static boolean moreSubtracksAvailableOnCurrentTrack(int subTrack, int totalSubtracks) {
		// With 3 subtracks, index 1 gives true and index 2 gives false.
		return subTrack < totalSubtracks - 1;
	}

	public static boolean moreTracksAvailable(int currentTrack, List<SidifyTrackData> tracks) {		
		return moreTracksAvailable(currentTrack, tracks.size());
	}
	
	public static boolean moreTracksAvailable(int currentTrack, int totalTracks) {
		return currentTrack < totalTracks - 1;
	}

}
