/*
 * Drives playback of a playlist of SID tunes, either in the jSidPlay2 emulator or by sending the
 * file to the primary Ultimate device, and reports progress to listeners. play() loads the current
 * track from the shared SidifyStateInfo, then prepareStartPlayLoop interrupts any running player
 * thread, waits on a latch until it has exited, and starts a new thread that times the subtrack,
 * fades it out near its end and, by repeat mode and shuffle, moves on or stops. A reporter thread
 * started in init publishes a SidifyPlayerEvent snapshot every second and is interrupted to
 * publish at once after a change. Message-annotated methods react to Ultimate settings, mini
 * player buttons and playback ended elsewhere. The play methods dereference the state info, so
 * setSidifyStateInfo must come first.
 */
package se.draletro.assembly64.service;

import static se.draletro.assembly64.Support.NEWLINE;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import libsidplay.sidtune.SidTune;
import libsidplay.sidtune.SidTuneError;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.glassfish.jersey.internal.util.Producer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.FlashNotificationSupport;
import se.draletro.assembly64.SidifySupport;
import se.draletro.assembly64.Support;
import se.draletro.assembly64.fx.images.ImageResolveService;
import se.draletro.assembly64.fx.mdresolve.Metadata;
import se.draletro.assembly64.fx.mdresolve.MetadataService;
import se.draletro.assembly64.fx.tentacle.TentacleLayoutManager;
import se.draletro.assembly64.model.FlashNotificationInfo;
import se.draletro.assembly64.model.SidFileInfo;
import se.draletro.assembly64.model.TargetAndPath;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.model.event.SidPlayerPlayingEvent;
import se.draletro.assembly64.model.event.SidifyMiniPlayerEvent;
import se.draletro.assembly64.model.sidify.SidifyPlayerEvent;
import se.draletro.assembly64.model.sidify.SidifyPlayerEvent.PlayState;
import se.draletro.assembly64.model.sidify.SidifyPlayerEvent.RepeatMode;
import se.draletro.assembly64.model.sidify.SidifyPlayerEventConsumer;
import se.draletro.assembly64.model.sidify.SidifyStateInfo;
import se.draletro.assembly64.model.u64.U64Device;
import se.draletro.assembly64.util.ExecutorUtil;

public class SIDPlayerService {

    public static final int SLEEPTIME = 1000;


    private static final String SIDIFY_VOLUME = "sidifyVolume";

    private static final int MAX_PLAYLENGTH = 600;

    private static final Logger logger = LoggerFactory.getLogger(SIDPlayerService.class);

    private static SIDPlayerService instance = new SIDPlayerService();

    private SettingsService settingsService;

    private PlaylistService playlistService;

    /**
     * Shared by UI calls and the player thread: STOP or PAUSE freezes the track countdown, and
     * only PLAY when a loop ends lets it repeat or advance.
     */
    private SidifyPlayerEvent.PlayState playState;

    /**
     * Loaded from the sidifyVolume setting with default "0" at init, applied as main volume on
     * each playSid and saved only by storeVolume.
     */
    private float currVol;

    /**
     * Subtrack count of the current tune, used to decide whether advancing stays inside the tune.
     */
    private int totalSubtracks;

    /**
     * Length in seconds of the current subtrack, read from sidTuneInfo; the player thread turns it
     * into milliseconds for remaining.
     */
    private int trackLength;

    /**
     * Milliseconds left in the current subtrack; createEvent reports it in whole seconds, so 2999
     * ms shows as 2.
     */
    private long remaining;

    /**
     * Milliseconds counted for the current subtrack, reset to 0 by each player thread.
     */
    private long played;

    private SidTune sidTune;

    /**
     * Set by setFileToPlay; the player thread reads subtrack count and length from it, not from
     * the tune it reloads itself.
     */
    private SidFileInfo sidTuneInfo;

    private File sidFile;

    private SidifyPlayerEvent.RepeatMode repeatMode;

    /**
     * Player consumer fed each reporter cycle; cleared by stopReporter.
     */
    private SidifyPlayerEventConsumer callback;

    /**
     * Playlist consumer, fed by the reporter and once more before each new player thread starts.
     */
    private SidifyPlayerEventConsumer playlistCallback;

    private SidifyStateInfo sidifyStateInfo;

    private JSidPlay2Service jSidPlay2Service;

    /**
     * Set only while a play request waits for the running loop to exit; the loop counts it down
     * instead of advancing to another track.
     */
    private volatile CountDownLatch waitLatch;

    /**
     * True from the start of the player runnable until it has stopped the emulator; read with
     * waitLatch under the instance lock.
     */
    private volatile AtomicBoolean isPlayerLoopActive;

    /**
     * Cleared to ask the player loop to end at its next check, even when no interrupt reaches it.
     */
    private volatile AtomicBoolean okToContinueTask = new AtomicBoolean(false);

    /**
     * Interrupted to wake the current loop from its sleeps and replaced by each startPlayLoop.
     */
    private Thread playerThread;

    private AtomicBoolean reporterRunning;

    /**
     * Re-read when the ultimate_sidify_settings message arrives.
     */
    private Boolean playOnUltimate;

    private boolean shuffle;

    /**
     * Kept so wakeReporter can cut short its one-second sleep.
     */
    private Thread reporterThread;

    private SIDPlayerService() {
        init();
    }

    public static SIDPlayerService getInstance() {
        return instance;
    }

    public void setSidifyStateInfo(SidifyStateInfo sidifyStateInfo) {
        this.sidifyStateInfo = sidifyStateInfo;
    }

    public SidifyStateInfo getStateInfo() {
        return sidifyStateInfo;
    }

    /**
     * Creates an unstarted player thread so wakeUpPlayerThread has a target before the first play;
     * only startPlayLoop starts threads.
     */
    public void init() {
        MessagingService.getInstance().register(this);
        playerThread = new Thread(playTrackTaskRunnable);
        this.settingsService = SettingsService.getInstance();
        this.jSidPlay2Service = JSidPlay2Service.getInstance();
        this.playlistService = PlaylistService.getInstance();
        this.reporterRunning = new AtomicBoolean(false);
        this.currVol = Float.valueOf(settingsService.getSetting(SIDIFY_VOLUME, "0"));
        this.playOnUltimate = settingsService.getSettingBoolean("sidify_play_on_u64");
        this.playState = SidifyPlayerEvent.PlayState.STOP;
        this.repeatMode = SidifyPlayerEvent.RepeatMode.NONE;
        this.isPlayerLoopActive = new AtomicBoolean(false);
        this.startReporterLoop();
        this.jSidPlay2Service.getPlayer().stopC64();
    }

    /**
     * Re-reads the Ultimate flag and, when a track is playing or paused, restarts it so it plays
     * on the newly chosen target.
     */
    @Message(type = "ultimate_sidify_settings")
    public void ___ultimateSidifySettings() {
        playOnUltimate = SettingsService.getInstance().getSettingBoolean("sidify_play_on_u64");
        if(sidifyStateInfo != null && !isStopped()) {
            replayCurrent();
        }
    }

    /**
     * Each move goes through playStart(false), so with shuffle on play() replaces the chosen track
     * with a random one. Next track is ignored on the last track: with 5 tracks only indexes 0 to
     * 3 advance.
     */
    @Message(type = "sidify_mini_player")
    public void ___sidifyMiniPlayer(SidifyMiniPlayerEvent sidMiniPlayerEvent) {
        if(sidMiniPlayerEvent.isPrevTrack()) {
            sidifyStateInfo.decreaseCurrentTrack();
            playStart(false);
        } else if(sidMiniPlayerEvent.isPrevSubTrack()) {
            sidifyStateInfo.decreaseCurrentSubtrack();
            playStart(false);
        } else if(sidMiniPlayerEvent.isPlaying()) {
            pauseContinue();
        } else if(sidMiniPlayerEvent.isNextSubTrack()) {
            sidifyStateInfo.increaseCurrentSubtrack();
            playStart(false);
        } else if(sidMiniPlayerEvent.isNextTrack()) {
            if(sidifyStateInfo.getCurrentTrack() < sidifyStateInfo.getTotalTracks() - 1)  {
                sidifyStateInfo.increaseCurrentTrack();
                playStart(false);
            }
        }
    }


    @Message(type = "sidify_player_playing_event")
    public void ___sidifyPlayerPlayingEvent(SidPlayerPlayingEvent sidPlayerPlayingEvent) {
        // If the playlist has been cleared by anything other than this instance
        if(sidPlayerPlayingEvent.isExternalEvent() && !sidPlayerPlayingEvent.isPlaying()) {
            // reset dereferences sidifyStateInfo, so these steps must run before it is cleared
            // below; with state STOP and no latch the woken loop exits without advancing.
            setStop();
            reset();
            stopReporter();
            wakeUpPlayerThread();
            // Un-hitch memory values
            sidifyStateInfo = null;

            // Go back to the correct layout if we are on the sidify tab, otherwise leave it alone
            if("sidify2".equals(TentacleLayoutManager.getInstance().getActiveTabId())) {
                TentacleLayoutManager.getInstance().activateLayout("sidify2", "sidify-main");
            }
        }
    }

    public void toggleShuffle() {
        shuffle = !shuffle;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    /**
     * A file the library rejects as a SID is deleted from disk before the error is rethrown; any
     * other failure is only wrapped.
     */
    public SidTune getSidTune(File sidFile) throws RuntimeException {
        try {
            return SidTune.load(sidFile);
        } catch (SidTuneError e) {
            logger.error("Invalid sidfile, deleting " + sidFile.getAbsolutePath());
            FileUtils.deleteQuietly(sidFile);
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets file, tune and playlist info together; the info must be set before the player thread
     * starts because the thread reads subtrack count and length from it.
     */
    private void setFileToPlay(File sidFile) {
        try {
            this.sidFile = sidFile;
            this.sidTune = getSidTune(sidFile);
            this.sidTuneInfo = playlistService.getSidFileInfo(sidTune);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Blocks the caller until a running loop has stopped the emulator and exited, then starts a
     * new loop; with no active loop it starts at once.
     */
    private void prepareStartPlayLoop() {
        // The latch exists before the loop is told to stop, so the loop can never end without it.
        synchronized (this) {
            waitLatch = isPlayerLoopActive.get() ? new CountDownLatch(1) : null;
        }
        // Cleared before the interrupt so the old loop ends even if it is between sleeps when
        // interrupted.
        okToContinueTask.set(false);
        wakeUpPlayerThread();

        if(waitLatch != null) {
            try {
                logger.info("PLayerloop active, await notification");
                waitLatch.await();
                logger.info("Got notified, ok to proceed with track");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                waitLatch = null;
            }
        } else {
            waitLatch = null;
        }
        startPlayLoop();
    }

    private void wakeUpPlayerThread() {
        ExecutorUtil.executeSilently(() -> {
            if(playerThread != null) {
                playerThread.interrupt();
            }
        });
    }

    /**
     * A Thread cannot be restarted, so each play gets a new one.
     */
    private void startPlayLoop() {
        logger.info("Nothing running, starting task");
        publishPlaylistEvent();
        (playerThread = new Thread(playTrackTaskRunnable)).start();
    }

    /**
     * Body of each player thread: starts the current subtrack locally or on the Ultimate, then
     * counts down its length in 300 ms steps. It ends by interrupt, by okToContinueTask being
     * cleared, or after the final fade, then either releases a waiting request or picks what plays
     * next.
     */
    Runnable playTrackTaskRunnable = () -> {
        try {
            isPlayerLoopActive.set(true);
            okToContinueTask.set(true);
            // File and tune are reloaded from the state here, while totalSubtracks and trackLength
            // come from sidTuneInfo.
            sidFile = sidifyStateInfo.getCurrentTrackData().getSidFile();
            sidTune = getSidTune(sidFile);

            totalSubtracks = sidTuneInfo.getNofTracks();
            trackLength = sidTuneInfo.getSonglengthForTrack(sidifyStateInfo.getCurrentSubTrack());
            played = 0;

            // Subtrack indexes start at 0 and song numbers at 1, hence the +1: subtrack 2 plays
            // song 3.
            if(playOnUltimate) {
                try {
                    // Any exception from finding the device or sending the file falls back to the
                    // emulator, and the notification then lacks the Ultimate line.
                    U64Device primaryDeviceOnline = U64Service.getInstance().getPrimaryDeviceOnline(100);
                    primaryDeviceOnline.getU64Operations().runSid(sidFile, sidifyStateInfo.getCurrentSubTrack() + 1);
                    playState = PlayState.PLAY;
                    createAndSendNotification("\nFile sent successfully\nto Ultimate");
                } catch(Exception e) { // Something went wrong, fall back to local playback
                    playSid(sidTune, sidifyStateInfo.getCurrentSubTrack() + 1);
                    createAndSendNotification();
                }
            } else {
                playSid(sidTune, sidifyStateInfo.getCurrentSubTrack() + 1);
                createAndSendNotification();
            }

            createAndSendTrackChangeEvent();

            // trackLength is in seconds: 180 gives 180000 ms to count down.
            remaining = trackLength * 1000;
            while (okToContinueTask.get()) {
                long currentTimeMillis = System.currentTimeMillis();

                // While paused or stopped, keep restarting the measurement so no time is counted
                while ((isPaused() || isStopped()) && okToContinueTask.get()) {
                    Thread.sleep(300);
                    currentTimeMillis = System.currentTimeMillis();
                    Thread.sleep(300);
                }

                // The real time slept is counted, so a sleep that takes 305 ms takes 305 from
                // remaining.
                Thread.sleep(300);

                long time = System.currentTimeMillis() - currentTimeMillis;
                remaining -= time;
                played += time;

                // remaining is below 2 seconds, fade out
                if (remaining < 2000) {
                    // Under 2000 ms left the loop waits 4 × 500 = 2000 ms more, so with 1800 ms
                    // left remaining ends at -200.
                    fade();

                    // half a second four times to let the fade finish
                    for (int i = 0; i < 4; i++) {
                        Thread.sleep(500);
                        remaining -= 500;
                        played += 500;
                    }

                    break;
                }

                if (!okToContinueTask.get()) {
                    break;
                }
            }
        } catch (Exception e) {
            // An interrupt from wakeUpPlayerThread lands here and is the normal early exit; any
            // other failure rewinds the playlist and stops the state.
            if (e instanceof InterruptedException) {
                logger.info("Playerthread woke up");
            } else {
                logger.error("Unknown exception in player", e);
                reset();
            }
        } finally {
            logger.info("Exited " + Thread.currentThread().getName());

        }

        logger.info("Loop stopped");

        // Stopped before the latch is released, so a waiting request starts only after this tune
        // is silenced.
        jSidPlay2Service.getPlayer().stopC64();

        CountDownLatch latch;
        // Same lock as prepareStartPlayLoop: either the latch is seen here, or the new request
        // sees the loop inactive and does not wait.
        synchronized (this) {
            isPlayerLoopActive.set(false);
            latch = waitLatch;
        }

        // The waiting request starts its own track, so nothing is advanced here.
        if(latch != null) {
            logger.info("Tell waiting thread to proceed");
            latch.countDown();
        } else {
            // A loop that ended under STOP from setStop, reset or the external event ends here
            // without advancing.
            if(playState == PlayState.PLAY) {
                // LIST on the last track with no subtracks left restarts at track 0; with 3 tracks
                // that is track index 2.
                if(repeatMode == RepeatMode.LIST && sidifyStateInfo.getCurrentTrack() == sidifyStateInfo.getSidifyTrackData().size() - 1
                        && !SidifySupport.moreSubtracksAvailableOnCurrentTrack(sidifyStateInfo.getCurrentSubTrack(), totalSubtracks)) {
                    replayEntireList();
                } else if(repeatMode == RepeatMode.SONG) {
                    replayCurrent();
                } else if (repeatMode == RepeatMode.NONE || (repeatMode == RepeatMode.LIST)) {
                    // no more subtracks or tracks available: stop
                    if (!SidifySupport.moreSubtracksAvailableOnCurrentTrack(sidifyStateInfo.getCurrentSubTrack(), totalSubtracks) &&
                            !SidifySupport.moreTracksAvailable(sidifyStateInfo.getCurrentTrack(), sidifyStateInfo.getSidifyTrackData())) {
                        // Nothing left to play: rewinds to track 0 and announces that playback
                        // ended.
                        reset();
                    } else {
                        playNextSubOrTrack();
                    }
                }

            }
        }
    };


    /**
     * With shuffle on, play() overrides this subtrack with a random track.
     */
    public void playNextSubtrack() {
        this.sidifyStateInfo.increaseCurrentSubtrack();
        play();
    }

    /**
     * With shuffle on, previous picks a random track instead of stepping back.
     */
    public void playPrevSubtrack() {
        if(!shuffle) {
            this.sidifyStateInfo.decreaseCurrentSubtrack();
        } else {
            selectRandomTrack();
        }
        play();
    }

    /**
     * Drops only the player consumer; the reporter loop keeps publishing to the playlist consumer
     * and MessagingService.
     */
    public void stopReporter() {
        this.callback = null;
        this.reporterRunning.set(false);
    }

    /**
     * Runs forever on an executor thread; an interrupt from wakeReporter cuts the sleep short so
     * the next snapshot goes out at once.
     */
    private void startReporterLoop() {
        logger.info("Starting reporter");
        ExecutorUtil.executeAsync(() -> {
            reporterThread = Thread.currentThread();
            while (true) {
                try {
                    publishEvent();
                    publishPlaylistEvent();
                    publishSidifyPlayerEvent();
                    Thread.sleep(1000);
                } catch(InterruptedException interruptedException) {
                    // woken up early, publish again right away
                } catch (Exception e) {
                    // Pauses a second before logging so a repeating failure does not spin the
                    // loop.
                    ExecutorUtil.executeSilently(() -> Thread.sleep(1000)); // Give it a beat
                    logger.error("Exception in reporter", e);
                }
            }
        });

    }

    /**
     * Lets listeners see a change without waiting out the current second.
     */
    private void wakeReporter() {
        ExecutorUtil.executeSilently(() -> reporterThread.interrupt());
    }

    private void publishEvent() {
        if (callback != null) {
            callback.consumeSidifyEvent(createEvent());
        }
    }

    private void publishPlaylistEvent() {
        if (playlistCallback != null && sidifyStateInfo != null && sidifyStateInfo.getSidifyTrackData() != null) {
            playlistCallback.consumeSidifyEvent(createEvent());
        }
    }

    /**
     * Dereferences sidifyStateInfo and its track data, so both must be set. Times go out as whole
     * seconds: 65400 ms played reports 65.
     */
    private SidifyPlayerEvent createEvent() {
        return new SidifyPlayerEvent(playState, sidFile, sidTune, sidifyStateInfo.getCurrentTrack(), sidifyStateInfo.getSidifyTrackData().size(), sidifyStateInfo.getCurrentSubTrack(),
                totalSubtracks, (int) (played / 1000l), (int) (remaining / 1000l), trackLength, repeatMode, sidifyStateInfo.getSidifyTrackData(), sidifyStateInfo);
    }

    private void createAndSendTrackChangeEvent() {
        MessagingService.getInstance().sendSignal("sidify_track_change");
    }

    public void registerSidifyPlayerEventConsumer(SidifyPlayerEventConsumer callback) {
        this.callback = callback;
    }

    public void registerSidifyPlaylistEventConsumer(SidifyPlayerEventConsumer playlistCallback) {
        this.playlistCallback = playlistCallback;
    }

    /**
     * With ignoreRandowm true, shuffle is off for this one play() so the caller's chosen track is
     * kept, then restored.
     */
    public void playStart(boolean ignoreRandowm) {
        if(ignoreRandowm) {
            setStop();
            boolean shufflSave = shuffle;
            if(shufflSave) {
                shuffle = false;
            }
            play();
            shuffle = shufflSave;
        } else {
            setStop();
            play();
        }
    }

    /**
     * Does nothing when the state has no track data. Otherwise loads the current track and blocks
     * the caller in prepareStartPlayLoop until any running loop has exited.
     */
    public void play() {
        if(shuffle) {
            selectRandomTrack();
        }

        if(sidifyStateInfo.getSidifyTrackData() != null) {
            setFileToPlay(sidifyStateInfo.getCurrentTrackData().getSidFile());
            // Counting a hit only at subtrack 0 keeps stepping through one tune's subtracks, and
            // SONG replays, from counting it again.
            if(repeatMode != SidifyPlayerEvent.RepeatMode.SONG && sidifyStateInfo.getCurrentSubTrack() == 0) {
                ExecutorUtil.executeAsync(() -> {
                    PlaylistService.getInstance().registerHit(Support.transformToTrack(sidifyStateInfo.getCurrentTrackData()));
                });
            }
            prepareStartPlayLoop();
            wakeReporter();
        }
    }

    /**
     * Moves within the tune while subtracks remain, otherwise to subtrack 0 of the next track.
     */
    private void playNextSubOrTrack() {
        if(SidifySupport.moreSubtracksAvailableOnCurrentTrack(sidifyStateInfo.getCurrentSubTrack(), totalSubtracks)) {
            sidifyStateInfo.increaseCurrentSubtrack();
        } else {
            sidifyStateInfo.setCurrentSubTrack(0);
            sidifyStateInfo.increaseCurrentTrack();
        }

        play();
    }

    private void publishSidifyPlayerEvent() {
        if(sidifyStateInfo != null) {
            MessagingService.getInstance().publish("sidify_player_event", createEvent());
        }
    }

    /**
     * Passes the last track index to Support.getNextRandInt and restarts at subtrack 0.
     */
    private void selectRandomTrack() {
        sidifyStateInfo.setCurrentTrack(Support.getNextRandInt(sidifyStateInfo.getTotalTracks() - 1));
        sidifyStateInfo.setCurrentSubTrack(0);
    }

    /**
     * Stops the state, drops the player consumer, rewinds to track 0 subtrack 0 and announces that
     * nothing plays; the emulator itself is not stopped here.
     */
    private void reset() {
        setStop();
        stopReporter();
        sidifyStateInfo.setCurrentTrack(0);
        sidifyStateInfo.setCurrentSubTrack(0);
        MessagingService.getInstance().publish("sidify_player_playing_event", new SidPlayerPlayingEvent(false, false));
    }

    private void replayCurrent() {
        play();
    }

    private void replayEntireList() {
        sidifyStateInfo.setCurrentTrack(0);
        sidifyStateInfo.setCurrentSubTrack(0);
        play();
    }

    /**
     * @param file File to play
     * @return {@link SidTune}
     */
    public SidTune playSid(File file) {
        // Playing a single file rewinds the state to track 0, so song number 1 plays.
        sidifyStateInfo.setCurrentTrack(0);
        sidifyStateInfo.setCurrentSubTrack(0);
        return playSid(getSidTune(file), sidifyStateInfo.getCurrentTrack() + 1);
    }

    /**
     * @param tune {@link SidTune} to play
     * @param songId ID of actual song in SidTune
     * @return {@link SidTune}
     */
    public SidTune playSid(SidTune tune, int songId) {
        jSidPlay2Service.getPlayer().stopC64();

        jSidPlay2Service.getPlayer().setTune(tune);

        // songId is 1-based, as the player thread passes subtrack index + 1.
        tune.getInfo().setSelectedSong(songId);
        jSidPlay2Service.getPlayer().getTimer().fadeInStart(0.);
        // Set before startC64 so the tune starts at the stored level.
        jSidPlay2Service.getPlayer().getConfig().getAudioSection().setMainVolume(currVol);

        jSidPlay2Service.getPlayer().startC64();
        // Sets PLAY itself, so the player loop counts time from here.
        this.playState = PlayState.PLAY;

        MessagingService.getInstance().publish("sidify_player_playing_event", new SidPlayerPlayingEvent(true, false));

        return tune;
    }

    public PlayState getPlayState() { return playState; }

    public boolean isPausedOrPlaying() { return playState.equals(PlayState.PLAY) || playState.equals(PlayState.PAUSE) ;}

    public boolean isStopped() { return playState.equals(PlayState.STOP); }

    /**
     * Changes only the state: the emulator keeps sounding, the player loop stops counting time,
     * and when the loop exits it does not advance.
     */
    public void setStop() {
        this.playState = PlayState.STOP;
    }

    public boolean isPaused() { return playState.equals(PlayState.PAUSE); }

    public boolean isPlaying() { return  playState.equals(PlayState.PLAY); }

    /**
     * Takes the mode numbered one higher through RepeatMode.getMode, then refreshes listeners at
     * once.
     */
    public void updateRepeatMode() {
        repeatMode = SidifyPlayerEvent.RepeatMode.getMode(repeatMode.getMode() + 1);
        wakeReporter();
    }

    /**
     * From stop, playback starts only at track 0; playing and paused toggle both emulator and
     * state; a stop on any other track changes nothing but still publishes. Pausing freezes the
     * player loop's countdown.
     */
    public void pauseContinue() {
        if(sidifyStateInfo == null) { // See if we have a sidifyStateInfo, otherwise just return
            return;
        }

        if(isStopped() && sidifyStateInfo.getCurrentTrack() == 0) {
            play();
        } else if ((playState.equals(PlayState.PLAY) || playState.equals(PlayState.PAUSE))) {

            jSidPlay2Service.getPlayer().pauseContinue();

            playState = playState.equals(PlayState.PLAY) ? PlayState.PAUSE : PlayState.PLAY;

        }
        MessagingService.getInstance().publish("sidify_player_event", createEvent());
        MessagingService.getInstance().publish("sidify_player_playing_event", new SidPlayerPlayingEvent(playState.equals(PlayState.PLAY), playState.equals(PlayState.PAUSE), false));

        wakeReporter();
    }

    public float getVolume() {
        return currVol;
    }

    /**
     * Applies to mixer entries 0 to 2 at once but does not persist; storeVolume saves it, and
     * playSid reapplies it as main volume.
     */
    public void setVolume(Number vol) {
        this.currVol = vol.floatValue();
        jSidPlay2Service.getPlayer().configureMixer(b -> {
            b.setVolume(0, this.currVol);
            b.setVolume(1, this.currVol);
            b.setVolume(2, this.currVol);
        });
    }

    public void storeVolume() {
        settingsService.addSetting(SIDIFY_VOLUME, String.valueOf(currVol));
    }

    /**
     * Fade-out length 2, matching the 2000 ms the player loop waits after calling it.
     */
    public void fade() {
        jSidPlay2Service.getPlayer().getTimer().fadeOutStart(2.);
    }

    /**
     * Unlike setStop this also halts the emulator; the player loop stays frozen until woken or
     * told to end.
     */
    public void stop() {
        jSidPlay2Service.getPlayer().stopC64();
        playState = PlayState.STOP;
    }

    private void createAndSendNotification() {
        createAndSendNotification(null);
    }

    /**
     * Builds the notification inside a Producer handed to FlashNotificationSupport. It starts from
     * the badge image and "Playing", swaps in the track's first metadata image and title wrapped
     * at 25 columns, and on any metadata failure keeps the badge with no title. Several subtracks
     * add "Track 2 of 3" for subtrack index 1 of 3; u64Message comes last.
     */
    private void createAndSendNotification(String u64Message) {
        Producer<FlashNotificationInfo> producer = () -> {

            ImageView imageView = new ImageView();
            imageView.setImage(ImageResolveService.getInstance().getImage("assembly64-badge-1.png"));

            imageView.setSmooth(true);
            StringBuilder textBuilder = new StringBuilder();
            textBuilder.append("Playing").append(NEWLINE);

            try {
                Metadata metadata = MetadataService.getInstance().resolve(sidifyStateInfo.getCurrentTrackData().getContentKey());
                // Only the first image is used; an empty image list throws into the fallback
                // below.
                TargetAndPath target = metadata.getImages().iterator().next();
                if (target.isLocalTarget()) {
                    imageView.setImage(ImageResolveService.getInstance().getImage(target.getTarget()));
                } else {
                    imageView.setImage(new Image(ExternalImageService.getInstance().getImage(target)));
                }
                textBuilder.append(WordUtils.wrap(Support.formatSidTitle(metadata.getName()), 25, NEWLINE, true)).append(NEWLINE);
            } catch (Exception e) {
                e.printStackTrace();
                imageView.setImage(ImageResolveService.getInstance().getImage("assembly64-badge-1.png"));
            }

            if (sidTuneInfo.getNofTracks() > 1) {
                textBuilder.append("Track " + (sidifyStateInfo.getCurrentSubTrack() + 1)).append(" of ").append(sidTuneInfo.getNofTracks()).append(NEWLINE);
            }

            if(u64Message != null) {
                textBuilder.append(u64Message).append(NEWLINE);
            }

            return FlashNotificationInfo.newBuilder()
                    .imageView(imageView)
                    .text(textBuilder.toString())
                    .imageWidth(133)
                    .imageHeight(100)
                    .duration(FlashNotificationInfo.NOTIFICATIONTEXT_DURATION.ABIT_MORE)
                    .alreadyFormatted(true)
                    .notificationType(FlashNotificationInfo.NOTIFICATION_TYPE.INFO)
                    .build();
        };
        FlashNotificationSupport.flashNotificationProducer(producer);
    }
}
