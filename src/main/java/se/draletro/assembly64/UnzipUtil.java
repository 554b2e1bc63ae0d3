/*
 * Extracts a zip file into a directory through UnzipService and rethrows any failure as an
 * unchecked Assembly64Exception with RUNTIME_ERROR.
 */
package se.draletro.assembly64;

import java.io.File;

import se.draletro.assembly64.model.exception.Assembly64Exception;
import se.draletro.assembly64.model.exception.ErrorCode;
import se.draletro.assembly64.service.UnzipService;

/**
 * Unchecked facade over UnzipService for callers that cannot throw.
 */
public class UnzipUtil {

	/**
	 * Private, so the class is only used through its static method.
	 */
	private UnzipUtil() {
	}

	public static void unzip(String zipFilePath, String destDirectory) {
		try {
			UnzipService.getInstance().extractZip(new File(zipFilePath), new File(destDirectory));
		} catch (Exception e) {
			throw new Assembly64Exception(ErrorCode.RUNTIME_ERROR, e);
		}
	}
}
