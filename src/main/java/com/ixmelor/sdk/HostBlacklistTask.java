/*
 * Turns one host condition from a JSON rule into a host rule on the installed proxy selector.
 * parseHostCondition must be called first to capture the host. run then passes that host, with the
 * mode given at construction, to IxmelorProxySelector.applyHostRule.
 */
package com.ixmelor.sdk;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class HostBlacklistTask implements Serializable, Runnable {
    public static final String TAG = "an";

    private int blacklistMode;
    private String host;

    HostBlacklistTask(int blacklistMode) {
        this.blacklistMode = blacklistMode;
    }

    /**
     * Only the first "cond" item that has a "p_a" key decides the result. A "host" value (any
     * case) with a non-empty "str" stores that host and gives true; anything else gives false. For
     * example, [{"x":1},{"p_a":"HOST","str":"a.com"}] sets host to a.com. A missing array or a
     * malformed item gives false.
     */
    final boolean parseHostCondition(JSONObject condition) {
        try {
            JSONArray cond = condition.getJSONArray("cond");

            for (int i = 0; i < cond.length(); i++) {
                JSONObject condItem = cond.getJSONObject(i);

                if (condItem.has("p_a")) {
                    if (condItem.getString("p_a").equalsIgnoreCase("host")) {
                        if (condItem.getString("str").length() > 0) {
                            this.host = condItem.getString("str");
                        } else {
                            return false;
                        }
                        return true;
                    }
                    return false;
                }
            }
        } catch (JSONException e) {
        }
        return false;
    }

    @Override
    public void run() {
        // Nothing is applied if no host was parsed or the mode is 0.
        if (this.host == null || this.blacklistMode == 0) {
            return;
        }

        IxmelorProxySelector.applyHostRule(this.host, this.blacklistMode);
    }
}
