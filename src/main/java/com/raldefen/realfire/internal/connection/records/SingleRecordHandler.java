/*
 * Wraps a single-record REST response in a one-record SfdcRecordSet. process looks up the sobject
 * by the name given at construction and passes the response itself to convertRecord as the field
 * map, so each key except attributes becomes a column.
 */
package com.raldefen.realfire.internal.connection.records;

import com.raldefen.realfire.internal.connection.SfdcRestConnection;
import com.raldefen.realfire.internal.connection.model.SingleRecordResponse;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;

public class SingleRecordHandler extends RecordMapper {

  private String sobjectName;
  private SingleRecordResponse response;

  public SingleRecordHandler(SfdcRestConnection connection, String sobjectName,
      SingleRecordResponse response) {
    super(connection);
    this.sobjectName = sobjectName;
    this.response = response;
  }

  public SfdcRecordSet process() {
    SfdcRecordSet recordSet = new SfdcRecordSet();
    SobjectDetails sobject = connection.getSobjectDetails(sobjectName);
    // Set before conversion because convertRecord reads recordSet.getSobject() for its custom
    // metadata check.
    recordSet.setSobject(sobject);
    SfdcRecord record = convertRecord(sobject, recordSet, response);
    recordSet.addRecord(record);

    return recordSet;
  }

}
