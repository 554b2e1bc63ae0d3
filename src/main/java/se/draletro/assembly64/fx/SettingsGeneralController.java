/*
 * Edits general account and app preferences and the user's avatar, and stores them when save()
 * runs. init() must run first: it fetches the service singletons the other methods use and fills
 * every control from stored values. The avatar is handled in two layers. img keeps the full
 * picture, and avatarImageView shows square crops of it. selectAvatar shows the top-left square.
 * The slider and drag handlers re-crop through resize and moveImage, using the shared xOffset and
 * yOffset. save() writes whatever the view shows at that moment to a file and uploads it.
 */
package se.draletro.assembly64.fx;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.FlashNotificationSupport;
import se.draletro.assembly64.Scheduler;
import se.draletro.assembly64.Support;
import se.draletro.assembly64.model.BaseTabGuiController;
import se.draletro.assembly64.model.Settings;
import se.draletro.assembly64.service.AvatarImageService;
import se.draletro.assembly64.service.ComponentSettingService;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.NewlyAddedArtifactEntryService;
import se.draletro.assembly64.service.PathService;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.service.UserService;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.GuiUtils2;

public class SettingsGeneralController extends BaseTabGuiController {

    /**
     * Key prefix for stored window positions; __resetWindowLocations deletes every setting whose
     * key starts with it.
     */
    public static final String WINDOWLOCATION_PREFIX = "windowlocation_";

    private Logger LOGGER = LoggerFactory.getLogger(SettingsGeneralController.class);

    @FXML
    private CheckBox stanActiveCheckbox;

    @FXML
    private CheckBox broadcastLogin;

    @FXML
    private CheckBox anonymous;

    @FXML
    private ChoiceBox<String> workers;

    @FXML
    private ChoiceBox<String> newContent;

    @FXML
    private ChoiceBox<String> countries;

    @FXML
    private TextField configDir;

    @FXML
    private TextField username;

    @FXML
    private ChoiceBox<Support.EXTRACT_STYLE> extractStrategy;

    @FXML
    private CheckBox convertToD64;

    @FXML
    private CheckBox preserverAlwaysLaunchInEmulator;

    @FXML
    private ImageView openDotsImage;

    @FXML
    private ImageView avatarImageView;

    @FXML
    private Slider photoSizeSlider;

    /**
     * Worker selection index read in init; save writes the setting and reinitialises the scheduler
     * only when the selection differs from it.
     */
    private int initialWorkers;
    private SettingsService localDb;
    private UserService userService;
    private PathService pathService;
    private ComponentSettingService componentSettingService;
    /**
     * Full-size avatar as loaded from disk; the view shows crops of it, and resize and moveImage
     * read their pixels from it.
     */
    private Image img;
    /**
     * Lower-cased extension of the picked file, used both as the ImageIO format name and in the
     * stored and uploaded file name.
     */
    private String imgExtension;
    /**
     * Set by a user file pick or by any slider move; save uploads the avatar only when it is true.
     */
    private boolean avatarChanged= false;
    private Theme initialTheme;

    /**
     * The stored value is a choice box index, so the worker count is one more, e.g. the default
     * index 1 gives 2.
     */
    public static int getWorkers() {
        return getWorkersIndex() + 1;
    }

    private Boolean themeChanged = Boolean.FALSE;

    /**
     * Reads the "instances" setting, falling back to 1 when it is absent.
     */
    private static int getWorkersIndex() {
        return SettingsService.getInstance().getSettingInteger("instances", 1);
    }

    /**
     * Writes the controls back through the services in sequence. The first exception stops the
     * remaining steps, shows an error dialog and logs the error, while steps already done stay
     * stored.
     */
    public void save() {

        try {

            // The settings object is changed in place and then persisted as a whole by
            // storeSettings.
            Settings settings = userService.getSettings();
            settings.setBroadcastLogin(broadcastLogin.isSelected());
            settings.setCountry((String) countries.getSelectionModel().getSelectedItem());
            settings.setName(username.getText());
            settings.setAnonymous(anonymous.isSelected());
            userService.storeSettings();
            componentSettingService.setExtractStyle((Support.EXTRACT_STYLE) extractStrategy.getSelectionModel().getSelectedItem());
            componentSettingService.setStanActive(stanActiveCheckbox.isSelected());
            // The emulator option is stored only for users with the "preserver" feature, matching
            // init, which hides the box otherwise.
            if(userService.hasFeature("preserver")) {
                componentSettingService.setPreserverAlwaysLaunchInEmulator(preserverAlwaysLaunchInEmulator.isSelected());
            }
            int tmp = workers.getSelectionModel().getSelectedIndex();
            if (tmp != initialWorkers) {
                localDb.addSetting("instances", String.valueOf(workers.getSelectionModel().getSelectedIndex()));
                Scheduler.reinitIfNotWorking();
            }

            componentSettingService.setConvertToD64(convertToD64.isSelected());
            // An empty selection or a non-numeric item makes valueOf throw, which ends in the
            // error dialog.
            setDaysContentIsMarkedAsNew(Integer.valueOf(newContent.getSelectionModel().getSelectedItem()));

            if(avatarChanged) {
                Image image = avatarImageView.getImage();
                // The folder string is joined to the file name with no separator added; the
                // written file is then read back so the exact bytes saved are uploaded.
                String avatarFolder = PathService.getInstance().getAvatarFolderAsString();
                File file = new File(avatarFolder + "avatar." + imgExtension);
                if(imgExtension.equals("jpg")) {
                    // JPEG has no alpha channel, so redraw onto an RGB image first
                    BufferedImage image2 = SwingFXUtils.fromFXImage(image, null);
                    BufferedImage imageRGB = new BufferedImage((int)image.getWidth(),(int) image.getHeight(), BufferedImage.TYPE_INT_RGB);
                    Graphics2D graphics = imageRGB.createGraphics();
                    graphics.drawImage(image2, 0, 0, null);
                    ImageIO.write(imageRGB, "jpg", file);
                    graphics.dispose();
                } else {
                    ImageIO.write(SwingFXUtils.fromFXImage(image, null), imgExtension, file);
                }
                userService.uploadAvatar(FileUtils.readFileToByteArray(file), "avatar." + imgExtension);
                // Other listeners get the "refresh_avatar" signal only after the upload call
                // returns.
                MessagingService.getInstance().sendSignal("refresh_avatar");
            }
            FlashNotificationSupport.flashNotificationTextOk("Settings were stored");

        } catch (Exception e) {
            GenericMessageDialogController.withErrorProps("Oops", "Unable to store settings").show();
            LOGGER.error("Unable to store settings", e);
        }
    }

    public void setDaysContentIsMarkedAsNew(Integer days) {
        localDb.addSetting("contentMarkedAsNew", days);
    }

    /**
     * The picker offers PNG and JPG filters. Equal start and drag points give moveImage a zero
     * offset, so the crop for the current slider value is applied around the centre of the
     * top-left square.
     */
    public void __openAvatar(MouseEvent event) {
        FileChooser.ExtensionFilter[] filters = new FileChooser.ExtensionFilter[]{new FileChooser.ExtensionFilter("PNG", "*.png"), new FileChooser.ExtensionFilter("JPG", "*.jpg")};
        File file = GuiUtils2.fileChooser(getStage2(), "Choose avatar", "avatar", filters);
        if (file != null) {
            selectAvatar(file, true);
            moveImage(img, 1, 1, 1, 1);
        }
    }

    public void selectAvatar(File avatarImage, boolean wasChanged) {
        // Files over 2,000,000 bytes are refused before reading, and this dialog shows whether or
        // not the user picked the file.
        if(avatarImage.length() > 2000000) {
            GenericMessageDialogController.withErrorProps("Oops", "Maxsize of 2mb exceeded, please pick another").show();
            return;
        }
        try {
            try (InputStream in = FileUtils.openInputStream(avatarImage)) {
                this.img = new Image(in);
            }
            this.imgExtension = FilenameUtils.getExtension(avatarImage.getName()).toLowerCase();
            // Shows the top-left square whose side is the shorter edge, e.g. 300x200 shows 200x200
            // from (0,0). Load errors are printed, and reported when the user picked the file.
            if(img.getWidth() > img.getHeight()) {
                PixelReader pixelReader = img.getPixelReader();
                WritableImage wImage = new WritableImage(pixelReader, 0, 0, (int) Math.round(img.getHeight()), (int) Math.round(img.getHeight()));
                avatarImageView.setImage(wImage);
            } else {
                PixelReader pixelReader = img.getPixelReader();
                WritableImage wImage = new WritableImage(pixelReader, 0, 0, (int) Math.round(img.getWidth()), (int) Math.round(img.getWidth()));
                avatarImageView.setImage(wImage);
            }
            // Loading the stored avatar from init passes false, so it does not count as a change
            // to upload.
            if(wasChanged) {
                this.avatarChanged = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if(wasChanged) {
                GenericMessageDialogController.withErrorProps("Oops", "Unable to load the selected avatar, please pick another").show();
            }
        }
    }

    /**
     * Top-left corner of the shown square inside img, in image pixels; set by the drag handler and
     * read by the press handler and by resize.
     */
    AtomicInteger xOffset = new AtomicInteger(0);
    AtomicInteger yOffset = new AtomicInteger(0);

    /**
     * Crops around the centre of the offset square for slider value val. weight is the shorter
     * edge over 128, and the crop side is (128 - val) * weight. For a 512x512 image weight is 4,
     * so with zero offset val 0 crops all 512 pixels from (0,0) and val 64 crops 256 pixels from
     * (128,128).
     */
    private void resize(Number val) {
        double tmp = 128-val.doubleValue();
        double weight = img.getWidth() < img.getHeight() ? img.getWidth() / 128 : img.getHeight() / 128;

        double centerXWithOffset = weight*64+xOffset.get();
        double centerYWithOffset = weight*64+yOffset.get();
        double cropSize = (tmp/2)*weight;
        PixelReader pixelReader = img.getPixelReader();
        WritableImage wImage = new WritableImage(pixelReader, (int)(centerXWithOffset-cropSize), (int)(centerYWithOffset-cropSize), (int)cropSize*2, (int)cropSize*2);
        avatarImageView.setImage(wImage);
    }

    /**
     * Turns a drag into a new offset and re-crops. The offset is the start minus the current
     * point, clamped to at least zero and to at most the image edge minus the square side (weight
     * * 128, the shorter edge). For a 600x400 image the side is 400, so offsetX stays within 0 to
     * 200 and offsetY is always 0. The crop then uses the slider value as in resize, and the
     * clamped offset is returned for the caller to store.
     */
    private Pair<Integer, Integer> moveImage(Image origImage, int startX, int startY, int dragX, int dragY) {
        double weight = origImage.getWidth() < origImage.getHeight() ? origImage.getWidth() / 128 : origImage.getHeight() / 128;
        double tmp = 128-photoSizeSlider.getValue();
        int offsetX = startX-dragX;
        int offsetY = startY-dragY;
        if(offsetX < 0) {
            offsetX = 0;
        }
        if(offsetY < 0) {
            offsetY = 0;
        }
        if(offsetY+(weight*128) >= origImage.getHeight()) {
            offsetY = (int)(img.getHeight()-(weight*128));
        }
        if(offsetX+(weight*128)>= origImage.getWidth()) {
            offsetX = (int)(img.getWidth()-(weight*128));
        }
        PixelReader pixelReader = origImage.getPixelReader();
        double size = weight*128;
        int centerX = (int)(offsetX+(size/2));
        int centerY = (int)(offsetY+(size/2));
        double cropSize = (tmp/2)*weight;
        WritableImage wImage = new WritableImage(pixelReader, (int)(centerX-cropSize), (int)(centerY-cropSize), (int)cropSize*2, (int)cropSize*2);
        avatarImageView.setImage(wImage);
        return Pair.of(offsetX, offsetY);
    }

    /**
     * Must run before the other methods, since it sets the service fields they use.
     */
    public void init() throws Exception {
        this.openDotsImage.toFront();
        this.componentSettingService = ComponentSettingService.getInstance();
        this.localDb = SettingsService.getInstance();
        this.userService = UserService.getInstance();
        this.pathService = PathService.getInstance();
        initialTheme = userService.getTheme();
        // Here the shown path gets a trailing slash if it lacks one.
        configDir.setText(StringUtils.appendIfMissing(PathService.getInstance().getCustomStorageLocation(), "/"));
        Support.addTextLimiter(username, 48);
        Settings settings = userService.getSettings();
        // countries.txt is split with the platform line separator, giving one country per line.
        String[] tkns = Support.readStringResourceFromFile("countries.txt", getClass()).split(System.getProperty("line.separator"));
        initialWorkers = getWorkersIndex();
        workers.getSelectionModel().clearAndSelect(initialWorkers);
        newContent.getSelectionModel().select(String.valueOf(NewlyAddedArtifactEntryService.getInstance().getDaysContentIsMarkedAsNew()));
        broadcastLogin.setSelected(settings.getBroadcastLogin());
        Arrays.stream(tkns).forEach(item -> countries.getItems().add(item));
        countries.getSelectionModel().select(settings.getCountry());
        username.setText(settings.getName());
        anonymous.setSelected(settings.getAnonymous());
        stanActiveCheckbox.setSelected(componentSettingService.isStanActive());
        convertToD64.setSelected(componentSettingService.getConvertToD64());

        if(userService.hasFeature("preserver")) {
            preserverAlwaysLaunchInEmulator.setVisible(true);
            preserverAlwaysLaunchInEmulator.setSelected(componentSettingService.getPreserverAlwaysLaunchInEmulator());
        } else {
            preserverAlwaysLaunchInEmulator.setVisible(false);
        }

        // Press and current drag positions, shared between the two mouse handlers below.
        AtomicInteger xPosStart = new AtomicInteger();
        AtomicInteger yPosStart = new AtomicInteger();
        AtomicInteger xPos = new AtomicInteger();
        AtomicInteger yPos = new AtomicInteger();
        // The task hands straight back to the FX thread. There the stored avatar is loaded without
        // counting as a change, and only then is the drag handler added, so img is loaded before
        // drags reach moveImage unless that load failed.
        ExecutorUtil.executeAsync(() -> {
            Platform.runLater(() -> {
                selectAvatar(AvatarImageService.getInstance().getImageAsFile(userService.getUser().getId()), false);
                avatarImageView.addEventHandler(MouseEvent.MOUSE_DRAGGED, evt -> {
                    xPos.set((int) evt.getX());
                    yPos.set((int) evt.getY());
                    Pair<Integer, Integer> offset = moveImage(img, xPosStart.get(), yPosStart.get(), xPos.get(), yPos.get());
                    xOffset.set(offset.getLeft());
                    yOffset.set(offset.getRight());
                });
            });
        });

        // Pressing records the point plus the current offset, so during a drag start minus current
        // is the old offset plus the distance moved back, e.g. offset 50, press at 100, drag to 90
        // gives 60.
        avatarImageView.addEventHandler(MouseEvent.MOUSE_PRESSED, evt -> {
            xPosStart.set((int) evt.getX() + xOffset.get());
            yPosStart.set((int) evt.getY() + yOffset.get());
        });

        // Every slider move re-crops and marks the avatar as changed, so it is uploaded on save.
        photoSizeSlider.valueProperty().addListener((ov, old_val, new_val) -> {
            resize((Number) new_val);
            avatarChanged = true;
        });

        // Items are added in the order the index selection below relies on; any style other than
        // ORIGINAL or UPPERCASE, null included, selects LOWERCASE.
        Support.EXTRACT_STYLE style = componentSettingService.getExtractStyle();
        extractStrategy.getItems().add(Support.EXTRACT_STYLE.ORIGINAL);
        extractStrategy.getItems().add(Support.EXTRACT_STYLE.UPPERCASE);
        extractStrategy.getItems().add(Support.EXTRACT_STYLE.LOWERCASE);
        if (style == Support.EXTRACT_STYLE.ORIGINAL) {
            extractStrategy.getSelectionModel().select(0);
        } else if (style == Support.EXTRACT_STYLE.UPPERCASE) {
            extractStrategy.getSelectionModel().select(1);
        } else {
            extractStrategy.getSelectionModel().select(2);
        }
    }

    public void __clearCache() {
        Support.clearCache();
    }

    public void __logout() {
        MessagingService.getInstance().publish("logout", "LOGOUTANDEXIT");
    }

    public void __resetWindowLocations() {
        SettingsService.getInstance().deleteSettingsWithPrefix(WINDOWLOCATION_PREFIX);
        FlashNotificationSupport.flashNotificationTextOk("Window locations was reset");
    }

    public void __setConfigDir() {
        // A cancelled chooser returns null and leaves the location unchanged; the text is shown as
        // the service returns it, without the slash init appends.
        File dir = GuiUtils2.dirChooser(GlobalRepoService.getInstance().getPrimaryStage(), "Select Directory");
        if(dir!= null) {
            pathService.setCustomStorageLocation(dir.getAbsolutePath());
            configDir.setText(pathService.getCustomStorageLocation());
        }
    }

    public void __resetConfigDir() {
        // Deletes the custom location and shows whatever location the service reports afterwards.
        pathService.deleteCustomConfig();
        configDir.setText(pathService.getCustomStorageLocation());
    }
}
