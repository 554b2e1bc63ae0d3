/*
 * Fluent builder for a JavaFX ImageView: newImgView starts with zero sizes and no path, each
 * setter stores one value and returns the same builder, and build makes a new view from the
 * collected values.
 */
package se.draletro.assembly64.util;

import javafx.scene.image.ImageView;

import se.draletro.assembly64.fx.images.ImageResolveService;

public class ImageViewBuilder {
  private int  width;
  private int  height;
  private String path;

  private ImageViewBuilder() {
    
  }
  
  public static ImageViewBuilder newImgView() {
    ImageViewBuilder instance = new ImageViewBuilder();
    return instance;
  }
  
  public ImageViewBuilder width(int val) {
    this.width = val;
    return this;
  }
  
  public ImageViewBuilder height(int val) {
    this.height = val;
    return this;
  }
  
  public ImageViewBuilder path(String val) {
    this.path = val;
    return this;
  }
  public ImageView build() {
    ImageView imageView = new ImageView();
    // An unset width or height stays 0, which JavaFX treats as no fit, so the image keeps its own
    // size on that axis.
    imageView.setFitWidth(width);
    imageView.setFitHeight(height);
    imageView.setImage(ImageResolveService.getInstance().getThemedImage(path));
    return imageView;
  }
}
