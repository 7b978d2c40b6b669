/*
 * Decides, per URI, whether a connection goes out directly or through one configured proxy, and is
 * meant to be installed as the JVM-wide default selector. The constructor compiles host and path
 * globs, plus two per-network host blacklists, into regex patterns. select then runs a fixed
 * sequence of checks: routing switch, proxy presence, the SDK's own hosts, the local proxy
 * address, filter-mode host rules, and the blacklist for the current network type. The first check
 * that decides gives the verdict. Static helpers let other code add rules to, or query, whichever
 * instance is currently the default. applyRule changes rules while holding the instance lock, and
 * select iterates the same concurrent collections without taking that lock.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IxmelorProxySelector extends java.net.ProxySelector {
    private static final String TAG = "al";

    /**
     * Checked early in select; while it is false, every non-null URI goes direct. Nothing in this
     * class sets it to true.
     */
    public boolean routingEnabled = false;

    /**
     * Maps a host pattern to its path patterns. An empty path list means any path on that host
     * matches.
     */
    private Map<Pattern, List<Pattern>> hostRules = new ConcurrentHashMap<Pattern, List<Pattern>>();

    /**
     * Host patterns that always go direct. select picks wifiBlacklist on WIFI and mobileBlacklist
     * on any other network type.
     */
    private List<Pattern> mobileBlacklist = new CopyOnWriteArrayList<Pattern>();
    private List<Pattern> wifiBlacklist = new CopyOnWriteArrayList<Pattern>();
    /**
     * Holds the one proxy given to setProxy, or nothing. select hands this list object itself to
     * callers.
     */
    private List<java.net.Proxy> proxies = new ArrayList<java.net.Proxy>();
    /**
     * Holds only NO_PROXY. It is returned for every direct verdict, including the fallback after
     * an exception.
     */
    private List<java.net.Proxy> directProxies = new ArrayList<java.net.Proxy>();
    private NetworkState networkState;
    /**
     * A FilterMode value. NONE ignores hostRules, BLACKLIST sends matching hosts direct, and
     * WHITELIST sends non-matching hosts direct. applyRule can switch it from NONE to BLACKLIST.
     */
    private int mode;

    public IxmelorProxySelector(NetworkState networkState, int mode, Map<String, List<String>> hostRules, List<String> mobileBlacklist, List<String> wifiBlacklist) {
        // Null inputs become empty collections, so the loops below need no null checks.
        if (hostRules == null) {
            hostRules = new HashMap<String, List<String>>();
        }

        if (mobileBlacklist == null) {
            mobileBlacklist = new ArrayList<String>();
        }

        if (wifiBlacklist == null) {
            wifiBlacklist = new ArrayList<String>();
        }

        this.networkState = networkState;
        this.mode = mode;

        // Host rules are compiled only when a filter mode is set, so in NONE the map stays empty.
        // The two blacklists below are compiled in every mode.
        if (this.mode != IxmelorConfig.FilterMode.NONE) {
            for (Map.Entry<String, List<String>> rule : hostRules.entrySet()) {
                String host = rule.getKey();
                List<String> paths = rule.getValue();
                List<Pattern> pathPatterns = new ArrayList<Pattern>();

                for (int i = 0; i < paths.size(); i++) {
                    pathPatterns.add(IxmelorProxySelector.toGlobPattern(paths.get(i)));
                }

                this.hostRules.put(IxmelorProxySelector.toGlobPattern(host), pathPatterns);
            }
        }
        for (String blacklist : mobileBlacklist) {
            this.mobileBlacklist.add(IxmelorProxySelector.toGlobPattern(blacklist));
        }

        for (String blacklist : wifiBlacklist) {
            this.wifiBlacklist.add(IxmelorProxySelector.toGlobPattern(blacklist));
        }

        directProxies.add(java.net.Proxy.NO_PROXY);
    }

    /**
     * The rule takes effect only when the installed default selector is a IxmelorProxySelector.
     * Otherwise it is dropped.
     */
    public static void applyHostRule(String host, int rule) {
        java.net.ProxySelector selector = java.net.ProxySelector.getDefault();

        if (selector != null && selector instanceof IxmelorProxySelector) {
            ((IxmelorProxySelector) selector).applyRule(host, rule);
        }
    }

    private static void addPattern(List<Pattern> list, Pattern pattern) {
        // Can't just use .contains, because pattern.equals isn't implemented.
        String patternString = pattern.toString();

        // Duplicates are found by comparing regex source text, so two globs that compile to the
        // same source are stored once.
        for (Pattern p : list) {
            if (p.toString().equals(patternString)) {
                return;
            }
        }

        list.add(pattern);
    }

    /**
     * With updateType true, adds the pattern with an empty path list (any path) unless a key with
     * the same source already exists. With false, removes that key if present. An existing entry's
     * path list is never changed here.
     */
    private static void updateHostRule(Map<Pattern, List<Pattern>> list, Pattern pattern, boolean updateType) {
        // Can't just use .contains, because pattern.equals isn't implemented.
        String patternString = pattern.toString();
        for (Pattern p : list.keySet()) {
            if (p.toString().equals(patternString)) {
                if (!updateType) {
                    // ConcurrentHashMap allows removal during keySet iteration, and the method
                    // returns right after.
                    list.remove(p);
                }
                return;
            }
        }

        if (updateType) {
            list.put(pattern, new ArrayList<Pattern>());
        }
    }

    public static boolean isIxmelorUrl(String url) {
        if (url == null) {
            return false;
        }

        // Simple filter for the SDK's own hostnames and the local proxy
        return ((url.toLowerCase().contains("accel-api.example") || url.toLowerCase().contains("accel-edge" +
                ".example")) && !url.toLowerCase().contains("probe") && !url.toLowerCase().contains(
                "test")) || url.contains("http://127.0.0.1:") || url.contains("_ixmelor_/_keepalive_");
    }

    /**
     * True only when the default selector is a IxmelorProxySelector and its first choice for this
     * URL is an HTTP proxy. A URL that cannot become a URI gives false.
     */
    public static boolean isUsingHttpProxy(URL url) {
        try {
            java.net.ProxySelector selector = java.net.ProxySelector.getDefault();

            if (selector != null && selector instanceof IxmelorProxySelector) {
                List<java.net.Proxy> proxies = selector.select(url.toURI());
                if (proxies.size() > 0 && proxies.get(0).type() == java.net.Proxy.Type.HTTP) {
                    return true;
                }
            }
        } catch (URISyntaxException e) {
        }

        return false;
    }

    /**
     * Builds an anchored regex from a lowercased glob. '*' becomes a run of one or more letters,
     * digits, '-', '_', '.' or '/'; '.' and '/' are escaped; other characters are copied as they
     * are. For example, "*.Example.com" becomes ^[a-zA-Z0-9-_\.\/]+\.example\.com$, which matches
     * "api.example.com" but not "example.com". select lowercases hosts and paths before matching.
     */
    private static Pattern toGlobPattern(String input) {
        StringBuilder pattern = new StringBuilder();
        pattern.append("^");
        for (char c : input.toLowerCase().toCharArray()) {
            switch (c) {
                case '*':
                    pattern.append("[a-zA-Z0-9-_\\.\\/]+");
                    break;
                case '.':
                    pattern.append("\\.");
                    break;
                case '/':
                    pattern.append("\\/");
                    break;
                default:
                    pattern.append(c);
                    break;
            }
        }
        pattern.append("$");

        return Pattern.compile(pattern.toString());
    }

    /**
     * HOSTRULE_ADD makes the host bypass the proxy in every mode. In BLACKLIST the host is added
     * to hostRules, in WHITELIST it is removed, and in NONE it is added and the mode becomes
     * BLACKLIST. The two other rules add the host to a per-network blacklist. Any other rule value
     * is ignored.
     */
    private synchronized void applyRule(String hostString, int rule) {
        Pattern host = IxmelorProxySelector.toGlobPattern(hostString);

        switch (rule) {
            case Constants.HOSTRULE_ADD:
                switch (mode) {
                    case IxmelorConfig.FilterMode.NONE:
                        IxmelorProxySelector.updateHostRule(hostRules, host, true);
                        // Without this switch the new rule would have no effect, because select
                        // skips hostRules while in NONE.
                        mode = IxmelorConfig.FilterMode.BLACKLIST;
                        break;
                    case IxmelorConfig.FilterMode.WHITELIST:
                        IxmelorProxySelector.updateHostRule(hostRules, host, false);
                        break;
                    case IxmelorConfig.FilterMode.BLACKLIST:
                        IxmelorProxySelector.updateHostRule(hostRules, host, true);
                        break;
                }
                break;
            case Constants.HOSTRULE_ADD_MOBILE:
                IxmelorProxySelector.addPattern(mobileBlacklist, host);
                break;
            case Constants.HOSTRULE_ADD_WIFI:
                IxmelorProxySelector.addPattern(wifiBlacklist, host);
                break;
        }
    }

    public final void setProxy(java.net.Proxy proxy) {
        // A new list, so lists that select() has already returned stay as they were.
        proxies = new ArrayList<java.net.Proxy>();

        if (proxy != null) {
            proxies.add(proxy);
        }
    }

    /**
     * True once setProxy has been given a non-null proxy; setProxy(null) makes it false again.
     */
    public final boolean hasProxy() {
        return proxies.size() > 0;
    }

    /**
     * Failures are not tracked, so the next select for the same URI gives the same answer.
     */
    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        // nop
    }

    /**
     * Returns directProxies or proxies, as the first deciding check below chooses. Any exception
     * is logged, reported, and treated as a direct verdict.
     */
    @Override
    public List<java.net.Proxy> select(URI uri) {
        try {
            if (uri == null) {
                return directProxies;
            }

            final String uriString = uri.toString();

            if (!routingEnabled) {
                return directProxies;
            }

            if (!hasProxy()) {
                return directProxies;
            }

            // Requests to the SDK's own hosts are never routed through the proxy.
            if (uriString != null && (uriString.toLowerCase().contains("accel-api.example") || uriString.toLowerCase().contains("accel-edge.example"))
                    && !uriString.toLowerCase().contains("probe") && !uriString.toLowerCase().contains("test")) {
                return directProxies;
            }

            // Traffic already aimed at the local proxy address gets the proxy list before host
            // rules or blacklists are consulted.
            if (uriString.contains("http://127.0.0.1:")) {
                return proxies;
            }

            // Stays false when mode is NONE, so neither mode check below fires in that mode.
            boolean matchesHostRule = false;

            String hostname = uri.getHost();
            String path = uri.getPath();

            // Only the first host pattern that matches is used, and its path patterns, if there
            // are any, must match the URI path. When several patterns match, the map's iteration
            // order decides which one comes first.
            if (mode != IxmelorConfig.FilterMode.NONE) {
                for (Pattern hostPattern : hostRules.keySet()) {
                    Matcher hostMatcher = hostPattern.matcher(hostname.toLowerCase());
                    if (hostMatcher.matches()) {
                        if (hostRules.get(hostPattern).size() > 0) {  // Only check paths if there are rules
                            List<Pattern> pathPatterns = hostRules.get(hostPattern);
                            for (Pattern pathPattern : pathPatterns) {
                                Matcher pathMatcher = pathPattern.matcher(path.toLowerCase());

                                if (pathMatcher.matches()) {
                                    matchesHostRule = true;
                                    break;
                                }
                            }
                        } else {
                            matchesHostRule = true;
                        }

                        break;
                    }
                }
            }

            if (mode == IxmelorConfig.FilterMode.BLACKLIST && matchesHostRule) {
                return directProxies;
            }

            // In WHITELIST mode, only URIs whose host (and path, if paths are listed) matched a
            // rule continue toward the proxy.
            if (mode == IxmelorConfig.FilterMode.WHITELIST && !matchesHostRule) {
                return directProxies;
            }

            List<Pattern> blacklist;

            // Network type is read on each call, so a change in networkState switches blacklists
            // without rebuilding the selector.
            if (networkState.networkType == NetworkUtils.NetworkType.WIFI) {
                blacklist = wifiBlacklist;
            } else {
                blacklist = mobileBlacklist;
            }

            // Blacklists match the hostname only, never the path.
            for (Pattern blackListFilter : blacklist) {
                Matcher filterMatcher = blackListFilter.matcher(hostname.toLowerCase());
                if (filterMatcher.matches()) {
                    return directProxies;
                }
            }

            return proxies;
        } catch (Exception ex) {
            Logger.error(TAG, "Error routing request", ex);
            ErrorReporter.getInstance().reportException(getClass(), ex);
        }

        return directProxies;
    }
}
