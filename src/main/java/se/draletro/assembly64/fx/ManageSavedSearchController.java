/*
 * Lists up to five saved searches of one type, each with a trash icon. Clicking an icon deletes
 * that search and redraws the list. init must set the type and service before populate runs.
 */
package se.draletro.assembly64.fx;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.SavedSearch;
import se.draletro.assembly64.service.SearchService;

public class ManageSavedSearchController extends BaseGuiController {
	@FXML
	private Label search0;
	@FXML
	private Label search1;
	@FXML
	private Label search2;
	@FXML
	private Label search3;
	@FXML
	private Label search4;
	@FXML
	private ImageView trash0;
	@FXML
	private ImageView trash1;
	@FXML
	private ImageView trash2;
	@FXML
	private ImageView trash3;
	@FXML
	private ImageView trash4;
	private SearchService searchservice;
	private SavedSearch.TYPE type;

	public void init(SavedSearch.TYPE type) {
		this.type = type;
		searchservice = SearchService.getInstance();
		populate();
	}

	private void populate() {
		// Starting at -1 makes the first increment give 0. An AtomicInteger is used because the
		// lambda cannot reassign a local int.
		AtomicInteger ctr = new AtomicInteger(-1);
		// Every row is hidden first so that rows past the current history length stay hidden after
		// a delete.
		IntStream.range(0, 5).forEach(item -> getImage(item).setVisible(false));
		IntStream.range(0, 5).forEach(item -> getLabel(item).setVisible(false));
		// A history with more than five items reaches index 5, where getLabel throws
		// IllegalArgumentException.
		searchservice.getSearchHistory(type).stream().forEach(item -> {
			int i = ctr.incrementAndGet();
			getLabel(i).setVisible(true);
			getLabel(i).setText(item.getName());
			getImage(i).setVisible(true);
		});
	}

	/**
	 * Maps a row index from 0 to 4 to its field; any other index throws.
	 */
	private Label getLabel(int i) {
		switch (i) {
		case 0:
			return search0;
		case 1:
			return search1;
		case 2:
			return search2;
		case 3:
			return search3;
		case 4:
			return search4;
		default:
			throw new IllegalArgumentException("Invalid index " + i);
		}
	}

	private ImageView getImage(int i) {
		switch (i) {
		case 0:
			return trash0;
		case 1:
			return trash1;
		case 2:
			return trash2;
		case 3:
			return trash3;
		case 4:
			return trash4;
		default:
			throw new IllegalArgumentException("Invalid index " + i);
		}
	}

	/**
	 * The search is deleted by the name shown in the label, then the whole list is rebuilt.
	 */
	private void deleteAndRefresh(Label label) {
		searchservice.deleteSavedSearch(type, label.getText());
		populate();
	}

	/**
	 * __delete0 to __delete4 delete the search in rows 0 to 4.
	 */
	public void __delete0() {
		deleteAndRefresh(search0);
	}

	public void __delete1() {
		deleteAndRefresh(search1);
	}

	public void __delete2() {
		deleteAndRefresh(search2);
	}

	public void __delete3() {
		deleteAndRefresh(search3);
	}

	public void __delete4() {
		deleteAndRefresh(search4);
	}

}
