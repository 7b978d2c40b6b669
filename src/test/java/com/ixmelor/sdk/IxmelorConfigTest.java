/*
 * Checks how IxmelorConfig reads a JSON config: which keys decide whether it counts as parsed, how
 * the whitelist and blacklist choose a filter mode and a host-to-paths map, how comma-separated
 * per-network blacklists are split, and which rules survive. Every test starts from minimalConfig
 * and adds keys to it, so a change to the set of keys the parse needs must be made there first.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IxmelorConfigTest {

    /**
     * Returns a new object on each call, so a test may put or remove keys without touching the
     * others. Removing SessionInit alone is enough to make parsed false.
     */
    static JSONObject minimalConfig() throws JSONException {
        return new JSONObject("{IsProxyEnabled: true, IsPassthrough: false, IsKeepAlive: true, IsDNSCache: true,"
                + " IsMetricCallback: true, UseNP2StreamFastConnect: false, MetricFrequency: 10, MetricBatchSize: 100,"
                + " HealthCheckFrequency: 3, HibernateMode: false, HibernateFrequency: 86400,"
                + " SessionInit: {NProxyList: 'a,b', EpochTime: 1}}");
    }

    @Test
    public void requiredKeysDecideParsedAndOptionalKeysKeepTheirDefaults() throws Exception {
        // MetricFrequency 10 reads back as 10000, so the value is scaled by 1000;
        // popMeasurementMaxTargets 5, an empty tlsHosts and FilterMode.NONE are what the config
        // holds when those keys are absent.
        IxmelorConfig config = new IxmelorConfig(minimalConfig());
        assertTrue(config.parsed);
        assertEquals(10000, config.metricFrequency);
        assertEquals(5, config.popMeasurementMaxTargets);
        assertEquals(0, config.tlsHosts.length);
        assertEquals(IxmelorConfig.FilterMode.NONE, config.filterMode);

        JSONObject missing = minimalConfig();
        missing.remove("SessionInit");
        // Without SessionInit the config reports parsed false, yet metricFrequency still reads
        // 10000, so keys that were read keep their values.
        IxmelorConfig unparsed = new IxmelorConfig(missing);
        assertFalse(unparsed.parsed);
        assertEquals(10000, unparsed.metricFrequency);
    }

    @Test
    public void theFirstNonEmptyFilterListWins() throws Exception {
        // With both lists non-empty the whitelist wins; a JSON array yields host keys whose path
        // lists are empty.
        JSONObject both = minimalConfig().put("Whitelist", new org.json.JSONArray("['w.example']"))
                .put("Blacklist", new org.json.JSONArray("['b.example']"));
        IxmelorConfig whitelisted = new IxmelorConfig(both);
        assertEquals(IxmelorConfig.FilterMode.WHITELIST, whitelisted.filterMode);
        assertEquals(Collections.singleton("w.example"), whitelisted.filterRules.keySet());

        // An empty whitelist counts as absent, so the same object now falls through to the
        // blacklist.
        both.put("Whitelist", new org.json.JSONArray());
        IxmelorConfig blacklisted = new IxmelorConfig(both);
        assertEquals(IxmelorConfig.FilterMode.BLACKLIST, blacklisted.filterMode);
        assertEquals(Collections.singleton("b.example"), blacklisted.filterRules.keySet());

        // The whitelist may also be an object mapping host to path patterns; a value that is not
        // an array, here 1, gives that host an empty path list instead of failing the parse.
        JSONObject paths = minimalConfig().put("Whitelist", new JSONObject("{'w.example': ['/api/*'], 'x.example': 1}"));
        IxmelorConfig withPaths = new IxmelorConfig(paths);
        assertEquals(IxmelorConfig.FilterMode.WHITELIST, withPaths.filterMode);
        assertEquals(Collections.singletonList("/api/*"), withPaths.filterRules.get("w.example"));
        assertEquals(Collections.emptyList(), withPaths.filterRules.get("x.example"));
    }

    @Test
    public void perNetworkBlacklistsAreTrimmedAndBlankPartsDropped() throws Exception {
        // Parts are split on commas and trimmed, and blank parts such as the one between the two
        // commas are dropped; an empty string gives an empty list, not one blank entry.
        IxmelorConfig config = new IxmelorConfig(minimalConfig().put("BlacklistMobile", " a.example, ,b.example ")
                .put("BlacklistWifi", ""));
        assertEquals(Arrays.asList("a.example", "b.example"), config.blacklistMobile);
        assertEquals(Collections.emptyList(), config.blacklistWifi);
    }

    @Test
    public void invalidRulesAreSkippedAndDisabledRulesDropped() throws Exception {
        String host = "{p_a: 'host', p_a_t: 'str', op: 'eq', str: 'a.example'}";
        // Three rules: one valid, one switched off by enabled false, and one whose host condition
        // uses op like. Only the first is kept while parsed stays true, so a disabled or invalid
        // rule does not fail the whole config.
        IxmelorConfig config = new IxmelorConfig(minimalConfig().put("Rules", new org.json.JSONArray("["
                + "{cond: [" + host + "], hostrule: 1},"
                + "{enabled: false, cond: [" + host + "], hostrule: 1},"
                + "{cond: [{p_a: 'host', p_a_t: 'str', op: 'like', str: 'a'}], hostrule: 1}]")));
        assertTrue(config.parsed);
        assertEquals(1, config.rules.size());
    }
}
