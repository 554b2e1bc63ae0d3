/*
 * Wraps the backend's "leet/contentcollections" REST endpoints for reading, creating, editing,
 * following, copying and reordering content collections, each method building its own request from
 * Support's client and backend server address. Read methods return the decoded body, sometimes
 * sorted or filtered on the client side. Mutating methods check that the status is in the
 * successful family; otherwise they close the response and throw. On success they read a
 * ContentCollectionData and publish it on MessagingService topics so views can refresh. A lazily
 * loaded set of ids of items found in collections is shared by lookups, and the item-level changes
 * and collection deletion clear it so the next lookup fetches it again.
 */
package se.draletro.assembly64.service;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.GenericType;
import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import se.draletro.assembly64.FlashNotificationSupport;
import se.draletro.assembly64.Support;
import se.draletro.assembly64.model.ContentCollection;
import se.draletro.assembly64.model.ContentCollectionChecksum;
import se.draletro.assembly64.model.ContentCollectionData;
import se.draletro.assembly64.model.ContentCollectionEnum;
import se.draletro.assembly64.model.ContentCollectionItem;
import se.draletro.assembly64.model.event.ContentCollectionEvent;
import se.draletro.assembly64.model.exception.Assembly64Exception;
import se.draletro.assembly64.model.exception.ErrorCode;
import se.draletro.assembly64.util.ExecutorUtil;

public class ContentCollectionService {

   /**
    * The single instance is built when the class loads, and the private constructor leaves
    * getInstance as the only way to reach it.
    */
   private static ContentCollectionService instance = new ContentCollectionService();

   /**
    * Ids of items found in collections, as returned by the collectionitems endpoint; null means
    * not loaded yet or cleared, and it is only read or written while holding this object's
    * monitor.
    */
   private Set<String> userCollectionIds;

   private ContentCollectionService() {
   }

   public static ContentCollectionService getInstance() {
      if (instance == null) {
         instance = new ContentCollectionService();
      }
      return instance;
   }


   /**
    * Fetches a collection's items without asking the server to resolve names; the result is sorted
    * like the two-argument form.
    */
   public List<ContentCollectionItem> getCollection(final Long id) {
      return getCollection(id, false);
   }
   /**
    * Lists the public collections of one type; each entry carries a mine flag that
    * isCollectionMine reads.
    */
   public List<ContentCollection> getPublicCollections(final ContentCollectionEnum collectionType) {
      return Support.getClient()
                                               .target(Support.getBackendServer())
                                               .path("leet")
                                               .path("contentcollections")
                                               .path("type").path(collectionType.getType())
                                               .path("public")
                                               .request()
                                               .get(new GenericType<List<ContentCollection>>() {
                                               });
   }
   /**
    * Issues a fresh public-collections request on every call, so a collection counts as mine only
    * when it is in the public list, has the given id and has its mine flag set; a collection
    * missing from that list gives false.
    */
   public Boolean isCollectionMine(final Long collectionId, final ContentCollectionEnum type) {
      return getPublicCollections(type).stream().filter(item -> item.getId().equals(collectionId) && item.getMine()).findFirst().isPresent();
   }

   /**
    * Gets the checksum object for one collection type in a single request, with the type's string
    * as a path segment before "checksum".
    */
   public ContentCollectionChecksum getChecksums(final ContentCollectionEnum collectionType) {
      return Support.getClient()
                                   .target(Support.getBackendServer())
                                   .path("leet")
                                   .path("contentcollections")
                                   .path(collectionType.getType())
                                   .path("checksum")
                                   .request().get(ContentCollectionChecksum.class);
   }

   /**
    * The resolveNames flag is sent as the query value "true" or "false" through toString, so the
    * caller must pass a non-null Boolean.
    */
   public List<ContentCollectionItem> getCollection(final Long id, final Boolean resolveNames) {
      final List<ContentCollectionItem> items = Support.getClient()
                                                                                     .target(Support.getBackendServer())
                                                                                     .path("leet")
                                                                                     .path("contentcollections")
                                                                                     .path("id")
                                                                                     .path(String.valueOf(id))
                                                                                     .queryParam("resolveNames", resolveNames.toString())
                                                                                     .request()
                                                                                     .get(new GenericType<List<ContentCollectionItem>>() {
                                                                                     });
      // Sorts the returned list in place by upper-cased name, so case does not decide the order:
      // "apple" and "Banana" would plainly sort as "Banana", "apple", but here come out as
      // "apple", "Banana".
      items.sort(Comparator.comparing(item -> StringUtils.upperCase(item.getName())));
      return items;
   }

   /**
    * Returns every collection of the type, with no filtering on the mine flag.
    */
   public List<ContentCollection> getCollections(final ContentCollectionEnum collectionType) {
      return getCollections(collectionType, null);
   }

   /**
    * Loads the item-id cache on a background task, so a later getAllCollectionIds call finds it
    * ready instead of waiting on the request; the returned set is discarded here.
    */
   public void prefetchAllCollectionItems() {
      ExecutorUtil.executeAsync(() -> getAllCollectionIds());
   }

   /**
    * Synchronized so that concurrent first calls, such as the prefetch task and a lookup, make one
    * request between them; later calls return the cached set until cleanUserCollectionIds clears
    * it. The set handed back is the cached field itself.
    */
   public synchronized Set<String> getAllCollectionIds() {
      if (userCollectionIds == null) {
         userCollectionIds = new HashSet<>(Support.getClient()
                                                                                 .target(Support.getBackendServer())
                                                                                 .path("leet")
                                                                                 .path("contentcollections")
                                                                                 .path("collectionitems")
                                                                                 .request()
                                                                                 .get(new GenericType<Collection<? extends String>>() {
                                                                                 }));
      }
      return userCollectionIds;
   }

   /**
    * Returns the names of every collection holding the item, joined with ", ", e.g. names "Demos"
    * and "Music" give "Demos, Music". The cached id set is checked first, so an item in no
    * collection costs no names request and yields an empty string.
    */
   public String getContentCollectionNamesForId(final String itemId) {
      if (getInstance().getAllCollectionIds().contains(itemId)) {
         return getInstance().getCollectionNamesById(itemId).stream().collect(Collectors.joining(", "));
      } else {
         return "";
      }
   }

   /**
    * Asks the server for the names of the collections that contain the item; each call makes a new
    * request, with no caching.
    */
   public List<String> getCollectionNamesById(final String itemId) {
      return Support.getClient()
                                   .target(Support.getBackendServer())
                                   .path("leet")
                                   .path("contentcollections")
                                   .path("collectionnames")
                                   .path(itemId)
                                   .request()
                                   .get(new GenericType<List<String>>() {
                                   });
   }

   /**
    * Fetches all collections of the type and sorts them in place by upper-cased name, then applies
    * the optional mine filter: null keeps all, TRUE keeps only entries whose mine flag is true,
    * FALSE only those whose flag is false.
    */
   public List<ContentCollection> getCollections(final ContentCollectionEnum collectionType, final Boolean mine) {
      final List<ContentCollection> response = Support.getClient()
                                                                                .target(Support.getBackendServer())
                                                                                .path("leet")
                                                                                .path("contentcollections")
                                                                                .path("type").path(collectionType.getType())
                                                                                .request().get(new GenericType<List<ContentCollection>>() {
               });
      response.sort(Comparator.comparing(item -> item.getName().toUpperCase()));
      if (mine == null) {
         return response;
      }
      return response.stream().filter(item -> item.getMine().equals(mine)).collect(Collectors.toList());
   }

   /**
    * Fetches the descriptive record of one collection by its id.
    */
   public ContentCollection getCollectionInfo(final Long collectionId) {
      return Support.getClient()
                                  .target(Support.getBackendServer())
                                  .path("leet")
                                  .path("contentcollections")
                                  .path("info")
                                  .path(String.valueOf(collectionId))
                                  .request().get(ContentCollection.class);
   }

   /**
    * Creates a collection by PUT with the type, the name and the public flag as path segments and
    * an empty JSON body.
    */
   public ContentCollectionData createCollection(final String name, final Boolean publicCollection, final ContentCollectionEnum collectionType) {
      final Response response = Support.getClient()
                                       .target(Support.getBackendServer())
                                       .path("leet")
                                       .path("contentcollections")
                                       .path(collectionType.getType())
                                       .path(name)
                                       .path(publicCollection.toString())
                                       .request()
                                       .put(Entity.json(""));
      // On a non-success status the finally block closes the response before the exception leaves
      // the method. A status equal to MAXUSERCOLLECTIONS' numeric code maps to that error code,
      // and any other failure maps to SERVER_ERROR.
      if (!response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
         try {
            if (response.getStatus() == ErrorCode.MAXUSERCOLLECTIONS.getErrorCode()) {
               throw new Assembly64Exception(ErrorCode.MAXUSERCOLLECTIONS);
            } else {
               throw new Assembly64Exception(ErrorCode.SERVER_ERROR);
            }
         } finally {
            response.close();
         }
      }
      // The body is read only after the status check, so readEntity never runs on a failed
      // response. The artifact refresh is published before the CREATED event.
      final ContentCollectionData contentCollectionData = response.readEntity(ContentCollectionData.class);
      MessagingService.getInstance().publish("refresh_artifacts_event", Boolean.FALSE);
      MessagingService.getInstance().publish("content_collection_event", new ContentCollectionEvent(ContentCollectionEvent.MODE.CREATED, contentCollectionData));
      return contentCollectionData;
   }

   /**
    * Updates a collection's name and public flag by POST to "{id}/{name}/{public}". Unlike
    * creation, any failure becomes a plain RuntimeException carrying the status code.
    */
   public ContentCollectionData alterCollection(final Long id, final String name, final Boolean publicCollection) {
      final Response updateResponse = Support.getClient()
                                             .target(Support.getBackendServer())
                                             .path("leet")
                                             .path("contentcollections")
                                             .path(String.valueOf(id))
                                             .path(name)
                                             .path(publicCollection.toString())
                                             .request().post(Entity.json(""));
      if (!updateResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
         updateResponse.close();
         throw new RuntimeException("Error response " + updateResponse.getStatus());
      }
      final ContentCollectionData contentCollectionData = updateResponse.readEntity(ContentCollectionData.class);
      // Only a MODIFIED event is published, and the item-id cache stays as it is.
      MessagingService.getInstance().publish("content_collection_event", new ContentCollectionEvent(ContentCollectionEvent.MODE.MODIFIED, contentCollectionData));
      return contentCollectionData;
   }

   // Drops the cached item ids and asks the content view to reload its metadata
   private void cleanUserCollectionIds() {
      // Locks the same monitor as the synchronized getAllCollectionIds, so clearing the cache
      // cannot interleave with a load in progress; the refresh message is sent after the lock is
      // released.
      synchronized (this) {
         userCollectionIds = null;
      }
      MessagingService.getInstance().publish("refresh_content_view", "reloadMetadata");
   }
   /**
    * Deletes a collection by id. On success it clears the item-id cache before reading the body,
    * then publishes DELETED, then an artifact refresh, and finally shows a flash message.
    */
   public ContentCollectionData deleteCollection(final Long id) {
      final Response deleteResponse = Support.getClient()
                                              .target(Support.getBackendServer())
                                              .path("leet")
                                              .path("contentcollections")
                                              .path("id")
                                              .path(String.valueOf(id))
                                              .request().delete();
      if (!deleteResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
         deleteResponse.close();
         throw new RuntimeException("Error response " + deleteResponse.getStatus());
      }
      cleanUserCollectionIds();
      final ContentCollectionData contentCollectionData = deleteResponse.readEntity(ContentCollectionData.class);
      MessagingService.getInstance().publish("content_collection_event", new ContentCollectionEvent(ContentCollectionEvent.MODE.DELETED, contentCollectionData));
      MessagingService.getInstance().publish("refresh_artifacts_event", Boolean.FALSE);
      FlashNotificationSupport.flashNotificationTextInfo("The collection was deleted");
      return contentCollectionData;
   }

   /**
    * Adds the given items by PUT, with the whole list as the JSON body; the id cache is cleared,
    * so the next getContentCollectionNamesForId call refetches it.
    */
   public ContentCollectionData addToCollection(final Long collectionId, final List<ContentCollectionItem> items) {
      final Response putResponse = Support.getClient()
                                          .target(Support.getBackendServer())
                                          .path("leet")
                                          .path("contentcollections")
                                          .path("item")
                                          .path(String.valueOf(collectionId))
                                          .request()
                                          .put(Entity.json(items));
      if (!putResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
         putResponse.close();
         throw new RuntimeException("Error response " + putResponse.getStatus());
      }
      cleanUserCollectionIds();
      final ContentCollectionData contentCollectionData = putResponse.readEntity(ContentCollectionData.class);
      MessagingService.getInstance().publish("content_collection_event", new ContentCollectionEvent(ContentCollectionEvent.MODE.MODIFIED, contentCollectionData));
      return contentCollectionData;
   }

   /**
    * Removal is a POST to the "batch" path with the items as the body rather than an HTTP DELETE;
    * cache clearing and the MODIFIED event match addToCollection.
    */
   public ContentCollectionData deleteFromCollection(final Long collectionId, final List<ContentCollectionItem> items) {
      final Response deleteResponse = Support.getClient()
                                             .target(Support.getBackendServer())
                                             .path("leet")
                                             .path("contentcollections")
                                             .path("item")
                                             .path(String.valueOf(collectionId))
                                             .path("batch")
                                             .request()
                                             .post(Entity.json(items));
      if (!deleteResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
         deleteResponse.close();
         throw new RuntimeException("Error response " + deleteResponse.getStatus());
      }
      cleanUserCollectionIds();
      final ContentCollectionData contentCollectionData = deleteResponse.readEntity(ContentCollectionData.class);
      MessagingService.getInstance().publish("content_collection_event", new ContentCollectionEvent(ContentCollectionEvent.MODE.MODIFIED, contentCollectionData));
      return contentCollectionData;
   }

   /**
    * Follows a collection by PUT on "{id}/subscribe", and unsubscribeToCollection sends DELETE to
    * the same path. Here the artifact refresh is published before the FOLLOW event, while
    * unsubscribing publishes UNFOLLOW first.
    */
   public ContentCollectionData subscribeToCollection(final Long collectionId) {
      final Response subscribeResponse = Support.getClient()
                                                .target(Support.getBackendServer())
                                                .path("leet")
                                                .path("contentcollections")
                                                .path(String.valueOf(collectionId))
                                                .path("subscribe")
                                                .request()
                                                .put(Entity.json(""));
      if (!subscribeResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
         subscribeResponse.close();
         throw new RuntimeException("Error response " + subscribeResponse.getStatus());
      }
      final ContentCollectionData contentCollectionData = subscribeResponse.readEntity(ContentCollectionData.class);
      MessagingService.getInstance().publish("refresh_artifacts_event", Boolean.FALSE);
      MessagingService.getInstance().publish("content_collection_event", new ContentCollectionEvent(ContentCollectionEvent.MODE.FOLLOW, contentCollectionData));

      return contentCollectionData;
   }

   /**
    * Unfollows by DELETE on "{id}/subscribe"; the item-id cache is left untouched.
    */
   public ContentCollectionData unsubscribeToCollection(final Long collectionId) {
      final Response unsubscribeResponse = Support.getClient()
                                                  .target(Support.getBackendServer())
                                                  .path("leet")
                                                  .path("contentcollections")
                                                  .path(String.valueOf(collectionId))
                                                  .path("subscribe")
                                                  .request()
                                                  .delete();
      if (!unsubscribeResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
         unsubscribeResponse.close();
         throw new RuntimeException("Error response " + unsubscribeResponse.getStatus());
      }
      final ContentCollectionData contentCollectionData = unsubscribeResponse.readEntity(ContentCollectionData.class);
      MessagingService.getInstance().publish("content_collection_event", new ContentCollectionEvent(ContentCollectionEvent.MODE.UNFOLLOW, contentCollectionData));
      MessagingService.getInstance().publish("refresh_artifacts_event", Boolean.FALSE);
      return contentCollectionData;
   }

   /**
    * Copies one collection into another by PUT on "{from}/{to}/copy", so the argument order
    * decides the direction; only a COPY event follows.
    */
   public ContentCollectionData copyCollection(final Long fromCollectionId, final Long toCollectionId) {
      final Response copyResponse = Support.getClient()
                                                  .target(Support.getBackendServer())
                                                  .path("leet")
                                                  .path("contentcollections")
                                                  .path(String.valueOf(fromCollectionId))
                                                  .path(String.valueOf(toCollectionId))
                                                  .path("copy")
                                                  .request()
                                                  .put(Entity.json(""));
      if (!copyResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
         copyResponse.close();
         throw new RuntimeException("Error response " + copyResponse.getStatus());
      }
      final ContentCollectionData contentCollectionData = copyResponse.readEntity(ContentCollectionData.class);
      MessagingService.getInstance().publish("content_collection_event", new ContentCollectionEvent(ContentCollectionEvent.MODE.COPY, contentCollectionData));
      return contentCollectionData;
   }

   /**
    * Moves one entry to position "to" in the collection. Only the entry's id goes to the server,
    * as a path segment before the target position; the rest of the item is not sent.
    */
   public ContentCollectionData moveContentInList(final Long fromCollectionId, final ContentCollectionItem entry, final long to) {
      final Response moveResponse = Support.getClient()
                                           .target(Support.getBackendServer())
                                           .path("leet")
                                           .path("contentcollections")
                                          .path("item")
                                           .path(String.valueOf(fromCollectionId))
                                           .path("move")
                                           .path(String.valueOf(entry.getId()))
                                           .path(String.valueOf(to))
                                           .request()
                                           .put(Entity.json(""));
      if (!moveResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
         moveResponse.close();
         throw new RuntimeException("Error response " + moveResponse.getStatus());
      }
      final ContentCollectionData contentCollectionData = moveResponse.readEntity(ContentCollectionData.class);
      MessagingService.getInstance().publish("content_collection_event", new ContentCollectionEvent(ContentCollectionEvent.MODE.MODIFIED, contentCollectionData));
      return contentCollectionData;
   }

   /**
    * Posts the new order as the item ids in list order, e.g. items with ids 7, 3 and 9 send [7, 3,
    * 9]; the other item fields are not sent.
    */
   public ContentCollectionData orderCollection(final Long collectionId, final List<ContentCollectionItem> collection) {
      final Response orderResponse = Support.getClient()
                                           .target(Support.getBackendServer())
                                           .path("leet")
                                           .path("contentcollections")
                                           .path(String.valueOf(collectionId))
                                           .path("order")
                                           .request()
                                           .post(Entity.json(collection.stream().map(ContentCollectionItem::getId).collect(Collectors.toList())));
      if (!orderResponse.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
         orderResponse.close();
         throw new RuntimeException("Error response " + orderResponse.getStatus());
      }
      final ContentCollectionData contentCollectionData = orderResponse.readEntity(ContentCollectionData.class);
      MessagingService.getInstance().publish("content_collection_event", new ContentCollectionEvent(ContentCollectionEvent.MODE.MODIFIED, contentCollectionData));
      return contentCollectionData;
   }

   /**
    * Makes two requests, for all collections of the type and for the public list, then keeps the
    * public entries whose id is not in the first set: ids {1, 2} and public ids {2, 3} give only
    * collection 3.
    */
   public List<ContentCollection> getPublicNonSubscribedContentCollections(final ContentCollectionEnum collectionType) {
      final Set<Long> myIds = getCollections(collectionType).stream().map(ContentCollection::getId).collect(Collectors.toSet());
      return getPublicCollections(collectionType).stream().filter(item -> !myIds.contains(item.getId())).collect(Collectors.toList());
   }

}
