/*
 * Copies one SOQL REST response into a SoqlQueryState. process detects count queries. For any
 * other query it converts the rows and fills in records, columns, paging data and a flag for
 * nested subquery results. processWithLimit instead appends at most limit converted rows, and
 * leaves the columns and flag unset. Both return the same queryState that was passed in.
 */
package com.raldefen.realfire.internal.connection.records;

import com.raldefen.realfire.internal.connection.SfdcRestConnection;
import com.raldefen.realfire.internal.connection.model.SoqlResponse;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;

import java.util.List;

public class SoqlResultHandler extends RecordMapper {

  private final SoqlQueryState queryState;
  private final SoqlResponse response;
  private int limit;

  public SoqlResultHandler(
      SfdcRestConnection connection,
      SoqlQueryState queryState,
      SoqlResponse response,
      int limit) {
    super(connection);
    this.queryState = queryState;
    this.response = response;
    this.limit = limit;
  }

  public SoqlQueryState process() {
    // If this is count query then set total records and return
    if (isCountQuery()) {
      // A count query carries only totalSize, so the state is marked done with no next page.
      queryState
          .setCountQuery(true)
          .setTotalSize(response.getTotalSize())
          .setDone(true)
          .setNextPageUrl(null);
      return queryState;
    }

    SfdcRecordSet recordSet = toRecordSet(response.getRecords(), false);

    queryState
        .setParent(null)
        .setSobject(recordSet.getSobject())
        .setRecords(recordSet.getRecords())
        .setTotalSize(response.getTotalSize())
        .setDone(response.isDone())
        .setNextPageUrl(response.getNextRecordsUrl())
        .setFields(recordSet.getFields());

    // True when any record holds a field value whose getOldValue is an SfdcRecordSet, which
    // convertRecord builds from subquery results.
    queryState.setHasChildRecords(hasChildRecords(queryState.getRecords()));

    return queryState;
  }

  private boolean hasChildRecords(java.util.List<SfdcRecord> records) {
    return records.stream().filter(r -> hasNestedRecordSet(r)).findAny().isPresent();
  }

  private boolean hasNestedRecordSet(SfdcRecord record) {
    return record.getValues().values().stream()
        .filter(fv -> fv.getOldValue() instanceof SfdcRecordSet)
        .findAny()
        .isPresent();
  }

  public SoqlQueryState processWithLimit() {
    SfdcRecordSet recordSet = toRecordSet(response.getRecords(), false);

    queryState
        .setParent(null)
        .setSobject(recordSet.getSobject())
        .setTotalSize(response.getTotalSize())
        .setDone(response.isDone())
        .setNextPageUrl(response.getNextRecordsUrl());

    int recordNum = 0;
    for (SfdcRecord record : recordSet.getRecords()) {
      // A negative limit means no cap. Limit 0 adds nothing, and limit 2 over five rows adds the
      // first two.
      if (limit >= 0 && recordNum >= limit) {
        break;
      }
      queryState.addRecord(record);
      recordNum++;
    }
    return queryState;
  }

  private boolean isCountQuery() {
    // Only spaces are stripped, so "SELECT COUNT ( ) FROM Lead" becomes "selectcount()fromlead"
    // and matches. The response must also have no rows and be done.
    return queryState.getSoql().toLowerCase().replaceAll(" ", "").contains("count()")
        && response.getRecords().isEmpty()
        && response.isDone();
  }
}
