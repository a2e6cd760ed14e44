/*
 * Stand-in for the integration host's coder exception: the input could not be decoded.
 */
package com.wm.util.coder;

public class InvalidDatatypeException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidDatatypeException(String message) {
		super(message);
	}
}
