// Stand-in for the Answers analytics kit of Crashlytics, which no registry here serves: events
// handed to it are dropped at once; nothing is kept and nothing leaves the device.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {

    private static final Answers INSTANCE = new Answers();

    public Answers() {
    }

    /** Always returns the same instance, whether or not Fabric.with was called. */
    public static Answers getInstance() {
        return INSTANCE;
    }

    /** Drops the event. */
    public void logCustom(CustomEvent event) {
    }

    /** Drops the event. */
    public void logShare(ShareEvent event) {
    }
}
