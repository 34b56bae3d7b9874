// Stand-in for io.fabric.sdk.android.Kit of the Fabric SDK (not on any package registry):
// the type of the kits that Fabric.with takes. Nothing else of it is used.
package io.fabric.sdk.android;

public abstract class Kit {
}
