/*
 * Checks the expression evaluator on JSON arrays whose first element names the operator. It covers
 * literals, arithmetic, comparisons, logic, and the fallback that hands unknown operators to a
 * scope.
 */
package com.welvatro.common.lib.eval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EvalTest {
    /**
     * The scope answers "scope:" plus the expression's second element, so a result shows which
     * expression reached it.
     */
    private final Eval eval = new Eval(expr -> "scope:" + expr.optString(1));

    private Object run(String json) throws Exception {
        return eval.eval(new JSONArray(json));
    }

    @Test
    public void literalsAreTheirOwnValue() {
        assertEquals(7, eval.eval(7));
        assertEquals("x", eval.eval("x"));
        assertNull(eval.eval(org.json.JSONObject.NULL));
    }

    @Test
    public void arithmeticKeepsIntegersAndConcatenatesStrings() throws Exception {
        assertEquals(Integer.valueOf(9), run("[\"+\", 6, 3]"));
        // Integer operands keep integer results, so 7/3 truncates to 2, while 7*0.5 becomes the
        // double 3.5.
        assertEquals(Integer.valueOf(2), run("[\"/\", 7, 3]"));
        assertEquals(Integer.valueOf(1), run("[\"%\", 7, 3]"));
        assertEquals(3.5, run("[\"*\", 7, 0.5]"));
        assertEquals("n=4", run("[\"+\", \"n=\", [\"-\", 6, 2]]"));
    }

    @Test
    public void comparisonsAndLogic() throws Exception {
        // Numeric equality ignores type, so 2 equals 2.0. Further down, 0 and the empty string are
        // both false, so their || is false.
        assertEquals(Boolean.TRUE, run("[\"==\", 2, 2.0]"));
        assertEquals(Boolean.TRUE, run("[\"!=\", \"a\", \"b\"]"));
        assertEquals(Boolean.TRUE, run("[\"<\", 1, 2]"));
        assertEquals(Boolean.FALSE, run("[\">=\", 1, 2]"));
        assertEquals(Boolean.TRUE, run("[\"&&\", true, [\"<=\", 2, 2]]"));
        assertEquals(Boolean.FALSE, run("[\"||\", 0, \"\"]"));
        assertEquals(Boolean.TRUE, run("[\"!\", false]"));
    }

    @Test
    public void otherOpsGoToTheScope() throws Exception {
        assertEquals("scope:k", run("[\"value\", \"k\"]"));
        assertEquals(Boolean.TRUE, run("[\"==\", [\"value\", \"k\"], \"scope:k\"]"));
        // A list whose head is itself an expression is expected to yield the last element's
        // result, here scope:b.
        assertEquals("scope:b", run("[[\"value\", \"a\"], [\"value\", \"b\"]]"));
    }

    @Test
    public void boolValueRules() {
        assertTrue(eval.boolValue(1));
        assertFalse(eval.boolValue(0));
        assertTrue(eval.boolValue("x"));
        assertFalse(eval.boolValue(""));
        assertFalse(eval.boolValue(null));
    }
}
