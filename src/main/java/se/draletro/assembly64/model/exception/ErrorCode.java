/*
 * Maps named errors to numeric codes and turns a number back into a constant, falling back to
 * SERVER_ERROR.
 */
package se.draletro.assembly64.model.exception;

import java.util.Arrays;

public enum ErrorCode {

  INVALID_PASSWORD(420),
  INVALID_TOKEN(421),
  NOT_REGISTERED(422),
  ACCOUNT_ALREADY_EXISTS(423),
  SEARCH_EXCEEDED(424),
  INVALID_PLATFORM(427),
  BRUTEFORCE(520),
  REFINE_SEARCH(425),
  SPECIFY_FILE_ID(426),
  AVATAR_TOO_BIG(427),
  NO_AVATAR(428),
  UNABLE_TO_STORE_FILE(429),
  UNABLE_TO_STORE_IMAGE(430),
  NO_SCREENSHOT_AVAILABLE(431),
  SETTING_NOT_FOUND(432),
  USERCOLLECTION_NOT_FOUND(433),
  FILENOFOUND(434),
  MAXUSERCOLLECTIONS(435),
  VALIDATION_ERROR(436),
  NO_METADATA_RESOLVER(437),
  INVALID_COLLECTION_TYPE(438),
  NO_LOCAL_PLAYLISTINFO(438),
  CORRUPT_FILE(439),
  UNKNOWN_SUBMENU(440),
  JOB_NOT_REGISTERED(441),
  JOB_CANCELLED(442),
  UNABLE_TO_DOWNLOAD_ARTIFACT(443),
  UNABLE_TO_CONVERT_FILE(444),
  ILLEGAL_ARGUMENT(445),
  NO_ULTIMATE_ONLINE(444),
  ERROR_SAVING_DISK(445),
  DROID_EXCEPTION(446),
  MAX_INSTALLATIONS_REACHED(445),
  SERVER_ERROR(550),
  RUNTIME_ERROR(551),

  AQL_ERROR(460),
  AQL_FORMAT_ERROR(461),
  AQL_INCOMPLETE_COMMAND_ERROR(462),
  AQL_UNKNOWN_COMMAND(463),
  U64_ERROR(464),

  /**
   * Numbers missing from this list don't map here; the lookup gives SERVER_ERROR for them instead.
   */
  UNMAPPED_ERROR(999);

  private final int errorCode;

  ErrorCode(int errorCode) {
    this.errorCode = errorCode;
  }

  /**
   * Scans values() in declaration order and returns the first constant whose number equals code,
   * so toErrorCode(421) gives INVALID_TOKEN and an unknown number such as 12345 gives
   * SERVER_ERROR, not UNMAPPED_ERROR.
   */
  public static ErrorCode toErrorCode(int code) {
    return Arrays.stream(ErrorCode.values()).filter(item -> item.errorCode == code).findFirst().orElseGet(() -> ErrorCode.SERVER_ERROR);
  }

  public int getErrorCode() {
    return errorCode;
  }
}
