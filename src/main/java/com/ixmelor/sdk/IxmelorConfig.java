/*
 * Turns one JSON configuration object into flat fields covering proxy switches, metric and
 * health-check timing, timeout overrides, proxy rules, session data from the nested SessionInit
 * object, host filter rules and per-network blacklists. Every field first gets a default, and then
 * a single try block overwrites them in order. Keys read with get* are required, so a missing or
 * mistyped one throws JSONException and stops the parse at that point. Fields assigned before the
 * failing key keep their parsed values, later ones keep their defaults, parsed stays false, and
 * the failure is reported through ErrorReporter.
 */
package com.ixmelor.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IxmelorConfig implements Serializable {
	/**
	 * Set to true only as the last step of the try block, so it tells a complete parse apart from
	 * one cut short by a JSONException.
	 */
	public boolean parsed = false;
    public static final String TAG = "f";
    public boolean proxyEnabled = false;
    public boolean passthrough = false;
    public boolean keepAlive = true;
    public boolean dnsCache = true;
    public boolean metricCallback = true;
    public boolean np2StreamFastConnect = false;
    boolean hibernateMode = false;
    /**
     * 86400000 ms is 24 hours, and it stays in place only if parsing fails before
     * HibernateFrequency is read.
     */
    long hibernateFrequency = 86400000L;
    public int metricFrequency = 10000;
    public int metricBatchSize = 100;
    int healthCheckFrequency = 3000;
    /**
     * Holds -1 unless EnableCachingResponse is present; positive values are converted from seconds
     * to milliseconds during parsing.
     */
    int cachingResponse = -1;
    long epochTime = -1L;
    public int tlsMaxSpareConnections = -1;
    public String actualPop = "";
    /**
     * Stays an empty array unless SessionInit.NProxyList is parsed.
     */
    String[] nproxyList = new String[0];
    /**
     * Holds one of the FilterMode constants, chosen by which Whitelist or Blacklist form the JSON
     * contains.
     */
    int filterMode;
    /**
     * For the array form of a filter, each entry maps to an empty list; for the object form, each
     * key maps to the strings of its array value.
     */
    Map<String, List<String>> filterRules;
    List<String> blacklistMobile;
    List<String> blacklistWifi;
    public List<ProxyRule> rules;
    boolean ruleFlag;
    public boolean disableIxmelorRequestHeader;
    public int acceleratedConfigGeneration;
    public boolean tlsWarmUpEnabled;
    public String clientIp;
    String[] tlsProxyList;
    public String[] tlsHosts;
    public int tlsConfigGeneration;
    public long kpiMetricsMaxPerHour;
    boolean reportExceptions;
    boolean metricsMode;
    public int cpxMaxRequestHeaderSize;
    public int cpxDnsLookupTimeout;
    public int cpxRequestTimeout;
    public int cpxConnectTimeout;
    public int cpxHttpRecvTimeout;
    public int cpxHttpSendTimeout;
    public int cpxKeepAliveTimeout;
    public int cpxTunnelTimeout;
    public int np2ChannelKeepAlive;
    public int np2ChannelRetryKeepAlive;
    public int np2StreamConnectTimeout;
    public int np2StreamKeepAliveTimeout;
    public int np2StreamRetryFastConnect;
    boolean popMeasurementEnabled;
    public int popMeasurementFrequency;
    public int popMeasurementMaxTargets;
    public String cpxPaperTrailEndpoint;

    public IxmelorConfig(JSONObject json) {
        // Defaults are assigned before the try block so that every field has a defined value even
        // when parsing throws on an early key.
        this.filterMode = FilterMode.NONE;
        this.filterRules = new HashMap<>();
        this.blacklistMobile = new ArrayList<>();
        this.blacklistWifi = new ArrayList<>();
        this.rules = new ArrayList<>();
        this.ruleFlag = false;
        this.disableIxmelorRequestHeader = true;
        this.acceleratedConfigGeneration = -1;
        this.tlsWarmUpEnabled = false;
        this.clientIp = "";
        this.tlsProxyList = new String[0];
        this.tlsHosts = new String[0];
        this.tlsConfigGeneration = 1;
        this.kpiMetricsMaxPerHour = 0L;
        this.reportExceptions = true;
        this.metricsMode = false;
        this.cpxMaxRequestHeaderSize = -1;
        this.cpxDnsLookupTimeout = -1;
        this.cpxRequestTimeout = -1;
        this.cpxConnectTimeout = -1;
        this.cpxHttpRecvTimeout = -1;
        this.cpxHttpSendTimeout = -1;
        this.cpxKeepAliveTimeout = -1;
        this.cpxTunnelTimeout = -1;
        this.np2ChannelKeepAlive = -1;
        this.np2ChannelRetryKeepAlive = -1;
        this.np2StreamConnectTimeout = -1;
        this.np2StreamKeepAliveTimeout = -1;
        this.np2StreamRetryFastConnect = -1;
        this.popMeasurementEnabled = false;
        this.popMeasurementFrequency = -1;
        this.popMeasurementMaxTargets = 5;

        try {
            // getBoolean and getInt throw on a missing or mistyped key, so each of these required
            // keys can end the parse.
            this.proxyEnabled = json.getBoolean("IsProxyEnabled");
            this.passthrough = json.getBoolean("IsPassthrough");
            this.keepAlive = json.getBoolean("IsKeepAlive");
            this.dnsCache = json.getBoolean("IsDNSCache");
            this.metricCallback = json.getBoolean("IsMetricCallback");
            this.np2StreamFastConnect = json.getBoolean("UseNP2StreamFastConnect");
            // Seconds are converted to milliseconds, e.g. 10 becomes 10000; HealthCheckFrequency
            // and HibernateFrequency below are converted the same way.
            this.metricFrequency = json.getInt("MetricFrequency") * 1000;
            this.metricsMode = json.optBoolean("MetricsMode", false);
            this.metricBatchSize = json.getInt("MetricBatchSize");
            this.healthCheckFrequency = json.getInt("HealthCheckFrequency") * 1000;
            this.hibernateMode = json.getBoolean("HibernateMode");
            this.hibernateFrequency = json.getInt("HibernateFrequency") * 1000;
            // optBoolean without a default yields false when the key is absent.
            this.tlsWarmUpEnabled = json.optBoolean("EnableTLSWarmUp");
            this.tlsMaxSpareConnections = json.optInt("TLSMaxSpareConnections", -1);
            this.popMeasurementEnabled = json.optBoolean("EnablePOPMeasurement", false);
            // The multiplication also applies to the -1 fallback, so an absent key gives -1000
            // rather than -1.
            this.popMeasurementFrequency = json.optInt("POPMeasurementFrequency", -1) * 1000;
            // An absent key keeps the constructor's 5.
            this.popMeasurementMaxTargets = json.optInt("POPMeasurementMaxTargets", 5);
            // optString without a default yields an empty string when the key is absent.
            this.cpxPaperTrailEndpoint = json.optString("CPXPaperTrailLoggingEndpoint");
            this.cpxMaxRequestHeaderSize = json.optInt("CPXMaxRequestHeaderSize", -1);
            this.cpxDnsLookupTimeout = json.optInt("CPXDNSLookupTimeout", -1);
            this.cpxRequestTimeout = json.optInt("CPXRequestTimeout", -1);
            this.cpxConnectTimeout = json.optInt("CPXConnectTimeout", -1);
            this.cpxHttpRecvTimeout = json.optInt("CPXHttpRecvTimeout", -1);
            this.cpxHttpSendTimeout = json.optInt("CPXHttpSendTimeout", -1);
            this.cpxKeepAliveTimeout = json.optInt("CPXKeepAliveTimeout", -1);
            this.cpxTunnelTimeout = json.optInt("CPXTunnelTimeout", -1);
            this.np2ChannelKeepAlive = json.optInt("NP2ChannelKeepAliveTimeout", -1);
            this.np2ChannelRetryKeepAlive = json.optInt("NP2ChannelRetryKeepAlive", -1);
            this.np2StreamConnectTimeout = json.optInt("NP2StreamConnectTimeout", -1);
            this.np2StreamKeepAliveTimeout = json.optInt("NP2StreamKeepAliveTimeout", -1);
            this.np2StreamRetryFastConnect = json.optInt("NP2StreamRetryFastConnect", -1);
            // Each rule is parsed on its own, so a JSONException inside one rule skips only that
            // rule, and rules whose enabled flag is false are dropped.
            JSONArray rulesArray = json.optJSONArray("Rules");
            if(rulesArray != null && rulesArray.length() > 0) {
                for(int i = 0; i < rulesArray.length(); ++i) {
                    try {
                        ProxyRule rule = new ProxyRule(rulesArray.getJSONObject(i));
                        if(rule.enabled) {
                            this.rules.add(rule);
                        }
                    } catch (JSONException e) {
                        // invalid rules are skipped
                    }
                }
            }

            // SessionInit and its NProxyList and EpochTime are required; NProxyList is split on
            // commas without trimming, e.g. "a,b" gives ["a","b"].
            JSONObject sessionInit = json.getJSONObject("SessionInit");
            this.nproxyList = sessionInit.getString("NProxyList").split(",");
            this.epochTime = sessionInit.getLong("EpochTime");
            this.clientIp = sessionInit.optString("ClientIP", "");
            // When this line is reached and the key is absent, the value becomes false, so the
            // constructor's default of true survives only a parse that fails before this point.
            this.disableIxmelorRequestHeader = json.optBoolean("DisableIxmelorRequestHeader", false);
            this.reportExceptions = json.optBoolean("ReportExceptions", true);
            String hostList = sessionInit.optString("TLSProxyList", "");
            // The length check keeps the empty array for an absent or empty value, where split
            // would have produced a one-element array holding an empty string.
            if(hostList.length() > 0) {
                this.tlsProxyList = hostList.split(",");
            }

            hostList = sessionInit.optString("TLSHosts", "");
            if(hostList.length() > 0) {
                this.tlsHosts = hostList.split(",");
            }

            this.tlsConfigGeneration = sessionInit.optInt("TLSConfigGeneration", 1);
            this.acceleratedConfigGeneration = sessionInit.optInt("AcceleratedConfigGeneration", -1);
            this.actualPop = json.optString("ActualPOP", "");
            this.cachingResponse = json.optInt("EnableCachingResponse", -1);
            // Only positive values are scaled, e.g. 30 becomes 30000, while 0 and -1 are kept as
            // they are.
            if(this.cachingResponse > 0) {
                this.cachingResponse *= 1000;
            }

            JSONArray whitelistArray = json.optJSONArray("Whitelist");
            JSONArray list = null;
            JSONObject rulesList = null;
            // Precedence is a non-empty Whitelist array, then a non-empty Blacklist array, then a
            // non-empty Whitelist object, then a non-empty Blacklist object. For example, an empty
            // Whitelist array together with a non-empty Blacklist array selects BLACKLIST.
            if(whitelistArray != null && json.getJSONArray("Whitelist").length() > 0) {
                list = json.getJSONArray("Whitelist");
                this.filterMode = FilterMode.WHITELIST;
            } else if(json.optJSONArray("Blacklist") != null && json.getJSONArray("Blacklist").length() > 0) {
                list = json.getJSONArray("Blacklist");
                this.filterMode = FilterMode.BLACKLIST;
            } else if(json.optJSONObject("Whitelist") != null && json.getJSONObject("Whitelist").length() > 0) {
                rulesList = json.getJSONObject("Whitelist");
                this.filterMode = FilterMode.WHITELIST;
            } else if(json.optJSONObject("Blacklist") != null && json.getJSONObject("Blacklist").length() > 0) {
                rulesList = json.getJSONObject("Blacklist");
                this.filterMode = FilterMode.BLACKLIST;
            } else {
                this.filterMode = FilterMode.NONE;
            }

            if(list != null) {
                for(int i = 0; i < list.length(); ++i) {
                    // Repeated entries collapse into a single map key.
                    this.filterRules.put(list.getString(i), new ArrayList<>());
                }
            } else if(rulesList != null) {
                for(int i = 0; i < rulesList.names().length(); ++i) {
                    String key = rulesList.names().getString(i);
                    List<String> values = new ArrayList<>();
                    // A key whose value is not an array still gets an entry, with an empty list.
                    JSONArray valueArray = rulesList.optJSONArray(key);
                    if(valueArray != null) {
                        for(int j = 0; j < valueArray.length(); ++j) {
                            values.add(valueArray.getString(j));
                        }
                    }

                    this.filterRules.put(key, values);
                }
            }

            // Entries are trimmed and blanks are dropped, e.g. " a, ,b " gives [a, b], and an
            // absent key leaves the list empty.
            for(String entry : json.optString("BlacklistMobile", "").split(",")) {
                String trimmed = entry.trim();
                if(!trimmed.isEmpty()) {
                    this.blacklistMobile.add(trimmed);
                }
            }

            for(String entry : json.optString("BlacklistWifi", "").split(",")) {
                String trimmed = entry.trim();
                if(!trimmed.isEmpty()) {
                    this.blacklistWifi.add(trimmed);
                }
            }

            this.kpiMetricsMaxPerHour = json.optLong("KPIMetricsMaxPerHour", 0L);
            // This is reached only when no earlier step threw.
            this.parsed = true;
        } catch (JSONException e) {
            // The object is still constructed after a failure, and both the exception and an
            // INVALID_CONFIGURATION init error are reported.
            ErrorReporter.getInstance().reportException(this.getClass(), e);
            ErrorReporter.getInstance().reportInitError("Invalid configuration: " + e.getMessage(), InitMetricsStore.InitError.INVALID_CONFIGURATION);
        }

    }

    /**
     * Int constants used as an enumeration for filterMode.
     */
    public static final class FilterMode {
        public static final int NONE = 1;
        public static final int WHITELIST = 2;
        public static final int BLACKLIST = 3;
        private static final int[] VALUES = new int[]{NONE, WHITELIST, BLACKLIST};

        protected FilterMode() {
        }

        public static int[] values() {
            // Returns a copy, so callers cannot alter VALUES.
            return VALUES.clone();
        }
    }
}
