package com.ixrarel.airwings.util;

/**
 * Thrown by Base64.decode when its text is not Base64.
 */
public class Base64DecoderException extends Exception {

	public Base64DecoderException(String message) {
		super(message);
	}
}
