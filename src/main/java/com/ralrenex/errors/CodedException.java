/*
 * A checked exception that carries only an integer code, read through getCode.
 */
package com.ralrenex.errors;

public class CodedException extends Exception {
	private final int code;

	public CodedException(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
