/*
 * Stand-in for the Answers analytics kit (com.crashlytics.android.answers.Answers): a plain no-op.
 * The app calls Answers.getInstance().logCustom(CustomEvent); events are dropped.
 */
package com.crashlytics.android.answers;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    /** Drops the event: there is no analytics back end. */
    public void logCustom(CustomEvent event) {
    }
}
