// Local stand-in for jSIDPlay2's player API used by the program: emulates nothing, but runs time and reports its state.
package sidplay;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import libsidplay.C64;
import libsidplay.common.Mixer;
import libsidplay.sidtune.SidTune;
import sidplay.audio.VideoDriver;
import sidplay.ini.IniConfig;
import sidplay.player.ObjectProperty;
import sidplay.player.State;
import sidplay.player.Timer;

public class Player {

    private static final long TICK_MILLIS = 100;

    private final IniConfig config;
    private final C64 c64 = new C64();
    private final Timer timer = new Timer();
    private final ObjectProperty<State> state = new ObjectProperty<>("state", State.OPEN);
    private final List<VideoDriver> videoDrivers = new CopyOnWriteArrayList<>();
    private final float[] volumes = new float[3];
    private volatile SidTune tune;
    private Thread playThread;

    public Player(IniConfig config) {
        this.config = config;
    }

    /** Restarts the play thread: state START, then PLAY, with the timer counting from 0. */
    public synchronized void startC64() {
        stopC64();
        timer.setTime(0);
        state.set(State.START);
        playThread = new Thread(() -> {
            state.set(State.PLAY);
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    Thread.sleep(TICK_MILLIS);
                    if (state.get() == State.PLAY) {
                        timer.setTime(timer.getTime() + TICK_MILLIS / 1000.);
                    }
                }
            } catch (InterruptedException e) {
                // stopC64 ends the thread
            }
        }, "Player");
        playThread.setDaemon(true);
        playThread.start();
    }

    /** Ends the play thread (state QUIT); nothing happens when it is not running. */
    public synchronized void stopC64() {
        if (playThread != null) {
            playThread.interrupt();
            playThread = null;
            state.set(State.QUIT);
        }
    }

    /** Toggles between PLAY and PAUSE while the play thread runs. */
    public synchronized void pauseContinue() {
        if (playThread != null) {
            state.set(state.get() == State.PAUSE ? State.PLAY : State.PAUSE);
        }
    }

    public SidTune getTune() {
        return tune;
    }

    public void setTune(SidTune tune) {
        this.tune = tune;
    }

    public Timer getTimer() {
        return timer;
    }

    public IniConfig getConfig() {
        return config;
    }

    public void configureMixer(Consumer<Mixer> action) {
        action.accept((sidNum, volume) -> volumes[sidNum] = volume);
    }

    public ObjectProperty<State> stateProperty() {
        return state;
    }

    /** No frames are produced, so the drivers are only kept. */
    public void addVideoDriver(VideoDriver videoDriver) {
        videoDrivers.add(videoDriver);
    }

    public void removeVideoDriver(VideoDriver videoDriver) {
        videoDrivers.remove(videoDriver);
    }

    public C64 getC64() {
        return c64;
    }
}
