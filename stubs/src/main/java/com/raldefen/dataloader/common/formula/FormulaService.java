// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.formula;

import com.raldefen.common.core.model.Field;

import java.util.Map;

/** Evaluates formulas over a record's values. */
public interface FormulaService {

	/**
	 * Evaluates the formula. Names resolve to the variables (ignoring case); "value" and the
	 * field's own name resolve to the given value.
	 */
	Object evaluate(String formula, Map<String, Object> variables, Field field, Object value);

	/** Throws when the formula does not parse. */
	void validate(String formula);
}
