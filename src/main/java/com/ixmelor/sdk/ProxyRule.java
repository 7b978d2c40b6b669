/*
 * Parses a server rule from JSON and applies it to measured requests. The constructor throws
 * JSONException on any invalid condition or a missing host condition, so a rule object always has
 * a complete action. apply checks the conditions in order, stops at the first one that fails, and
 * runs the action only when every condition holds. holds compares a request field with a literal
 * or with another field of the same request, using the condition's value type.
 */
package com.ixmelor.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server rule: when all of its conditions hold on a measured request, its action runs. The
 * action is a host rule ("hostrule", a Constants.HOSTRULE_* mode, for the host that the "host"
 * condition names) or an alert ("alert", uploaded as it is).
 */
public class ProxyRule implements Serializable {
    public boolean enabled;
    private final List<JsonCondition> conditions = new ArrayList<>();
    private final Runnable action;

    public ProxyRule(JSONObject rule) throws JSONException {
        // Defaults to true when the rule omits the field.
        this.enabled = rule.optBoolean("enabled", true);

        // cond is required; getJSONArray throws when it is missing. An empty array builds a rule
        // whose action runs on every request.
        JSONArray cond = rule.getJSONArray("cond");
        for (int i = 0; i < cond.length(); i++) {
            JsonCondition condition = new JsonCondition(cond.getJSONObject(i));
            if (!condition.valid) {
                throw new JSONException("Invalid condition " + i + " in rule " + rule);
            }
            conditions.add(condition);
        }

        // When a rule has both keys, alert wins and hostrule is ignored.
        if (rule.has("alert")) {
            this.action = new AlertFallbackTask(rule.getJSONObject("alert"));
        } else {
            // getInt throws when hostrule is absent, so every rule needs either alert or hostrule.
            HostBlacklistTask task = new HostBlacklistTask(rule.getInt("hostrule"));
            if (!task.parseHostCondition(rule)) {
                throw new JSONException("No host condition in rule " + rule);
            }
            this.action = task;
        }
    }

    /**
     * Runs the action when every condition holds on the request.
     *
     * @return whether the rule held
     */
    public boolean apply(JSONObject request) {
        for (JsonCondition condition : conditions) {
            if (!holds(condition, request)) {
                return false;
            }
        }
        // The action runs synchronously on the caller's thread.
        action.run();
        return true;
    }

    private static boolean holds(JsonCondition condition, JSONObject request) {
        Object actual = request.opt(condition.property);
        // With propertyValueKey set, one field of the request is compared with another field of
        // the same request; otherwise the condition's literal value is used.
        Object expected = condition.propertyValueKey != null ? request.opt(condition.propertyValueKey) : condition.value;
        // A missing field makes every operator false, NOT_EQUALS included.
        if (actual == null || expected == null) {
            return false;
        }

        int comparison;
        switch (condition.valueType) {
            case STRING:
                // Strings compare lexicographically, so "10" is less than "9" because '1' < '9';
                // GREATER_THAN on strings does not follow numeric order.
                comparison = condition.caseMode == JsonCondition.CaseSensitivity.SENSITIVE
                        ? actual.toString().compareTo(expected.toString())
                        : actual.toString().compareToIgnoreCase(expected.toString());
                break;
            case BOOLEAN:
                // Booleans support only EQUALS and NOT_EQUALS; any other operator, or a
                // non-Boolean on either side, fails the condition.
                if (!(actual instanceof Boolean) || !(expected instanceof Boolean)
                        || (condition.operator != JsonCondition.Operator.EQUALS
                        && condition.operator != JsonCondition.Operator.NOT_EQUALS)) {
                    return false;
                }
                // Booleans have no order, so 1 simply marks the values as unequal.
                comparison = actual.equals(expected) ? 0 : 1;
                break;
            default:
                // Every other value type is treated as numeric. Both sides must be Numbers and are
                // compared as doubles, so 3 and 3.0 are equal.
                if (!(actual instanceof Number) || !(expected instanceof Number)) {
                    return false;
                }
                comparison = Double.compare(((Number) actual).doubleValue(), ((Number) expected).doubleValue());
                break;
        }

        switch (condition.operator) {
            case EQUALS:
                return comparison == 0;
            case NOT_EQUALS:
                return comparison != 0;
            case GREATER_THAN:
                return comparison > 0;
            case GREATER_THAN_OR_EQUAL_TO:
                return comparison >= 0;
            case LESS_THAN:
                return comparison < 0;
            // Every operator not matched above falls here and tests comparison <= 0.
            default:
                return comparison <= 0;
        }
    }
}
