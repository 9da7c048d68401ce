/*
 * Persisted state of the formula playground, holding the input field name, type, value, formula
 * and a list of named variables. FormulaPlaygroundView reads it from the workspace store as JSON,
 * copies its widgets into it and writes it back. The setters return this so calls can be chained.
 */
package com.raldefen.realfire.internal.formula;

import java.util.ArrayList;
import java.util.List;

public class FormulaSettings {

	private String inputField;
    private String inputType;
    private String inputValue;
    private String formula;
	
	/**
	 * Starts as an empty list and has no setter, so it is only filled when the object is read from
	 * stored JSON.
	 */
	private List<FormulaVariable> variables = new ArrayList<>();


    public String getInputField() {
        return inputField;
    }

    public FormulaSettings setInputField(String inputField) {
        this.inputField = inputField;
        return this;
    }

    public String getInputType() {
        return inputType;
    }

    public FormulaSettings setInputType(String inputType) {
        this.inputType = inputType;
        return this;
    }

    public String getInputValue() {
        return inputValue;
    }

    public FormulaSettings setInputValue(String inputValue) {
        this.inputValue = inputValue;
        return this;
    }

    public List<FormulaVariable> getVariables() {
		return variables;
	}

    public String getFormula() {
        return formula;
    }

    public FormulaSettings setFormula(String formula) {
        this.formula = formula;
        return this;
    }

}
