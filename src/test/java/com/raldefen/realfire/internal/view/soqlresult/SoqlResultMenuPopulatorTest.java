/*
 * Calls the private buildRecordRows of SoqlResultMenuPopulator through reflection on a
 * three-record SoqlQueryState. Only the third record and the Name column are passed, and the check
 * is that the built row carries that record's value.
 */
package com.raldefen.realfire.internal.view.soqlresult;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldefen.common.core.model.Record;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Copy and Export of the selected result rows take the selected records' values. */
class SoqlResultMenuPopulatorTest {
	@Test
	@SuppressWarnings("unchecked")
	void selectedRowsAreBuiltFromTheSelectedRecords() throws Exception {
		SoqlQueryState state = new SoqlQueryState();
		state.addField("Name");
		for (String name : List.of("Acme", "Globex", "Initech"))
			state.addRecord(new SfdcRecord().setField("Name", name));
		Method rows = SoqlResultMenuPopulator.class.getDeclaredMethod("buildRecordRows",
				com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet.class, List.class, List.class);
		rows.setAccessible(true);
		// Every constructor argument except the state is null, so this call succeeds only if
		// buildRecordRows does not use them. getRecord(2) is Initech, the third record added.
		List<Record> built = (List<Record>) rows.invoke(new SoqlResultMenuPopulator(null, null, state, null), state,
				List.of(state.getRecord(2)), List.of("Name"));
		assertEquals("Initech", built.get(0).get("Name"));
	}
}
