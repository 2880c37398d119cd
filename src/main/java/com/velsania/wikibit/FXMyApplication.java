/*
 * Keeps a reference to an activity on the application object, which callers reach by casting the
 * running Application to FXMyApplication.
 */
package com.velsania.wikibit;

import android.app.Activity;
import android.app.Application;

public class FXMyApplication extends Application {
    private Activity activity;

    /**
     * Casts without checking, so any other Application subclass throws ClassCastException.
     */
    public static FXMyApplication getFXMyApplication(Application application) {
        return (FXMyApplication) application;
    }

    /**
     * Keeps the most recently created activity.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
