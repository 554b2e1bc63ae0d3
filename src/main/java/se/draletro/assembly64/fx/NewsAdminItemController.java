/*
 * Editor for a single news item. initialize fills the position choices. init copies the item's
 * fields into the controls, turning Y/N flags into checkbox states and showing any existing image.
 * __loadImage lets the user pick a PNG and displays it through ExecutorUtil. __save writes the
 * controls back to the item, creates it through NewsService, uploads the displayed image as PNG
 * bytes and reloads, then publishes "reload_news".
 */
package se.draletro.assembly64.fx;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;

import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.NewsItem;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.NewsService;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.GuiUtils2;

public class NewsAdminItemController extends BaseGuiController {
	/**
	 * Flags are stored as "Y" or "N". Reading compares without case, so "y" also ticks a box and
	 * any other value leaves it clear.
	 */
	public static final String YES = "Y";
	public static final String NO = "N";
	private NewsItem item;
	@FXML
	private TextField header;
	@FXML
	private TextArea ingress;
	@FXML
	private TextArea text;
	@FXML
	private ImageView image;
	@FXML
	private ChoiceBox<String> position;
	@FXML
	private CheckBox visible;
	@FXML
	private CheckBox scale;	
	private NewsService newsService;

	@FXML
	public void initialize() {
		newsService = NewsService.getInstance();
		position.getItems().add("CENTER");
		position.getItems().add("LEFT");
		position.getItems().add("RIGHT");
	}
	
	public void init(NewsItem item) {
		this.item = item;
		header.setText(item.getHeader());
		ingress.setText(item.getIngress());
		text.setText(item.getText());
		visible.setSelected(YES.equalsIgnoreCase(item.getVisible()));
		scale.setSelected(YES.equalsIgnoreCase(item.getImageScaling()));
		// The stored position is upper-cased so that it matches the CENTER, LEFT and RIGHT
		// choices.
		position.getSelectionModel().select(item.getImagePosition().toUpperCase());
		if(item.hasImage()) {
			displayImage(item.getImage());
		}
	}
	
	public void __loadImage() {
		FileChooser.ExtensionFilter[] filters = {
				new FileChooser.ExtensionFilter("PNG", "*.png")
		};
		File file = GuiUtils2.fileChooser(getStage(), "Choose image", "news", filters);
		if(file!=null) {
			ExecutorUtil.executeSilently( () -> {
				// Try-with-resources closes the file stream once the Image has been built from it.
				try (InputStream in = FileUtils.openInputStream(file)) {
					displayImage(new Image(in));
				}
			});
		}
	}
	
	public void __save() {
		item.setHeader(header.getText());
		item.setIngress(ingress.getText());
		item.setText(text.getText());
		item.setVisible(visible.isSelected()?YES:NO);
		item.setImageScaling(scale.isSelected()?YES:NO);
		item.setImagePosition(position.getSelectionModel().getSelectedItem());
		// The item is replaced with the one the service returns, so the upload below uses that
		// item's id.
		item = newsService.createNewsItem(item);
		// A conversion and upload happen only when an image is displayed. The FX image is turned
		// into a BufferedImage and encoded as PNG bytes.
		if(image.getImage()!=null) {
			ExecutorUtil.executeSilently(() -> {
				BufferedImage bImage = SwingFXUtils.fromFXImage(image.getImage(), null);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ImageIO.write(bImage, "png", bos );
				newsService.uploadImage(item.getId(), bos.toByteArray());
				newsService.reload();
			});			
		}
		MessagingService.getInstance().publish("reload_news", Boolean.TRUE);
	}
	
	/**
	 * The fit size is set to the image's own width and height, so it is shown at its natural size.
	 */
	private void displayImage(Image img) {
		image.setFitWidth(img.getWidth());
		image.setFitHeight(img.getHeight());
		image.setImage(img);		
	}
}
