/* Stand-in for the Cxense SDK (com.cxense.cxensesdk), which no registry here serves: only the members grdroid calls; nothing is sent and the callbacks get empty results. */
package com.cxense.cxensesdk;

public class CxenseConfiguration {
    private CredentialsProvider credentialsProvider;

    public CredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    public void setCredentialsProvider(CredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }
}
