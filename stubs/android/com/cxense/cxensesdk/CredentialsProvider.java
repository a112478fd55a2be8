/* Stand-in for the Cxense SDK (com.cxense.cxensesdk), which no registry here serves: only the members grdroid calls; nothing is sent and the callbacks get empty results. */
package com.cxense.cxensesdk;

public interface CredentialsProvider {
    String getUsername();

    String getApiKey();
}
