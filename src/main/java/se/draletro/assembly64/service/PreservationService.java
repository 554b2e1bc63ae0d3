/*
 * Fetches, updates and ranks preservation items by calling the backend server over a JAX-RS client
 * that `Support` supplies. Each method builds its own request under the `leet/preservation` path
 * and maps the reply to model objects. The service holds no state besides its single instance.
 */
package se.draletro.assembly64.service;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.GenericType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.model.KeyVal;
import se.draletro.assembly64.model.preserve.PreservationItem;

public class PreservationService {
    /**
     * Created on the first call to `getInstance` and reused afterwards.
     */
    private static PreservationService instance;

    public static PreservationService getInstance() {
        if (instance == null) {
            instance = new PreservationService();
        }
        return instance;
    }

    /**
     * Requests the page `find/{from}/{range}` and sends every flag as a query parameter converted
     * by `Support.booleanToYOrNo`, so that the server does the filtering.
     */
    public List<PreservationItem> getPreservationItems(Boolean showPending, Boolean showProcessing, Boolean showPreserved, Boolean showRejected, Boolean showNonScene, Boolean onlyMine, Long from, Integer range, String filter) {
        // When all five status flags are false, no status can match, so an empty list is returned
        // without a request. `onlyMine` only narrows the result and is not part of this check.
        if (!showPending && !showProcessing && !showPreserved && !showRejected && !showNonScene) {
            return new ArrayList<>();
        }

        WebTarget webTarget = Support.getClient()
                .target(Support.getBackendServer())
                .path("leet").path("preservation").path("find").path(String.valueOf(from)).path(String.valueOf(range))
                .queryParam("showPending", Support.booleanToYOrNo(showPending))
                .queryParam("showProcessing", Support.booleanToYOrNo(showProcessing))
                .queryParam("showPreserved", Support.booleanToYOrNo(showPreserved))
                .queryParam("showRejected", Support.booleanToYOrNo(showRejected))
                .queryParam("showNonScene", Support.booleanToYOrNo(showNonScene))
        .queryParam("onlyMine", Support.booleanToYOrNo(onlyMine));

        // The filter parameter is left out entirely when no filter is given.
        if (filter != null) {
            webTarget = webTarget.queryParam("filter", filter);
        }
        return webTarget.request().get(new GenericType<List<PreservationItem>>() {});
    }


    /**
     * Sends the item as JSON with a PUT and reports success only for a 2xx status. The try block
     * closes the response once the status has been read.
     */
    public boolean updatePreservationItem(PreservationItem item) {
        try (Response response = Support.getClient()
                .target(Support.getBackendServer())
                .path("leet").path("preservation").path("update").path("item")
                .request()
                .put(Entity.json(item))) {

            return response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL);
        }
    }


    /**
     * Returns the key/value pairs exactly as the server ranks them.
     */
    public List<KeyVal<String, Integer>> getTopUploadersAndPreservers() {
        return Support.getClient()
                .target(Support.getBackendServer())
                .path("leet").path("preservation").path("top")
                .request()
                .get(new GenericType<List<KeyVal<String, Integer>>>() {});
    }


}
