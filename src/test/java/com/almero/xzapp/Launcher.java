/*
 * Starts the activity online through the shared start helper, prints the URL the WebView last
 * loaded, then prints the visible view tree from the window's decor view as an indented list of
 * class names.
 */
package com.almero.xzapp;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts MainActivity as the launcher would and prints what is on screen (see README). */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() {
        MainActivity a = StartTest.start(true).get();
        System.out.println("WebView loaded: " + shadowOf(a.webView).getLastLoadedUrl());
        print(a.getWindow().getDecorView(), "");
    }

    static void print(View v, String indent) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // Views without an id print nothing extra; others get " #" and their resource entry name.
        String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
        System.out.println(indent + v.getClass().getSimpleName() + id);
        if (v instanceof ViewGroup) {
            // Each deeper level of children is indented two more spaces.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
