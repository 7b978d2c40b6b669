package com.ixmelor.sdk;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A metric kept by a MetricsStore, persisted between runs and uploaded as JSON.
 */
public abstract class Metric implements Serializable {
    abstract JSONObject toJson();
}
