/*
 * Four integer constants set in a static block; retryLabel reuses okLabel's value.
 */
package com.torrira.ucdroid.core;

public final class ResourceIds {
	public static final int cancelLabel;
	public static final int okLabel;
	public static final int retryLabel;
	public static final int errorMessage;

	static {
		cancelLabel = 2131558433;
		okLabel = 2131558521;
		retryLabel = okLabel;
		errorMessage = 2131558545;
	}
}
