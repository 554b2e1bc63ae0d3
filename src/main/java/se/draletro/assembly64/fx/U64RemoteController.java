/*
 * Remote-control dialog for a device: power off, reset, pause or resume, and opening the stream
 * and keyboard views. Each action is passed straight to the device's operations or to U64Support.
 * The pause button label is kept in step with the device's paused state.
 */
package se.draletro.assembly64.fx;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.stage.Stage;

import se.draletro.assembly64.U64Support;
import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.u64.U64Device;

public class U64RemoteController extends BaseGuiController {
	public static final String RESUME = "Resume";
	public static final String PAUSE = "Pause";
	private U64Device u64Device;
	@FXML
	private Button pauseContinueButton;

	public U64RemoteController(Stage stage, U64Device u64Device) {
		super(stage);
		this.u64Device = u64Device;
	}

	@FXML
	public void initialize() {
		// The label names the action that is available now, so a device that is already paused
		// shows Resume.
		pauseContinueButton.setText(u64Device.getU64Operations().isPaused() ? RESUME : PAUSE);
	}

	public void _powerOff() {
		u64Device.getU64Operations().powerOff();
	}

	public void _reset() {
		u64Device.getU64Operations().sendReset();
	}

	public void _pauseContinue() {
		// The branch follows the paused state reported by the device at click time rather than a
		// local flag, so it stays correct if the device was paused from elsewhere.
		if (u64Device.getU64Operations().isPaused()) {
			u64Device.getU64Operations().resume();
			pauseContinueButton.setText(PAUSE);
		} else {
			u64Device.getU64Operations().pause();
			pauseContinueButton.setText(RESUME);
		}
	}

	public void _uStream() {
		U64Support.startUStream(u64Device);
	}

	public void _uKeyboard() {
		U64Support.launchUKeyboard(u64Device);
	}
}
