package com.ellavia;

public final class R {
	public static final class string {
		public static final int app_name = 2131165226;
		public static final int wbgcLink;

		static {
			wbgcLink = 2131165283;
		}
	}
}
