/*
 * Singleton that tracks running jobs by JOB_TYPE and feeds the progress strip and its detail
 * panel. Every job lookup registers the job if it is missing, so increase, step and message calls
 * on an unopened type start tracking it. Overall progress is the mean of all registered jobs'
 * progress. Both controllers must be set before progress or finish calls arrive. When the last job
 * finishes, the panel is reset and a false "progress_bar" message is published.
 */
package se.draletro.assembly64.fx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;

import org.apache.commons.lang3.tuple.Pair;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.model.Job;
import se.draletro.assembly64.model.ThreadedUpdateJob;
import se.draletro.assembly64.service.MessagingService;

public class ProgressBarService {

	private static ProgressBarService instance = new ProgressBarService();

	private ProgressBarController progressBarController;
	
	private ProgressBarDetailController progressBarDetailController;

	/**
	 * Per job type, the Job and the thread names attached to it. The map is synchronized and also
	 * locked explicitly where a lookup and an insert must not interleave.
	 */
	private Map<Support.JOB_TYPE, Pair<Job, List<String>>> registeredJobs = Collections.synchronizedMap(new EnumMap<>(Support.JOB_TYPE.class));

	public static ProgressBarService getInstance() {
		return instance;
	}

	private ProgressBarService() {
	}

	/**
	 * Publishes true, which the strip controller's handler answers by resizing and applying its
	 * default expansion.
	 */
	public void open(Support.JOB_TYPE jobId) {

		registerJob(jobId);
		MessagingService.getInstance().publish("progress_bar", Boolean.TRUE);
	}

	public void close() {
		MessagingService.getInstance().publish("progress_bar", false);
		;
	}

	public void increase(Support.JOB_TYPE jobId, double finished) {
		getJob(jobId).increase(finished);
		updateProgress();
	}

	public void removeSteps(Support.JOB_TYPE jobId, int steps) {
		getJob(jobId).removeSteps(steps);
	}

	public void addSteps(Support.JOB_TYPE jobId, int steps) {
		getJob(jobId).addSteps(steps);
	}

	/**
	 * Creates the entry on first use under the map lock, so two threads cannot create two Jobs for
	 * one type. ARTIFACT_JOB gets a ThreadedUpdateJob and every other type a plain Job. Only the
	 * creating thread's name is stored; later callers are not added.
	 */
	private Job registerJob(Support.JOB_TYPE jobId) {
		synchronized (registeredJobs) {
			Pair<Job, List<String>> job = registeredJobs.get(jobId);
			if (job == null) {
				List<String> names = new ArrayList<>();
				names.add(Thread.currentThread().getName());
				job = Support.JOB_TYPE.ARTIFACT_JOB == jobId ? Pair.of(new ThreadedUpdateJob(), names) : Pair.of(new Job(), names);
				registeredJobs.put(jobId, job);
			}
			return job.getLeft();
		}
	}

	private Job getJob(Support.JOB_TYPE id) {
		return registerJob(id);
	}
	
	/**
	 * True from first registration until updateFinished removes the entry.
	 */
	public boolean isJobRunning(Support.JOB_TYPE jobType) {
		return registeredJobs.containsKey(jobType);
	}	

	/**
	 * Marks the job finished on the calling thread. Then, on the JavaFX thread, it refreshes
	 * progress, clears that job's detail rows and drops the entry. When no entries remain, the
	 * detail lists are reset, the strip is collapsed and zeroed, and false is published on
	 * "progress_bar".
	 */
	public void updateFinished(Support.JOB_TYPE jobId) {

		Job job = getJob(jobId);
		job.updateFinished();

		Platform.runLater(() -> {
			updateProgress();
			progressBarDetailController.updateFinished(job);
			Pair<Job, List<String>> jobListPair = registeredJobs.get(jobId);
			if (jobListPair != null) {
				String name = Thread.currentThread().getName();
				jobListPair.getRight().remove(name);
				if (jobListPair.getRight().size() == 0) {
					registeredJobs.remove(jobId);
				}
			}
			
			registeredJobs.remove(jobId);
			
			if ((registeredJobs.size() == 0)) {
				progressBarDetailController.resetAllTaskLists();
				progressBarController.setExpanded(true);
				progressBarController.reset();
				
				MessagingService.getInstance().publish("progress_bar", false);
			}

		});
	}

	public void stepDone(Support.JOB_TYPE jobId) {
		getJob(jobId).stepDone();
	}

	public void setWorkerMessage(Support.JOB_TYPE jobId, String msg, boolean logToFile) {
		// Messages appear only while the strip exists and is expanded; otherwise they are dropped.
		if ((progressBarController != null) && (progressBarController.isExpanded())) {
			progressBarDetailController.workerLog(jobId, getJob(jobId), msg);
		}
	}

	public void setWorkerMessage(Support.JOB_TYPE jobId, String msg) {
		setWorkerMessage(jobId, msg, false);
	}

	/**
	 * Averages the jobs' progress under the map lock. For two jobs at 0.5 and 1.0, the bar gets
	 * (0.5 + 1.0) / 2 = 0.75.
	 */
	private void updateProgress() {

		double sum;
		synchronized (registeredJobs) {
			sum = registeredJobs.values().stream()
					.map(item -> item.getLeft().getProgress())
					.collect(Collectors.summingDouble(Double::doubleValue)) / Double.valueOf(registeredJobs.size());
		}
		progressBarController.setProgress(sum);
	}

	public void setProgressBarController(ProgressBarController progressBarController) {
		this.progressBarController = progressBarController;
	}

	public void setProgressBarDetailController(ProgressBarDetailController progressBarDetailController) {
		this.progressBarDetailController = progressBarDetailController;
	}
}
