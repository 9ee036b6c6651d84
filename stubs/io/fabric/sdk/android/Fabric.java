// Stand-in for the Fabric SDK set-up, which no registry here serves: with() starts nothing,
// keeps nothing and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    /** Does nothing: no kit is started and no data leaves the device. */
    public static void with(Context context, Kit... kits) {
    }
}
