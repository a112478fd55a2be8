/* Stand-in for androidx.renderscript (the support RenderScript, which no registry here serves): only the members utilerias/BlurTransformation calls, passed on to the platform android.renderscript. */
package androidx.renderscript;

import android.content.Context;

@SuppressWarnings("deprecation")
public class RenderScript {
    final android.renderscript.RenderScript rs;

    private RenderScript(android.renderscript.RenderScript rs) {
        this.rs = rs;
    }

    public static RenderScript create(Context ctx) {
        return new RenderScript(android.renderscript.RenderScript.create(ctx));
    }

    public void destroy() {
        rs.destroy();
    }
}
