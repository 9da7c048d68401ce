package com.raldefen.realfire.internal.connection.model.valueset;

import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;

/**
 * A GlobalValueSet record.
 */
public class ValueSetRecord extends SfdcRecord {
}
