// Stand-in for io.fabric.sdk.android.Fabric, the Fabric SDK's entry point (not on any package
// registry). SplashActivity calls Fabric.with(context, new Crashlytics()); this keeps the kits and
// the context and sends nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

	private static Fabric singleton;
	private final Context context;
	private final List<Kit> kits;

	private Fabric(Context context, Kit[] kits) {
		this.context = context.getApplicationContext();
		this.kits = Collections.unmodifiableList(Arrays.asList(kits));
	}

	public static synchronized Fabric with(Context context, Kit... kits) {
		if (singleton == null) {
			singleton = new Fabric(context, kits);
		}
		return singleton;
	}
}
