/*
 * Holds one entry of a collection as a Jackson-mapped bean that also carries a JavaFX boolean
 * property marking it for deletion. Unknown JSON fields are ignored on read, and null fields are
 * left out on write. The grouping name is not stored. It is looked up from CategoryMappingService
 * by category id on each call and kept out of JSON.
 */
package se.draletro.assembly64.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import se.draletro.assembly64.service.CategoryMappingService;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ContentCollectionItem {
    private Long id;
    private String itemId;
    private Integer categoryId;
    private String fileId;
    private String name;
    private String year;
    private String group;
    /**
     * Starts as false in three of the constructors. The five-argument constructor never assigns
     * it, so getMarkForDeletetion returns null for items built that way.
     */
    private BooleanProperty markForDeletetion;

    public ContentCollectionItem() {
        markForDeletetion = new SimpleBooleanProperty(false);
    }

    /**
     * Chains to the no-arg constructor first so the deletion flag exists before the fields are
     * filled. Note that group comes before year in the parameter list.
     */
    public ContentCollectionItem(Long id, String itemId, Integer categoryId, String fileId,String name , String group, String year) {
        this();
        this.id = id;
        this.itemId = itemId;
        this.categoryId = categoryId;
        this.fileId = fileId;
        this.name = name;
        this.group = group;
        this.year = year;
    }

    public ContentCollectionItem(String itemId , Integer categoryId) {
        this.itemId = itemId;
        this.categoryId = categoryId;
        markForDeletetion = new SimpleBooleanProperty(false);
    }

    /**
     * Does not chain to this(), so markForDeletetion stays null and id and year stay unset.
     */
    public ContentCollectionItem(String itemId, Integer categoryId, String fileId, String name, String group) {
        this.itemId = itemId;
        this.categoryId = categoryId;
        this.fileId = fileId;
        this.name = name;
        this.group = group;
    }

    /**
     * Builds through the no-arg constructor and setters, so the deletion flag is false and fileId,
     * group and year remain null.
     */
    public static ContentCollectionItem ofSimple(Long id, String itemId,Integer category, String name) {
        ContentCollectionItem item = new ContentCollectionItem();
        item.setId(id);
        item.setItemId(itemId);
        item.setName(name);
        item.setCategoryId(category);
        return item;
    }

    @JsonIgnore
    public String getGroupingName() {
        return CategoryMappingService.getInstance().getCategoryMappingByKey(categoryId).getGroupingName();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public BooleanProperty getMarkForDeletetion() {
        return markForDeletetion;
    }

    /**
     * Replaces the property object itself rather than setting its value. Anything bound to the
     * previous property keeps watching that old object, not the new one.
     */
    public void setMarkForDeletion(BooleanProperty val) {
        markForDeletetion = val;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }
}
