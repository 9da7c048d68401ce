package com.raldefen.realfire.internal.view.soqlresult;

import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;

/**
 * The view a SoqlDataModel serves: it says whether headers show field details and takes edited
 * cell values.
 */
public interface SoqlResultHost {

	boolean isShowFieldInfo();

	void updateFieldValue(SfdcRecord record, String fieldName, Object value);
}
