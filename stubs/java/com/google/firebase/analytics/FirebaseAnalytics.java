/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics SDK), which is
 * not served to this build. Only the members the project calls are declared; a logged event is
 * written to the Android log instead of being sent.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics sInstance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, name + " " + params);
    }

    public static class Event {
        public static final String SELECT_CONTENT = "SELECT_CONTENT";

        protected Event() {
        }
    }

    public static class Param {
        public static final String ITEM_CATEGORY = "ITEM_CATEGORY";
        public static final String ITEM_NAME = "ITEM_NAME";

        protected Param() {
        }
    }
}
