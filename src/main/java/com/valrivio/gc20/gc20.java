/*
 * Holds one static helper that makes and shows a toast in a single call, for any context.
 */
package com.valrivio.gc20;

import android.content.Context;
import android.widget.Toast;

/**
 * Helpers shared by the app's screens.
 */
public class gc20 {

    public static void showToast(Context context, String text, int duration) {

        Toast.makeText(context, text, duration).show();
    }
}
