/*
 * Converts objects to and from JSON with one shared Jackson ObjectMapper, reading from strings or
 * files and writing files. The mapper ignores unknown properties, so JSON with extra fields still
 * loads into the model classes. Every parse or write failure is rethrown as an unchecked
 * RuntimeException.
 */
package se.draletro.assembly64.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionLikeType;
import com.fasterxml.jackson.databind.type.MapType;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonPersistService {

    private static Logger LOGGER = LoggerFactory.getLogger(JsonPersistService.class);
    private static JsonPersistService instance;

    /**
     * Static but assigned in the constructor, so it stays null until getInstance has run once.
     */
    private static ObjectMapper mapper;
    private JsonPersistService() {
        mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public static JsonPersistService getInstance() {
        if (instance == null) {
            instance = new JsonPersistService();
        }
        return instance;
    }


    public ObjectMapper getObjectMapper() {
        return mapper;
    }


    public Map<String, String> getDictionaryFromString(String content) {
        try {
            MapType constructMapType = mapper.getTypeFactory()
                    .constructMapType(HashMap.class, String.class, String.class);
            // String.getBytes uses the platform default charset, and the result is a HashMap from
            // string keys to string values.
            return mapper.readValue(content.getBytes(), constructMapType);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public <T> List<T> readList(Class<T> clazz, String content) {
        CollectionLikeType constructCollectionLikeType = mapper.getTypeFactory()
                .constructCollectionLikeType(List.class, clazz);

        try {
            return mapper.readValue(content, constructCollectionLikeType);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public <T> List<T> readList(Class<T> clazz, File file) {
        CollectionLikeType constructCollectionLikeType = mapper.getTypeFactory()
                .constructCollectionLikeType(List.class, clazz);

        // A missing file is first written as an empty JSON array, so the first read returns an
        // empty list and the file exists afterwards.
        if (!file.exists()) {
            store(new ArrayList(), file);
        }
        try {
            return mapper.readValue(FileUtils.readFileToString(file), constructCollectionLikeType);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public <T> T readObject(Class<T> clazz, File f) {
        try {
            return mapper.readValue(FileUtils.readFileToString(f), clazz);
        } catch (Exception e) {
            // The message carries the file's absolute path so the bad file can be found.
            throw new RuntimeException("Unable to read and parse " + f.getAbsolutePath(), e);
        }
    }

    public <T> T readObject(Class<T> clazz, String data) {
        try {
            return mapper.readValue(data, clazz);
        } catch (Exception e) {
            throw new RuntimeException("Unable to read and parse" + data, e);
        }
    }

    /**
     * Synchronized so that concurrent stores through the singleton do not interleave their writes.
     */
    public synchronized void store(Object item, File location) {
        try {
            try {
                File parentFolder = location.getParentFile();
                // A failure to create the folder is only logged; the write below is still
                // attempted and fails on its own if the folder is missing.
                if (!parentFolder.exists()) {
                    LOGGER.info("Creating nonexisting " + parentFolder.getAbsolutePath() + " before flush");
                    FileUtils.forceMkdir(parentFolder);
                }
            } catch (Exception e) {
                LOGGER.error("Failed to create parent dir", e);
            }

            // Serializing into memory first means a mapper failure throws before the target file
            // is touched, so any old content stays in place.
            StringWriter writer = new StringWriter();
            mapper.writeValue(writer, item);
            FileUtils.writeStringToFile(location, writer.toString());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
