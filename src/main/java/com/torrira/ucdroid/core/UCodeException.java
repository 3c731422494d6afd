package com.torrira.ucdroid.core;

public class UCodeException extends Exception {
	/**
	 * Construct an UCode exception with a message.
	 * @param message Exception message.
	 */
	UCodeException(String message) {
		super(message);
	}
}
