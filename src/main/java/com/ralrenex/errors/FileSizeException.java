/*
 * A checked exception with no message or code, thrown by AppUtils.shrinkBitmap when an image would
 * exceed the storage limit.
 */
package com.ralrenex.errors;

public class FileSizeException extends Exception {
	public FileSizeException() {
		super();
	}
}
