/*
 * A Thread subclass that holds one Runnable set through place, while its run loop spins
 * indefinitely with Thread.onSpinWait.
 */
package se.draletro.assembly64.fx.util;

public class ExoerimentExecutor extends Thread {

    private Runnable task = null;

    public void place(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        while(true) {
            Thread.onSpinWait();
        }
    }
}
