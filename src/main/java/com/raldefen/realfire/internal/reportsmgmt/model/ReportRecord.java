package com.raldefen.realfire.internal.reportsmgmt.model;

import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;

/**
 * A Report record.
 */
public class ReportRecord extends SfdcRecord {
}
