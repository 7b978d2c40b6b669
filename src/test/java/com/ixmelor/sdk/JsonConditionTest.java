/*
 * Checks which JSON shapes JsonCondition accepts, through its valid flag and parsed fields, and
 * how it handles the i_cnt flag. A condition names a property p_a of type p_a_t and an operator
 * op, and compares it either with a literal held under the key named by that type or with another
 * property p_b of type p_b_t.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonConditionTest {

    private static JsonCondition condition(String json) throws Exception {
        return new JsonCondition(new JSONObject(json));
    }

    @Test
    public void acceptedForms() throws Exception {
        // case c_s selects SENSITIVE; with no case key the mode is INSENSITIVE, as the number
        // condition shows.
        JsonCondition string = condition("{p_a: 'host', p_a_t: 'str', op: 'neq', str: 'A', case: 'c_s'}");
        assertTrue(string.valid);
        assertEquals(JsonCondition.Operator.NOT_EQUALS, string.operator);
        assertEquals(JsonCondition.CaseSensitivity.SENSITIVE, string.caseMode);

        JsonCondition number = condition("{p_a: 'status', p_a_t: 'num_d', op: 'lte', num_d: 2.5}");
        assertTrue(number.valid);
        assertEquals(2.5, number.value);
        assertEquals(JsonCondition.CaseSensitivity.INSENSITIVE, number.caseMode);

        // With p_b the comparison is against another property, whose name is kept in
        // propertyValueKey.
        JsonCondition reference = condition("{p_a: 'resp_body', p_a_t: 'num_i', op: 'gt', p_b: 'req_body', p_b_t: 'num_i'}");
        assertTrue(reference.valid);
        assertEquals("req_body", reference.propertyValueKey);
    }

    @Test
    public void rejectedForms() throws Exception {
        // Rejected in turn: a literal under the wrong type key, no literal or p_b at all, like on
        // a number, an unknown case value, and p_a and p_b of differing types.
        assertFalse(condition("{p_a: 'status', p_a_t: 'num_i', op: 'eq', str: '200'}").valid);
        assertFalse(condition("{p_a: 'status', p_a_t: 'num_i', op: 'eq'}").valid);
        assertFalse(condition("{p_a: 'status', p_a_t: 'num_i', op: 'like', num_i: 200}").valid);
        assertFalse(condition("{p_a: 'host', p_a_t: 'str', op: 'eq', str: 'a', case: 'c_x'}").valid);
        assertFalse(condition("{p_a: 'a', p_a_t: 'num_i', op: 'eq', p_b: 'b', p_b_t: 'str'}").valid);
    }

    @Test
    public void anIgnoredCountLeavesTheHashOfTheConditionWithoutIt() throws Exception {
        // The constructor removes i_cnt from the JSONObject it is given, so the flagged condition
        // hashes the same as the one written without the flag, and the two differ only in
        // ignoreCount.
        JSONObject flagged = new JSONObject("{p_a: 'host', p_a_t: 'str', op: 'eq', str: 'a', i_cnt: true}");
        JsonCondition counted = condition("{p_a: 'host', p_a_t: 'str', op: 'eq', str: 'a'}");
        JsonCondition ignored = new JsonCondition(flagged);

        assertTrue(ignored.ignoreCount);
        assertFalse(flagged.has("i_cnt"));
        assertEquals(counted.hash, ignored.hash);
        assertFalse(counted.ignoreCount);
    }
}
