package com.ixmelor.sdk;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Sets up the global {@link java.net.ProxySelector} to route requests through the local proxy.
 */

public class ProxySelectorTask implements Callable {
    public static final String TAG = "ak";
    private NetworkState networkState;
    private Proxy proxy;
    private int mode;
    private Map<String, List<String>> hostRules;
    private List<String> mobileBlacklist;
    private List<String> wifiBlacklist;

    public ProxySelectorTask(NetworkState networkState, int cProxyPort, int mode,
                             Map<String, List<String>> hostRules,
                             List<String> mobileBlacklist,
                             List<String> wifiBlacklist) {
        this.networkState = networkState;
        this.proxy = ProxySelectorTask.createProxy(cProxyPort);
        this.mode = mode;
        this.hostRules = hostRules;
        this.mobileBlacklist = mobileBlacklist;
        this.wifiBlacklist = wifiBlacklist;
    }

    /**
     * The selector is installed as the JVM-wide default only when a proxy exists and the current
     * default is not already a IxmelorProxySelector. The new selector is returned either way.
     */
    public final IxmelorProxySelector createSelector() {
        IxmelorProxySelector ixmelorProxySelector = new IxmelorProxySelector(networkState,
                mode, hostRules, mobileBlacklist, wifiBlacklist);

        // With no proxy, the selector's proxy list stays empty, so its select() always routes
        // directly.
        if (proxy == null) {
            return ixmelorProxySelector;
        }

        // An existing IxmelorProxySelector default is kept, so repeated calls never replace it. In
        // that case the returned instance has no proxy set.
        boolean setDefault = !(java.net.ProxySelector.getDefault() instanceof IxmelorProxySelector);

        if (setDefault) {
            ixmelorProxySelector.setProxy(proxy);
            java.net.ProxySelector.setDefault(ixmelorProxySelector);
        }

        return ixmelorProxySelector;
    }

    public static Proxy createProxy(int port) {
        if (port <= 0) {
            return null;
        }
        return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("127.0.0.1", port));
    }

    @Override
    public Object call() {
        return this.createSelector();
    }
}
