/*
 * Renders each news item as a pre-drawn canvas and shows the canvases in a one-column table.
 * populateNewsList fetches the items, works out each canvas height from the image size and the
 * line counts of ingress and main text, paints header, date, image and text, and stores the canvas
 * on the item for the column to read. Reload and progress-bar messages trigger a refill or a
 * resize, and resize sizes the pane and table from the parent tab pane less a height offset set by
 * the progress-bar message. activate resizes after a short delay and resets the unread count.
 */
package se.draletro.assembly64.fx;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.FlashNotificationSupport;
import se.draletro.assembly64.fx.tentacle.TentacleComponentLifeCycle;
import se.draletro.assembly64.model.NewsItem;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.NewsService;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.GuiUtils2;

public class NewsController implements TentacleComponentLifeCycle {
	public static final int WRAP_LENGTH = 130;
	public static final String AAAAAA = "#aaaaaa";
	public static final String CCCCCC = "#cccccc";
	public static final String FFFFFF = "#ffffff";
	public static final String ARIAL = "Arial";
	public static final String CANVAS_COLOR = "#444444";
	/**
	 * The card itself is drawn 920 wide, so the rest of the canvas width stays empty on the right.
	 */
	public static final int CANVAS_WIDTH = 940; // 920+20
	private static final Logger logger = LoggerFactory.getLogger(NewsController.class);
	private static final int HEADER_FONT_SIZE = 20;
	private static final int MAIN_INGRESS_FONT_SIZE = 14;
	private static final int DATE_FONT_SIZE = 10;
	private static final int ROW_SPACING_SIZE = 3;
	private static final int SPACING_BETWEEN_TEXTAREAS = 15;
	private static final Font HEADER_FONT = Font.font(ARIAL, FontWeight.EXTRA_BOLD, HEADER_FONT_SIZE);
	private static final Font DATE_FONT = Font.font(ARIAL, FontWeight.NORMAL, DATE_FONT_SIZE);
	private static final Font INGRESS_FONT = Font.font(ARIAL, FontWeight.EXTRA_BOLD, MAIN_INGRESS_FONT_SIZE);
	private static final Font TEXT_FONT = Font.font(ARIAL, FontWeight.NORMAL, MAIN_INGRESS_FONT_SIZE);
	/**
	 * Cleared and refilled by every populateNewsList call before being handed to the table.
	 */
	final ObservableList<NewsItem> newsObservableList = FXCollections.observableArrayList();
	@FXML
	private Pane pane;
	/**
	 * Pixels taken off the tab-pane height in resize: 36 while the progress bar is shown,
	 * otherwise 0.
	 */
	private int screenHeightOffset = 0;
	@FXML
	private TableView<NewsItem> newsList;
	@FXML
	private TableColumn<NewsItem, Canvas> newsColumn;
	private NewsService newsService;

	/**
	 * Loads the FXML view tied to this controller and returns its root node together with the
	 * controller object.
	 */
	public static Pair<Parent, Object> inflate() {
		return GuiUtils2.loadFXML(NewsController.class);
	}

	@Message(type = "reload_news")
	public void ___reloadNewsEvent(Boolean admin) {
		// The refill draws canvases and changes the table, so it is posted to the JavaFX thread;
		// admin is passed on to choose which items are fetched.
		Platform.runLater(() -> populateNewsList(admin));
	}

	@Message(type = "progress_bar")
	public void ___progressBarEvent(Boolean enable) {
		// A null flag would throw here when unboxed.
		if (enable) {
			screenHeightOffset = 36;
		} else {
			screenHeightOffset = 0;
		}
		Platform.runLater(this::resize);
	}

	@FXML
	public void initialize() {
		MessagingService.getInstance().register(this);
		newsService = NewsService.getInstance();
		// The one column shows the Canvas in each item's newsCanvas property, which
		// populateNewsList sets before adding the item.
		newsColumn.setCellValueFactory(new PropertyValueFactory<>("newsCanvas"));
		populateNewsList(false);
	}

	private void populateNewsList(boolean admin) {
		// Any exception while fetching or drawing is logged and reported with a flash notice;
		// items added before the failure stay in the list.
		try {
			newsObservableList.clear();
			for (NewsItem item : newsService.getNewsItems(admin, admin)) {
				// Starting with 60 pixels of top and bottom margin; an image adds its height plus
				// 20.
				int ySizeAdded = 60; // default top/bottom
				if (item.hasImage()) {
					ySizeAdded += item.getImage().getHeight() + 20; //adding 20 padding for image
				}

				String ingressText = item.getIngress();
				// Rows are newlines plus one, so one-line text counts 1 and "a\nb\nc" counts 3;
				// countMatches returns 0 for null, so a missing text still counts 1 row.
				int ingressRows = StringUtils.countMatches(ingressText, "\n") + 1;
				// Ingress baseline sits at y 50, pushed down by the image height plus 15 when
				// there is an image; a 100-high image puts it at 165.
				double ingressTextStart = 50 + (item.hasImage() ? (item.getImage().getHeight() + 15) : 0);

				// Each ingress row adds the 14-pixel font size plus 1, so 3 rows add 42 + 3 = 45.
				ySizeAdded += ingressRows * MAIN_INGRESS_FONT_SIZE + ingressRows;
				// Main text starts below the ingress using 4 pixels per row plus 15 between areas;
				// 3 ingress rows and no image give 50 + 42 + 12 + 15 = 119.
				double maintextStart = ingressTextStart
						+ (ingressRows * MAIN_INGRESS_FONT_SIZE + ingressRows * 4 + SPACING_BETWEEN_TEXTAREAS);

				String mainText = item.getText();
				int mainRows = StringUtils.countMatches(mainText, "\n") + 1;
				// Each main-text row adds 14 + 3, plus 15 once, so 2 rows add 28 + 6 + 15 = 49.
				ySizeAdded += mainRows * MAIN_INGRESS_FONT_SIZE + (mainRows * ROW_SPACING_SIZE + SPACING_BETWEEN_TEXTAREAS);

				final Canvas canvas = new Canvas(CANVAS_WIDTH, ySizeAdded);
				GraphicsContext gc = canvas.getGraphicsContext2D();
				gc.setFill(Color.valueOf(CANVAS_COLOR));
				// Card background: a rounded rectangle 920 wide over the full canvas height, with
				// corner arcs of 30.
				gc.fillRoundRect(0, 0, 920, ySizeAdded, 30, 30);

				gc.setFont(HEADER_FONT);
				gc.setFill(Color.valueOf(FFFFFF));
				// Header baseline at y 25; the date, when set, is drawn 10 pixels above the canvas
				// bottom in parentheses.
				gc.fillText(item.getHeader(), 20, 25);

				if (item.getPostCreated() != null) {
					gc.setFont(DATE_FONT);
					gc.setFill(Color.valueOf(AAAAAA));
					gc.fillText("( " + item.getPostCreated() + " )", 20, ySizeAdded - 10);
				}

				if (item.hasImage()) {
					ImageView imageView = new ImageView();
					imageView.setImage(item.getImage());
					imageView.setSmooth(true);
					// The image is clipped to its own size with rounded corners and snapshotted
					// with a transparent fill, so the cut corners stay see-through when drawn on
					// the card.
					Rectangle clip = new Rectangle(item.getImage().getWidth(), item.getImage().getHeight());
					clip.setArcWidth(15);
					clip.setArcHeight(15);
					imageView.setClip(clip);
					// snapshot the clipped image to get rounded corners
					SnapshotParameters parameters = new SnapshotParameters();
					parameters.setFill(Color.TRANSPARENT);
					WritableImage image = imageView.snapshot(parameters, null);
					imageView.setClip(null); // reset the clip
					imageView.setImage(image);
					// The image is drawn at y 40: CENTER centers it on the 920 card, LEFT starts
					// at x 20, RIGHT ends at x 900; any other position value draws no image,
					// though its height was already added.
					if ("CENTER".equals(item.getImagePosition())) {
						// A 200-wide image starts at 460 - 100 = 360.
						double padding = (920 / 2) - (image.getWidth() / 2);
						gc.drawImage(image, padding, 40, image.getWidth(), image.getHeight());
					} else if ("LEFT".equals(item.getImagePosition())) {
						gc.drawImage(image, 20, 40, image.getWidth(), image.getHeight());
					} else if ("RIGHT".equals(item.getImagePosition())) {
						double padding = 900 - image.getWidth();
						gc.drawImage(image, padding, 40, image.getWidth(), image.getHeight());
					}
				}

				gc.setFont(INGRESS_FONT);
				gc.setFill(Color.valueOf(CCCCCC));
				gc.fillText(ingressText, 20, ingressTextStart);

				gc.setFont(TEXT_FONT);
				gc.setFill(Color.valueOf(AAAAAA));
				gc.fillText(mainText, 20, maintextStart);

				// Attaching the canvas lets the column's newsCanvas property lookup find it.
				item.setNewsCanvas(canvas);

				newsObservableList.add(item);
			}
			newsList.setItems(newsObservableList);
		} catch (Exception e) {
			logger.error("Could not load news items", e);
			FlashNotificationSupport.flashNotificationTextError("Unable to load news");
		}
	}

	@Override
	public void activate(String activeViewId) {
		// The half-second wait runs on a background task; resize then posts its layout work to the
		// JavaFX thread and the unread count is reset, while scrolling to the top happens at once.
		ExecutorUtil.executeAsync(() -> {
			Thread.sleep(500);
			resize();
			newsService.resetUnread();
		});
		newsList.scrollTo(0);
	}

	@Override
	public void inactive(String activeViewId) {
	}

	@Override
	public void resize(String activeViewId) {
		resize();
	}

	/**
	 * Sizes from the parent tab pane's preferred size: the pane fills it, the table is 10 pixels
	 * shorter than the available height and fixed at canvas width plus 24, then centered
	 * horizontally using its current width.
	 */
	public void resize() {
		Platform.runLater(() -> {
			double height = GlobalRepoService.getInstance().getParentTabPane().getPrefHeight() - screenHeightOffset;
			double width = GlobalRepoService.getInstance().getParentTabPane().getPrefWidth();
			pane.setMinHeight(height);
			pane.setMinWidth(width);
			newsList.setMaxHeight(height - 10);
			newsList.setMinHeight(height - 10);
			newsList.setMaxWidth(CANVAS_WIDTH + 24); //padding
			newsList.setMinWidth(CANVAS_WIDTH + 24);
			newsColumn.setMinWidth(CANVAS_WIDTH - 10);
			// center the list
			newsList.setLayoutX((width / 2) - (newsList.getWidth() / 2));
			newsList.requestFocus();
			ExecutorUtil.executeSilently(() -> newsList.getSelectionModel().select(0));
		});
	}
}
