// Local replacement for jSIDPlay2's player state API used by the program.
package sidplay.player;

public enum State {
    OPEN, START, PLAY, PAUSE, END, RESTART, QUIT
}
