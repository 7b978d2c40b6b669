/*
 * Checks ProxyRule: how its conditions compare fields of a request given as JSON, and that a host
 * rule whose conditions hold changes routing for its host. Every rule built by rule starts with a
 * host condition matching a.example regardless of case, so the result of apply on REQUEST turns on
 * the extra condition passed in.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProxyRuleTest {
    /**
     * Built through newRequest because the JSONObject constructor throws the checked
     * JSONException, which a static field initializer cannot let through. It holds host a.example,
     * path /x, status 503, body sizes 10 and 20 and keep_alive true.
     */
    private static final JSONObject REQUEST = newRequest();

    private static JSONObject newRequest() {
        try {
            return new JSONObject("{host: 'a.example', path: '/x', status: 503, req_body: 10, resp_body: 20, keep_alive: true}");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A host rule for a.example with one more condition.
     */
    private static ProxyRule rule(String condition) throws JSONException {
        // The host condition uses A.EXAMPLE with no case key, so it matches a.example under the
        // default insensitive mode.
        return new ProxyRule(new JSONObject("{hostrule: " + Constants.HOSTRULE_ADD
                + ", cond: [{p_a: 'host', p_a_t: 'str', op: 'eq', str: 'A.EXAMPLE'}, " + condition + "]}"));
    }

    @Test
    public void stringsCompareUnderTheirCaseMode() throws Exception {
        // /x equals /X without case but not under c_s, and lt orders strings, so /x comes before
        // /y.
        assertTrue(rule("{p_a: 'path', p_a_t: 'str', op: 'eq', str: '/X'}").apply(REQUEST));
        assertFalse(rule("{p_a: 'path', p_a_t: 'str', op: 'eq', str: '/X', case: 'c_s'}").apply(REQUEST));
        assertTrue(rule("{p_a: 'path', p_a_t: 'str', op: 'lt', str: '/y'}").apply(REQUEST));
    }

    @Test
    public void numbersCompareAsNumbers() throws Exception {
        // Status 503 meets gte 500 and fails lt 500, and num_d compares as a decimal, 503 > 502.5.
        // The path read as num_i fails even with neq, so a non-numeric field does not match.
        assertTrue(rule("{p_a: 'status', p_a_t: 'num_i', op: 'gte', num_i: 500}").apply(REQUEST));
        assertFalse(rule("{p_a: 'status', p_a_t: 'num_i', op: 'lt', num_i: 500}").apply(REQUEST));
        assertTrue(rule("{p_a: 'status', p_a_t: 'num_d', op: 'gt', num_d: 502.5}").apply(REQUEST));
        assertFalse(rule("{p_a: 'path', p_a_t: 'num_i', op: 'neq', num_i: 1}").apply(REQUEST));
    }

    @Test
    public void aFieldComparesWithAnotherFieldOfTheSameRequest() throws Exception {
        // resp_body 20 > req_body 10 holds and eq fails; an absent p_b gives false instead of an
        // error.
        assertTrue(rule("{p_a: 'resp_body', p_a_t: 'num_i', op: 'gt', p_b: 'req_body', p_b_t: 'num_i'}").apply(REQUEST));
        assertFalse(rule("{p_a: 'resp_body', p_a_t: 'num_i', op: 'eq', p_b: 'req_body', p_b_t: 'num_i'}").apply(REQUEST));
        assertFalse(rule("{p_a: 'resp_body', p_a_t: 'num_i', op: 'gt', p_b: 'absent', p_b_t: 'num_i'}").apply(REQUEST));
    }

    @Test
    public void booleansOnlyCompareForEquality() throws Exception {
        // Booleans work with eq and neq, while gte on a boolean gives false.
        assertTrue(rule("{p_a: 'keep_alive', p_a_t: 'bool', op: 'eq', bool: true}").apply(REQUEST));
        assertTrue(rule("{p_a: 'keep_alive', p_a_t: 'bool', op: 'neq', bool: false}").apply(REQUEST));
        assertFalse(rule("{p_a: 'keep_alive', p_a_t: 'bool', op: 'gte', bool: false}").apply(REQUEST));
    }

    @Test
    public void aHostRuleThatHoldsBlacklistsItsHost() throws Exception {
        // A holding host rule acts on the selector installed as default, so routing is set up
        // first, with mode NONE and the proxy on port 8080.
        IxmelorProxySelector selector = new IxmelorProxySelector(new NetworkState(RuntimeEnvironment.getApplication()),
                IxmelorConfig.FilterMode.NONE, null, null, null);
        selector.setProxy(ProxySelectorTask.createProxy(8080));
        selector.routingEnabled = true;
        ProxySelector.setDefault(selector);
        URI uri = new URI("http://a.example/x");

        // Status 503 fails lt 500, so the host stays proxied; with gte 500 the rule holds and
        // a.example then goes direct, with NO_PROXY as the only entry.
        rule("{p_a: 'status', p_a_t: 'num_i', op: 'lt', num_i: 500}").apply(REQUEST);
        assertEquals(Proxy.Type.HTTP, selector.select(uri).get(0).type());
        rule("{p_a: 'status', p_a_t: 'num_i', op: 'gte', num_i: 500}").apply(REQUEST);
        assertEquals(Collections.singletonList(Proxy.NO_PROXY), selector.select(uri));
    }

    @Test(expected = JSONException.class)
    public void aHostRuleNeedsAHostCondition() throws Exception {
        // A host rule whose conditions include no host condition is rejected by the constructor
        // with JSONException.
        new ProxyRule(new JSONObject("{hostrule: 1, cond: [{p_a: 'status', p_a_t: 'num_i', op: 'gte', num_i: 500}]}"));
    }
}
