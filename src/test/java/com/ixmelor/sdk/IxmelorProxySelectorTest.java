/*
 * Checks how IxmelorProxySelector chooses, per URI, between the local HTTP proxy on port 8080 and
 * a direct connection. Each test installs a selector as the JVM-wide default with
 * ProxySelector.setDefault and queries it through proxied, so the routing seen is that of the
 * selector installed last. Cases cover whitelist, blacklist, path patterns, the blacklist of the
 * current network type, the routingEnabled switch and the static applyHostRule, whose effect is
 * read through the installed selector.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class IxmelorProxySelectorTest {

    /**
     * The shadow ConnectivityManager reports a connected network of the given type and
     * CONNECTIVITY_ACTION is broadcast; idling the main looper delivers the queued broadcast
     * before the state is returned, so callers see the new network type at once.
     */
    private static NetworkState network(int type) {
        Application application = RuntimeEnvironment.getApplication();
        NetworkState state = new NetworkState(application);
        ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        return state;
    }

    /**
     * A selector with a proxy, routing on and installed as the default.
     */
    private static IxmelorProxySelector installed(NetworkState network, int mode, Map<String, List<String>> hostRules,
                                                  List<String> mobileBlacklist, List<String> wifiBlacklist) {
        // Both the proxy and routingEnabled must be set, since with routing off a selector sends
        // URIs direct, as the end of the first test shows.
        IxmelorProxySelector selector = new IxmelorProxySelector(network, mode, hostRules, mobileBlacklist, wifiBlacklist);
        selector.setProxy(ProxySelectorTask.createProxy(8080));
        selector.routingEnabled = true;
        ProxySelector.setDefault(selector);
        return selector;
    }

    private static boolean proxied(String uri) throws Exception {
        // Reads only the first proxy in the list and counts only an HTTP-type proxy as routed;
        // Proxy.NO_PROXY has type DIRECT.
        return ProxySelector.getDefault().select(new URI(uri)).get(0).type() == Proxy.Type.HTTP;
    }

    @Test
    public void theInstalledSelectorRoutesWhitelistedHostsThroughTheLocalProxy() throws Exception {
        // Clearing the default first lets the next assertion show that createSelector itself
        // installs the selector.
        ProxySelector.setDefault(null);
        IxmelorProxySelector selector = new ProxySelectorTask(network(ConnectivityManager.TYPE_MOBILE), 8080,
                IxmelorConfig.FilterMode.WHITELIST, Collections.singletonMap("*.game.example", Collections.emptyList()),
                null, null).createSelector();
        selector.routingEnabled = true;

        assertEquals(selector, ProxySelector.getDefault());
        // cdn.game.example matches *.game.example, so the first proxy's address carries the port
        // 8080 given to the task; isUsingHttpProxy gives the same answer for the URL form.
        List<Proxy> route = selector.select(new URI("http://cdn.game.example/level.json"));
        assertEquals(8080, ((InetSocketAddress) route.get(0).address()).getPort());
        assertTrue(IxmelorProxySelector.isUsingHttpProxy(new URL("http://cdn.game.example/level.json")));
        // The wildcard needs a label before .game.example, so the bare domain goes direct.
        // accel-api.example lies outside the whitelist, while a host that contains that name but
        // ends in .game.example is still proxied, so the match is on the host's ending.
        assertFalse(proxied("http://game.example/"));
        assertFalse(proxied("http://other.example/"));
        assertFalse(proxied("https://accel-api.example/config"));
        assertTrue(proxied("https://cdn.accel-api.example.game.example/probe"));

        // Once routing is off, even a whitelisted URI goes direct.
        selector.routingEnabled = false;
        assertFalse(proxied("http://cdn.game.example/level.json"));
    }

    @Test
    public void blacklistedHostsGoDirect() throws Exception {
        // In blacklist mode the listed host goes direct, while others such as game.example are
        // proxied.
        installed(network(ConnectivityManager.TYPE_MOBILE), IxmelorConfig.FilterMode.BLACKLIST,
                Collections.singletonMap("ads.example", Collections.emptyList()), null, null);

        assertFalse(proxied("http://ads.example/banner"));
        assertTrue(proxied("http://game.example/"));
    }

    @Test
    public void pathPatternsNarrowAHostRule() throws Exception {
        installed(network(ConnectivityManager.TYPE_MOBILE), IxmelorConfig.FilterMode.WHITELIST,
                Collections.singletonMap("api.example", Collections.singletonList("/v1/*")), null, null);

        assertTrue(proxied("http://api.example/v1/scores"));
        assertTrue(proxied("http://api.example/V1/Scores"));
        assertFalse(proxied("http://api.example/v2/scores"));
    }

    @Test
    public void theBlacklistOfTheCurrentNetworkApplies() throws Exception {
        List<String> mobile = Collections.singletonList("m.example");
        List<String> wifi = Collections.singletonList("w.example");

        // With mode NONE only the per-network blacklists act: on Wi-Fi the Wi-Fi list sends
        // w.example direct while m.example stays proxied, and on mobile the roles swap.
        installed(network(ConnectivityManager.TYPE_WIFI), IxmelorConfig.FilterMode.NONE, null, mobile, wifi);
        assertFalse(proxied("http://w.example/"));
        assertTrue(proxied("http://m.example/"));

        installed(network(ConnectivityManager.TYPE_MOBILE), IxmelorConfig.FilterMode.NONE, null, mobile, wifi);
        assertTrue(proxied("http://w.example/"));
        assertFalse(proxied("http://m.example/"));
    }

    @Test
    public void applyHostRuleUnderEachMode() throws Exception {
        // One NetworkState serves all four selectors, so setting its networkType at the end
        // changes which per-network rule applies without installing again.
        NetworkState mobile = network(ConnectivityManager.TYPE_MOBILE);

        installed(mobile, IxmelorConfig.FilterMode.NONE, null, null, null);
        // HOSTRULE_ADD under mode NONE sends the named host direct and leaves b.example proxied.
        IxmelorProxySelector.applyHostRule("a.example", Constants.HOSTRULE_ADD);
        assertFalse(proxied("http://a.example/"));
        assertTrue(proxied("http://b.example/"));

        installed(mobile, IxmelorConfig.FilterMode.WHITELIST,
                Collections.singletonMap("a.example", Collections.emptyList()), null, null);
        assertTrue(proxied("http://a.example/"));
        // Under a whitelist the rule takes a.example out of routing even though it was listed.
        IxmelorProxySelector.applyHostRule("a.example", Constants.HOSTRULE_ADD);
        assertFalse(proxied("http://a.example/"));

        installed(mobile, IxmelorConfig.FilterMode.BLACKLIST, null, null, null);
        // Under a blacklist that starts empty, the rule adds a.example to it.
        IxmelorProxySelector.applyHostRule("a.example", Constants.HOSTRULE_ADD);
        assertFalse(proxied("http://a.example/"));
        assertTrue(proxied("http://b.example/"));

        installed(mobile, IxmelorConfig.FilterMode.NONE, null, null, null);
        // The Wi-Fi and mobile variants act only while the state reports that network type: on
        // mobile m.example goes direct, and after the state switches to WIFI w.example does
        // instead.
        IxmelorProxySelector.applyHostRule("w.example", Constants.HOSTRULE_ADD_WIFI);
        IxmelorProxySelector.applyHostRule("m.example", Constants.HOSTRULE_ADD_MOBILE);
        assertTrue(proxied("http://w.example/"));
        assertFalse(proxied("http://m.example/"));
        mobile.networkType = NetworkUtils.NetworkType.WIFI;
        assertFalse(proxied("http://w.example/"));
        assertTrue(proxied("http://m.example/"));
    }
}
