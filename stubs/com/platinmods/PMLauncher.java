// Stand-in for an outside launcher library that UnityActivity starts first; the library is not
// available, and this one does nothing.
package com.platinmods;

import android.content.Context;

public class PMLauncher {
    public static void init(Context context) {
    }
}
