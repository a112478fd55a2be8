/* Stand-in for RadaeePDF's com.radaee.pdf.Document (a commercial, licensed SDK that no registry serves): only the members the app calls. Without an activated licence (Global.Init always refuses) nothing opens. */
package com.radaee.pdf;

public class Document {
    /** 0 when opened; here always -10 (access denied): the licence is never activated. */
    public int OpenMem(byte[] data, String password) {
        return -10;
    }

    /** Frees the document; nothing is held here. */
    public void Close() {
    }
}
