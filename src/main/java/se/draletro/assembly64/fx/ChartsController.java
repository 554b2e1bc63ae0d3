/*
 * Builds the charts view from six chart lists supplied by SearchService and one SID top list,
 * placing charts 0 to 2 in the top row, charts 3 to 5 in the bottom row and the SID list in its
 * own box. The seven list controllers are linked into a ring through direction(), so the left and
 * right keys move focus from list to list. On activation, the SID list is refreshed at most once a
 * minute, and the boxes are re-centred against the parent tab pane's width. Resize events also
 * trigger that re-centring.
 */
package se.draletro.assembly64.fx;

import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.apache.commons.lang3.tuple.Pair;

import se.draletro.assembly64.fx.tentacle.TentacleComponentLifeCycle;
import se.draletro.assembly64.model.Chart;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.SearchService;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.GuiUtils2;

public class ChartsController implements TentacleComponentLifeCycle, ParentAware {

    @FXML
    private Label sidHeader;

    @FXML
    private Label chartsHeader;

    @FXML
    private Label sidSubHeader;

    @FXML
    private Label chartsSubHeader;

    @FXML
    private HBox topBox;

    @FXML
    private HBox sidBox;

    @FXML
    private HBox bottomBox;

    /**
     * Kept so that activate() can refresh the SID list; it is set in initialize().
     */
    private ChartsSidTopListController chartsSidTopListController;

    /**
     * Time in milliseconds of the last SID refresh; the value -1 makes the first activate()
     * refresh unconditionally.
     */
    private long lastUpdated = -1;

    public static Pair<Parent, Object> inflate() {
        return GuiUtils2.loadFXML(ChartsController.class);
    }

    @FXML
    public void initialize() {
        sidHeader.setFont(Font.font("Arial", FontWeight.EXTRA_BOLD, 26));
        chartsHeader.setFont(Font.font("Arial", FontWeight.EXTRA_BOLD, 26));
        sidSubHeader.setFont(Font.font("Arial", FontWeight.NORMAL, 14));
        chartsSubHeader.setFont(Font.font("Arial", FontWeight.NORMAL, 14));

        // Charts are read by index 0 to 5, so at least six are needed; any further charts are not
        // shown.
        List<Chart> charts = SearchService.getInstance().getCharts();
        Pair<Parent, ChartsItemListController> nodeAndController = ChartsItemListController.inflate();
        nodeAndController.getRight().init(charts.get(0));
        Pair<Parent, ChartsItemListController> nodeAndController1 = ChartsItemListController.inflate();
        nodeAndController1.getRight().init(charts.get(1));
        Pair<Parent, ChartsItemListController> nodeAndController2 = ChartsItemListController.inflate();
        nodeAndController2.getRight().init(charts.get(2));
        Pair<Parent, ChartsItemListController> nodeAndController3 = ChartsItemListController.inflate();
        nodeAndController3.getRight().init(charts.get(3));
        Pair<Parent, ChartsItemListController> nodeAndController4 = ChartsItemListController.inflate();
        nodeAndController4.getRight().init(charts.get(4));
        Pair<Parent, ChartsItemListController> nodeAndController5 = ChartsItemListController.inflate();
        nodeAndController5.getRight().init(charts.get(5));
        // The SID list fetches its own data in init(), unlike the chart lists, which are given
        // their Chart.
        Pair<Parent, ChartsSidTopListController> nodeAndControllerSid = ChartsSidTopListController.inflate();
        chartsSidTopListController = nodeAndControllerSid.getRight();
        chartsSidTopListController.init();

        // Each call sets a left and a right neighbour, forming the ring SID, chart 0, 1, 2, 3, 4,
        // 5, back to SID. For example, right in chart 2 moves to chart 3, and right in chart 5
        // moves to the SID list.
        nodeAndController.getRight().direction(nodeAndControllerSid.getRight(), nodeAndController1.getRight());
        nodeAndController1.getRight().direction(nodeAndController.getRight(), nodeAndController2.getRight());
        nodeAndController2.getRight().direction(nodeAndController1.getRight(), nodeAndController3.getRight());
        nodeAndController3.getRight().direction(nodeAndController2.getRight(), nodeAndController4.getRight());
        nodeAndController4.getRight().direction(nodeAndController3.getRight(), nodeAndController5.getRight());
        nodeAndController5.getRight().direction(nodeAndController4.getRight(), nodeAndControllerSid.getRight());
        nodeAndControllerSid.getRight().direction(nodeAndController5.getRight(), nodeAndController.getRight());

        // Chart 2 ends the top row and chart 3 starts the bottom row, yet they are still
        // neighbours in the ring.
        topBox.getChildren().addAll(nodeAndController.getLeft(), nodeAndController1.getLeft(), nodeAndController2.getLeft());
        bottomBox.getChildren().addAll(nodeAndController3.getLeft(), nodeAndController4.getLeft(), nodeAndController5.getLeft());
        sidBox.getChildren().add(nodeAndControllerSid.getLeft());
    }

    private void resize() {
        // All layout happens on the FX thread, so resize() can be called from any thread,
        // including the delayed task started in activate().
        Platform.runLater(() -> {
            Pane parentTabPane = GlobalRepoService.getInstance().getParentTabPane();
            double center = parentTabPane.getWidth()/2.0;
            // Each row and the SID box are centred together as one block. Example: a tab pane 1200
            // wide gives center 600; with topBox 700 and sidBox 300 wide, topBox starts at 600 -
            // 500 = 100.
            topBox.setLayoutX(center-(topBox.getWidth()+sidBox.getWidth())/2.0);
            bottomBox.setLayoutX(center-(bottomBox.getWidth()+sidBox.getWidth())/2.0);
            // The SID box sits directly to the right of the bottom row, so its position follows
            // bottomBox rather than topBox.
            sidBox.setLayoutX(bottomBox.getLayoutX()+bottomBox.getWidth());

            int offset = 5;
            int offsetSub = 7;
            // Headers are inset 5 px and subheaders 7 px from the box they label; the charts
            // headers align with the bottom row.
            chartsHeader.setLayoutX(bottomBox.getLayoutX()+offset);
            sidHeader.setLayoutX(sidBox.getLayoutX()+offset);

            chartsSubHeader.setLayoutX(bottomBox.getLayoutX()+offsetSub);
            sidSubHeader.setLayoutX(sidBox.getLayoutX()+offsetSub);
        });
    }

    @Override
    public void setParent(Parent parent) {

    }

    @Override
    public void activate(String activeViewId) {
        // Refreshes at most once every 60 seconds; because lastUpdated starts at -1, the first
        // activation always refreshes.
        if (System.currentTimeMillis()-60000 > lastUpdated) {
            lastUpdated = System.currentTimeMillis();
            chartsSidTopListController.updateCharts();
        }
        // Re-centring is scheduled 1000 ms later on every activation, whether or not the refresh
        // ran.
        ExecutorUtil.executeAsyncWithDelay(() -> {resize();}, 1000);
    }

    @Override
    public void inactive(String activeViewId) {

    }

    @Override
    public void resize(String activeViewId) {
        resize();
    }
}
