/* Stand-in for the Cxense SDK (com.cxense.cxensesdk), which no registry here serves: only the members grdroid calls; nothing is sent and the callbacks get empty results. */
package com.cxense.cxensesdk.model;

public class UserIdentity {
    public UserIdentity(String id, String type) {
    }
}
