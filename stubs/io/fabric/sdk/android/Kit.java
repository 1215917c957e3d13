/* Stand-in for Fabric's Kit: a crash/analytics service plugged into Fabric (the services are not rebuilt). */
package io.fabric.sdk.android;

public abstract class Kit {
}
