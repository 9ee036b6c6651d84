// Stand-in for the share event of the Answers analytics library, which no registry here serves:
// it carries nothing and sends nothing.
package com.crashlytics.android.answers;

public class ShareEvent {

    public ShareEvent() {
    }
}
