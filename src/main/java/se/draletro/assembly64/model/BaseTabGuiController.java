/*
 * Stores the scene, stage, root node, fxml name and close callback for a tab controller. It only
 * keeps what callers set and, unlike BaseGuiController, attaches no listeners.
 */
package se.draletro.assembly64.model;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class BaseTabGuiController {

	private Scene mainScene;
	private String fxmlName;
	private Stage stage;
	private Parent root;
	private Runnable closeCallback;
	
	public void setFxmlName(String fxmlName) {
		this.fxmlName = fxmlName;
	}
	
	public String getFxmlName() {
		return fxmlName;
	}
	
	/**
	 * Final, and returns whatever setStage last stored, or null before that.
	 */
	public final Stage getStage2() {
		return stage;
	}
	public void setRoot(Parent root) {
		this.root = root;
	}

	public Parent getRoot() {
		return root;
	}

	public void setStage(Stage stage) {
		this.stage = stage;
	}

	public void setCloseCallback(Runnable closeCallback) {
		this.closeCallback = closeCallback;
	}
	
	/**
	 * Null until setCloseCallback is called; callers decide when to run it.
	 */
	public Runnable getCloseCallback() {
		return closeCallback;
	}

	public void setMainScene(Scene mainScene) {
		this.mainScene = mainScene;
	}
	
	public Scene getMainScene() {
		return mainScene;
	}
}
