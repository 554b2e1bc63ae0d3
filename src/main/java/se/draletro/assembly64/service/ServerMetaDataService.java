/*
 * Fetches metadata for one content item from the backend over a lazily created singleton.
 */
package se.draletro.assembly64.service;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.fx.mdresolve.Metadata;
import se.draletro.assembly64.model.ContentKey;

public class ServerMetaDataService {

    private static ServerMetaDataService instance;

    public static ServerMetaDataService getInstance() {
        if (instance == null) {
            instance = new ServerMetaDataService();
        }
        return instance;

    }

    public Metadata resolve(ContentKey item) {
        // Requests /leet/metadata/{itemId}/{categoryId} and maps the response body to Metadata.
        return  Support.getClient().target(Support.getBackendServer())
                .path("leet")
                .path("metadata")
                .path(item.getItemId())
                .path(String.valueOf(item.getCategoryId()))
                .request()
                .get(Metadata.class);

    }
}
