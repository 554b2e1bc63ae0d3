/*
 * Progress tracker for work split over threads: finished steps count whole, and each thread
 * reports how far it is into its current step, keyed by thread name.
 */
package se.draletro.assembly64.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class ThreadedUpdateJob extends Job {

    private Map<String, Double> threadProgress = new ConcurrentHashMap<>();

    @Override
    public void addSteps(int steps) {
        totalSteps = totalSteps + steps;
        calculateStepSize();
    }

    @Override
    public void increase(double percentage) {
        threadProgress.put(Thread.currentThread().getName(), stepSize * percentage);
    }

    @Override
    public void removeSteps(int steps) {
        totalSteps = totalSteps - steps;
        calculateStepSize();
    }

    @Override
    public void stepDone() {
        currentStep++;
    }

    private void calculateStepSize() {
        stepSize = 1d / totalSteps;
    }

    @Override
    public void setSteps(int totalSteps) {
        this.totalSteps = totalSteps;
        currentStep = 0;
        calculateStepSize();
    }

    @Override
    public double getProgress() {
        // With 4 steps (size 0.25), 2 done and threads at 0.5 and 1.0 (stored as 0.125 and 0.25),
        // progress is 0.1875 + 0.5 = 0.6875; with no reports the average adds 0.
        return ((double) threadProgress.values().stream()
                .collect(Collectors.averagingDouble(Double::doubleValue))) + (stepSize * currentStep);
    }
}
