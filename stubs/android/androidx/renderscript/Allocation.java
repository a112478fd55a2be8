/* Stand-in for androidx.renderscript (the support RenderScript, which no registry here serves): only the members utilerias/BlurTransformation calls, passed on to the platform android.renderscript. */
package androidx.renderscript;

import android.graphics.Bitmap;

@SuppressWarnings("deprecation")
public class Allocation {
    final android.renderscript.Allocation allocation;

    private Allocation(android.renderscript.Allocation allocation) {
        this.allocation = allocation;
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap b) {
        return new Allocation(android.renderscript.Allocation.createFromBitmap(rs.rs, b));
    }

    public void copyTo(Bitmap b) {
        allocation.copyTo(b);
    }
}
