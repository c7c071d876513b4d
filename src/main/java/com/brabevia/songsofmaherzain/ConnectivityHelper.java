/*
 * Keeps the Application as a static context when the app's process starts. isConnected can then
 * ask the ConnectivityManager from any part of the app.
 */
package com.brabevia.songsofmaherzain;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The app's Application, named in the manifest, so that the platform hands it the context that
 * isConnected() asks the ConnectivityManager with, whichever part of the app starts first.
 */
public class ConnectivityHelper extends Application {
    /**
     * Application.onCreate runs before any activity or service, so this field is set before they
     * can call isConnected.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    static boolean isConnected() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null, and the method returns false.
        return info != null && info.isConnected();
    }
}
