/*
 * Reads the sizes of an SobjectDetails' field, parent field, child relationship and record type
 * lists into a new SobjectStats.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.ui.model.SobjectStats;

/**
 * Counts an object's fields, relationships and record types.
 */
public class SobjectStatsCalculator {

	public SobjectStats calculate(SobjectDetails details) {
		SobjectStats stats = new SobjectStats();
		int custom = (int) details.getFields().stream().filter(SobjectField::isCustom).count();
		stats.setTotalFields(details.getFields().size());
		stats.setCustomFields(custom);
		// Standard is whatever is not custom: 120 fields with 30 custom give 90 standard.
		stats.setStandardFields(details.getFields().size() - custom);
		stats.setParentRels(details.getParentFields().size());
		stats.setChildRels(details.getChildRelationships().size());
		stats.setRecordTypes(details.getRecordTypeInfos().size());
		return stats;
	}
}
