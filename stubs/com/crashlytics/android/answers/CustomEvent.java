// Stand-in for the custom event of the Answers analytics library, which no registry here serves:
// it keeps neither its name nor its attributes, and sends nothing.
package com.crashlytics.android.answers;

public class CustomEvent {

    public CustomEvent(String eventName) {
    }

    /** Ignores the attribute and returns this event, so calls can be chained. */
    public CustomEvent putCustomAttribute(String key, String value) {
        return this;
    }

    /** Ignores the attribute and returns this event, so calls can be chained. */
    public CustomEvent putCustomAttribute(String key, Number value) {
        return this;
    }
}
