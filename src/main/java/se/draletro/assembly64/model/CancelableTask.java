/*
 * Cancellation token for background jobs, shared with CancelableTaskRegistry. Each factory picks a
 * job type and, except for the isolated kind, registers the task under its job id; long-running
 * tasks use a separate registry call. callCancel hands the task to the registry's broadcast, while
 * cancel sets the flag that workers poll through isCancelled or isRunning and then forwards to an
 * optional external listener.
 */
package se.draletro.assembly64.model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.CancelListener;
import se.draletro.assembly64.CancelableTaskRegistry;
import se.draletro.assembly64.Support;

public class CancelableTask implements CancelListener {

	private static Logger LOGGER = LoggerFactory.getLogger(CancelableTask.class);
	/**
	 * Volatile so that a worker thread polling isCancelled sees a cancel made from another thread.
	 */
	private volatile boolean cancel;
	private CancelListener externalHook;
	private Support.JOB_TYPE jobId;
	private CancelableTaskRegistry.CANCELJOB_TYPE jobType;

	public static CancelableTask ofIsolatedTask() {
		// Isolated tasks have no job id and are never registered. Every is...Task check returns
		// false for them.
		return new CancelableTask(null, CancelableTaskRegistry.CANCELJOB_TYPE.ISOLATED);
	}

	public static CancelableTask ofSingletonRegistryTask(Support.JOB_TYPE jobId) {

		CancelableTask task = new CancelableTask(jobId, CancelableTaskRegistry.CANCELJOB_TYPE.SINGLETON);
		CancelableTaskRegistry.getInstance().registerTask(jobId, task);
		return task;
	}

	public static CancelableTask ofProbeableTask(Support.JOB_TYPE jobId) {

		CancelableTask task = new CancelableTask(jobId, CancelableTaskRegistry.CANCELJOB_TYPE.PROBE);
		CancelableTaskRegistry.getInstance().registerTask(jobId, task);
		return task;
	}

	public static CancelableTask ofExternalCancelTask(Support.JOB_TYPE jobId, CancelListener cancelListener) {

		CancelableTask task = new CancelableTask(jobId, CancelableTaskRegistry.CANCELJOB_TYPE.EXTERNAL_CANCEL);
		// The hook is set before registering, so it is already in place if the registry cancels
		// the task.
		task.externalHook = cancelListener;

		CancelableTaskRegistry.getInstance().registerTask(jobId, task);
		return task;
	}

	public static CancelableTask ofLongRunningTask(Support.JOB_TYPE jobId, CancelListener cancelListener) {

		CancelableTask task = new CancelableTask(jobId, CancelableTaskRegistry.CANCELJOB_TYPE.LONGRUNNING);
		task.externalHook = cancelListener;

		// Goes through registerLongRunningTask instead of registerTask.
		CancelableTaskRegistry.getInstance().registerLongRunningTask(jobId, task);
		return task;
	}

	private CancelableTask(Support.JOB_TYPE jobId, CancelableTaskRegistry.CANCELJOB_TYPE jobType) {
		this.jobType = jobType;
		this.jobId = jobId;
	}

	public void callCancel() {
		// Sets no flag itself; the task is passed to the registry's broadcast.
		CancelableTaskRegistry.getInstance().broadcastCancel(this);
	}

	@Override
	public void cancel() {
		LOGGER.info("Cancel was called for jobid {} of type {}", jobId, jobType);
		this.cancel = true;

		// A failure in the hook is logged and swallowed, so the flag stays set and the caller
		// never sees the exception.
		if (this.externalHook != null) {
			try {
				this.externalHook.cancel();
			} catch (Exception e) {
				LOGGER.error("Unable to cancel", e);
			}
		}
	}

	public CancelListener getExternalHook() {
		return externalHook;
	}

	public boolean isCancelled() {
		return this.cancel;
	}

	public boolean isRunning() {
		// The inverse of the cancel flag, so a task that has not started yet still counts as
		// running.
		return !isCancelled();
	}

	public boolean isSingletonTask() {
		// Every factory passes a constant job type, so these equals calls never see a null
		// receiver.
		return jobType.equals(CancelableTaskRegistry.CANCELJOB_TYPE.SINGLETON);
	}

	public boolean isProbeableTask() {
		return jobType.equals(CancelableTaskRegistry.CANCELJOB_TYPE.PROBE);
	}

	public boolean isExternalCancelTask() {
		return jobType.equals(CancelableTaskRegistry.CANCELJOB_TYPE.EXTERNAL_CANCEL);
	}

	public Support.JOB_TYPE getJobId() {
		return this.jobId;
	}

	public CancelableTaskRegistry.CANCELJOB_TYPE getJobType() {
		return jobType;
	}
}
