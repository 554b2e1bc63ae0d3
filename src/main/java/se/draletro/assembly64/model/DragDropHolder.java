/*
 * Carries a drag-and-drop payload from drag source to drop target. register parks the real payload
 * in GlobalRepoService under one fixed key and returns an empty marker holder to place on the
 * dragboard, while registerSimple keeps the payload in the holder itself. On drop, getPayload
 * first wraps any files dragged from the file system. Otherwise it recognises a holder and reads
 * or removes the parked payload, and it throws when neither is present.
 */
package se.draletro.assembly64.model;

import java.io.File;
import java.io.Serializable;

import javafx.scene.control.TreeItem;
import javafx.scene.input.DragEvent;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.model.exception.Assembly64Exception;
import se.draletro.assembly64.model.exception.ErrorCode;
import se.draletro.assembly64.model.tree.DragnDropOfDiskType;
import se.draletro.assembly64.model.tree.TreeBaseParent;
import se.draletro.assembly64.service.GlobalRepoService;

public class DragDropHolder<T> implements Serializable {
    /**
     * One fixed key for every registration, so each register call puts its payload under the same
     * entry as the one before.
     */
    private static final String DRAGDROP_KEY = "___ddkey___";

    private Object payload;

    public static DragDropHolder register(final Object payload) {
        DragDropHolder holder = new DragDropHolder();
        GlobalRepoService.getInstance().put(DRAGDROP_KEY, payload);
        return holder;
    }

    public static DragDropHolder registerSimple(final Object payload) {
        DragDropHolder holder = new DragDropHolder();
        holder.payload = payload;
        return holder;
    }

    /**
     * Reads without removing, so the parked payload remains in the repository after this call.
     */
    public static Object getPayload(final DragEvent event) {
        return getPayload(event, false);
    }

    /**
     * Unchecked generic cast. Callers must know the parked payload is a tree item; otherwise the
     * failure shows up where the result is used.
     */
    public static TreeItem<TreeBaseParent> getTreeItemPayload(final DragEvent event, boolean deleteFromStorage) {
        return (TreeItem<TreeBaseParent>) getPayload(event, deleteFromStorage);
    }

    public static Object getPayload(final DragEvent event, boolean deleteFromStorage) {
        Object content = event.getDragboard().getContent(Support.SERIALIZED_MIME_TYPE);
        // files dropped from the file system are wrapped as a drag-drop tree item
        if(event.getDragboard() != null && event.getDragboard().getFiles() != null && event.getDragboard().getFiles().size() > 0) {
            // Only the first dropped file is used, wrapped as a DRAGDROPITEM node. This branch
            // wins even when a holder is also on the dragboard.
            return new TreeItem<>(DragnDropOfDiskType.newBuilder().type(TreeBaseParent.TYPE.DRAGDROPITEM)
                        .path(event.getDragboard().getFiles().get(0)).build());
        }
        else if (content != null && content instanceof DragDropHolder) {
            // The holder only signals that a payload was parked; the value itself comes from
            // GlobalRepoService. With deleteFromStorage true it is removed, so a later read under
            // the key no longer finds it there.
            return deleteFromStorage ?
                    GlobalRepoService.getInstance().remove(DRAGDROP_KEY) :
                    GlobalRepoService.getInstance().get(DRAGDROP_KEY);
        }
        else {
            // Neither files nor a holder were on the dragboard, so the drop fails with
            // RUNTIME_ERROR.
            throw new Assembly64Exception(ErrorCode.RUNTIME_ERROR);
        }
    }
}
