/*
 * Shared entry point to the formula service that forwards a formula, its variables, the field and
 * the value to one FormulaServiceImpl and unwraps a FormulaValue result through get, so callers
 * receive the plain value.
 */
package com.raldefen.realfire.internal.formula;

import com.raldefen.common.core.model.Field;
import com.raldefen.dataloader.common.formula.FormulaValue;
import com.raldefen.dataloader.common.internal.FormulaServiceImpl;

import java.util.Map;

public class FormulaEvaluator {

    public static FormulaEvaluator instance = new FormulaEvaluator();

    private FormulaServiceImpl formulaService = new FormulaServiceImpl();

    private FormulaEvaluator() {

    }

    /**
     * Results that are not FormulaValue instances, including null, are returned unchanged.
     */
    public Object evaluate(String formula, Map<String, Object> variables, Field field, Object value) {
        var val = formulaService.evaluate(formula, variables, field, value);
        if (val instanceof FormulaValue) {
            val = ((FormulaValue)val).get();
        }
        return val;
    }
    
}
