package com.zalrera.plugins.ocr;

import android.content.Context;

/**
 * Looks up the app's resources by type and name, so the plug-in's screens need no generated R class.
 */
public class RManager {
    private final Context context;

    public RManager(Context context) {
        this.context = context;
    }

    public int getId(String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
