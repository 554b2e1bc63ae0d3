/*
 * Runs an emulated C64 through a jsidplay2 Player and shows its video output in an ImageView. Each
 * frame handed to accept is copied into a WritableImage and pushed onto an ImageQueue. On the FX
 * thread, a looping PauseTransition pulls at most one image per tick, at the screen refresh
 * interval, and displays it. A listener on the player state re-derives the clock and registers
 * this controller as a video driver when the player reaches START. closeDialog undoes all of this,
 * and init must be called once the stage exists so the image follows the scene size.
 */
package se.draletro.assembly64.fx;

import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Optional;

import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.util.Duration;

import libsidplay.common.CPUClock;
import libsidplay.components.keyboard.KeyTableEntry;
import libsidplay.components.mos656x.VIC;
import libsidplay.sidtune.SidTune;

import se.draletro.assembly64.jsidplay.ImageQueue;
import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.service.JSidPlay2Service;

import sidplay.Player;
import sidplay.audio.VideoDriver;
import sidplay.ini.IniConfig;
import sidplay.player.State;

public class EmbeddedPlayerController extends BaseGuiController implements VideoDriver {

	private static final double PAL_SCALE_Y = 1.2;
	private static final double NTSC_SCALE_Y = 1.0;

	/** Updated by threaded {@link #pauseTransition} */
	private static volatile Image currentImage;

	@FXML
	private AnchorPane anchorPane;
	@FXML
	private ImageView c64Window;

	private PropertyChangeListener stateListener;
	private PauseTransition pauseTransition;
	private SequentialTransition sequentialTransition;
	private ImageQueue<Image> imageQueue;
	private double scaleY;
	private Player player;

	private IniConfig config = JSidPlay2Service.getInstance().getConfig();

	@FXML
	public void initialize() {


		this.config = JSidPlay2Service.getInstance().getConfig();

		// The Player is built from the shared service config and its emulation is started right
		// away, before the state listener is attached.
		player = new Player(config);
		player.startC64();

		// Reacts only to START, because a newly started tune may use a different clock. The work
		// is wrapped in runLater so the transition and the ImageView are changed on the FX
		// application thread. The video driver is added after the frame interval has been set.
		stateListener = event -> {
			if (event.getNewValue() == State.START) {
				Platform.runLater(() -> {
					final SidTune tune = player.getTune();
					setupVideoScreen(CPUClock.getCPUClock(config.getEmulationSection(), tune));
					player.addVideoDriver(this);
				});
			}
		};
		player.stateProperty().addListener(stateListener);

		pauseTransition = new PauseTransition();
		sequentialTransition = new SequentialTransition(pauseTransition);
		// Runs once per pause cycle. A null pull means no new frame is waiting, so the previous
		// image stays on screen.
		pauseTransition.setOnFinished(evt -> {
			Image image = imageQueue.pull();
			if (image != null) {
				currentImage = image;
				c64Window.setImage(image);
			}
		});
		// INDEFINITE keeps the single pause repeating, one frame per cycle, until closeDialog
		// stops it.
		sequentialTransition.setCycleCount(Timeline.INDEFINITE);

		// The onFinished handler dereferences imageQueue, so the queue must exist before
		// playFromStart below starts the first tick.
		imageQueue = new ImageQueue<>();

		SidTune tune = player.getTune();
		setupVideoScreen(CPUClock.getCPUClock(config.getEmulationSection(), tune));
		sequentialTransition.playFromStart();

		setupKeyboard();

	}

	private void setupKeyboard() {

		// Consuming the event keeps it from reaching other handlers. The JavaFX KeyCode name is
		// matched to a KeyTableEntry constant of exactly the same name; for example KeyCode A has
		// the name "A". Focus is requested again at the end so the pane keeps receiving keys.
		anchorPane.setOnKeyPressed(event -> {
			System.out.println("ek");

			event.consume();

			// A linear search over all entries. With no match, only the Shift and Control
			// modifiers are pressed and released.
			Optional<KeyTableEntry> keyTableEntry = Arrays.stream(KeyTableEntry.values())
					.filter(entry -> entry.name().equals(event.getCode().getName())).findFirst();

			// Modifiers are pressed before the main key and released after it, in reverse order.
			// Control is sent as COMMODORE and Shift as SHIFT_LEFT.
			if (event.isShiftDown()) {
				pressC64Key(KeyTableEntry.SHIFT_LEFT);
			}
	
			if (event.isControlDown()) {
				pressC64Key(KeyTableEntry.COMMODORE);
			}
	
			if (keyTableEntry.isPresent()) {
				pressC64Key(keyTableEntry.get());
				releaseC64Key(keyTableEntry.get());
			}
	
			if (event.isControlDown()) {
				releaseC64Key(KeyTableEntry.COMMODORE);
			}
	
			if (event.isShiftDown()) {
				releaseC64Key(KeyTableEntry.SHIFT_LEFT);
			}


			anchorPane.requestFocus();

		});


	}

	@Override
	protected void closeDialog() {
		// The listener is removed first so a late START event cannot re-add this driver during
		// shutdown. The driver is then detached before the emulator stops.
		player.stateProperty().removeListener(stateListener);
		player.removeVideoDriver(this);
		player.stopC64();

		// The animation is stopped before the queue is disposed so no further tick pulls from a
		// disposed queue.
		sequentialTransition.stop();
		imageQueue.dispose();

		currentImage = null;

	}

	public void init() {

		// Requires getStage() to already return the shown stage. After that, every width or height
		// change of the scene is copied to the ImageView's fit size.
		getStage().getScene().widthProperty()
				.addListener((value, oldWidth, newWidth) -> c64Window.setFitWidth((Double) newWidth));
		getStage().getScene().heightProperty()
				.addListener((value, oldHeight, newHeight) -> c64Window.setFitHeight((Double) newHeight));

	}

	private void setupVideoScreen(CPUClock cpuClock) {

		scaleY = 1.0;

		// The tick length is one frame period in milliseconds. For example, a 50 Hz refresh gives
		// 1000 / 50 = 20 ms per pulled frame.
		pauseTransition.setDuration(Duration.millis(1000. / cpuClock.getScreenRefresh()));

		// if user resizes the window, then use new dimension
		c64Window.setFitWidth(c64Window.getFitWidth());
		c64Window.setFitHeight(c64Window.getFitHeight());

		updateScaling();

	}

	/**
	 * Resets the X and Y scale of the ImageView to 1.0. The window size is then set only through
	 * the fit width and height.
	 */
	private void updateScaling() {

		double scale = 1.0;
		System.out.println(scale);
		for (Node node : Arrays.asList(c64Window)) {
			node.setScaleX(scale);
			node.setScaleY(scale);
		}
	}

	private void pressC64Key(KeyTableEntry sidKey) {

		player.getC64().getEventScheduler();

	}

	private void releaseC64Key(KeyTableEntry sidKey) {

		player.getC64().getEventScheduler();

	}

	@Override
	public void accept(VIC vic) {
		// The image takes the full bordered VIC frame. The pixel array is read as int ARGB with a
		// scanline stride equal to the border width, so rows must lie contiguously in the buffer.
		WritableImage image = new WritableImage(vic.getBorderWidth(), vic.getBorderHeight());
		image.getPixelWriter().setPixels(0, 0, vic.getBorderWidth(), vic.getBorderHeight(),
				PixelFormat.getIntArgbInstance(), vic.getPixels().array(), 0, vic.getBorderWidth());
		imageQueue.push(image);
	}

	public void consumeClick(KeyEvent evt) {
		System.out.println("jkdsjkdsds");
	}

}
