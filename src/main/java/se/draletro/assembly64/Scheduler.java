/*
 * Singleton that installs artifacts through a queue bounded to 100 entries, drained by Worker
 * runnables that the constructor starts on Support's executor. addToQueue keys requests by
 * artifact name: it appends a location to an entry that is already queued or is being installed,
 * and queues a new entry otherwise, adding progress steps in every case. Workers record their
 * current entry in the static currentlyInstalling map, install each location not yet installed,
 * and scan again when locations arrive mid-run. Cancellation clears the queue and the artifact
 * flags; when the last busy worker finishes, the temp folder is deleted and the progress job is
 * marked finished.
 */
package se.draletro.assembly64;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.Support.JOB_TYPE;
import se.draletro.assembly64.Support.TREE_AREAS;
import se.draletro.assembly64.fx.ProgressBarService;
import se.draletro.assembly64.fx.SettingsGeneralController;
import se.draletro.assembly64.model.Artifact;
import se.draletro.assembly64.model.ArtifactDelta;
import se.draletro.assembly64.model.ArtifactType;
import se.draletro.assembly64.model.CancelableTask;
import se.draletro.assembly64.model.LocationAndArchiveStatus;
import se.draletro.assembly64.model.LocationAndArtifactToInstall;
import se.draletro.assembly64.model.NonReturningTask;
import se.draletro.assembly64.model.PoisonPill;
import se.draletro.assembly64.model.tree.ArtifactLeafTreeType;
import se.draletro.assembly64.service.ArtifactsService;
import se.draletro.assembly64.service.InstallationService;
import se.draletro.assembly64.service.PathService;
import se.draletro.assembly64.service.UserService;
import se.draletro.assembly64.service.WorklocationService;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.LocalStorageUtil;

public class Scheduler implements CancelListener {

	private static Logger LOGGER = LoggerFactory.getLogger(Scheduler.class);

	private BlockingQueue<LocationAndArtifactToInstall> workQueue;
	/**
	 * Shared by all workers and keyed by artifact name; each constructor replaces it, so a rebuilt
	 * scheduler starts with an empty map.
	 */
	private static volatile Map<String, LocationAndArtifactToInstall> currentlyInstalling = new ConcurrentHashMap<>();

	private static volatile Scheduler instance = new Scheduler();
	/**
	 * One worker by default; premium users take the count from the general settings.
	 */
	private volatile int nofWorkers = 1;
	private volatile List<Worker> workers = new ArrayList<>();
	private ArtifactsService artifactsService = ArtifactsService.getInstance();
	private WorklocationService worklocationService = WorklocationService.getInstance();

	public synchronized static Scheduler getInstance() {
		if (instance == null) {
			instance = new Scheduler();
		}
		return instance;
	}

	/**
	 * Replaces the instance only when no worker is busy: the old workers each get a PoisonPill so
	 * they exit, then a new scheduler brings a fresh queue and fresh workers.
	 */
	public static void reinitIfNotWorking() {
		if (getInstance() != null && !getInstance().isWorking()) {
			poisonWorkers(getInstance());
			instance = new Scheduler();
		}
	}

	private static void poisonWorkers(Scheduler instance) {
		if (instance.workQueue != null) {
			for (int i = 0; i < instance.nofWorkers; i++) {
				// offer does not block, so on a full queue this pill is not added.
				instance.workQueue.offer(new PoisonPill());
			}
		}
	}

	private Scheduler() {
		this.workQueue = new ArrayBlockingQueue<>(100);
		currentlyInstalling = new ConcurrentHashMap<>();
		if (UserService.getInstance().isPremium()) {
			nofWorkers = SettingsGeneralController.getWorkers();
		}
		workers.clear();
		for (int i = 0; i < nofWorkers; i++) {
			Worker worker = new Worker(workQueue);
			// Each worker loops on the executor until it takes a PoisonPill.
			Support.getExecutor().execute(worker);
			workers.add(worker);
		}
		// Registers this scheduler as the cancel listener for ARTIFACT_JOB, which leads to cancel
		// below.
		CancelableTask.ofLongRunningTask(JOB_TYPE.ARTIFACT_JOB, this);
	}

	public void clearQueue() {
		this.workQueue.clear();
	}

	@Override
	public void cancel() {
		try {
			LOGGER.info("Cancelling {}", JOB_TYPE.ARTIFACT_JOB);
			workQueue.clear();
			for (Artifact entry : artifactsService.getArtifactsDb()) {
				entry.setMarkedForUpdate(false);
				entry.setUpdating(false);
			}
			Support.refreshTree(TREE_AREAS.ARCHIVES);
		} catch (Exception e) {
			LOGGER.error("Exception when cancelling", e);
		}
	}

	public boolean isWorking() {
		return isWorking(null);
	}

	/**
	 * With a worker given, reports whether any other worker is busy; a finishing worker uses this
	 * to learn whether it is the last one.
	 */
	private boolean isWorking(Worker w) {
		if (w != null) {
			return workers.stream().filter(worker -> worker.isBusy() && w != worker).findFirst().isPresent();
		}
		return workers.stream().filter(worker -> worker.isBusy()).findFirst().isPresent();
	}

	public void scheduleUpdateOrInstall(ArtifactLeafTreeType item) {
		scheduleUpdateOrInstall(item.getId(), item.getArtifact());
	}

	public void scheduleUpdateOrInstall(Long archive, Artifact artifact) {
		// Runs asynchronously so the caller is not held up while put waits on a full queue; the
		// progress bar is opened first.
		NonReturningTask task = () -> {
			ProgressBarService.getInstance().open(JOB_TYPE.ARTIFACT_JOB);
			addToQueue(archive, artifact);
		};
		ExecutorUtil.executeAsync(task);
	}

	public void addToQueue(Long archive, Artifact entry) {
		// && binds tighter than ||, so this skips a REMOTE artifact without a database id, and any
		// artifact without a name.
		if (entry.getDatabaseId() == null && entry.getType() == ArtifactType.REMOTE || entry.getName() == null) {
			return;
		}
		File location = worklocationService.getLocation(archive).asFile();
		// Matches by name only, so a second archive for the same artifact joins the queued entry.
		Optional<LocationAndArtifactToInstall> itemPossiblyAlreadyInList = workQueue.stream().filter((item) -> item.getArtifact().getName().equals(entry.getName())).findFirst();

		LocationAndArchiveStatus tmp = LocationAndArchiveStatus.builder().location(location).id(archive).build();
		LocationAndArtifactToInstall installing = currentlyInstalling.get(entry.getName());
		// A queued match gets the extra location; otherwise an entry being installed gets it, and
		// the worker sees it through artifactsPostAdded; otherwise a new entry is queued.
		if (itemPossiblyAlreadyInList.isPresent()) {
			LOGGER.info("Adding " + entry.getName() + " " + archive + " to already in queue");
			ProgressBarService.getInstance().addSteps(JOB_TYPE.ARTIFACT_JOB, countNofItems(tmp, entry));
			itemPossiblyAlreadyInList.get().addLocationAndArchiveStatus(tmp);
		} else if (installing != null) {
			LOGGER.info("Adding " + entry.getName() + " to current worker");
			ProgressBarService.getInstance().addSteps(JOB_TYPE.ARTIFACT_JOB, countNofItems(tmp, entry));
			installing.addLocationAndArchiveStatus(tmp);
		} else {
			LocationAndArchiveStatus locationAndInstallation = LocationAndArchiveStatus.builder().location(location).id(archive).build();

			ProgressBarService.getInstance().addSteps(JOB_TYPE.ARTIFACT_JOB, countNofItems(locationAndInstallation, entry));

			// Marked before queueing so the tree shows the artifact as pending; the mark is undone
			// if put is interrupted.
			entry.setMarkedForUpdate(true);
			Support.refreshTree(TREE_AREAS.ARCHIVES);

			try {
				// put waits while the queue holds 100 entries.
				workQueue.put(LocationAndArtifactToInstall.builder().
						artifact(entry).
						locationsAndArchiveStatus(LocationAndArchiveStatus.builder().location(location).id(archive).build()).
						build());
			} catch (InterruptedException e) {
				// Restores the interrupt flag so callers higher up can still see it.
				Thread.currentThread().interrupt();
				entry.setMarkedForUpdate(false);
				Support.refreshTree(TREE_AREAS.ARCHIVES);
				LOGGER.error("Interrupted when queueing " + entry.getName(), e);
			}
		}
	}

	/**
	 * Progress steps for one location: 1 for a non-remote artifact, 2 for a remote one not yet
	 * installed there, and otherwise 2 per newer delta. Versions converting to 3 with deltas 2, 4
	 * and 5 give 4, and an up-to-date artifact gives 0. Any exception gives 1.
	 */
	private int countNofItems(LocationAndArchiveStatus location, Artifact entry) {
		try {
			if (entry.getType() != ArtifactType.REMOTE) {
				return 1;
			}
			String latestInstalled = artifactsService.getLatestVersion(artifactsService.resolveDB(location, entry));
			if (!artifactsService.isInstalled(location, entry)) {
				return 2;
			}
			int installedVersion = Support.getVersionAsInteger(latestInstalled);

			int ticks = 0;
			for (ArtifactDelta delta : entry.getDeltas()) {
				if (installedVersion < Support.getVersionAsInteger(delta.getVersion())) {
					ticks += 2;
				}
			}

			return ticks;
		} catch (Exception e) {
			LOGGER.error("Error when counting", e);
		}
		return 1;
	}

	/**
	 * Takes entries until a PoisonPill arrives; busy is volatile because other workers read it
	 * through isWorking.
	 */
	private static final class Worker implements Runnable {

		private BlockingQueue<LocationAndArtifactToInstall> queue;
		private volatile boolean busy;

		public Worker(BlockingQueue<LocationAndArtifactToInstall> queue) {
			this.queue = queue;
		}

		public boolean isBusy() {
			return busy;
		}

		@Override
		public void run() {
			boolean running = true;
			LocationAndArtifactToInstall entry = null;
			while (running) {

				try {
					entry = queue.take();
					CancelableTask preCheckCancelTask = CancelableTask.ofProbeableTask(JOB_TYPE.ARTIFACT_JOB);
					// If the job is already cancelled, the taken entry is dropped and the queue
					// emptied; the finally block still resets its flags.
					if (preCheckCancelTask.isCancelled()) {
						Scheduler.getInstance().clearQueue();
					} else {
						busy = true;
						if (!(entry instanceof PoisonPill)) {
							// Published here so addToQueue can append locations while this install
							// runs.
							currentlyInstalling.put(entry.getArtifact().getName(), entry);
							CancelableTask cancelTask = CancelableTask.ofSingletonRegistryTask(JOB_TYPE.ARTIFACT_JOB);
							entry.getArtifact().setUpdating(true);
							boolean moreWorkAdded = false;
							// Repeats the scan over the locations while new ones were added during
							// an install; locations already installed are skipped on each pass.
							outerLoop:
							do {
								entry.artifactsPostAdded();
								moreWorkAdded = false;
								for (LocationAndArchiveStatus location : entry.getLocationsAndArchiveStatus()) {
									if (location.getIsInstalled()) {
										// already installed
										continue;
									}

									entry.getArtifact().setCurrentInstallingId(location.getId());

									Support.refreshTree(TREE_AREAS.ARCHIVES);
									InstallationService.getInstance().install(location, entry.getArtifact());
									location.setInstalled(true);
									Support.refreshTree(TREE_AREAS.ARCHIVES);
									// Cancellation is checked only after a location finishes, so
									// the current install always completes.
									if (cancelTask.isCancelled()) {
										Scheduler.getInstance().clearQueue();
										moreWorkAdded = false;
										break outerLoop;
									}
									// Leaves the inner loop and restarts the scan on the updated
									// list instead of iterating on.
									if (entry.artifactsPostAdded()) {
										LOGGER.info("More artifacts added postly");
										moreWorkAdded = true;
										break;
									}
								}
							} while (moreWorkAdded);
						} else {
							running = false;
							break;
						}
					}
				} catch (Exception ie) {
					LOGGER.error("Exception when installing", ie);
				} finally {
					// A PoisonPill leaves the loop with no cleanup, since it holds no artifact
					// state.
					if (entry instanceof PoisonPill) {
						break;
					}
					if (entry != null) {
						currentlyInstalling.remove(entry.getArtifact().getName());
						entry.getArtifact().setUpdating(false);
						entry.getArtifact().setMarkedForUpdate(false);
						entry.getArtifact().setCurrentInstallingId(null);
					}
					Support.refreshTree(TREE_AREAS.ARCHIVES);

					busy = false;
					// Only the last worker still busy deletes the temp folder and finishes the
					// progress job.
					if (Scheduler.getInstance() != null && !Scheduler.getInstance().isWorking(this)) {
						LocalStorageUtil.deleteFile(PathService.getInstance().getTmpDynFolder());
						ProgressBarService.getInstance().updateFinished(JOB_TYPE.ARTIFACT_JOB);
					}

				}
			}
		}
	}

}
