/*
 * Shows a streamed device screen in a window sized to one of six preset sizes, picked by a zoom
 * index that is stored per device IP address. initialize reads the saved index, applies that size,
 * then sets up cursor handling and dragging of the window. zoomIn and zoomOut keep the index
 * within the table bounds and resize the window. closeDialog saves the index so the next window
 * for the same device opens at that size.
 */
package se.draletro.assembly64.fx;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.stage.Stage;

import se.draletro.assembly64.model.ObjectContainer;
import se.draletro.assembly64.model.u64.U64Device;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.util.ExecutorUtil;

public class U64StreamingBareController extends U64StreamingBaseController {

    public static final int DEFAULT_ZOOM_LEVEL = 3;
    public static final String ZOOM_LEVEL = "zoomLevel";

    protected static final int SCREEN_WIDTH = 768;
    protected static final int SCREEN_HEIGHT = 544;

    /**
     * Rows are indexed by zoom level as width and height. Row 3 is the native 768x544, row 1 is
     * half of it and row 5 is double.
     */
    protected static double[][] dimensions =
            {
                    {179d, 126d},
                    {384d, 272d},
                    {512d, 363d},
                    {768d, 544d},
                    {1152d, 816d},
                    {1536d, 1088d},
            };

    public U64StreamingBareController(final Stage stage, final U64Device streamSource, final String streamTargetIp) {
        super(stage, true, streamSource, streamTargetIp, SCREEN_WIDTH, SCREEN_HEIGHT);
    }


    @FXML
    public void initialize() {
        zoomLevel = SettingsService.getInstance().getSettingInteger(String.format(ZOOM_LEVEL + "_%s",
                streamSource.getIpAddress()), DEFAULT_ZOOM_LEVEL);

        setSize(zoomLevel);

        setup();

        Platform.runLater(() -> {

            // While mouseHidden is set, the cursor is hidden over the screen. Leaving the screen
            // restores the default cursor.
            screen.setOnMouseEntered(evt -> {
                if (mouseHidden) {
                    getStage().getScene().setCursor(Cursor.DEFAULT);
                    getStage().getScene().setCursor(Cursor.NONE);
                }
            });
            screen.setOnMouseExited(evt -> {
                getStage().getScene().setCursor(Cursor.NONE);
                getStage().getScene().setCursor(Cursor.DEFAULT);
            });

            // Lets the undecorated window be dragged from anywhere in the scene
            final ObjectContainer<Double> x = new ObjectContainer<>();
            final ObjectContainer<Double> y = new ObjectContainer<>();
            // The press point is stored in scene coordinates and subtracted during a drag. A press
            // at (20,10) followed by a drag to screen (500,300) moves the stage to (480,290).
            getStage().getScene().setOnMousePressed(event -> {
                x.setPayload(event.getX());
                y.setPayload(event.getY());
            });
            getStage().getScene().setOnMouseDragged(dragEvent -> {
                getStage().setX(dragEvent.getScreenX() - x.getPayload());
                getStage().setY(dragEvent.getScreenY() - y.getPayload());
            });

        });

    }

    private void setSize(final int stackCtr) {
        final double cWidth = dimensions[stackCtr][0] * 1.0;
        final double cHeight = dimensions[stackCtr][1] * 1.0;
        // The stage and the screen get the row's size after a 100 ms delay on the FX thread, with
        // the screen pinned at the top-left.
        ExecutorUtil.executeAsyncFxThreadWithDelay(() -> {
            getStage().setWidth(dimensions[stackCtr][0]);
            getStage().setHeight(dimensions[stackCtr][1]);
            screen.setLayoutX(0.0);
            screen.setLayoutY(0.0);
            screen.setWidth(cWidth);
            screen.setHeight(cHeight);
        }, 100L);
    }


    @Override
    protected void zoomIn() {
        // The top limit is the last row, index 5.
        if (zoomLevel >= (dimensions.length - 1)) {
            return;
        }
        setSize(++zoomLevel);
    }


    @Override
    protected void zoomOut() {
        if (zoomLevel == 0) {
            return;
        }
        setSize(--zoomLevel);
    }


    @Override
    protected void closeDialog() {
        // This uses the same key that initialize reads.
        SettingsService.getInstance().addSetting(String.format(ZOOM_LEVEL + "_%s", streamSource.getIpAddress()), zoomLevel);
        super.closeDialog();
    }

}
