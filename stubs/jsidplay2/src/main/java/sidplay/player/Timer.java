// Local stand-in for jSIDPlay2's player timer API used by the program: counts the seconds played.
package sidplay.player;

public class Timer {

    private volatile double time;

    /** Seconds played since the last start, paused time excluded. */
    public double getTime() {
        return time;
    }

    public void setTime(double time) {
        this.time = time;
    }

    /** Nothing is heard, so there is nothing to fade. */
    public void fadeInStart(double seconds) {
    }

    /** Nothing is heard, so there is nothing to fade. */
    public void fadeOutStart(double seconds) {
    }
}
