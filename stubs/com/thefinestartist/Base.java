// Stand-in for the finestartist utils' Base: holds the application context.
package com.thefinestartist;

import android.content.Context;

public final class Base {

    private static Context context;

    private Base() {
    }

    public static void initialize(Context context) {
        Base.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
