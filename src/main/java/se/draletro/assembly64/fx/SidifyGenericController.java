/*
 * Drives a SID player view: it shows the current track's metadata and keeps the transport buttons,
 * progress slider, time labels and volume in step with the shared player service. A caller
 * supplies what to play (___setFile or ___setSidifyStateInfo), sets continuePlaying or
 * startOverride, then calls ___init, which either reattaches to a track already playing or hands
 * the state to the player and starts it. The player then calls consumeSidifyEvent repeatedly; each
 * call refreshes the metadata when the track index changes and redraws the gauges on the FX
 * thread. Message handlers react to device availability, drag-induced stops and stop events, and
 * getCurrentState with ___setCurrentState lets the view's state be saved and restored.
 */
package se.draletro.assembly64.fx;

import java.io.File;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.image.ImageView;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.fx.images.ImageResolveService;
import se.draletro.assembly64.fx.mdresolve.MetadataService;
import se.draletro.assembly64.fx.tentacle.TentacleComponentLifeCycle;
import se.draletro.assembly64.model.ContentKey;
import se.draletro.assembly64.model.ObjectContainer;
import se.draletro.assembly64.model.SidifyGenericControllerCurrentState;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.model.event.SidPlayerPlayingEvent;
import se.draletro.assembly64.model.sidify.SidifyPlayerEvent;
import se.draletro.assembly64.model.sidify.SidifyPlayerEventConsumer;
import se.draletro.assembly64.model.sidify.SidifyStateInfo;
import se.draletro.assembly64.model.sidify.SidifyTrackData;
import se.draletro.assembly64.model.u64.U64Device;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.MetadataGuiUpdaterService;
import se.draletro.assembly64.service.SIDPlayerService;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.service.U64Service;
import se.draletro.assembly64.util.GuiUtils2;

public class SidifyGenericController implements TentacleComponentLifeCycle, SidifyPlayerEventConsumer {

	public static final String SIDIFY_PLAY_DARK_PNG = "sidify-play.png";
	public static final String SIDIFY_REPLAY_INACTIVE = "sidify-replay.png";
	public static final String SIDIFY_REPLAY = "sidify-replayactive.png";
	public static final String SIDIFY_REPLAY_ONE = "sidify-replayactive-one.png";

	private static final Logger logger = LoggerFactory.getLogger(SidifyGenericController.class);
	/**
	 * Upper bound of the progress slider; events map played time over track length onto 0 to
	 * 10000.
	 */
	private static final int SLIDERMAX = 10000;
	private static final String SIDIFY_SKIP_RIGHT = "sidify-skip-right";
	private static final String SIDIFY_SKIP_LEFT = "sidify-skip-left";
	private static final String SIDIFY_PAUSE = "sidify-pause";
	private static final String SIDIFY_PLAYING = "sidify-visualizer";

	@FXML
	protected Label releaseName;
	@FXML
	protected Label group;
	@FXML
	protected Label date;
	@FXML
	protected Label eventName;
	@FXML
	protected Label place;

	@FXML
	protected Label partOfCollection;
	@FXML
	protected Label partOfCollectionLabel;

	@FXML
	protected Label rating;
	@FXML
	protected Label eventLabel;
	@FXML
	protected Label placeLabel;
	@FXML
	protected Label ratingLabel;
	@FXML
	protected Label dateLabel;
	@FXML
	protected Label groupLabel;
	@FXML
	protected ImageView playingIcon;
	@FXML
	protected ImageView prevTrack;
	@FXML

	protected ImageView prevSubTrack;
	@FXML
	protected ImageView playPause;
	@FXML
	protected ImageView nextSubTrack;
	@FXML
	protected ImageView nextTrack;
	@FXML
	protected ImageView repeat;
	@FXML
	protected Slider volume;
	@FXML
	protected Label played;
	@FXML
	protected Slider progress;
	@FXML
	protected Label remaining;
	@FXML
	protected Label volMinus;
	@FXML
	protected Label volPlus;
	@FXML
	protected ImageView contentImage;
	@FXML
	protected ImageView contentSourceImageView;
	@FXML
	protected Button toContentSourceButton;
	@FXML
	protected ImageView shuffle;
	@FXML
	protected CheckBox playOnUDeviceCheckbox;

	/**
	 * Passed to metadata resolution to hold a scheduled future, which closeImageLoop cancels.
	 */
	protected ObjectContainer<ScheduledFuture> futureContainer;
	/**
	 * Passed to metadata resolution to receive the content source address, which toSource opens.
	 */
	protected ObjectContainer<String> toSiteContainer;

	protected ImageResolveService imageService;
	protected MetadataService metadataService;

	protected SIDPlayerService sidPlayService;
	protected SidifyStateInfo sidifyStateInfo;
	/**
	 * The track whose metadata is shown; it is set by ___init or by a track change reported in an
	 * event.
	 */
	protected SidifyTrackData currentTrack;
	/**
	 * Index of the displayed track. consumeSidifyEvent compares it with the player's index to
	 * detect a track change.
	 */
	private Integer currentTrackCounter;
	/**
	 * continuePlaying and startOverride choose the ___init path, and continuePlaying wins when
	 * both are set.
	 */
	private boolean continuePlaying;
	private boolean startOverride;
	private File file;

	private ContentKey contentKey;
	private String injectTitle;
	private String artistIfUnresolvedFromMeta;

	/**
	 * Snapshot of the fields ___setCurrentState restores. The playing flag comes live from the
	 * player, not from the continuePlaying field.
	 */
	public SidifyGenericControllerCurrentState getCurrentState() {
		return new SidifyGenericControllerCurrentState(currentTrack,
				currentTrackCounter,
				sidPlayService.isPlaying(),
				startOverride,
				file,
				contentKey,
				injectTitle,
				artistIfUnresolvedFromMeta);
	}

	@FXML
	public void initialize() {

		// Registration is what routes messages to the @Message handlers below.
		MessagingService.getInstance().register(this);
		// A device that came online before this view was built sent its "ultimate_online" already.
		Platform.runLater(() -> ___ultimateOnline(U64Service.getInstance().getDevices().stream().anyMatch(U64Device::getOnline)));

		toSiteContainer = new ObjectContainer<>();
		futureContainer = new ObjectContainer<>();
		sidPlayService = SIDPlayerService.getInstance();

		imageService = ImageResolveService.getInstance();
		metadataService = MetadataService.getInstance();

		progress.setMin(0);
		progress.setMax(SLIDERMAX);
		// The volume range is -50 to 12, seeded from the player's current value.
		volume.setMin(-50);
		volume.setMax(12);
		volume.setValue(sidPlayService.getVolume());
		playingIcon.setVisible(false);
		// Each slider move changes the player volume at once, while storeVolume runs only when a
		// drag ends, not on every step.
		volume.valueProperty().addListener((ov, oldVolume, newVolume) -> sidPlayService.setVolume(newVolume.intValue()));

		volume.valueChangingProperty().addListener((observableValue, wasChanging, changing) -> {
			if (!changing) {
				sidPlayService.storeVolume();
			}
		});
	}

	/**
	 * Clears this view's state and gauges, then stops both playback and the player's reporter.
	 */
	@Message(type = "stop_due_to_drag", partOfActiveView = true)
	public void ___stopMusic() {
		System.out.println("Stopaa!");
		___reset();
		resetPlayerGauges();
		sidPlayService.stop();
		sidPlayService.stopReporter();

	}

	/**
	 * Shows the play-on-device checkbox only while a device is online and restores the saved
	 * choice, which defaults to off. The null check covers views that lack the checkbox.
	 */
	@Message(type = "ultimate_online")
	public void ___ultimateOnline(Boolean online) {
		if (playOnUDeviceCheckbox != null) {
			playOnUDeviceCheckbox.setVisible(online);
			playOnUDeviceCheckbox.setSelected(SettingsService.getInstance().getSettingBoolean("sidify_play_on_u64", false));
		}
	}

	/**
	 * Saves the checkbox choice, then signals so that listeners pick up the new setting.
	 */
	public void _playOnUltimateDevice() {
		SettingsService.getInstance().addSetting("sidify_play_on_u64", playOnUDeviceCheckbox.isSelected());
		MessagingService.getInstance().sendSignal("ultimate_sidify_settings");
	}

	/**
	 * The payload is cleared after cancelling, so a second call does nothing.
	 */
	protected void closeImageLoop() {
		if (futureContainer != null && futureContainer.getPayload() != null) {
			MetadataGuiUpdaterService.getInstance().cancelScheduledFuture(futureContainer.getPayload());
			futureContainer.setPayload(null);
		}
	}

	/**
	 * Does nothing when the view has no release name label.
	 */
	protected void setReleaseNameSize(double size) {
		Optional.ofNullable(releaseName)
				.ifPresent(label -> {
					label.setFont(Font.font("Arial", FontWeight.EXTRA_BOLD, size));
				});
	}

	/**
	 * Restores the saved fields. ___setFile then rebuilds sidifyStateInfo as a single-file state
	 * from the saved file rather than keeping any earlier track list.
	 */
	public void ___setCurrentState(SidifyGenericControllerCurrentState currentState) {
		this.currentTrack = currentState.getCurrentTrack();
		this.currentTrackCounter = currentState.getCurrentTrackCounter();
		this.continuePlaying = currentState.isContinuePlaying();
		this.startOverride = currentState.isStartOverride();
		___setFile(currentState.getFile(),
				currentState.getContentKey(),
				currentState.getInjectTitle(),
				currentState.getArtistIfUnresolvedFromMeta());
	}

	/**
	 * Uses the file name as the title and sets no artist, so file must be non-null.
	 */
	public void ___setFile(File file, ContentKey contentKey) {
		___setFile(file, contentKey, file.getName(), null);
	}

	/**
	 * Wraps one file in a one-track state marked as a single-file view. The title and artist serve
	 * as fallbacks when metadata does not resolve them.
	 */
	public void ___setFile(File file, ContentKey contentKey, String title, String artistIfUnresolvedFromMeta) {
		this.contentKey = contentKey;
		this.file = file;
		this.injectTitle = title;
		this.artistIfUnresolvedFromMeta = artistIfUnresolvedFromMeta;
		___setSidifyStateInfo(SidifyStateInfo.newBuilder()
				.sidifyTrackData(
						Arrays.asList(SidifyTrackData.newBuilder()
								.fileProducer(() -> file)
								.contentKey(contentKey)
								.group(artistIfUnresolvedFromMeta)
								.name(title).build()))
				.singleFileView(true)
				.nameIfUnresolved(title)
				.groupIfUnresolved(artistIfUnresolvedFromMeta)
				.build());
	}

	public void ___setSidifyStateInfo(SidifyStateInfo sidifyStateInfo) {
		this.sidifyStateInfo = sidifyStateInfo;
	}

	/**
	 * Makes the next ___init reattach to a track that is already playing instead of starting one.
	 */
	public void ___setContinuePlaying() {
		continuePlaying = true;
	}

	public void ___setStartOverride(Boolean state) {
		startOverride = state;
	}

	/**
	 * Makes the next ___init start the current track of sidifyStateInfo.
	 */
	public void ___setStartOverride() {
		___setStartOverride(true);
	}

	/**
	 * Does nothing when neither flag is set.
	 */
	public void ___init() {
		if (continuePlaying) {
			//Track is already started. Just reconnect current meta with the track.
			sidPlayService.registerSidifyPlayerEventConsumer(this);
			if (currentTrack != null && currentTrack.getContentKey() != null) {
				setMeta();
			}
			// Clearing the flag means a later ___init takes the start path or does nothing.
			continuePlaying = false;
			// The buttons stay disabled until the next PLAY event re-enables the valid ones.
			hideAllButtons();
		} else if (startOverride) {

			this.currentTrack = sidifyStateInfo.getCurrentTrackData();
			// The counter is reset to 0. If the state points at another track, the first player
			// event sees the mismatch and resolves the metadata again.
			this.currentTrackCounter = 0;
			setMeta();
			hideAllButtons();
			sidPlayService.setSidifyStateInfo(sidifyStateInfo);
			// Registering before playStart ensures this view receives the first player events.
			sidPlayService.registerSidifyPlayerEventConsumer(this);
			sidPlayService.playStart(true);
		}
	}

	/**
	 * Resolves metadata for the current track into the labels. The post hook fills in the track's
	 * own name, or its SID file name, and its group wherever resolution left those fields
	 * unresolved. The hook is passed only when the release name label exists, because it writes to
	 * that label.
	 */
	private void setMeta() {
		Runnable postHook = () -> {
			if (!Support.isFieldResolved(releaseName.getText())) {
				Support.setText(releaseName, currentTrack.getName() != null ? currentTrack.getName() : currentTrack.getSidFile().getName());
			}
			if (!Support.isFieldResolved(group.getText()) && currentTrack.getGroup() != null) {
				Support.setText(group, currentTrack.getGroup());
			}
		};

		MetadataGuiUpdaterService.getInstance().resolveAndPopulateMetadataFields(
				currentTrack.getContentKey(),
				releaseName,
				eventName,
				date,
				group,
				rating,
				place,
				partOfCollection,
				partOfCollectionLabel,
				contentSourceImageView,
				toSiteContainer,
				toContentSourceButton,
				contentImage,
				futureContainer, releaseName != null ? postHook : null);
	}

	/**
	 * Same resolution as setMeta but without the post hook, so no fallback name or group is filled
	 * in.
	 */
	public void reloadMetadata() {
		MetadataGuiUpdaterService.getInstance().resolveAndPopulateMetadataFields(
				currentTrack.getContentKey(),
				releaseName,
				eventName,
				date,
				group,
				rating,
				place,
				partOfCollection,
				partOfCollectionLabel,
				contentSourceImageView,
				toSiteContainer,
				toContentSourceButton,
				contentImage,
				futureContainer);

	}

	/**
	 * Disables play/pause as well as all four skip controls.
	 */
	private void hideAllButtons() {
		GuiUtils2.disableButton(playPause, SIDIFY_PAUSE);
		hideTrackButtons();
	}

	private void hideTrackButtons() {
		GuiUtils2.disableButton(prevTrack, SIDIFY_SKIP_LEFT);
		GuiUtils2.disableButton(prevSubTrack, SIDIFY_SKIP_LEFT);
		GuiUtils2.disableButton(nextSubTrack, SIDIFY_SKIP_RIGHT);
		GuiUtils2.disableButton(nextTrack, SIDIFY_SKIP_RIGHT);
	}

	/**
	 * Clears the flags, state and source link and cancels the image loop, while
	 * currentTrackCounter is kept.
	 */
	public void ___reset() {
		startOverride = false;
		continuePlaying = false;
		toSiteContainer.setPayload(null);
		currentTrack = null;
		sidifyStateInfo = null;
		closeImageLoop();
	}

	public void _repeat() {
		sidPlayService.updateRepeatMode();
	}

	/**
	 * The skip controls stay disabled until the next PLAY event works out which of them are valid.
	 */
	public void _prevSubTrack() {
		sidPlayService.playPrevSubtrack();
		hideTrackButtons();
	}

	public void _nextSubTrack() {
		sidPlayService.playNextSubtrack();
		hideTrackButtons();
	}

	/**
	 * Steps the shared state back one track and restarts through the startOverride path of
	 * ___init. This requires sidifyStateInfo to be set.
	 */
	public void _prevTrack() {
		sidifyStateInfo.decreaseCurrentTrack();
		startOverride = true;
		continuePlaying = false;
		___init();
	}

	/**
	 * Like _prevTrack, but moves forward one track.
	 */
	public void _nextTrack() {
		sidifyStateInfo.increaseCurrentTrack();
		startOverride = true;
		continuePlaying = false;
		___init();
	}

	/**
	 * Only a stop resets the gauges; while playing, consumeSidifyEvent updates them.
	 */
	@Message(type = "sidify_player_playing_event")
	public void ___sidifyPlayerPlayingEvent(SidPlayerPlayingEvent event) {
		if (!event.isPlaying()) {
			resetPlayerGauges();
		}
	}

	private void resetPlayerGauges() {
		// The node changes are queued on the FX thread, as JavaFX requires for scene updates.
		Platform.runLater(() -> {
			hideTrackButtons();
			GuiUtils2.disableButton(playingIcon, SIDIFY_PLAYING);
			progress.setValue(0);
			played.setText("");
			remaining.setText("");
			playPause.setImage(ImageResolveService.getInstance().getThemedImage(SIDIFY_PLAY_DARK_PNG));
		});
	}

	/**
	 * When the player holds state, reattaches this view and toggles pause. Otherwise it signals
	 * for playback to start from a playlist.
	 */
	public void _playToggle() {
		if (sidPlayService.getStateInfo() != null) {
			sidPlayService.registerSidifyPlayerEventConsumer(this);
			sidPlayService.pauseContinue();
		} else {
			MessagingService.getInstance().sendSignal("start_sidify_from_playlist");
		}
	}

	/**
	 * Opens the source address collected during metadata resolution through the main application's
	 * host services.
	 */
	@FXML
	public void toSource() {
		((Application) GlobalRepoService.getInstance().get("mainApp")).getHostServices().showDocument(toSiteContainer.getPayload());
	}

	/**
	 * The lifecycle hooks need no work in this view.
	 */
	@Override
	public void activate(String activeViewId) {

	}

	@Override
	public void inactive(String activeViewId) {

	}

	@Override
	public void resize(String activeViewId) {

	}

	/**
	 * Called for each player update. The track check runs on the calling thread and uses
	 * Objects.equals, so a null counter also counts as a change.
	 */
	@Override
	public void consumeSidifyEvent(SidifyPlayerEvent sidifyPlayerEvent) {
		sidifyStateInfo = sidifyPlayerEvent.getStateInfo();

		if (!Objects.equals(sidifyStateInfo.getCurrentTrack(), currentTrackCounter)) {
			logger.info("Updating track from " + currentTrackCounter + " " + sidifyStateInfo.getCurrentTrack());
			currentTrackCounter = sidifyStateInfo.getCurrentTrack();
			currentTrack = sidifyStateInfo.getCurrentTrackData();
			setMeta();
		}

		Platform.runLater(() -> {
			// The lambda reads state from the event rather than the field, because a later event
			// may already have replaced the field before this runs.
			final SidifyStateInfo sidifyStateInfo = sidifyPlayerEvent.getStateInfo();
			played.setText(Support.convertSecToReadable(sidifyPlayerEvent.getPlayed()));
			// The subtrack suffix appears only for multi-song tunes; subtrack index 1 of 5 gives
			// (2/5).
			String subTrackNo = sidifyPlayerEvent.getTotalSubTracks() == 1 ? "" :
					"(" + (sidifyStateInfo.getCurrentSubTrack() + 1) + "/" + sidifyPlayerEvent.getTotalSubTracks() + ")";
			remaining.setText(Support.convertSecToReadable(sidifyPlayerEvent.getTrackLength()) + " " + subTrackNo);
			try {
				// Scales the fraction played to the slider, so 30 of 120 seconds gives 2500.
				progress.setValue(((double) (sidifyPlayerEvent.getPlayed()) / sidifyPlayerEvent.getTrackLength()) * SLIDERMAX);
			} catch (Exception e) {
			}
			playPause.setVisible(true);
			if (sidifyPlayerEvent.getPlayState() == SidifyPlayerEvent.PlayState.PLAY) {
				GuiUtils2.enableButtonGif(playingIcon, SIDIFY_PLAYING);
			} else {
				GuiUtils2.disableButton(playingIcon, SIDIFY_PLAYING);
			}

			if (sidifyPlayerEvent.getPlayState().equals(SidifyPlayerEvent.PlayState.PLAY)) {

				boolean nextTrackState = sidifyStateInfo.hasMoreTracks();
				// The skip controls follow the bounds. Previous needs an index above 0, and next
				// subtrack needs an index below the song count minus one, so subtrack 2 of 3 songs
				// disables next.
				boolean prevTrackState = sidifyStateInfo.getCurrentTrack() > 0;
				boolean prevSubTrackState = sidifyStateInfo.getCurrentSubTrack() > 0;
				boolean nextSubTrackState = sidifyStateInfo.getCurrentSubTrack() < sidifyPlayerEvent.getSidTune().getInfo().getSongs() - 1;

				GuiUtils2.toggleButton(nextTrack, SIDIFY_SKIP_RIGHT, () -> nextTrackState);
				GuiUtils2.toggleButton(prevTrack, SIDIFY_SKIP_LEFT, () -> prevTrackState);
				GuiUtils2.enableButton(playPause, SIDIFY_PAUSE);

				GuiUtils2.toggleButton(prevSubTrack, SIDIFY_SKIP_LEFT, () -> prevSubTrackState);
				GuiUtils2.toggleButton(nextSubTrack, SIDIFY_SKIP_RIGHT, () -> nextSubTrackState);

				// The repeat icon mirrors the player's mode: none, the whole list, or one song.
				if (sidifyPlayerEvent.getRepeatMode() == SidifyPlayerEvent.RepeatMode.NONE) {
					repeat.setImage(ImageResolveService.getInstance().getThemedImage(SIDIFY_REPLAY_INACTIVE));
				} else if (sidifyPlayerEvent.getRepeatMode() == SidifyPlayerEvent.RepeatMode.LIST) {
					repeat.setImage(ImageResolveService.getInstance().getThemedImage(SIDIFY_REPLAY));
				} else if (sidifyPlayerEvent.getRepeatMode() == SidifyPlayerEvent.RepeatMode.SONG) {
					repeat.setImage(ImageResolveService.getInstance().getThemedImage(SIDIFY_REPLAY_ONE));
				}

			} else {
				// When not playing, shows the play icon and disables the skip controls.
				playPause.setImage(ImageResolveService.getInstance().getThemedImage(SIDIFY_PLAY_DARK_PNG));
				hideTrackButtons();
			}
		});
	}
}
