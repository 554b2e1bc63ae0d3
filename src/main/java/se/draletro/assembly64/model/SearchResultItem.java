/*
 * Models one search hit as JavaFX properties that bindings and the extractor can observe, and as a
 * bean Jackson fills from JSON, with the key "id" mapped to itemId. Category names and type are
 * looked up on demand from the shared CategoryMappingService by the numeric category. Most setters
 * ignore null, while the rating and year getters turn the properties' default of 0 back into null.
 */
package se.draletro.assembly64.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.DecimalFormat;

import javafx.beans.Observable;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.Parent;
import javafx.util.Callback;

import org.apache.commons.lang3.tuple.Pair;

import se.draletro.assembly64.service.CategoryMappingService;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchResultItem {

  public static final String TREE_FAVOURITES_PNG = "tree-favourites.png";

  /**
   * Shared by every instance; the pattern "#.##" keeps at most two decimals and drops trailing
   * zeros.
   */
  private static DecimalFormat ratingFormatter = new DecimalFormat("#.##");
  
  private SimpleStringProperty itemId = new SimpleStringProperty();
  private SimpleStringProperty name = new SimpleStringProperty();
  private SimpleIntegerProperty category = new SimpleIntegerProperty();
  private SimpleStringProperty group = new SimpleStringProperty();
  private SimpleStringProperty handle = new SimpleStringProperty();
  private SimpleStringProperty country = new SimpleStringProperty();
  private SimpleStringProperty event = new SimpleStringProperty();
  private SimpleStringProperty updated = new SimpleStringProperty();
  private SimpleStringProperty released = new SimpleStringProperty();
  private SimpleIntegerProperty rating = new SimpleIntegerProperty();
  private SimpleIntegerProperty year = new SimpleIntegerProperty();
  private SimpleDoubleProperty siteRating = new SimpleDoubleProperty();
  private SimpleObjectProperty partOfCollection = new SimpleObjectProperty();
  
  private static CategoryMappingService mappingHelper = CategoryMappingService.getInstance();
  private Pair<Parent, Object> latestItemsNodeAndController;
  private String collectionId;

  /**
   * Lets an ObservableList built with this extractor report an update when an element's itemId or
   * category property changes; changes to the other fields do not trigger one.
   */
  public static Callback<SearchResultItem, Observable[]> extractor() {
    return new Callback<SearchResultItem, Observable[]>() {
      @Override
      public Observable[] call(SearchResultItem p) {
        return new Observable[] {p.itemId, p.category};
      }
    };
  }

  /**
   * The category must be non-null, because setCategory unboxes it into an int property.
   */
  public static SearchResultItem of(String itemId, Integer category) {
    SearchResultItem searchResult = new SearchResultItem();
    searchResult.setCategory(category);
    searchResult.setItemId(itemId);
    return searchResult;
  }

  /**
   * Uses the current itemId and category, so an item whose category was never set yields category
   * 0.
   */
  public ContentKey getContentKey() {
    return ContentKey.create(this.itemId.get(), this.category.get());
  }

  @JsonProperty(value = "id")
  public String getItemId() {
    return itemId.get();
  }

  public String getName() {
    return name.get();
  }

  public Integer getCategoryId() {
    return category.get();
  }

  /**
   * Looks up the mapping on each call; the key must have a mapping, because the result is used
   * directly without a check.
   */
  public String getCategoryName() {
    return mappingHelper.getCategoryMappingByKey(category.get()).getDescription();
  }

  public String getCategoryShortName() {
    return mappingHelper.getCategoryMappingByKey(category.get()).getName();
  }

  public double getSiteRating() {
    return siteRating.get();
  }

  public String getUpdated() {
    return this.updated.get();
  }

  public String getReleased() {
    return this.released.get();
  }

  public String getType() {
    return mappingHelper.getCategoryMappingByKey(category.get()).getType();
  }

  public void setCategory(Integer category) {
    this.category.set(category);
  }

  @JsonProperty(value = "id")
  public void setItemId(String id) {
    itemId.set(id);
  }

  /**
   * A null name is ignored and the previous value is kept; setSiteRating, setCountry, setEvent,
   * setGroup, setHandle, setRating and setYear follow the same rule.
   */
  public void setName(String name) {
    if (name != null) this.name.set(name);
  }

  public void setSiteRating(Double siteRating) {
    if (siteRating != null) this.siteRating.set(siteRating);
  }

  public void setCountry(String country) {
    if (country != null) this.country.set(country);
  }

  public void setEvent(String event) {
    if (event != null) this.event.set(event);
  }

  public void setGroup(String group) {
    if (group != null) this.group.set(group);
  }

  public void setHandle(String handle) {
    if (handle != null) this.handle.set(handle);
  }

  /**
   * Unlike most setters here, passes null through, which clears the value.
   */
  public void setUpdated(String updated) {
    this.updated.set(updated);
  }

  public void setReleased(String released) {
    this.released.set(released);
  }

  public void setRating(Integer rating) {
    if (rating != null) this.rating.set(rating);
  }

  public void setYear(Integer year) {
    if (year != null) this.year.set(year);
  }

  /**
   * Formats with the shared pattern and replaces a locale's decimal comma with a dot: 3.456 gives
   * "3.46" and 4.0 gives "4". An unset rating reads as "0", and any formatting failure gives
   * "n/a".
   */
  public String getSiteRatingAsStr() {
    try {
      return ratingFormatter.format(siteRating.getValue()).replace(",", ".");
    } catch (Exception e) {
      return "n/a";
    }
  }

  public String getCountry() {
    return country.get();
  }

  public String getEvent() {
    return event.get();
  }

  public String getGroup() {
    return group.get();
  }

  public String getHandle() {
    return handle.get();
  }

  /**
   * Returns null for 0, which is also the property's default, so a stored 0 cannot be told apart
   * from no rating.
   */
  public Integer getRating() {
    return rating.get()==0?null : rating.get();
  }

  /**
   * Same mapping for year: 0 or unset becomes null.
   */
  public Integer getYear() {
    return year.get()==0?null: year.get();
  }
  
  public String getPartOfCollection() {
    return collectionId;
  }
  
  public void setPartOfCollection(String collectionId) {
    this.collectionId = collectionId;
  }
  /**
   * Holds a JavaFX node paired with an untyped controller object, stored as given for later
   * retrieval.
   */
  public void setLatestItemsNodeAndController(Pair<Parent, Object> latestItemsNodeAndController) {
    this.latestItemsNodeAndController = latestItemsNodeAndController;
  }

  public Pair<Parent, Object> getLatestItemsNodeAndController() {
    return latestItemsNodeAndController;
  }
}
