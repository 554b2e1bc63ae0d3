/*
 * Tracks the progress of a job as a fraction, with step counters that subclasses can reach because
 * they are protected.
 */
package se.draletro.assembly64.model;

public class Job {
    protected int currentStep;
    protected int totalSteps;
    protected double stepSize;
    private double progress;

    /**
     * Resets the job to step 0 of a single step of size 1.
     */
    public void setSteps(int totalSteps) {
        this.totalSteps = 1;
        this.stepSize = 1D;
        this.currentStep = 0;
    }

    public void addSteps(int steps) {
    }

    public void removeSteps(int steps) {
    }

    /**
     * Replaces the progress with the given value rather than adding to it.
     */
    public void increase(double percentage) {
        progress = percentage;
    }

    public void stepDone() {
    }

    public double getProgress() {
        return progress;
    }

    /**
     * Marks the job complete by moving currentStep to totalSteps and setting progress to 1.0.
     */
    public void updateFinished() {
        currentStep = totalSteps;
        progress = 1D;
    }
}
