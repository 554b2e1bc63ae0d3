/*
 * Shows a borderless, transparent, modal walkthrough of up to 14 page images. It has a row of dot
 * indicators, a Next/Close button, and optional clickable images or text links drawn over each
 * page. The static openGuide overloads close any guide they opened before and open a new dialog
 * only while the visited key has no local setting; a null key always opens it. init centres and
 * hides the dots and shows page 1, and __next moves forward by looking up the matching dot field
 * and __viewImageN method by name. Every page change rebuilds the link overlays through
 * setStateOfNext, and closing writes the visited key to the same settings service that openGuide
 * checks.
 */
package se.draletro.assembly64.fx;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javafx.application.Application;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.glassfish.jersey.internal.util.Producer;

import se.draletro.assembly64.fx.images.ImageResolveService;
import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.model.GuideLink;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.GuiUtils2;

public class GenericGuideController extends BaseGuiController {
    public static final String NEXT = "Next";
    public static final String CLOSE = "Close";

    /**
     * Value stored under the guide's visited key when the dialog closes.
     */
    public static final String VISITED = "visited";

    /**
     * Holds the last dialog opened by openGuide, so the next call can close it before opening
     * another.
     */
    private static BaseGuiController currentInstance;

    @FXML
    private Button next;
    @FXML
    private ImageView bg;
    @FXML
    private ImageView dot1;
    @FXML
    private ImageView dot2;
    @FXML
    private ImageView dot3;
    @FXML
    private ImageView dot4;
    @FXML
    private ImageView dot5;
    @FXML
    private ImageView dot6;
    @FXML
    private ImageView dot7;
    @FXML
    private ImageView dot8;
    @FXML
    private ImageView dot9;
    @FXML
    private ImageView dot10;
    @FXML
    private ImageView dot11;
    @FXML
    private ImageView dot12;
    @FXML
    private ImageView dot13;
    @FXML
    private ImageView dot14;
    @FXML
    private Pane pane;

    /**
     * 1-based number of the page on screen, matching the dot field and __viewImage method suffix.
     */
    private int view;
    private List<Image> images;
    private List<GuideLink> links;
    /**
     * Overlay nodes added for the current page, kept so they can be taken out of the pane on the
     * next page change.
     */
    private List<Node> addedLinks;

    /**
     * Page count used for dot visibility and the Next test. It is forced to 0 for a single image,
     * so no dot shows and the button reads Close straight away.
     */
    private int total;

    private String guideVisitedId;

    private SettingsService settingService;

    private Application application;

    public static void openGuide(Stage stage, String title, String visitedId, List<Image> images) {
        openGuide(stage, title, visitedId, images, null);
    }

    public static void openGuide(Stage stage, String title, String visitedId, Producer<List<Image>> imageProducer) {
        openGuide(stage, title, visitedId, imageProducer, null);
    }

    /**
     * The producers are only called when the guide is going to open, so a visited guide loads no
     * images or links. The list overload repeats the visited check.
     */
    public static void openGuide(Stage stage, String title, String visitedId, Producer<List<Image>> imageProducer, Producer<List<GuideLink>> linkProducer) {
        if (visitedId == null || (visitedId != null && !SettingsService.getInstance().hasLocalDBSetting(visitedId))) {
            openGuide(stage, title, visitedId, imageProducer != null ? imageProducer.call() : null,linkProducer != null ? linkProducer.call() : null);
        }
    }

    /**
     * The previous guide is closed even when the visited check then skips opening this one. params
     * passes visitedId, images and links in the same order that init takes them.
     */
    public static void openGuide(Stage stage, String title, String visitedId, List<Image> images, List<GuideLink> links) {
        Optional.ofNullable(currentInstance).ifPresent(item -> item.close());
        if (visitedId == null || (visitedId != null && !SettingsService.getInstance().hasLocalDBSetting(visitedId))) {
            currentInstance = GuiUtils2.showDialog(DialogProperties.newBuilder().fxml("generic-guide-view.fxml").title(title).bare().modal(true).center().transparent(true).owner(stage).params(visitedId, images, links).build());
        }
    }

    /**
     * images must be non-null and non-empty, because size() and images.get(0) are read. links may
     * be null, which turns off the overlays.
     */
    public void init(String guideVisitedId, List<Image> images, List<GuideLink> links) {
        this.view = 1;
        application = GlobalRepoService.getInstance().getApplication();
        this.images = images;
        this.links = links;
        total = images.size();
        this.addedLinks = new ArrayList<>();
        this.guideVisitedId = guideVisitedId;
        settingService = SettingsService.getInstance();
        // shift the dots so the visible ones are centered
        float move = (14 - total) / 2 * 20;
        dot1.setX(dot1.getX() + move);
        dot2.setX(dot2.getX() + move);
        dot3.setX(dot3.getX() + move);
        dot4.setX(dot4.getX() + move);
        dot5.setX(dot5.getX() + move);
        dot6.setX(dot6.getX() + move);
        dot7.setX(dot7.getX() + move);
        dot8.setX(dot8.getX() + move);
        dot9.setX(dot9.getX() + move);
        dot10.setX(dot10.getX() + move);
        dot11.setX(dot11.getX() + move);
        dot12.setX(dot12.getX() + move);
        dot13.setX(dot13.getX() + move);
        dot14.setX(dot14.getX() + move);
        // Set after the shift, so a single image is centred as one dot but then shows no dot at
        // all.
        if (total == 1) {
            total = 0;
        }
        enableDot(1, total, dot1);
        enableDot(2, total, dot2);
        enableDot(3, total, dot3);
        enableDot(4, total, dot4);
        enableDot(5, total, dot5);
        enableDot(6, total, dot6);
        enableDot(7, total, dot7);
        enableDot(8, total, dot8);
        enableDot(9, total, dot9);
        enableDot(10, total, dot10);
        enableDot(11, total, dot11);
        enableDot(12, total, dot12);
        enableDot(13, total, dot13);
        enableDot(14, total, dot14);
        // Both the stage style and the scene fill must be transparent for the borderless look.
        getStage().initStyle(StageStyle.TRANSPARENT);
        getStage().getScene().setFill(Color.TRANSPARENT);
        __viewImage1();
    }

    /**
     * Compares by reference; every dot other than the chosen one is reset to the plain image.
     */
    private void setSelected(ImageView selectedDot) {
        Arrays.asList(dot1, dot2, dot3, dot4, dot5, dot6, dot7, dot8, dot9, dot10, dot11, dot12, dot13, dot14).stream().forEach(dot -> {
            dot.setImage(selectedDot == dot ? ImageResolveService.getInstance().getImage("guide-dot-selected.png") : ImageResolveService.getInstance().getImage("guide-dot.png"));
        });
    }

    /**
     * Each __viewImageN sets view to N, shows images.get(N - 1), highlights dotN and refreshes the
     * button and overlays. They stay public because __next finds them with getMethod, which
     * returns only public methods.
     */
    public void __viewImage1() {
        this.view = 1;
        bg.setImage(images.get(0));
        setSelected(dot1);
        setStateOfNext();
    }

    public void __viewImage2() {
        this.view = 2;
        bg.setImage(images.get(1));
        setSelected(dot2);
        setStateOfNext();
    }

    public void __viewImage3() {
        this.view = 3;
        bg.setImage(images.get(2));
        setSelected(dot3);
        setStateOfNext();
    }

    public void __viewImage4() {
        this.view = 4;
        bg.setImage(images.get(3));
        setSelected(dot4);
        setStateOfNext();
    }

    public void __viewImage5() {
        this.view = 5;
        bg.setImage(images.get(4));
        setSelected(dot5);
        setStateOfNext();
    }

    public void __viewImage6() {
        this.view = 6;
        bg.setImage(images.get(5));
        setSelected(dot6);
        setStateOfNext();
    }

    public void __viewImage7() {
        this.view = 7;
        bg.setImage(images.get(6));
        setSelected(dot7);
        setStateOfNext();
    }

    public void __viewImage8() {
        this.view = 8;
        bg.setImage(images.get(7));
        setSelected(dot8);
        setStateOfNext();
    }

    public void __viewImage9() {
        this.view = 9;
        bg.setImage(images.get(8));
        setSelected(dot9);
        setStateOfNext();
    }

    public void __viewImage10() {
        this.view = 10;
        bg.setImage(images.get(9));
        setSelected(dot10);
        setStateOfNext();
    }

    public void __viewImage11() {
        this.view = 11;
        bg.setImage(images.get(10));
        setSelected(dot11);
        setStateOfNext();
    }

    public void __viewImage12() {
        this.view = 12;
        bg.setImage(images.get(11));
        setSelected(dot12);
        setStateOfNext();
    }

    public void __viewImage13() {
        this.view = 13;
        bg.setImage(images.get(12));
        setSelected(dot13);
        setStateOfNext();
    }

    public void __viewImage14() {
        this.view = 14;
        bg.setImage(images.get(13));
        setSelected(dot14);
        setStateOfNext();
    }


    /**
     * With 3 pages, view 2 becomes 3 and shows page 3; at view 3 the next press closes the dialog.
     */
    public void __next() {
        if (view < total) {
            view++;
            // look up the dot field and view method for the new page by name
            ExecutorUtil.executeSilently(() -> {
                // Names are built from the already incremented view, so view 2 → 3 resolves dot3
                // and __viewImage3.
                Field field = getClass().getDeclaredField("dot" + view);
                setSelected((ImageView) field.get(this));
                Method method = getClass().getMethod("__viewImage" + view);
                method.invoke(this);
            });
        } else {
            close();
        }
    }

    /**
     * The label reads Close on the last page, or on the only page when total is 0.
     */
    private void setStateOfNext() {
        next.setText(view < total ? NEXT : CLOSE);
        if (links == null) {
            return;
        }
        // Removes the previous page's overlays first; without this they would pile up across
        // pages.
        addedLinks.stream().forEach(item -> pane.getChildren().remove(item));
        addedLinks.clear();
        for (GuideLink link : links) {
            if (view == link.page()) {
                // Plain images and image links both become an ImageView, but only an image link
                // opens its URL through the application's host services when pressed.
                if (link.isImageLink() || link.isImage()) {
                    ImageView imageView = new ImageView(link.image());
                    if (link.isImageLink()) {
                        imageView.setOnMousePressed(click -> application.getHostServices().showDocument(link.link()));
                    }
                    imageView.setLayoutX(link.layoutX());
                    imageView.setLayoutY(link.layoutY());
                    pane.getChildren().add(imageView);
                    addedLinks.add(imageView);
                } else if (link.isLink()) {
                    Label text = new Label(link.text());
                    text.getStyleClass().add("label-white2");
                    text.setOnMousePressed(click -> application.getHostServices().showDocument(link.link()));
                    text.setLayoutX(link.layoutX());
                    text.setLayoutY(link.layoutY());
                    pane.getChildren().add(text);
                    addedLinks.add(text);
                }
            }
        }
    }

    /**
     * Stores VISITED only when a visited key was given, so guides opened with a null key keep
     * showing.
     */
    @Override
    protected void closeDialog() {
        Optional.ofNullable(guideVisitedId).ifPresent(item -> settingService.addSetting(guideVisitedId, VISITED));
    }

    /**
     * The total parameter shadows the field; a dot is visible when its 1-based index is at most
     * total.
     */
    private void enableDot(int idx, int total, ImageView imageView) {
        imageView.setVisible(idx <= total);
    }
}
