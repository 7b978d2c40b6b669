/*
 * Parses one JSON rule condition into typed fields: property name, comparison operator, case mode,
 * declared value type, and either a literal value or the key of another property to compare
 * against. All parsing happens in the constructor. A bad condition is reported through
 * ErrorReporter and leaves valid false instead of throwing. The three nested enums map short JSON
 * keys to constants through static lookup tables.
 */
package com.ixmelor.sdk;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonCondition implements Serializable {
    public String property; // p_a
    public Operator operator; // op
    public CaseSensitivity caseMode = CaseSensitivity.INSENSITIVE; // case
    public ValueType valueType; // p_a_t
    /**
     * Set only when the condition compares against another property ("p_b"); value then stays
     * null.
     */
    public String propertyValueKey;
    public Object value;
    /**
     * Read from "i_cnt"; defaults to false.
     */
    public boolean ignoreCount = false;
    /**
     * Hash of the condition's JSON text taken after a true "i_cnt" is removed, so conditions
     * differing only in that flag share a hash.
     */
    public int hash;
    /**
     * True only if every constructor check passed. On failure, fields set before the failing step
     * keep their values.
     */
    boolean valid = false;

    JsonCondition(JSONObject condition) {
        try {
            // Built once and thrown for each content check that fails, so every such failure
            // reaches the same catch carrying the full condition text.
            JSONException badValue = new JSONException("Invalid jsonCondition " + condition.toString());

            this.property = condition.getString("p_a");
            this.valueType = ValueType.fromKey(condition.getString("p_a_t"));

            String propertyName;

            // Only the first value key present is used, in this order: "p_b", "str", "num_i",
            // "num_d", "bool". With "p_b", the type name comes from "p_b_t" instead of the key
            // itself.
            if (condition.has("p_b")) {
                this.propertyValueKey = condition.getString("p_b");
                propertyName = condition.getString("p_b_t");
            } else if (condition.has("str")) {
                this.value = condition.getString("str");
                propertyName = "str";
            } else if (condition.has("num_i")) {
                this.value = condition.getInt("num_i");
                propertyName = "num_i";
            } else if (condition.has("num_d")) {
                this.value = condition.getDouble("num_d");
                propertyName = "num_d";
            } else if (condition.has("bool")) {
                this.value = condition.getBoolean("bool");
                propertyName = "bool";
            } else {
                throw badValue;
            }

            // The value's type must be known and equal the declared "p_a_t". For example,
            // "p_a_t":"num_i" paired with a "str" value is rejected.
            ValueType propertyValueType = ValueType.fromKey(propertyName);
            if (this.valueType == null || this.valueType != propertyValueType) {
                throw badValue;
            }

            this.operator = Operator.fromKey(condition.getString("op"));
            if (this.operator == null) throw badValue;

            // A missing or empty "case" keeps INSENSITIVE; any other unknown text makes the
            // condition invalid.
            String caseMode = condition.optString("case", null);
            if (caseMode != null && caseMode.length() > 0) {
                this.caseMode = CaseSensitivity.fromKey(caseMode);
                if (this.caseMode == null) throw badValue;
            }

            this.ignoreCount = condition.optBoolean("i_cnt", false);
            if (this.ignoreCount) {
                // Removes the key from the caller's JSONObject itself, before the hash is taken.
                condition.remove("i_cnt");
            }

            this.hash = condition.toString().hashCode();
            this.valid = true;
        } catch (JSONException e) {
            ErrorReporter.getInstance().reportException(this.getClass(), e);
        }
    }


    public enum Operator {
        EQUALS("eq"),
        NOT_EQUALS("neq"),
        GREATER_THAN("gt"),
        GREATER_THAN_OR_EQUAL_TO("gte"),
        LESS_THAN("lt"),
        LESS_THAN_OR_EQUAL_TO("lte");

        private final String symbol;

        Operator(String symbol) {
            this.symbol = symbol;
        }

        /**
         * Filled once in the static block below. fromKey returns null for an unknown symbol, and
         * the constructor treats that null as invalid.
         */
        private static final Map<String, Operator> lookup = new HashMap<>();

        static {
            for (Operator operator : EnumSet.allOf(Operator.class)) {
                lookup.put(operator.symbol, operator);
            }
        }

        public static Operator fromKey(String key) {
            return lookup.get(key);
        }
    }

    public enum ValueType {
        BOOLEAN("bool"),
        STRING("str"),
        INT("num_i"),
        DOUBLE("num_d");

        private final String key;

        ValueType(String key) {
            this.key = key;
        }

        /**
         * A null from fromKey on "p_a_t" is rejected by the type comparison in the constructor.
         */
        private static final Map<String, ValueType> lookup = new HashMap<>();

        static {
            for (ValueType type : EnumSet.allOf(ValueType.class)) {
                lookup.put(type.key, type);
            }
        }

        public static ValueType fromKey(String key) {
            return lookup.get(key);
        }
    }

    public enum CaseSensitivity {
        INSENSITIVE("c_i"),
        SENSITIVE("c_s");

        private final String key;

        CaseSensitivity(String key) {
            this.key = key;
        }

        /**
         * An unknown "case" key yields null here, which the constructor rejects.
         */
        private static final Map<String, CaseSensitivity> lookup = new HashMap<>();

        static {
            for (CaseSensitivity caseMode : EnumSet.allOf(CaseSensitivity.class)) {
                lookup.put(caseMode.key, caseMode);
            }
        }

        public static CaseSensitivity fromKey(String key) {
            return lookup.get(key);
        }
    }
}
