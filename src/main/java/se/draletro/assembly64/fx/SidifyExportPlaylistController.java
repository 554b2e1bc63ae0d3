/*
 * Exports playlists' SID tracks into per-playlist folders under one work location or all of them,
 * and can also list one playlist's tracks as name/file pairs. init picks the playlists (the one
 * given, or every playlist) and fills the location choice. export then sizes a progress dialog and
 * runs the copy as a background task. For each playlist and each location, the task clears and
 * recreates the target folder, optionally de-duplicates and sorts the tracks by export name,
 * splits them into subfolders of a configured size and copies each downloaded SID under a
 * length-limited file name.
 */
package se.draletro.assembly64.fx;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.CancelableTask;
import se.draletro.assembly64.model.NonReturningTask;
import se.draletro.assembly64.model.PlaylistInfo;
import se.draletro.assembly64.model.SidifyTrack;
import se.draletro.assembly64.model.WorkLocation;
import se.draletro.assembly64.service.ComponentSettingService;
import se.draletro.assembly64.service.DownloadArtifactsService;
import se.draletro.assembly64.service.PlaylistService;
import se.draletro.assembly64.service.UserService;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.GuiUtils2;
import se.draletro.assembly64.util.ListUtil;
import se.draletro.assembly64.util.LocalStorageUtil;

public class SidifyExportPlaylistController extends BaseGuiController {

	private static final String MUSIC_SIDIFY = "/Download/Sidify/";
	private static final String ALL_LOCATIONS = "All locations";
	private static Logger LOGGER = LoggerFactory.getLogger(SidifyExportPlaylistController.class);

	/**
	 * The controller is created with new rather than loaded from FXML, so the choice box is not
	 * injected and init skips filling locations.
	 */
	public static SidifyExportPlaylistController getInstance(PlaylistInfo playlist) {
		SidifyExportPlaylistController controller = new SidifyExportPlaylistController();
		controller.init(playlist);
		return controller;
	}

	/**
	 * Holds a single entry when init was given a playlist; otherwise it holds all playlists from
	 * the service.
	 */
	private List<PlaylistInfo> playlists;
	private PlaylistService playlistService;
	private DownloadArtifactsService downloadService;
	private ComponentSettingService componentSettingService;
	@FXML
	private ChoiceBox<String> locations;

	/**
	 * Passing null makes init export every playlist.
	 */
	public void init() {
		init(null);
	}

	public void init(PlaylistInfo playlist) {
		List<WorkLocation> existingLocations = UserService.getInstance().getExistingLocations();
		playlistService = PlaylistService.getInstance();
		downloadService = DownloadArtifactsService.getInstance();
		componentSettingService = ComponentSettingService.getInstance();

		if (playlist != null) {
			playlists = Collections.singletonList(playlist);
		} else {
			playlists = playlistService.getPlaylistsInfo();
		}
		// The choice box exists only when FXML injected it. Index 0 is always the All locations
		// entry, and export relies on that position.
		if (locations != null) {
			locations.getItems().add(ALL_LOCATIONS);
			existingLocations.stream().forEach(item -> locations.getItems().add(item.asFile().getAbsolutePath()));
			locations.getSelectionModel().select(0);
		}
	}

	/**
	 * Uses only the first playlist and upper-cases the names. A track whose SID cannot be fetched
	 * is printed and left out, so the result can be shorter than the track list.
	 */
	public List<Pair<String, File>> exportPlaylistToFiles() {
		List<Pair<String, File>> result = new ArrayList<>();
		for (SidifyTrack entry : playlistService.getTracksForPlaylist(playlists.get(0))) {
			try {
				File sid = downloadService.getSid(entry);
				result.add(Pair.of(entry.getName().toUpperCase(), sid));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public void export() {
		int idx = locations.getSelectionModel().getSelectedIndex();
		List<String> exportLocations = new ArrayList<>();

		// Index 0 means All locations: every listed path except that entry becomes a target.
		if (idx != 0) {
			exportLocations.addAll(Collections.singletonList(locations.getSelectionModel().getSelectedItem()));
		} else {
			exportLocations.addAll(locations.getItems().stream().filter(item -> !item.equals(ALL_LOCATIONS)).collect(Collectors.toList()));
		}

		// The progress total is one step per track per location. For example, playlists of 10 and
		// 5 tracks over 3 locations give 45 steps, one for each increaseProgress call.
		int items = playlists.stream()
				.map(item -> playlistService.getTracksForPlaylist(item))
				.map(item -> item.size()).mapToInt(i -> i).sum() * exportLocations.size();

		CancelableTask cancelTask = CancelableTask.ofIsolatedTask();

		ProgressControllerDialog controller = (ProgressControllerDialog) GuiUtils2.showProgressBar(cancelTask, items,
				exportLocations.get(0) + MUSIC_SIDIFY,
				"Exporting SIDs",
				"Playlist exported to <location>" + MUSIC_SIDIFY);

		NonReturningTask t = () -> {
			try {
				boolean includeTrackNoInExport = componentSettingService.getIncludeTrackNoInExport();
				int numberOfTracksPerFolder = componentSettingService.getMaxTrackPerFolderInExport();
				for (PlaylistInfo playlist : playlists) {
					List<SidifyTrack> songsForPlaylist = playlistService.getTracksForPlaylist(playlist);
					// The digit count of the track count sets the zero-padding of track numbers.
					// For example, 120 tracks give width 3 and prefixes like 007_.
					int padding = Integer.valueOf(String.valueOf(songsForPlaylist.size()).length());

					for (String dir : exportLocations) {
						//Initialize export dir
						File exportDir = new File(dir + MUSIC_SIDIFY + playlist.getName());
						// Deleting first means each export replaces the previous contents of this
						// playlist's folder at that location.
						FileUtils.deleteQuietly(exportDir);
						FileUtils.forceMkdir(exportDir);

						// Numbering restarts at 1 for each location.
						int ctr = 1;
						List<SidifyTrack> tmp = new ArrayList<>(playlistService.getTracksForPlaylist(playlist));
						//Remove duplicate names and sort on name
						if (!includeTrackNoInExport) {
							// Without track numbers, names alone must be distinct. The TreeSet
							// keyed on export name keeps the first track with a given name and
							// drops the later ones.
							tmp = tmp.stream().collect(
									Collectors.collectingAndThen(
											Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(SidifyTrack::getNameForExport))), ArrayList::new));
							Collections.sort(tmp, Comparator.comparing(SidifyTrack::getNameForExport));
						}

						// Each partition holds at most numberOfTracksPerFolder tracks and becomes
						// one subfolder, unless there is only one partition.
						List<List<SidifyTrack>> partitions = ListUtil.partition(tmp, numberOfTracksPerFolder);
						int partitionCtr = 1;
						for (List<SidifyTrack> sublist : partitions) {
							String subfolder = null;
							if (partitions.size() == 1) {  //All filenames will fit in one folder
								subfolder = exportDir + "/";
							} else {
								if (!includeTrackNoInExport) {
									subfolder = exportDir + "/" +
											Support.capitalizeFirstLetterSubstr(sublist.get(0).getNameForExport(), 1) +
											"-" +
											Support.capitalizeFirstLetterSubstr(sublist.get(sublist.size() - 1).getNameForExport(), 1) + "/";
									FileUtils.forceMkdir(exportDir);
								} else {
									// Numbered folders are named after the track range they hold.
									// With 25 tracks and 10 per folder, ctr and
									// sublist.size()*partitionCtr give 1-10 and 11-20, and the
									// last folder uses the total for 21-25.
									if (partitionCtr == partitions.size()) {  //Last partitioning
										subfolder = exportDir + "/" + ctr + "-" + tmp.size() + "/";
									} else {
										subfolder = exportDir + "/" + (ctr) + "-" + (sublist.size() * partitionCtr) + "/";
									}
									partitionCtr++;
									LocalStorageUtil.createDirAddDigitIfExists(subfolder);
								}
							}

							String filename = null;
							for (SidifyTrack entry : sublist) {
								try {
									String pos = includeTrackNoInExport ? String.format("%0" + padding + "d", ctr) + "_" :
											"";
									// Progress advances before the copy, so a failed track still
									// counts toward the total.
									controller.increaseProgress();
									controller.setProgressLabel("Exporting " + entry.getNameForExport());
									// Names longer than the limit minus four are cut so that
									// adding .sid brings them exactly to the limit. For example, a
									// limit of 32 keeps 28 characters plus .sid.
									if ((pos + entry.getNameForExport()).length() > componentSettingService.getMaxFilenameLengthForExport() - 4) {
										filename = (pos + Support.capitalizeFirstLetter(entry.getNameForExport()))
												.substring(0, componentSettingService.getMaxFilenameLengthForExport() - 4) + ".sid";
									} else {
										filename = pos + Support.capitalizeFirstLetter(entry.getNameForExport()) + ".sid";
									}
									FileUtils.copyFile(downloadService.getSid(entry), new File(subfolder + filename));
								} catch (Exception e) {
									LOGGER.error("Unable to download " + filename);
								}
								// The counter advances even after a failure, which keeps later
								// track numbers and range names aligned with list positions.
								ctr++;
							}
						}
					}
					// Cancellation is checked only after a whole playlist has been written to
					// every location.
					if (cancelTask.isCancelled()) {
						return;
					}
				}
			} finally {
				// progressDone runs even when an exception ends the task early, so the dialog is
				// always released.
				controller.progressDone();
			}
		};

		ExecutorUtil.executeAsync(t);
	}
}
