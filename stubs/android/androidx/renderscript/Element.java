/* Stand-in for androidx.renderscript (the support RenderScript, which no registry here serves): only the members utilerias/BlurTransformation calls, passed on to the platform android.renderscript. */
package androidx.renderscript;

@SuppressWarnings("deprecation")
public class Element {
    final android.renderscript.Element element;

    private Element(android.renderscript.Element element) {
        this.element = element;
    }

    public static Element U8_4(RenderScript rs) {
        return new Element(android.renderscript.Element.U8_4(rs.rs));
    }
}
