/*
 * Tracks cancel listeners per job type: each job maps to a TaskInfo holding a canceled flag and
 * its registered CancelableTasks. registerTask and registerLongRunningTask add listeners, creating
 * the entry on demand. broadcastCancel sets the flag, calls cancel on each listener and drops
 * short-lived kinds. An entry is removed once its listener list is empty, and isCancelled reports
 * a missing entry as cancelled, so a removed job counts as stopped.
 */
package se.draletro.assembly64;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.model.CancelableTask;

public class CancelableTaskRegistry {
	
	public enum CANCELJOB_TYPE {

		SINGLETON,
		ISOLATED,
		LONGRUNNING,
		PROBE,
		EXTERNAL_CANCEL
	};
	
	private static Logger LOGGER = LoggerFactory.getLogger(CancelableTaskRegistry.class);
	
	private static CancelableTaskRegistry instance;

	/**
	 * EnumMap keyed by job type, so each job has at most one entry.
	 */
	private Map<Support.JOB_TYPE, TaskInfo> cancelListenersByJob = new EnumMap<>(Support.JOB_TYPE.class);
	
	public static CancelableTaskRegistry getInstance() {
		if (instance == null) {
			instance = new CancelableTaskRegistry();
		}
		return instance;
	}

	/**
	 * Drops the whole entry, canceled flag included; isCancelled then returns true for that job.
	 */
	public void removeJob(Support.JOB_TYPE jobId) {
		if (cancelListenersByJob.containsKey(jobId)) {
			LOGGER.info("Removing job {}", jobId);
			cancelListenersByJob.remove(jobId);
		}
	}

	private void removeJobIfNoListeners(Support.JOB_TYPE jobId) {
		if (cancelListenersByJob.containsKey(jobId) && cancelListenersByJob.get(jobId).getListeners().size() == 0) {
			cancelListenersByJob.remove(jobId);
			LOGGER.info("Removing job {}", jobId);
		}
	}
	
	/**
	 * Tasks without a job id are ignored. The list removal uses equals, and the entry is deleted
	 * when it becomes empty, whether or not it was cancelled.
	 */
	public void removeListener(CancelableTask cancelableTask) {
		if (cancelableTask.getJobId() != null) {
			TaskInfo job = getJob(cancelableTask.getJobId());
			if (job != null && job.getListeners().remove(cancelableTask)) {
				LOGGER.info("Removed listener of type {} for job {}", cancelableTask.getJobType().name(), cancelableTask.getJobId());
			}
			removeJobIfNoListeners(cancelableTask.getJobId());
		}
	}

	private TaskInfo getJob(Support.JOB_TYPE jobId) {
		return cancelListenersByJob.get(jobId);
	}
	
	private TaskInfo getJobAndCreateIfNonexisting(Support.JOB_TYPE jobId) {
		if (cancelListenersByJob.containsKey(jobId)) {
			return cancelListenersByJob.get(jobId);
		} else {
			TaskInfo taskInfo = new TaskInfo();
			cancelListenersByJob.put(jobId, taskInfo);
			return taskInfo;
		}
	}
	

	/**
	 * A singleton task replaces every earlier singleton in the job without calling its cancel, and
	 * clears the canceled flag, so a new run reopens a cancelled job. Probe and external-cancel
	 * tasks are appended and leave the flag unchanged. A task that passes none of the three checks
	 * is not registered.
	 */
	public void registerTask(Support.JOB_TYPE jobId, CancelableTask cancelableTask) {
		
		if (cancelableTask.isSingletonTask()) {
			TaskInfo job = getJobAndCreateIfNonexisting(jobId);
			// Matches are collected into a separate list first, so the listener list is not
			// changed while it is being streamed.
			List<CancelableTask> listenersToCancelAndRemove = job.getListeners().stream().filter(CancelableTask::isSingletonTask).collect(Collectors.toList());
			job.getListeners().removeAll(listenersToCancelAndRemove);
			job.getListeners().add(cancelableTask);
			job.setCanceled(false);
			LOGGER.info("Adding cancelable task for job {}", jobId);
		} else if (cancelableTask.isProbeableTask()) {
			TaskInfo job = getJobAndCreateIfNonexisting(jobId);
			job.getListeners().add(cancelableTask);
			LOGGER.info("Adding probeable task for job {}", jobId);
		} else if (cancelableTask.isExternalCancelTask()) {
			TaskInfo job = getJobAndCreateIfNonexisting(jobId);
			job.getListeners().add(cancelableTask);
		}
			
	}
	
	
	/**
	 * Appends the task only when no listener already in the job returns itself from
	 * getExternalHook; otherwise it only logs. The canceled flag is never reset here.
	 */
	public void registerLongRunningTask(Support.JOB_TYPE jobId, CancelableTask cancelableTask) {
		TaskInfo job = getJobAndCreateIfNonexisting(jobId);
		if (job.getListeners().stream().filter(item -> item == item.getExternalHook()).count() == 0) {
			job.getListeners().add(cancelableTask);
			LOGGER.info("Register longrunning task for {}", jobId);
		} else {
			LOGGER.info("Longrunning task for {} was already registered", jobId);
		}
	}
	
	private CancelableTaskRegistry() {
		

	}
	
	private TaskInfo getTaskInfo(Support.JOB_TYPE jobId) {
		return cancelListenersByJob.get(jobId);
	}
	

	/**
	 * Matches by enum constant name, so "AUTO_UPGRADE" finds Support.JOB_TYPE.AUTO_UPGRADE. An
	 * unknown name, or a job that is present but cancelled, yields false.
	 */
	public boolean isRunning(String jobId) {
		TaskInfo taskInfo = cancelListenersByJob.entrySet().stream().filter(e -> e.getKey().name().equals(jobId)).map(Map.Entry::getValue).findFirst().orElse(null);
		return (taskInfo != null && taskInfo.isCanceled() != true);
	}
	
	public boolean isCancelled(Support.JOB_TYPE jobId) {
		TaskInfo taskInfo = getTaskInfo(jobId);
		return taskInfo == null || taskInfo.isCanceled();
	}
	
	public void broadcastCancel(CancelableTask cancelTask) {
		broadcastCancel(cancelTask.getJobId());
	}
	
	public void broadcastCancel(Support.JOB_TYPE jobId) {
		LOGGER.info("Broadcasting cancel for job {}", jobId);
		TaskInfo taskInfo = getTaskInfo(jobId);
		if (taskInfo == null) {
			return;
		}
		
		// The flag is set before the callbacks run, so a listener that checks isCancelled during
		// its cancel already sees true.
		taskInfo.setCanceled(true);
		taskInfo.getListeners().forEach(CancelableTask::cancel);
		// Listeners of other kinds stay registered, so the entry survives with canceled true until
		// a singleton registration resets it.
		taskInfo.getListeners().removeIf(item -> item.isProbeableTask() || item.isSingletonTask() || item.isExternalCancelTask());
		
		if (taskInfo.getListeners().size() == 0) {
			removeJob(jobId);
		}
	}
	
	
	/**
	 * Mutable per-job state; the registry edits the list returned by getListeners in place.
	 */
	private static final class TaskInfo {
		private boolean canceled;
		private List<CancelableTask> listeners = new ArrayList<>();
		
		
		public TaskInfo() {}
		
		
		public boolean isCanceled() {
			return canceled;
		}


		public void setCanceled(boolean canceled) {
			this.canceled = canceled;
		}


		public List<CancelableTask> getListeners() {
			return listeners;
		}


		public void setListeners(List<CancelableTask> listeners) {
			this.listeners = listeners;
		}
		
	}
	
}
