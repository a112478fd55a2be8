/* Stand-in for androidx.renderscript (the support RenderScript, which no registry here serves): only the members utilerias/BlurTransformation calls, passed on to the platform android.renderscript. */
package androidx.renderscript;

@SuppressWarnings("deprecation")
public class ScriptIntrinsicBlur {
    private final android.renderscript.ScriptIntrinsicBlur script;

    private ScriptIntrinsicBlur(android.renderscript.ScriptIntrinsicBlur script) {
        this.script = script;
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur(android.renderscript.ScriptIntrinsicBlur.create(rs.rs, e.element));
    }

    public void setRadius(float radius) {
        script.setRadius(radius);
    }

    public void setInput(Allocation a) {
        script.setInput(a.allocation);
    }

    public void forEach(Allocation a) {
        script.forEach(a.allocation);
    }
}
