/*
 * Splits a SOSL search response into one SfdcRecordSet per sobject and stores that list in the
 * query state.
 */
package com.raldefen.realfire.internal.connection.records;

import com.raldefen.realfire.internal.connection.SfdcRestConnection;
import com.raldefen.realfire.internal.connection.model.SoslResponse;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.SoslQueryState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoslResultHandler extends RecordMapper {

  private SoslQueryState queryState;
  private SoslResponse response;

  public SoslResultHandler(SfdcRestConnection connection, SoslQueryState queryState, SoslResponse response) {
    super(connection);
    this.queryState = queryState;
    this.response = response;
  }

  public SoslQueryState groupBySobject(boolean useRecordTypeForSobject) {
    // With useRecordTypeForSobject false, every record gets the first record's sobject, so all
    // results land in a single group.
    SfdcRecordSet allRecordSet = toRecordSet(response.getSearchRecords(), useRecordTypeForSobject);

    List<SfdcRecordSet> recordSets = new ArrayList<>();
    // The list keeps first-seen order, while the map, keyed by lowercased name, finds each
    // record's group. Types A, B, A give [A: r1, r3] then [B: r2].
    Map<String, SfdcRecordSet> recordSetMap = new HashMap<>();

    for (SfdcRecord record : allRecordSet.getRecords()) {

      SfdcRecordSet rs = recordSetMap.get(record.getSobject().getName().toLowerCase());
      if (rs == null) {
        rs = new SfdcRecordSet().setSobject(record.getSobject());
        recordSets.add(rs);
        recordSetMap.put(record.getSobject().getName().toLowerCase(), rs);
      }
      rs.addRecord(record);
    }
    queryState.setResults(recordSets);

    return queryState;
  }
}
