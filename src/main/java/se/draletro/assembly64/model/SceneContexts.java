/*
 * Holds the main JavaFX Scene together with its TabPane so the two can be passed as one argument.
 */
package se.draletro.assembly64.model;

import javafx.scene.Scene;
import javafx.scene.control.TabPane;

public class SceneContexts {

  private Scene mainScene;
  private TabPane tabPane;

  public SceneContexts(Scene mainScene, TabPane tabPane) {
    this.mainScene = mainScene;
    this.tabPane = tabPane;
  }

  public Scene getMainScene() {
    return mainScene;
  }

  public TabPane getTabPane() {
    return tabPane;
  }

}
