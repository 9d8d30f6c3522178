/*
 * Holds one lazily created analytics tracker for the whole app. getDefaultTracker builds it on the
 * first call from the global_tracker XML resource, and returns null while the caller's package has
 * no such resource.
 */
package com.ellavel.emagazine;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class BaseEmagazineApp extends Application {
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    synchronized public Tracker getDefaultTracker(Context context) {
        if(mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

            if(context.getResources().getIdentifier("global_tracker", "xml", context.getPackageName()) > 0) {
                mTracker = analytics.newTracker(R.xml.global_tracker);
            }
        }

        return mTracker;
    }
}
