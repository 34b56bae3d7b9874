package com.melsalix.utils;

public final class R {
	public static final class string {
		public static final int marketRatingMessage = 0x7f07004a;
		public static final int updateCheckUrl = 0x7f07004f;
	}

	public static final class integer {
		public static final int versionCode = 0x7f0b0007;
	}
}
