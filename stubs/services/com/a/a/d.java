// Stand-in for an unidentified third-party library's start call in MainActivity.onCreate; it
// does nothing.
package com.a.a;

import android.app.Activity;

public final class d {
    public static void a(Activity activity) {
    }
}
