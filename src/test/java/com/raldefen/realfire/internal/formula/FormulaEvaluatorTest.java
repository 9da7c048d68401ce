/*
 * Evaluates three formulas against one record map and a field named Discount. It also expects a
 * formula naming an unknown field to throw.
 */
package com.raldefen.realfire.internal.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import com.raldefen.common.core.model.Field;

import org.junit.jupiter.api.Test;

/** Formula columns and the formula playground compute a value per record from its fields. */
class FormulaEvaluatorTest {

	@Test
	void computesFromTheRecordAndTheFieldValue() {
		Map<String, Object> record = Map.of("Amount", 20, "Stage", "Won");
		Field field = new Field().setName("Discount");

		assertEquals("WON", FormulaEvaluator.instance.evaluate("UPPER(Stage)", record, field, null));
		// The fourth argument is the field's own value, so Discount resolves to 2 and 20 plus 2
		// gives 22. longValue makes the check independent of the numeric type returned.
		assertEquals(22L, ((Number) FormulaEvaluator.instance.evaluate("Amount + Discount", record, field, 2)).longValue());
		// value names the fourth argument. The empty string counts as blank, so IF returns 'none'.
		assertEquals("none", FormulaEvaluator.instance.evaluate("IF(ISBLANK(value), 'none', value)", record, field, ""));
	}

	@Test
	void anUnknownFieldIsAnError() {
		// Only RuntimeException is asserted, so any subtype passes.
		assertThrows(RuntimeException.class,
				() -> FormulaEvaluator.instance.evaluate("Missing__c * 2", Map.of(), new Field().setName("X"), null));
	}
}
