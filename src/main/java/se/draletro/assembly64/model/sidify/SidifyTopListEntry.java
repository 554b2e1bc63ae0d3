/*
 * Read-only entry of a top list: an id, a numeric category, name and group, and a hit count, all
 * set once by the constructor. Category and hits are boxed Integers, so either may be null.
 */
package se.draletro.assembly64.model.sidify;

public class SidifyTopListEntry {

    private String id;
    private Integer category;
    private String name;
    private String group;
    private Integer hits;

    public SidifyTopListEntry(String id, Integer category, String name, String group, Integer hits){
        this.id = id;
        this.category = category;
        this.name = name;
        this.group = group;
        this.hits = hits;
    }

    public String getId() {
        return id;
    }

    public Integer getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }

    public Integer getHits() {
        return hits;
    }
}
