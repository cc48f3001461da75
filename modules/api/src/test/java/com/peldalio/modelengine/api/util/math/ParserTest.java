/*
 * Checks Parser.eval on arithmetic formulas, with and without a Query that resolves bracketed
 * names such as state.length from a StateProperty wrapping a BlueprintAnimation. Each expected
 * value is the hand-traced result, so a change in precedence, grouping or sign handling shows up
 * as a numeric mismatch within 1e-9.
 */
package com.peldalio.modelengine.api.util.math;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldalio.modelengine.api.animation.Query;
import com.peldalio.modelengine.api.animation.StateProperty;
import com.peldalio.modelengine.api.generator.blueprint.BlueprintAnimation;

import org.junit.jupiter.api.Test;

class ParserTest {

    @Test
    void formulaWithQueryMixedOperatorsAndBrackets() {
        BlueprintAnimation walk = new BlueprintAnimation();
        walk.setLength(20);
        Query query = new Query(new StateProperty("walk", walk, 0, 0));

        // With length 20: 20 - 4 = 16, 2^2 = 4, 16 / 4 = 4, 4 * 3 = 12, then 12 - 1 + 2 = 13, so
        // the power is taken before the division.
        assertEquals(13, Parser.eval(query, "([state.length] - 4) / 2^2 * 3 - 1 + 2"), 1e-9);
        // The frame query evaluates to 0 here, giving 0 - 1 = -1, and no spaces around the
        // operator are needed.
        assertEquals(-1, Parser.eval(query, "[state.frame]-1"), 1e-9);
    }

    @Test
    void operatorsOfOneLevelGoLeftToRightAndBracketsAreOperands() {
        Query query = new Query();
        // Each formula pins one rule: 2-3+4 is (2-3)+4 = 3, not 2-7; 8/2*2 is 8, not 2; 2*-3+10 is
        // -6+10 = 4 with the minus read as a sign; 2^3^2 = 512 is 2^(3^2), since (2^3)^2 would be
        // 64.
        String[] formulas = { "2-3+4", "(2)-1", "2+3*4", "8/2*2", "2*-3+10", "2^3^2" };
        double[] results = { 3, 1, 14, 8, 4, 512 };
        for (int i = 0; i < formulas.length; i++) {
            assertEquals(results[i], Parser.eval(formulas[i]), 1e-9, formulas[i]);
            // An empty Query must give the same results as the overload without one.
            assertEquals(results[i], Parser.eval(query, formulas[i]), 1e-9, "query: " + formulas[i]);
        }
    }

    @Test
    void signBeforeABracketAFunctionOrAQueryNegatesItsWholeValue() {
        // addFunction is called on Parser itself, so cos stays registered for later evaluations,
        // not only for this test.
        Parser.addFunction("cos", new Function.Cos());
        BlueprintAnimation walk = new BlueprintAnimation();
        walk.setLength(20);
        Query query = new Query(new StateProperty("walk", walk, 0, 0));

        // The sign applies to the bracket's value 5, not to its first number, which would give
        // -2+3 = 1.
        assertEquals(-5, Parser.eval("-(2+3)"), 1e-9);
        // cos(0) = 1, so 2 * -1 * 2 = -4.
        assertEquals(-4, Parser.eval(query, "2*-cos(0)*2"), 1e-9);
        // The sign negates the resolved length 20, and -20 / 4 = -5.
        assertEquals(-5, Parser.eval(query, "-[state.length]/4"), 1e-9);
    }
}
