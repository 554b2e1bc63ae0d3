/*
 * Shows an on-screen keyboard for a device and sends keystrokes to it. A key pressed in the scene
 * is converted by U64KeyMappings into a key name and bytes. The overlay image for that key is
 * shown and the bytes are sent, and releasing the key hides the overlay again. A mouse click on
 * the background is mapped from pixel position to a key name, flashes that key's overlay for 150
 * ms and sends the same bytes. Overlays are found by reflection from key names, shift swaps the
 * background image, and "ultimate_key_pressed" messages show or hide overlays.
 */
package se.draletro.assembly64.fx;

import java.lang.reflect.Field;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.apache.commons.lang3.tuple.Pair;

import se.draletro.assembly64.FlashNotificationSupport;
import se.draletro.assembly64.U64KeyMappings;
import se.draletro.assembly64.fx.images.ImageResolveService;
import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.model.u64.U64Device;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.GuiUtils2;

public class U64KeyboardController extends BaseGuiController {
	/**
	 * Loaded when shift is released, and KEYBOARD_BACKGROUND_UPPER_PNG is loaded while shift is
	 * held.
	 */
	public static final String KEYBOARD_BACKGROUND_LOWER_PNG = "keyboard/background_lower.png";
	public static final String KEYBOARD_BACKGROUND_UPPER_PNG = "keyboard/background_upper.png";
	public static final String SHIFT = "SHIFT";
	private U64Device u64Device;
	private boolean shiftPressed;
	@FXML
	private ImageView backgroundsolid;
	@FXML
	private ImageView background;
	/**
	 * getImageView finds each overlay field by its name, and the same name gives its image file
	 * keyboard/<name>.png, so renaming a field breaks that key's overlay.
	 */
	@FXML
	private ImageView _ckey;
	@FXML
	private ImageView _capslock;
	@FXML
	private ImageView _at;
	@FXML
	private ImageView _semicolon;
	@FXML
	private ImageView _colon;
	@FXML
	private ImageView _star;
	@FXML
	private ImageView _slash;
	@FXML
	private ImageView _comma;
	@FXML
	private ImageView _dot;
	@FXML
	private ImageView _enter;
	@FXML
	private ImageView _control;
	@FXML
	private ImageView _clr;
	@FXML
	private ImageView _shift;
	@FXML
	private ImageView _crsrleftright;
	@FXML
	private ImageView _crsrupdown;
	@FXML
	private ImageView _backspace;
	@FXML
	private ImageView _f1;
	@FXML
	private ImageView _f3;
	@FXML
	private ImageView _f5;
	@FXML
	private ImageView _f7;
	@FXML
	private ImageView _space;
	@FXML
	private ImageView _escape;
	@FXML
	private ImageView _minus;
	@FXML
	private ImageView _plus;
	@FXML
	private ImageView _equals;
	@FXML
	private ImageView _dollar;
	@FXML
	private ImageView _arrowup;
	@FXML
	private ImageView _restore;
	@FXML
	private ImageView _runstop;
	@FXML
	private ImageView _1;
	@FXML
	private ImageView _2;
	@FXML
	private ImageView _3;
	@FXML
	private ImageView _4;
	@FXML
	private ImageView _5;
	@FXML
	private ImageView _6;
	@FXML
	private ImageView _7;
	@FXML
	private ImageView _8;
	@FXML
	private ImageView _9;
	@FXML
	private ImageView _0;
	/**
	 * Letter fields need no mapping: a lowercase letter falls through getSpecialImages unchanged
	 * and matches the field name.
	 */
	@FXML
	private ImageView a;
	@FXML
	private ImageView b;
	@FXML
	private ImageView c;
	@FXML
	private ImageView d;
	@FXML
	private ImageView e;
	@FXML
	private ImageView f;
	@FXML
	private ImageView g;
	@FXML
	private ImageView h;
	@FXML
	private ImageView i;
	@FXML
	private ImageView j;
	@FXML
	private ImageView k;
	@FXML
	private ImageView l;
	@FXML
	private ImageView m;
	@FXML
	private ImageView n;
	@FXML
	private ImageView o;
	@FXML
	private ImageView p;
	@FXML
	private ImageView q;
	@FXML
	private ImageView r;
	@FXML
	private ImageView s;
	@FXML
	private ImageView t;
	@FXML
	private ImageView u;
	@FXML
	private ImageView v;
	@FXML
	private ImageView w;
	@FXML
	private ImageView x;
	@FXML
	private ImageView y;
	@FXML
	private ImageView z;

	public static U64KeyboardController launchKeyboard(U64Device streamSource) {
		// The dialog is built from FXML with the device as a constructor argument, and the result
		// is cast to this controller.
		return (U64KeyboardController) GuiUtils2.showDialog(DialogProperties.newBuilder().fxml("uKeyboard-view.fxml").title("U64 keyboard").constructorArgs(streamSource).build());		
	}

	public U64KeyboardController(Stage stage, U64Device u64Device) {
		super(stage);
		this.u64Device = u64Device;
		// Registering makes the @Message method below receive messaging events.
		MessagingService.getInstance().register(this);
		// Deferred with runLater because the setup uses the stage's scene and the @FXML fields,
		// which are not yet set while the constructor runs.
		Platform.runLater(() -> {
			getStage().getScene().addEventFilter(KeyEvent.KEY_RELEASED, event -> {
				Pair<String, byte[]> keyAndBytes = U64KeyMappings.convertToC64ByteWithChar(event);
				if (keyAndBytes != null) {
					ImageView imageView = getImageView(keyAndBytes.getKey());
					if (imageView != null) {
						imageView.setVisible(false);
					}
					// The key name is compared to the upper-case SHIFT constant, while
					// getImageView lowercases names before looking up a field.
					if (keyAndBytes.getLeft().equals(SHIFT)) {
						setKeyboardImage(true);
					}
				}
			});
			
			// Holding shift switches to the upper background, and releasing it switches back to
			// the lower one.
			getStage().getScene().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
				Pair<String, byte[]> keyAndBytes = U64KeyMappings.convertToC64ByteWithChar(event);
				if (keyAndBytes != null) {
					if (keyAndBytes.getLeft().equals(SHIFT)) {
						setKeyboardImage(false);
					} 
				}
			});
			
			// Both background layers route clicks to showImage, with local coordinates cut to
			// whole pixels.
			background.setOnMouseClicked( e -> showImage((int)e.getX(), (int)e.getY()));
			backgroundsolid.setOnMouseClicked( e -> showImage((int)e.getX(), (int)e.getY()));
			// The solid background is sent to the back so the keyboard image and the key overlays
			// are drawn above it.
			backgroundsolid.toBack();
			// This press filter shows the overlay without hiding it, and the release filter above
			// hides it. Errors are printed so a failed send does not escape the filter.
			getStage().getScene().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
				try {
					Pair<String, byte[]> keyAndBytes = U64KeyMappings.convertToC64ByteWithChar(event);
					if (keyAndBytes != null) {
						ImageView imageView = getImageView(keyAndBytes.getKey());
						if (imageView != null) {
							imageView.toFront();
							imageView.setVisible(true);
						}
					}
					// A key that maps to a name but has no bytes lights its overlay and sends
					// nothing.
					if (keyAndBytes != null && keyAndBytes.getRight() != null) {
						u64Device.getU64Operations().sendCommand(keyAndBytes.getRight(), false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
		});
	}

	/**
	 * Both edges are inclusive, so the box (20,13)-(48,40) contains x = 20 and x = 48.
	 */
	private boolean inside(int xPos, int yPos, int x1, int y1, int x2, int y2) {
		return xPos >= x1 && xPos <= x2 && yPos >= y1 && yPos <= y2;
	}

	/**
	 * The rectangles are pixel boxes on the background image, checked row by row from the top, and
	 * the first match wins. A click in a gap returns null. For example, (30,20) gives "escape" and
	 * (100,60) gives "q". Both shift keys return "shift".
	 */
	private String getImageFromCoordinates(int xPos, int yPos) {
		if (inside(xPos, yPos, 20, 13, 48, 40)) return "escape";
		if (inside(xPos, yPos, 59, 13, 86, 40)) return "1";
		if (inside(xPos, yPos, 96, 12, 124, 38)) return "2";
		if (inside(xPos, yPos, 134, 14, 163, 40)) return "3";
		if (inside(xPos, yPos, 172, 12, 200, 39)) return "4";
		if (inside(xPos, yPos, 210, 13, 238, 41)) return "5";
		if (inside(xPos, yPos, 246, 13, 276, 40)) return "6";
		if (inside(xPos, yPos, 284, 12, 313, 40)) return "7";
		if (inside(xPos, yPos, 321, 14, 351, 42)) return "8";
		if (inside(xPos, yPos, 360, 12, 389, 39)) return "9";
		if (inside(xPos, yPos, 398, 13, 426, 39)) return "0";
		if (inside(xPos, yPos, 434, 12, 464, 40)) return "+";
		if (inside(xPos, yPos, 473, 13, 502, 39)) return "-";
		if (inside(xPos, yPos, 510, 13, 539, 41)) return "$";
		if (inside(xPos, yPos, 547, 14, 577, 39)) return "f12";
		if (inside(xPos, yPos, 586, 12, 616, 40)) return "back_space";
		if (inside(xPos, yPos, 664, 12, 713, 40)) return "f1";

		if (inside(xPos, yPos, 22, 50, 71, 78)) return "control";
		if (inside(xPos, yPos, 78, 50, 106, 78)) return "q";
		if (inside(xPos, yPos, 114, 51, 144, 77)) return "w";
		if (inside(xPos, yPos, 154, 50, 182, 77)) return "e";
		if (inside(xPos, yPos, 191, 51, 220, 77)) return "r";
		if (inside(xPos, yPos, 228, 50, 257, 77)) return "t";
		if (inside(xPos, yPos, 265, 50, 296, 79)) return "y";
		if (inside(xPos, yPos, 304, 51, 333, 77)) return "u";
		if (inside(xPos, yPos, 342, 50, 371, 77)) return "i";
		if (inside(xPos, yPos, 378, 50, 409, 77)) return "o";
		if (inside(xPos, yPos, 416, 49, 447, 78)) return "p";
		if (inside(xPos, yPos, 453, 49, 483, 76)) return "@";
		if (inside(xPos, yPos, 491, 49, 521, 76)) return "back_slash";
		if (inside(xPos, yPos, 529, 49, 559, 78)) return "close_bracket";

		if (inside(xPos, yPos, 566, 50, 614, 80)) return "_restore";
		if (inside(xPos, yPos, 665, 50, 712, 78)) return "f3";

		if (inside(xPos, yPos, 12, 88, 43, 115)) return "runstop";
		if (inside(xPos, yPos, 52, 89, 80, 114)) return "capslock";
		if (inside(xPos, yPos, 88, 88, 116, 115)) return "a";
		if (inside(xPos, yPos, 127, 90, 156, 116)) return "s";
		if (inside(xPos, yPos, 164, 88, 195, 117)) return "d";
		if (inside(xPos, yPos, 202, 89, 232, 115)) return "f";
		if (inside(xPos, yPos, 241, 88, 267, 115)) return "g";
		if (inside(xPos, yPos, 277, 89, 304, 116)) return "h";
		if (inside(xPos, yPos, 315, 89, 344, 114)) return "j";
		if (inside(xPos, yPos, 351, 88, 380, 116)) return "k";
		if (inside(xPos, yPos, 388, 89, 419, 117)) return "l";
		if (inside(xPos, yPos, 428, 88, 455, 115)) return ";";
		if (inside(xPos, yPos, 464, 86, 493, 115)) return ":";
		if (inside(xPos, yPos, 502, 88, 532, 116)) return "=";			
		if (inside(xPos, yPos, 542, 87, 608, 117)) return "_enter";

		if (inside(xPos, yPos, 664, 87, 713, 116)) return "f5";
		if (inside(xPos, yPos, 13, 125, 43, 151)) return "_ckey";
		if (inside(xPos, yPos, 51, 125, 100, 151)) return "shift";
		if (inside(xPos, yPos, 110, 126, 139, 152)) return "z";
		if (inside(xPos, yPos, 146, 127, 177, 155)) return "x";
		if (inside(xPos, yPos, 184, 125, 214, 155)) return "c";
		if (inside(xPos, yPos, 221, 125, 251, 152)) return "v";
		if (inside(xPos, yPos, 258, 127, 290, 153)) return "b";
		if (inside(xPos, yPos, 296, 125, 328, 152)) return "n";
		if (inside(xPos, yPos, 333, 124, 364, 155)) return "m";
		if (inside(xPos, yPos, 373, 127, 403, 155)) return "comma";
		if (inside(xPos, yPos, 411, 127, 439, 154)) return ".";
		if (inside(xPos, yPos, 449, 126, 478, 153)) return "/";
		if (inside(xPos, yPos, 486, 127, 532, 154)) return "shift";
		if (inside(xPos, yPos, 542, 125, 570, 153)) return "down";
		if (inside(xPos, yPos, 579, 123, 611, 154)) return "right";
		if (inside(xPos, yPos, 666, 128, 710, 153)) return "f7";

		// The space bar is the single wide box running from x 120 to 447.
		if (inside(xPos, yPos, 120, 161, 447, 189)) return " ";

		return null;
	}

	private void showImage(int x, int y) {
		// The coordinate name goes through getSpecialImages to find the overlay field, for example
		// "1" becomes "_1", while the bytes are looked up from the raw name.
		String key = getImageFromCoordinates(x, y);
		if (key != null) {			
			String specialImages = getSpecialImages(key);
			ImageView imageView = getImageView(specialImages);
			if (imageView != null) {
				imageView.toFront();
				imageView.setVisible(true); 
				// The overlay is hidden after 150 ms, and the hide runs on the FX thread through
				// runLater because the delay runs on a background task.
				ExecutorUtil.executeAsync( () -> {
					Thread.sleep(150);
					Platform.runLater(() -> imageView.setVisible(false));
				});
			}
			
			Pair<String, byte[]> keyAndBytes = U64KeyMappings.convertToC64ByteWithChar(key);
			if (keyAndBytes != null && keyAndBytes.getRight() != null) {
				try {
					u64Device.getU64Operations().sendCommand(keyAndBytes.getRight(), false);

				} catch (Exception e) {
					// Unlike the key-press path, a send failure here shows an error notification
					// instead of a printed stack trace.
					FlashNotificationSupport.flashNotificationTextError("Unable to send command to Ultimate");
				}
			}
		}
	}

	@Message(type = "ultimate_key_pressed", fxThread = true)
	public void ___ultimateKeyPressed(Pair<String, Boolean> keyAndPressedPair) {
		ImageView imageView = getImageView(keyAndPressedPair.getLeft());
		if (imageView != null) {
			imageView.setVisible(keyAndPressedPair.getRight());
		}
	}
	
	private void setKeyboardImage(boolean toLower) {
		if (toLower) {
			background.setImage(ImageResolveService.getInstance().getImage(KEYBOARD_BACKGROUND_LOWER_PNG));
		} else {
			background.setImage(ImageResolveService.getInstance().getImage(KEYBOARD_BACKGROUND_UPPER_PNG));
		}
	}

	// Looks up the key's ImageView field by name and loads its matching image
	private ImageView getImageView(String key) {
		String fieldName;
		try {
			// The key is lowercased and then mapped, so "SHIFT" becomes "shift" and then the field
			// "_shift".
			fieldName = getSpecialImages(key.toLowerCase());
			// Only fields declared in this class are searched.
			Field field = U64KeyboardController.class.getDeclaredField(fieldName);
			ImageView foo = (ImageView) field.get(this);
			// The overlay image is reloaded from keyboard/<field>.png on each lookup.
			foo.setImage(ImageResolveService.getInstance().getImage("keyboard/" + fieldName + ".png"));
			return foo;
		} catch (Exception e) {
			// Any failure, such as a null key, an unknown field name or a field that is not an
			// ImageView, returns null, and every caller skips a null.
			return null;
		}
	}

	/**
	 * Maps key names, including shifted characters, to overlay field names, for example "!" to
	 * "_1" and "f2" to "_f1". The match is case-sensitive, so callers pass lowercase names. Paired
	 * keys share one overlay: f1/f2, f3/f4, f5/f6, f7/f8, up/down and left/right.
	 */
	private String getSpecialImages(String key) {
		switch (key) {
		case "1", "!": return "_1";
		case "2", "\"": return "_2";
		case "3", "#": return "_3";
		case "4", "digit4": return "_4";
		case "5", "%": return "_5";
		case "6", "&": return "_6";
		case "7", "'": return "_7";
		case "8", "(": return "_8";
		case "9", ")": return "_9";
		case "0": return "_0";
		case "+": return "_plus";
		case "-": return "_minus";
		case "=", "digit0": return "_equals";
		case "$": return "_dollar";
		case "escape": return "_escape";
		case "f1": return "_f1";
		case "f2": return "_f1";
		case "f3": return "_f3";
		case "f4": return "_f3";
		case "f5": return "_f5";
		case "f6": return "_f5";
		case "f7": return "_f7";
		case "f8": return "_f7";
		case "f12": return "_clr";
		case " ": return "_space";
		case "back_space": return "_backspace";
		case "up": return "_crsrupdown";
		case "down": return "_crsrupdown";
		case "left": return "_crsrleftright";
		case "right": return "_crsrleftright";
		case "shift": return "_shift";
		case "control": return "_control";
		case "enter": return "_enter";
		case "comma": return "_comma";
		case ".": return "_dot";
		case "/": return "_slash";
		case "back_slash": return "_star";
		case ":": return "_colon";
		case ";": return "_semicolon";
		case "@": return "_at";
		case "capslock": return "_capslock";
		case "close_bracket": return "_arrowup";
		case "runstop": return "_runstop";
		default: {
			// An unmapped name is returned unchanged. Letters and names already in field form,
			// such as "_enter", match a field directly, and other names fail the later field
			// lookup.
			return key;
		}
		}
	}
}
