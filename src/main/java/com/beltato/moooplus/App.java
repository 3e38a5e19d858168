/*
 * Keeps the running Application in a static field, set in onCreate, so any code can reach it and
 * its context without being handed one.
 */
package com.beltato.moooplus;

import android.app.Application;
import android.content.Context;

public class App extends Application {
    private static Application instance;
    public app.project.Project currentProject;
    public norvibex.Project norviBex;

    public static Application getInstance() {
        return instance;
    }

    /**
     * Callable only after onCreate has run; before that the instance is null and this call throws.
     */
    public static Context getContext() {
        return getInstance().getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
