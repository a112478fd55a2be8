/* Stand-in for the Cxense SDK (com.cxense.cxensesdk), which no registry here serves: only the members grdroid calls; nothing is sent and the callbacks get empty results. */
package com.cxense.cxensesdk;

import com.cxense.cxensesdk.model.PageViewEvent;
import com.cxense.cxensesdk.model.UserIdentity;
import com.cxense.cxensesdk.model.WidgetContext;
import com.cxense.cxensesdk.model.WidgetItem;
import java.util.Collections;
import java.util.List;

public class CxenseSdk {
    private static final CxenseSdk INSTANCE = new CxenseSdk();
    private final CxenseConfiguration configuration = new CxenseConfiguration();

    public static CxenseSdk getInstance() {
        return INSTANCE;
    }

    public CxenseConfiguration getConfiguration() {
        return configuration;
    }

    public String getUserId() {
        return "";
    }

    /**
     * Drops the events, unlike the Cxense SDK, which queues them to be sent.
     */
    public void pushEvents(PageViewEvent... events) {
    }

    public void trackClick(String url, LoadCallback<Void> callback) {
        callback.onSuccess(null);
    }

    public void getUserSegmentIds(List<UserIdentity> identities, List<String> siteGroupIds, LoadCallback<List<String>> callback) {
        callback.onSuccess(Collections.<String>emptyList());
    }

    public void loadWidgetRecommendations(String widgetId, WidgetContext context, LoadCallback<List<WidgetItem>> callback) {
        callback.onSuccess(Collections.<WidgetItem>emptyList());
    }
}
