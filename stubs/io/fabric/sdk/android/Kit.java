// Stand-in for the kit base type of the Fabric SDK, which no registry here serves: it only gives
// Fabric.with one type for the kits it is handed (Crashlytics, Answers). It does nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
