/*
 * Shows per-thread status text for running jobs: two label rows for ordinary jobs and three for
 * threaded artifact-update jobs. Each group keeps a slot list of (thread name, job type) pairs. A
 * thread claims the first free slot the first time it logs and keeps it until the list is rebuilt,
 * and the slot index picks its label. Cancel icons act on the job type recorded in a slot, through
 * CancelableTaskRegistry. updateFinished and resetAllTaskLists rebuild the lists and clear the
 * labels, and most widget changes go through Platform.runLater.
 */
package se.draletro.assembly64.fx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

import org.apache.commons.lang3.tuple.Pair;

import se.draletro.assembly64.CancelableTaskRegistry;
import se.draletro.assembly64.Support;
import se.draletro.assembly64.model.Job;
import se.draletro.assembly64.model.ThreadedUpdateJob;
import se.draletro.assembly64.model.event.RefreshTreeEvent;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.util.GuiUtils2;

public class ProgressBarDetailController extends Node {

	/**
	 * FXML name handed to the loader in inflate.
	 */
	public final static String PROGRESSBAR_DETAIL = "progressbar-detail";
	/**
	 * Static, so the one-time tree refresh in update happens once per class load, not once per
	 * instance.
	 */
	private static boolean firstRefresh = true;

	@FXML
	private Label headerLabel;

	@FXML
	private Label taskLabel1;

	@FXML
	private Label taskLabel2;
	
	@FXML
	private Label taskLabel3t1;

	@FXML
	private Label taskLabel3t2; 
	
	@FXML
	private Label taskLabel3t3; 
	
	@FXML
	private Label percentTaskLabel1;

	@FXML
	private Label percentTaskLabel2;
	
	@FXML
	private Label percentTaskLabel3t1;

	@FXML
	private Label percentTaskLabel3t2;
	
	@FXML
	private Label percentTaskLabel3t3;
	
	@FXML
	private ImageView cancelImage1;

	@FXML
	private ImageView cancelImage2;

	@FXML
	private ImageView cancelImage3;
	
	/**
	 * In both lists a Pair(null, null) entry is free and a pair with a name belongs to that
	 * thread. A null entry can never be claimed.
	 */
	private List<Pair<String, Support.JOB_TYPE>> threadUpdateTasks;
	private List<Pair<String, Support.JOB_TYPE>> otherTasks;

	public static Pair<Node, ProgressBarDetailController> inflate() {
		Pair<Parent, Object> progressbarNodeAndMenuController = GuiUtils2.loadFXML(ProgressBarDetailController.class,
				PROGRESSBAR_DETAIL);
		return Pair.of((Node) progressbarNodeAndMenuController.getLeft(),
				(ProgressBarDetailController) progressbarNodeAndMenuController.getRight());
	}

	/**
	 * Ignores null, which getPossibleJobType returns for a slot with no recorded type.
	 */
	private static void broadcastOtherTaskCancel(Support.JOB_TYPE job) {
		if (job != null) {
			CancelableTaskRegistry.getInstance().broadcastCancel(job);
		}
	}

	/**
	 * Fills with empty pairs rather than nulls, because resolveProgressLabel treats only non-null
	 * entries with no name as free.
	 */
	private static List<Pair<String, Support.JOB_TYPE>> createAndFill(int items) {
		List<Pair<String, Support.JOB_TYPE>> list = new ArrayList<>();
		for (int i = 0; i < items; i++) {
			list.add(Pair.of(null, null));
		}
		return list;
	}

	/**
	 * Returns the calling thread's 1-based slot, found by thread name, or claims the first free
	 * slot under the list's lock. Example: with [(worker-1, X), (null, null)], a call from
	 * worker-2 finds no match, claims index 1 and returns 2. When no slot is free, every entry is
	 * set to null and -1 is returned. After that both loops skip every entry, so each call returns
	 * -1 until the list is rebuilt.
	 */
	private Integer resolveProgressLabel(List<Pair<String, Support.JOB_TYPE>> targetList) {
		String threadId = Thread.currentThread().getName();
		for (int i = 0; i < targetList.size(); i++) {
			if (targetList.get(i) != null && threadId.equals(targetList.get(i).getLeft())) {
				return i + 1;
			}
		}

		// if we get here, we can attempt to acquire a free label for this thread
		synchronized (targetList) {
			for (int i = 0; i < targetList.size(); i++) {
				if (targetList.get(i) != null && targetList.get(i).getLeft() == null) {
					targetList.set(i, Pair.of(threadId, null));
					return i + 1;
				}
			}
		}
		resetLabelIdMapping(targetList);
		return -1;
	}

	/**
	 * Sets entries to null, not to empty pairs, which leaves them unclaimable.
	 */
	private void resetLabelIdMapping(List<Pair<String, Support.JOB_TYPE>> target) {
		for (int i = 0; i < target.size(); i++) {
			target.set(i, null);
		}
	}

	/**
	 * Publishes a full tree refresh the first time any panel becomes visible; the static flag
	 * keeps it from happening again.
	 */
	public void update(boolean visible) {
		if (visible && firstRefresh) {
			MessagingService.getInstance().publish("refresh_tree", new RefreshTreeEvent());
			firstRefresh = false;
		}
	}

	/**
	 * Replaces both slot lists with fresh ones and blanks every label and cancel icon.
	 */
	public void resetAllTaskLists() {
		resetOtherTaskList();
		resetUpdateTaskList();
		alterCancelButtons(false, cancelImage1, cancelImage2, cancelImage3);
		clearLabels(taskLabel1, taskLabel2, taskLabel3t1, taskLabel3t2, taskLabel3t3, 
				percentTaskLabel1, percentTaskLabel2, percentTaskLabel3t1, percentTaskLabel3t2, percentTaskLabel3t3);
	}

	@FXML
	public void initialize() {
		resetAllTaskLists();
		alterCancelButtons(false, cancelImage1, cancelImage2, cancelImage3);
		headerLabel.setText("Progress");
	}

	/**
	 * Maps the slot number to a label in the job's group. -1 or any number outside the group gives
	 * null, so workerLog drops the message.
	 */
	private Label resolveWorkerLabel(Job job) {
	
		if (job instanceof ThreadedUpdateJob) {
			switch (resolveProgressLabel(threadUpdateTasks)) {
			case 1:
				return taskLabel3t1;
			case 2:
				return taskLabel3t2;
			case 3:
				return taskLabel3t3;
			}
		} else {
			switch (resolveProgressLabel(otherTasks)) {
			case 1:
				return taskLabel1;
			case 2:
				return taskLabel2;
			}
		}
		return null;
	}

	/**
	 * Returns the job type recorded in an ordinary-job slot, or null when the slot is null or only
	 * names a thread.
	 */
	private Support.JOB_TYPE getPossibleJobType(int position) {
		if ((otherTasks.get(position) != null) && (otherTasks.get(position).getRight() != null)) {
			return otherTasks.get(position).getRight();
		}
		return null;
	}

	/**
	 * Finds or claims the thread's label, and records jobType in slot 0 or 1 while that slot has
	 * none. Any threaded label shows the shared third icon, while the first two icons appear only
	 * once their slot holds a job type. The text is set last, on the JavaFX thread.
	 */
	public void workerLog(Support.JOB_TYPE jobType, Job job, String message) {
		Label label = resolveWorkerLabel(job);
		if (label == null) {
			return;
		}

		if (label == taskLabel1) {
			if ((otherTasks.get(0) != null) && (otherTasks.get(0).getValue() == null)) {
				otherTasks.set(0, Pair.of(Thread.currentThread().getName(), jobType));
			}
		}

		if (label == taskLabel2) {

			if ((otherTasks.get(1) != null) && (otherTasks.get(1).getValue() == null)) {
				otherTasks.set(1, Pair.of(Thread.currentThread().getName(), jobType));
			}
		}

		if ((label == taskLabel3t1) || (label == taskLabel3t2) || (label == taskLabel3t3)) {
			Platform.runLater(() -> cancelImage3.setVisible(true));
		} else {
			if (label == taskLabel1 && getPossibleJobType(0) != null) {
				Platform.runLater(() -> cancelImage1.setVisible(true));
			} else if (label == taskLabel2 && getPossibleJobType(1) != null) {
				Platform.runLater(() -> cancelImage2.setVisible(true));
			} 
		}

		Platform.runLater(() -> label.setText(message));

	}

	/**
	 * Broadcasts cancel for the slot's recorded type, then clears only the type so the thread
	 * keeps its label. The next workerLog from that thread records the type again and shows the
	 * icon again. The icon is hidden on the calling thread, not through runLater.
	 */
	public void cancelTask1() {
		broadcastOtherTaskCancel(getPossibleJobType(0));
		Pair<String, Support.JOB_TYPE> idAndJob = otherTasks.get(0);
		if (idAndJob != null) {
			otherTasks.set(0, Pair.of(idAndJob.getLeft(), null));
		}
		cancelImage1.setVisible(false);
	}

	/**
	 * Same as cancelTask1, for the second ordinary-job slot.
	 */
	public void cancelTask2() {
		broadcastOtherTaskCancel(getPossibleJobType(1));
		Pair<String, Support.JOB_TYPE> idAndJob = otherTasks.get(1);
		if (idAndJob != null) {
			otherTasks.set(1, Pair.of(idAndJob.getLeft(), null));
		}
		cancelImage2.setVisible(false);
	}

	/*
	 * Cancels the threaded artifact update job through the registry.
	 */
	public void cancelTask3() {
		CancelableTaskRegistry.getInstance().broadcastCancel(Support.JOB_TYPE.ARTIFACT_JOB);
	}

	private void clearLabels(Label... labels) {
		Platform.runLater(() -> Arrays.stream(labels).forEach(item -> item.setText("")));
	}
	
	private void alterCancelButtons(boolean visible, ImageView... cancelButtons) {
		Platform.runLater(() -> Arrays.stream(cancelButtons).forEach(item -> item.setVisible(visible)));
	}

	/**
	 * Whether the job is a ThreadedUpdateJob decides which group is rebuilt and cleared, so
	 * finishing one group leaves the other's rows and icons untouched.
	 */
	public void updateFinished(Job job) {
		if (job instanceof ThreadedUpdateJob) {
			resetUpdateTaskList();
			clearLabels(taskLabel3t1, taskLabel3t2, taskLabel3t3, percentTaskLabel3t1, percentTaskLabel3t2, percentTaskLabel3t3);
			alterCancelButtons(false, cancelImage3);
		} else {
			resetOtherTaskList();
			clearLabels(taskLabel1, taskLabel2, percentTaskLabel1, percentTaskLabel2);
			alterCancelButtons(false, cancelImage1, cancelImage2);
		}
		
	}

	private void resetUpdateTaskList() {
		threadUpdateTasks = createAndFill(3);
	}

	private void resetOtherTaskList() {
		otherTasks = createAndFill(2); // number of simultanous other tasks supported here
	}

}
