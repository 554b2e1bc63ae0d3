/*
 * Maps the two-letter collection type codes to enum constants, so a stored code string can be
 * turned back into a constant through fromString.
 */
package se.draletro.assembly64.model;

import java.util.Arrays;

import se.draletro.assembly64.model.exception.Assembly64Exception;
import se.draletro.assembly64.model.exception.ErrorCode;

public enum ContentCollectionEnum {
    PLAYLIST("PL"),
    USER_COLLECTION("UC");

    private String type;


    ContentCollectionEnum(String type) {

        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Compares val exactly and case-sensitively with each code: "PL" gives PLAYLIST, while "pl",
     * null or "XX" throw an Assembly64Exception with INVALID_COLLECTION_TYPE.
     */
    public static ContentCollectionEnum fromString(String val){
        return Arrays.stream(ContentCollectionEnum.values()).filter(item -> item.getType().equals(val)).
                findFirst().orElseThrow(() -> new Assembly64Exception(ErrorCode.INVALID_COLLECTION_TYPE));
    }
}
