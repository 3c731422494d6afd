package com.torrira.ucdroid.core;

public final class ResourceIds {
	public static final int firstResId;
	public static final int secondResId;
	public static final int thirdResId;

	static {
		firstResId = 2131558433;
		secondResId = 2131558521;
		thirdResId = 2131558545;
	}
}
