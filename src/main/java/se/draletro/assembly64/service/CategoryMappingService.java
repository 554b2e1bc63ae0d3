/*
 * Builds three lookup maps for category mappings once, at class load: by integer key as returned
 * by SearchService, and by name and by description derived from those values. Duplicate names or
 * descriptions make toMap throw, which surfaces as RuntimeException during initialisation. Lookups
 * return null for unknown keys.
 */
package se.draletro.assembly64.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import se.draletro.assembly64.model.CategoryMapping;

public class CategoryMappingService {

    private Map<String,CategoryMapping> nameMap;

    private Map<Integer,CategoryMapping> keyMap;

    private Map<String,CategoryMapping> descrMap;

    private static CategoryMappingService instance=new CategoryMappingService();

    public static CategoryMappingService getInstance(){
        return instance;
    }

    private CategoryMappingService(){
        try{
            this.keyMap=SearchService.getInstance().getCategoryMapping();
            this.nameMap=new ArrayList<>(this.keyMap.values()).stream().collect(Collectors.toMap(item -> item.getName(), item -> item));
            this.descrMap=new ArrayList<>(this.keyMap.values()).stream().collect(Collectors.toMap(item -> item.getDescription(), item -> item));
        }catch(Exception e){
            throw new RuntimeException(e);
        }
    }

    public CategoryMapping getCategoryMappingByKey(Integer key){
        return this.keyMap.get(key);
    }

    public CategoryMapping getCategoryMappingByDescr(String key){
        return this.descrMap.get(key);
    }

    public CategoryMapping getCategoryMappingByName(String name){
        return this.nameMap.get(name);
    }

    /**
     * Returns a fresh list, so callers can change it without affecting the maps.
     */
    public List<CategoryMapping> values(){
        return new ArrayList<>(nameMap.values());
    }
}
