// Stand-in for the Crashlytics crash reporting kit, which no registry here serves: it is only a kit
// to hand to Fabric.with, and it records nothing and sends nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }
}
