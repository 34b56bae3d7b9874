// Stand-in for com.crashlytics.android.Crashlytics, a crash-reporting service's kit (not on any
// package registry; the service is not rebuilt). Only what SplashActivity calls: the constructor
// (passed to Fabric.with) and setUserIdentifier, which is kept here and logged.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

	private static volatile String userIdentifier;

	public static void setUserIdentifier(String identifier) {
		userIdentifier = identifier;
		Log.i("Crashlytics", "user identifier: " + identifier);
	}
}
