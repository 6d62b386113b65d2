package org.androidworks.livewallpaper.reaper;

import android.content.Context;
import android.service.wallpaper.WallpaperService;

import app.gl.ContextProvider;
import engine.LiveWallpaperEngine;

/**
 * The wallpaper service the system starts; each engine reads the package-named private
 * preferences.
 */
public class Wallpaper extends WallpaperService implements ContextProvider {
    /** The application context, set in onCreate. */
    public Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public Engine onCreateEngine() {
        return new LiveWallpaperEngine(this, getSharedPreferences(getPackageName(), MODE_PRIVATE));
    }
}
