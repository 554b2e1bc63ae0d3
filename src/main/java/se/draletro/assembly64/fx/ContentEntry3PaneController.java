/*
 * Controller for the three-pane content entry view. initialize runs during FXML loading to set up
 * the shared components and a font size of 30 for the release name. ___init completes setup with
 * the search components disabled, and resize fits the pane and tree to the parent tab pane's
 * height.
 */
package se.draletro.assembly64.fx;

import javafx.fxml.FXML;
import javafx.scene.Parent;

import org.apache.commons.lang3.tuple.Pair;

import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.util.GuiUtils2;

public class ContentEntry3PaneController extends AbstractContentEntryController {

   public static final int RELEASENAME_FONT_SIZE = 30;
   public static final String VIEW = "content-entry-3pane";

   public static Pair<Parent, ContentEntry3PaneController> inflate() {
      Pair<Parent, Object> nodeObjectPair = GuiUtils2.loadFXML(ContentEntry2PaneController.class, VIEW);
      return Pair.of(
            (Parent)nodeObjectPair.getLeft(),
            (ContentEntry3PaneController)nodeObjectPair.getRight()
      );
   }

   @FXML
   public void initialize() {
      setupCommonContentControllerComponents();
      GuiUtils2.setFont(RELEASENAME_FONT_SIZE, releaseName);
   }

   public void ___init() {
      commonInit();
      enableSearchViewComponents(false);
   }

   @Override
   public void resize(String activeLayoutId) {
      double height = GlobalRepoService.getInstance().getParentTabPane().getHeight();

      // Setting min and max to one value fixes the height. With a 700 high tab pane the pane is
      // 690, and a tree at layout Y 200 gets 700 - 200 - 3 = 497.
      pane.setMinHeight(height - 10);
      pane.setMaxHeight(height - 10);
      double h = height - treeView.getLayoutY() - 3;
      treeView.setMinHeight(h);
      treeView.setMaxHeight(h);
   }


}
