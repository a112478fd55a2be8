/* Stand-in for RadaeePDF's com.radaee.pdf.Global (a commercial, licensed SDK that no registry serves): only the members the app calls. The licence activation always refuses, so no PDF opens. */
package com.radaee.pdf;

import android.content.Context;

public class Global {
    public static String mKey;
    public static int g_readerview_bg_color;
    public static int g_view_mode;
    public static int g_render_quality;

    /** Activates the licence in mKey: the stand-in refuses every key. */
    public static boolean Init(Context ctx) {
        return false;
    }

    public static void default_config() {
    }
}
