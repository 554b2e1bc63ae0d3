/*
 * Static JavaFX helpers for the application's windows, covering dialogs, scene styling, file
 * choosers and many small per-node setters. Dialogs take two steps: noShowDialog loads the FXML
 * named in a DialogProperties into a new owned Stage, builds or receives the controller, gives it
 * the stage and calls a matching init method by reflection. showDialog then either shows that
 * stage and places it (centred on the primary stage, or at a stored location and size), or skips
 * showing and runs the close callback. Most setters accept varargs and skip null entries, so
 * callers can pass optional nodes. Themes come from UserService, and chooser folders are
 * remembered through SettingsService.
 */
package se.draletro.assembly64.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.glassfish.jersey.internal.util.Producer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.fx.NullWindowOwner;
import se.draletro.assembly64.fx.ParentAware;
import se.draletro.assembly64.fx.Theme;
import se.draletro.assembly64.fx.WindowOwnerRegistry;
import se.draletro.assembly64.fx.images.ImageResolveService;
import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.BaseTabGuiController;
import se.draletro.assembly64.model.CancelableTask;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.model.exception.Assembly64Exception;
import se.draletro.assembly64.model.exception.ErrorCode;
import se.draletro.assembly64.service.AvatarImageService;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.PlatformInfoService;
import se.draletro.assembly64.service.ScreenLocationService;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.service.UserService;

public class GuiUtils2 {

  private final static Logger logger = LoggerFactory.getLogger(GuiUtils2.class);

  /**
   * Stylesheet URLs are resolved once, when the class loads, from resources beside
   * NullWindowOwner; styleScene2 adds them to scenes.
   */
  public static String TRANSP_THEME = NullWindowOwner.class.getResource("css-tabbuttons-transp.css").toExternalForm();
  public static String DARK_THEME = NullWindowOwner.class.getResource("css-tabbuttons-dark.css").toExternalForm();
  public static String LIGHT_THEME = NullWindowOwner.class.getResource("css-tabbuttons-dark.css").toExternalForm();


  /**
   * Only on Windows does the stage get an icon, read as a resource relative to the class of the
   * "applicationController" object in GlobalRepoService.
   */
  public static void attachIconToStage(Stage stage) {
    if (SystemUtils.IS_OS_WINDOWS) {
      stage.getIcons().add(new Image(
          GlobalRepoService.getInstance().get("applicationController")
              .getClass()
              .getResourceAsStream("images/assembly64-ly.png")));
    }

  }

  public static void clearContextMenu(ContextMenu contextMenu) {
    if (contextMenu != null) {
      contextMenu.getItems().clear();
    }
  }

  public static <T extends BaseGuiController> T showProgressBar(CancelableTask cancelTask,
      Integer items, String text, String finishedText) {
    return showProgressBar(cancelTask, items, null, text, finishedText);
  }

  /**
   * The progress dialog is bare, centred and modal to the primary stage, and its five params are
   * handed to the controller's init in this order: items, cancelTask, path, text, finishedText.
   */
  public static <T extends BaseGuiController> T showProgressBar(CancelableTask cancelTask,
      Integer items, String path, String text, String finishedText) {
    return showDialog(
        DialogProperties.newBuilder("progressbardialog-view.fxml")
            .title("Progress")
                .bare()
                .center()
                .modal(GlobalRepoService.getInstance().getPrimaryStage()).params(items, cancelTask, path, text, finishedText)
                .build());
  }

  public static void hide(Node... nodes) {
    Arrays.stream(nodes)
        .filter(Objects::nonNull)
        .forEach(item -> item.setVisible(false));

  }

  public static void show(Node... nodes) {
    Arrays.stream(nodes)
        .filter(Objects::nonNull)
        .forEach(item -> item.setVisible(true));

  }

  /**
   * Shows the image unconditionally, because the condition always returns true.
   */
  public static void setImage(ImageView imageView, String path) {
    setImage(imageView, path, () -> true);
  }

  /**
   * Loads the image, then makes the view visible again and moves it to the given layout position.
   */
  public static void setImage(ImageView imageView, String path, double x, double y) {
    setImage(imageView, path);
    show(imageView, x, y);
  }

  /**
   * If imageView is null, nothing happens and the condition is never called. Otherwise a true
   * condition loads the image through ImageResolveService and shows the view, and a false one only
   * hides it and keeps the old image.
   */
  public static void setImage(ImageView imageView, String path, Producer<Boolean> condition) {
    if (imageView != null) {
      if (condition.call()) {
        imageView.setImage(ImageResolveService.getInstance().getImage(path));
        imageView.setVisible(true);
      } else {
        imageView.setVisible(false);
      }
    }
  }

  public static void show(Node node, double x, double y) {
    if (node != null) {
      node.setVisible(true);
      node.setLayoutX(x);
      node.setLayoutY(y);
    }
  }



  /**
   * Sets all non-null nodes to the same visibility, for callers that compute the state instead of
   * choosing show or hide.
   */
  public static void visible(boolean visible, Node... nodes) {
    Arrays.stream(nodes)
        .filter(Objects::nonNull)
        .forEach(item -> item.setVisible(visible));
  }

  public static void editable(boolean editable, TextInputControl... nodes) {
    Arrays.stream(nodes)
        .filter(Objects::nonNull)
        .forEach(item -> item.setEditable(editable));
  }

  public static void disable(Node... nodes) {
    Arrays.stream(nodes)
        .filter(Objects::nonNull)
        .forEach(item -> item.setDisable(true));

  }

  public static void enable(Node... nodes) {
    Arrays.stream(nodes)
        .filter(Objects::nonNull)
        .forEach(item -> item.setDisable(false));

  }

  public static void blank(Label... labels) {
    Arrays.stream(labels)
        .filter(Objects::nonNull)
        .forEach(label -> label.setText(""));
  }

  /**
   * The labels are cleared only when the condition returns true; when it returns false, they keep
   * their text.
   */
  public static void blank(Producer<Boolean> condition, Label... labels) {
    if (condition.call()) {
      Arrays.stream(labels)
          .filter(Objects::nonNull)
          .forEach(label -> label.setText(""));
    }
  }

  /**
   * Unlike the vararg show and hide, a null node is passed on to them and then dropped by their
   * null filter.
   */
  public static void show(Node node, Producer<Boolean> condition) {
    if (condition.call()) {
      show(node);
    } else {
      hide(node);
    }
  }

  /**
   * The text is set whether the label ends up visible or hidden.
   */
  public static void safeSetLabel(Label label, boolean visible, String textIfVisible) {
    if (label != null) {
      visible(visible, label);
      label.setText(textIfVisible);
    }
  }

  public static void setText(String value, TextField... textFields) {
    Arrays.stream(textFields)
        .filter(Objects::nonNull)
        .forEach(item -> item.setText(value));

  }

  public static void setFont(Font font, Label... labels) {
    Arrays.stream(labels).filter(Objects::nonNull).forEach(item -> item.setFont(font));
  }

  /**
   * Unlike the vararg setFont, this overload does not check the label for null.
   */
  public static void setFont(int size, Label label) {
    label.setFont(Font.font("Arial", FontWeight.EXTRA_BOLD, size));
  }

  public static void setText(String value, Label... labels) {
    Arrays.stream(labels)
        .filter(Objects::nonNull)
        .forEach(item -> item.setText(value));
  }



  /**
   * When the condition is false, the labels are neither changed nor hidden.
   */
  public static void setTextAndShow(Producer<Boolean> condition, String value, Label... textFields) {
    if (condition.call()) {
      Arrays.stream(textFields)
          .filter(Objects::nonNull)
          .forEach(item -> {
            item.setText(value);
            item.setVisible(true);
          });
    }
  }


  public static void setTextAndShow(Producer<Boolean> condition, String value, TextField... textFields) {
    if (condition.call()) {
      Arrays.stream(textFields)
          .filter(Objects::nonNull)
          .forEach(item -> {
            item.setText(value);
            item.setVisible(true);
          });
    }
  }


  public static void setTextAndShow(String value, Label... textFields) {
    Arrays.stream(textFields)
        .filter(Objects::nonNull)
        .forEach(item -> {
          item.setText(value);
          item.setVisible(true);
        });
  }


  public static void setTextAndShow(String value, TextField... textFields) {
    Arrays.stream(textFields)
        .filter(Objects::nonNull)
        .forEach(item -> {
          item.setText(value);
          item.setVisible(true);
        });
  }

  public static void setAvatar(ImageView imgView, int size) {
    setAvatar(imgView, size, UserService.getInstance().getUser().getId());
  }

  /**
   * Reads the avatar file for the id into an Image and scales the view to size by size. It then
   * clips the view to a circle of radius size/2, which uses integer division (size 45 gives a
   * centre and radius of 22). Any failure, such as a missing file, is printed and the view is left
   * unchanged.
   */
  public static void setAvatar(ImageView imgView, int size, Long id) {
    try {
      Image img;
      // The try-with-resources closes the file stream once the Image has been built from it.
      try (InputStream in = FileUtils.openInputStream(AvatarImageService.getInstance().getImageAsFile(id))) {
        img = new Image(in);
      }
      imgView.setImage(img);
      imgView.setFitWidth(size);
      imgView.setFitHeight(size);
      Circle circle = new Circle(size / 2, size / 2, size / 2);
      imgView.setClip(circle);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds the dialog through noShowDialog and returns its controller in both branches. When the
   * controller reports isShowCancelled, the stage is never shown: only one close callback runs,
   * the controller-taking callback in preference to the Runnable.
   */
  public static <T extends BaseGuiController> T showDialog(DialogProperties dialogProps) throws RuntimeException {
    T noShowDialog = noShowDialog(dialogProps);
    if (!noShowDialog.isShowCancelled()) {
      try {
        // The controller gets the close callback and the skip-on-window-close flag only when a
        // controller-taking callback was given; a Runnable-only callback is not passed on here.
        if (dialogProps.getOnCloseCallback() != null) {
          noShowDialog.setSkipCallbackOnWindowClose(dialogProps.isSkipCallbackOnWindowClose());
          noShowDialog.setOnCloseCallback(dialogProps.getOnCloseCallback());
        }
        Stage stage = noShowDialog.getStage();
        // Placement must run after the stage is shown, because centring uses the stage's own width
        // and height. Example: primary x 100, width 800, dialog width 400 gives 100 + 400 - 200 =
        // 300.
        Runnable placement = () -> {
          if (dialogProps.isCenter()) {
            Stage primaryStage = GlobalRepoService.getInstance().getPrimaryStage();
            double xPos = primaryStage.getX() + (primaryStage.getWidth() / 2) - (stage.getWidth() / 2);
            double yPos = primaryStage.getY() + (primaryStage.getHeight() / 2) - (stage.getHeight() / 2);
            stage.setX(xPos);
            stage.setY(yPos);
          } else {
            // Saved positions are keyed by the FXML name plus the controller's instance suffix.
            // Size is keyed with an extra "_size" part, and a coordinate of -1 means no stored
            // value, so that pair is ignored.
            String suffix = noShowDialog.getComponentInstanceSuffix();
            Pair<Double, Double> componentLocation =
                ScreenLocationService.getInstance().getComponentLocation(dialogProps.getFxml() + suffix);
            // For the location pair, left is used as X and right as Y; for the size pair below,
            // key is the width and value is the height.
            if (componentLocation.getRight() != -1 && componentLocation.getLeft() != -1) {
              stage.setX(componentLocation.getLeft());
              stage.setY(componentLocation.getRight());
            }
            Pair<Double, Double> xySize =
                ScreenLocationService.getInstance()
                    .getComponentLocation(dialogProps.getFxml() + "_size" + suffix, true);
            if (xySize.getValue() != -1 && xySize.getKey() != -1) {
              stage.setWidth(xySize.getKey());
              stage.setHeight(xySize.getValue());
            }
          }
        };
        // On OSX, a dialog whose properties ask for isTmpOsxHalt is shown with showAndWait even
        // when showAndWait was not requested.
        if (dialogProps.isShowAndWait() || (PlatformInfoService.getInstance().isOSX() && dialogProps.isTmpOsxHalt())) {
          // showAndWait returns only after the stage is hidden, so the placement runs from the
          // shown event in this branch.
          stage.addEventHandler(WindowEvent.WINDOW_SHOWN, event -> placement.run());
          stage.showAndWait();
        } else {
          stage.show();
          placement.run();
        }

      } catch (Exception e) {
        // Rethrows as is; being unchecked, it reaches the caller unchanged.
        throw e;
      }

    } else {
      if (dialogProps.getOnCloseCallback() != null) {
        dialogProps.getOnCloseCallback().execute(noShowDialog);
      } else if (dialogProps.getOnCloseCallbackRunnable() != null) {
        dialogProps.getOnCloseCallbackRunnable().run();
      }
    }
    return noShowDialog;
  }


  /**
   * Replaces all stylesheets on the scene with the single stylesheet chosen by the user's current
   * theme.
   */
  public static void styleScene2(Scene scene) {
    scene.getStylesheets().clear();
    if (UserService.getInstance().getTheme() == Theme.DARK) {
      scene.getStylesheets().add(DARK_THEME);
    } else {
      scene.getStylesheets().add(LIGHT_THEME);
    }
  }

  /**
   * The transparent stylesheet is added after the theme stylesheet, so on equal selectors its
   * rules win.
   */
  public static void styleScene2(Scene scene, boolean transperent) {
    scene.getStylesheets().clear();
    if (UserService.getInstance().getTheme() == Theme.DARK) {
      scene.getStylesheets().add(DARK_THEME);
    } else {
      scene.getStylesheets().add(LIGHT_THEME);
    }
    if (transperent) {
      scene.getStylesheets().add(TRANSP_THEME);
    }
  }

  public static Pair<Parent, Object> loadFXML(Class controllerPrototype) {
    return loadFXML(controllerPrototype, controllerPrototype.getSimpleName());
  }

    /**
     * Derives the FXML resource from the name: "LoginController" becomes "login-view.fxml", looked
     * up next to the given class. The scene is created only so that the root is styled; the caller
     * receives the root and the controller.
     */
    public static Pair<Parent, Object> loadFXML(Class controllerPrototype, String name) {
        URL resource = controllerPrototype.getResource(StringUtils.removeEnd(name, "Controller").toLowerCase() + "-view.fxml");

        FXMLLoader loader = new FXMLLoader(resource);

        try {

            Parent node = loader.load();
            Scene scene = new Scene(node);
            GuiUtils2.styleScene2(scene);
            Object controller = loader.getController();

            // A controller that implements ParentAware is told which root node it belongs to.
            if (controller instanceof ParentAware) {
                ((ParentAware) controller).setParent(node);
            }

            return Pair.of(node, controller);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }



  /**
   * Loads the FXML into a new stage without showing it and prepares the controller. Any failure,
   * whether loading, construction or init, is wrapped in a RuntimeException.
   */
  public static <T extends BaseGuiController> T noShowDialog(DialogProperties dialogProps)
      throws RuntimeException {

    try {

      final Stage stage = new Stage();
      attachIconToStage(stage);
      if (dialogProps.isModal()) {
        stage.initModality(Modality.WINDOW_MODAL);
      } else {
        stage.initModality(Modality.NONE);
      }

      if (dialogProps.isBare()) {
        stage.initStyle(StageStyle.UNDECORATED);
      }

      // Without an explicit owner, the stage is owned by whatever WindowOwnerRegistry supplies;
      // initOwner must come before the stage is shown.
      if (dialogProps.getOwner() != null) {
        stage.initOwner(dialogProps.getOwner());
      } else {
        stage.initOwner(WindowOwnerRegistry.getOwner());
      }

      FXMLLoader loader = new FXMLLoader(
          Support.resolveApplicationController().getClass().getResource(dialogProps.getFxml()));
      // A ready-made controller takes precedence; the constructor-args factory below is installed
      // only when no controller was given.
      if (dialogProps.getController() != null) {
        loader.setController(dialogProps.getController());
      }


      // Set by the factory once it has passed the stage to the constructor, so that setStage is
      // not called a second time below.
      AtomicBoolean stageSetViaController = new AtomicBoolean(false);
      if (dialogProps.getController() == null && dialogProps.getConstructorArgs() != null) { // in this
                                                                                                  // case we
                                                                                             // need a
                                                                                             // controller
                                                                                             // factory

        loader.setControllerFactory(controllerClass -> {
          try {
          /*
              We need to append some constructor arguments.
              The first argument in that list must be the stage the controller will run
              in. We will use the one we just created.
              After that we append all other arguments to this list.
              Based on the new list we resolve the correct constructor and pass in this list
              after mapping to an array.
           */
            Object[] args = new Object[dialogProps.getConstructorArgs().length + 1];
            // Shifts the caller's arguments one slot right to leave index 0 for the stage:
            // constructor args {a, b} become {stage, a, b}.
            for (int i = 1; i <= dialogProps.getConstructorArgs().length; i++) {
              args[i] = dialogProps.getConstructorArgs()[i - 1];
            }
            args[0] = stage;

            Object constructor = ClassUtils.resolveConstructor(controllerClass, args).newInstance(args);
            stageSetViaController.set(true);
            return constructor;
          } catch (InstantiationException | IllegalAccessException | InvocationTargetException ex) {
            ex.printStackTrace();
            throw new Assembly64Exception(ErrorCode.RUNTIME_ERROR, ex);
          }
        });
      }
      final Parent root = loader.load();

        Scene scene = new Scene(root);
        stage.setResizable(dialogProps.isResizeable());
        styleScene2(scene, dialogProps.isTransparent());

      stage.setScene(scene);
      stage.setTitle(dialogProps.getTitle());
      final T controller = loader.getController();

      // The loaded controller is cast to T without a check, so the FXML's controller must extend
      // BaseGuiController or the cast fails here.
      controller.setFxmlName(dialogProps.getFxml());

      if (!stageSetViaController.get()) {
        controller.setStage(stage);
      }


      // Picks the first public init method whose parameter count equals the number of params and
      // whose every param passes examine. Null params mean an init with no arguments; if no
      // candidate matches, init is skipped with only a warning.
      if (ClassUtils.hasMethod(controller.getClass(), "init")) {

        Optional<Method> m = Arrays.stream(
                controller.getClass().getMethods()) // fetch all methods
            .filter(method -> method.getName().equals("init"))
            .filter(item -> {
              Class<?>[] parameterTypes = item.getParameterTypes();
              if (parameterTypes.length != (dialogProps.getParams() == null ? 0
                  : dialogProps.getParams().length)) {
                return false;
              }

              for (int i = 0; i < parameterTypes.length; i++) {
                if (!examine(dialogProps.getParams()[i], parameterTypes[i])) {
                  return false;
                }
              }
              return true;
            })
            .findFirst();
        if (m.isPresent()) {
          m.get().invoke(controller, dialogProps.getParams());
        } else {
          logger.warn("Unable to run init method");
        }
      }
      return controller;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Decides whether one argument can be passed to a parameter type. Null matches any type, and so
   * does any object whose class name contains "$$Lambda", whatever the parameter type. Otherwise
   * the argument's class must be assignable to the type, so a boxed Integer does not match a
   * primitive int parameter.
   */
  private static boolean examine(Object callingObject, Class matchedAgainst) {
    if (callingObject == null) {
      return true;
    }
    if (callingObject != null && callingObject.getClass().getName().contains("$$Lambda")) {
      return true;
    }
    if (matchedAgainst.isAssignableFrom(callingObject.getClass())) {
      return true;
    }
    return false;
  }


  /**
   * Loads the given fxml, attaches its controller to a new stage and calls the controller's
   * first init method with the given params.
   *
   * @return the controller of the loaded fxml
   */
  public static <T extends BaseTabGuiController> T initFxml(String fxml, Object... params)
      throws RuntimeException {
    try {
      Stage stage = new Stage();

      FXMLLoader loader = new FXMLLoader(
          Support.resolveMain().getClass().getResource(fxml));
      final Parent root = loader.load();
      Scene scene = new Scene(root);
      final T controller = loader.getController();
      controller.setMainScene((Scene) GlobalRepoService.getInstance()
          .get("mainScene"));
      controller.setFxmlName(fxml);
      controller.setRoot(root);
      controller.setStage(stage);
      stage.setScene(scene);
      styleScene2(scene);
      Optional<Method> m = Arrays.stream(controller.getClass().getMethods())
          .filter(method -> method.getName().equals("init"))
          .findFirst();
      if (m.isPresent()) {
        m.get().invoke(controller, params);
      }
      return controller;
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  /**
   * Opens the chooser in the folder last stored under localDbStorageKey if it still exists and is
   * a directory. After a pick it stores the chosen file's parent folder under that key. Returns
   * null when the user cancels.
   */
  public static File fileChooser(Stage stage, String title, String localDbStorageKey,
      FileChooser.ExtensionFilter... filters) {
    FileChooser fileChooser = new FileChooser();
    fileChooser.setTitle(title);
    if (filters != null) {
      fileChooser.getExtensionFilters().addAll(filters);
    }
    String viewimagelastlocation = SettingsService.getInstance().getSetting(localDbStorageKey);

    if (viewimagelastlocation != null) {
      File location = new File(viewimagelastlocation);
      if (location.exists() && location.isDirectory()) {
        fileChooser.setInitialDirectory(location);
      }
    }
    File file = fileChooser.showOpenDialog(stage);
    if (file != null) {
      SettingsService.getInstance()
          .addSetting(localDbStorageKey, file.getParentFile().getAbsolutePath());
      return file;
    }

    return null;
  }

  /**
   * Same folder memory as fileChooser, but shows a save dialog, so the returned file may not exist
   * yet.
   */
  public static File fileChooserSaveFile(Stage stage, String title, String localDbStorageKey,
      FileChooser.ExtensionFilter... filters) {
    FileChooser fileChooser = new FileChooser();
    fileChooser.setTitle(title);
    if (filters != null) {
      fileChooser.getExtensionFilters().addAll(filters);
    }
    String viewimagelastlocation = SettingsService.getInstance().getSetting(localDbStorageKey);

    if (viewimagelastlocation != null) {
      File location = new File(viewimagelastlocation);
      if (location.exists() && location.isDirectory()) {
        fileChooser.setInitialDirectory(location);
      }
    }
    File file = fileChooser.showSaveDialog(stage);
    if (file != null) {
      SettingsService.getInstance()
          .addSetting(localDbStorageKey, file.getParentFile().getAbsolutePath());
      return file;
    }

    return null;
  }

  public static File dirChooser(Stage stage, String title) {
    return dirChooser(stage, title, null);
  }

  /**
   * Stores the folder under storageKey with "_utf8" appended, holding an encoded string produced
   * by Support. That string is decoded again when the chooser opens.
   */
  public static File dirChooser(Stage stage, String title, String storageKey) {
    String localDbStorageKey = storageKey + "_utf8";

    DirectoryChooser fileChooser = new DirectoryChooser();
    String viewimagelastlocationUtf8ByteString =
        SettingsService.getInstance().getSetting(localDbStorageKey);
    if (viewimagelastlocationUtf8ByteString != null) {
      File location = new File(
          Support.decodeUtf8BytesStringToString(viewimagelastlocationUtf8ByteString));
      if (location.exists() && location.isDirectory()) {
        fileChooser.setInitialDirectory(location);
      }
    }
    File file = fileChooser.showDialog(stage);
    if (file != null && localDbStorageKey != null) {
      SettingsService.getInstance().addSetting(localDbStorageKey,
          Support.encodeToUtf8BytesString(file.getAbsolutePath()));
      return file;
    }
    if (file != null) {
      return file;
    }

    return null;
  }


  /**
   * Fires a synthetic mouse-pressed event at (0,0), with the primary button down and click count
   * 1, at the table before selecting row 0. Any exception from the selection is rethrown wrapped.
   */
  public static void selectFirstInList(TableView<?> table) {
    MouseEvent event =
        new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, null, 1,
            false, false, false, false, true, false, false, false, false,
            false, null);
    Event.fireEvent(table, event);
    try {
      table.getSelectionModel().select(0);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static void addTextLimiter(final TextField tf, final int maxLength) {
    addTextLimiter(tf, maxLength, false);
  }

  public static void addTextLimiter(final TextField tf, final int maxLength, boolean numericOnly) {
    // Setting the text inside the listener fires it again. The nested call sees text that is
    // already trimmed and changes nothing more, so the recursion stops. A cleared (null) text is
    // left alone.
    tf.textProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(final ObservableValue<? extends String> ov, final String oldValue,
          final String newValue) {
        if (newValue == null) {
          return;
        }

        // Digits are filtered before the length check: "12a345" with maxLength 4 becomes "12345"
        // and then "1234".
        if (numericOnly) {
          tf.setText(tf.getText().replaceAll("[^\\d]", ""));
        }

        if (tf.getText().length() > maxLength) {
          String s = tf.getText().substring(0, maxLength);
          tf.setText(s);
        }
      }
    });
  }

  /**
   * One value fixes the column's width: min, max and pref are all set to it.
   */
  public static void colWidth(TableColumnBase node, double minWidth) {
    GuiUtils2.colWidth(node, minWidth, minWidth, minWidth);
  }

  /**
   * With two values, the preferred width is the maximum width.
   */
  public static void colWidth(TableColumnBase node, double minWidth, double maxWidth) {
    GuiUtils2.colWidth(node, minWidth, maxWidth, maxWidth);
  }

  public static void colWidth(TableColumnBase node, double minWidth, double maxWidth, double prefWidth) {
    node.setMinWidth(minWidth);
    node.setMaxWidth(maxWidth);
    node.setPrefWidth(prefWidth);
  }

  /**
   * The height and width overloads follow the same rule as colWidth: one value fixes the size, and
   * with two the preferred size equals the maximum.
   */
  public static void height(Region node, double minHeight) {
    GuiUtils2.widthOrHeight(node, minHeight, minHeight, minHeight, false);
  }

  public static void height(Region node, double minHeight, double maxHeight) {
    GuiUtils2.widthOrHeight(node, minHeight, maxHeight, maxHeight, false);
  }

  public static void height(Region node, double minHeight, double maxHeight, double prefHeight) {
    GuiUtils2.widthOrHeight(node, minHeight, maxHeight, prefHeight, false);
  }

  public static void width(Region node, double minWidth) {
    GuiUtils2.widthOrHeight(node, minWidth, minWidth, minWidth, true);
  }

  public static void width(Region node, double minWidth, double maxWidth) {
    GuiUtils2.widthOrHeight(node, minWidth, maxWidth, maxWidth, true);
  }

  public static void width(Region node, double minWidth, double maxWidth, double prefWidth) {
    GuiUtils2.widthOrHeight(node, minWidth, maxWidth, prefWidth, true);
  }

  /**
   * Sets min, then pref, then max, on the axis chosen by the flag.
   */
  private static void widthOrHeight(Region node, double minWidthOrHeight, double maxWidthOrHeight,
      double prefWidthOrHeight, boolean width) {
    if (width) {
      node.setMinWidth(minWidthOrHeight);
      node.setPrefWidth(prefWidthOrHeight);
      node.setMaxWidth(maxWidthOrHeight);
    } else {
      node.setMinHeight(minWidthOrHeight);
      node.setPrefHeight(prefWidthOrHeight);
      node.setMaxHeight(maxWidthOrHeight);
    }
  }

  /**
   * A null producer counts as false, so the button is disabled.
   */
  public static void toggleButton(ImageView button, String imageName, Producer<Boolean> visible) {
    if (visible != null && visible.call()) {
      enableButton(button, imageName);
    } else {
      disableButton(button, imageName);
    }
  }

  /**
   * Uses the themed image named imageName + "-inactive.png"; enableButton uses imageName + ".png"
   * and enableButtonGif uses ".gif".
   */
  public static void disableButton(ImageView button, String imageName) {
    if (button != null) {
      button.setDisable(true);
      button.setImage(
          ImageResolveService.getInstance().getThemedImage(imageName + "-inactive.png"));
    }
  }

  /**
   * Unlike enableButton, this also makes the button visible.
   */
  public static void enableButtonGif(ImageView button, String imageName) {
    if (button != null) {
      button.setVisible(true);
      button.setDisable(false);
      button.setImage(ImageResolveService.getInstance().getThemedImage(imageName + ".gif"));
    }
  }

  public static void enableButton(ImageView button, String imageName) {
    if (button != null) {
      button.setDisable(false);
      button.setImage(
          ImageResolveService.getInstance().getThemedImage(imageName + ".png"));
    }
  }

  public static int presetScrollPosition(int track) {
    return presetScrollPosition(track, 3);
  }

  /**
   * Returns the index to scroll to so that the target row appears stopBefore rows below the top,
   * never below 0: track 10 with 3 gives 7, and track 2 gives 0.
   */
  public static int presetScrollPosition(int track, int stopBefore) {
    int scrollTo = track - stopBefore;
    if (scrollTo < 0) {
      scrollTo = 0;
    }
    return scrollTo;
  }
}
