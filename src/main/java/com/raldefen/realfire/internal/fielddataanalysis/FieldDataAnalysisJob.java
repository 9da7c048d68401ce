/*
 * Analyzes how the fields of the selected sobjects of one connection are populated, as an Eclipse
 * background Job. run() hands each sobject to a ParallelExecutor. For each sobject, analyzeSobject
 * builds a SOQL query with buildSoql, pages through the records in queryRecords, and feeds each
 * record row to analyzeRecord and analyzeValue. These collect counts, lengths, ranges and, when
 * enabled, per-record-type value counts into the shared FdaResult. buildSoql must run before the
 * records of its sobject are analyzed, because it fills the per-sobject maps that analyzeRecord
 * reads. Progress is saved through FdaJobStore and announced on EventService during the run and
 * once at the end.
 */
package com.raldefen.realfire.internal.fielddataanalysis;

import static com.raldefen.common.core.type.TypeUtils.compareReverse;
import static com.raldefen.common.core.type.TypeUtils.toDate;
import static com.raldefen.common.core.type.TypeUtils.toDateTime;
import static com.raldefen.common.core.type.TypeUtils.toDouble;
import static com.raldefen.common.core.utils.Dtils.emptyIfNull;
import static com.raldefen.common.core.utils.Dtils.firstNotNull;
import static com.raldefen.common.core.utils.Dtils.isBlank;
import static com.raldefen.common.core.utils.Dtils.isNotBlank;
import static com.raldefen.common.core.utils.Dtils.newMapIgnoreCase;
import static com.raldefen.common.core.utils.Dtils.tryOf;
import static java.util.stream.Collectors.toList;

import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.common.core.utils.StopWatch;
import com.raldefen.common.core.utils.WildcardMatcher;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.RecordTypeInfo;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.fielddataanalysis.model.FdaField;
import com.raldefen.realfire.internal.fielddataanalysis.model.FdaJob;
import com.raldefen.realfire.internal.fielddataanalysis.model.FdaResult;
import com.raldefen.realfire.internal.fielddataanalysis.model.FdaRun;
import com.raldefen.realfire.internal.fielddataanalysis.model.FdaStatus;
import com.raldefen.realfire.internal.fielddataanalysis.model.FdaValue;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldDataAnalysisJob extends Job {
  private static final Logger logger = LoggerFactory
      .getLogger("com.raldefen.realfire.internal.fielddataanalysis.FieldDataAnalysisScheduledJob");

  private FdaRun run;

  private FdaJob job;

  private SalesforceConnection connection;

  /**
   * Keyed by sobject name. Index 0 tells whether CreatedDate was selected by the job's field list,
   * and index 1 tells the same for LastModifiedDate.
   */
  private final Map<String, boolean[]> auditFieldFlags = new ConcurrentHashMap<>();

  /**
   * Lower-cased names of the fields that get distinct-value analysis, keyed by sobject name.
   * Concurrent because sobjects are analyzed on several threads.
   */
  private final Map<String, List<String>> deepFieldNamesBySobject = new ConcurrentHashMap<>();

  private FdaResult result;

  /**
   * Running sum of the total sizes reported by every sobject query, copied into the run's total
   * size.
   */
  private AtomicInteger totalRecords = new AtomicInteger();

  public FieldDataAnalysisJob(FdaJob job, FdaRun run) {
    super("Field Data Analysis - " + job.getName());
    result = new FdaResult();
    this.result.setJobId(run.getJobId());
    this.result.setRunId(run.getId());
    this.result.setConnId(job.getConnId());
    // The connection is resolved once here and used by every worker thread.
    this.connection = ConnectionService.INSTANCE.findById(job.getConnId());

    this.job = job;
    this.run = run;
  }

  @Override
  protected IStatus run(IProgressMonitor monitor) {

    run.setStartedAt(ZonedDateTime.now());

    try {
      // The pool size is capped at the number of sobjects. For example, 3 sobjects with 8
      // configured threads give 3 threads.
      ParallelExecutor executor = new ParallelExecutor("Field Data Analysis", Math.min(job.getSobjects().size(), job.getThreads()));
    
      run.setStatus(FdaStatus.analyzing);
      
      for (final String sobject: job.getSobjects()) {
        executor.submit(() -> {
          try {
            analyzeSobject(sobject, monitor);
          } 
          catch (Exception e) {
            // A failure in one sobject does not stop the others. The message added here later
            // turns the final status into completed_with_errors.
            logger.error("Exception while analyzing the Sobject [" + sobject + "]", e);
            run.addMessage("Exception while analyzing Sobject [" + sobject + "] "
                + e.getMessage());
          }
        });
      }

      executor.await();

      // A cancel seen in queryRecords sets the canceled status, which is kept here instead of
      // being replaced by a completion status.
      if (run.getStatus() != FdaStatus.canceled) {
        if (isNotBlank(run.getMessages())) {
          run.setStatus(FdaStatus.completed_with_errors);
        } else {
          run.setStatus(FdaStatus.completed);
        }
      }
    } catch (Exception e) {
      logger.error("Exception while analyzing the fields", e);
      run.setMessages(e.getMessage());
      run.setStatus(FdaStatus.error);
    }
    
    if (result.getFields() != null) {
      // Fields are listed with the highest populated count first.
      result.getFields().sort((f1, f2) -> compareReverse(f1.getPopulatedCount(), f2.getPopulatedCount()));
      for (FdaField field: result.getFields()) {
        // The caches are cleared before the final save.
        field.clearCache();
      }
    }

    run.setCompletedAt(ZonedDateTime.now());
 
    // Runs on success, cancel and error, so the run always ends with a completion time and a saved
    // final state.
    saveProgress();
    EventService.INSTANCE.publish(EventType.FieldAnalysisRun_UpdatedFinal, run);

    return Status.OK_STATUS;
  }

  private void analyzeSobject(String sobjectName, IProgressMonitor monitor) {     
     // Object metadata is loaded first, because query building and analysis rely on its field
     // list, types and record type infos.
     SobjectDetails details = connection.loadObjectDetails(sobjectName, true, monitor);

      String soql = buildSoql(details);
      
      queryRecords(details, soql, monitor);
   }
  
  /**
   * Besides returning the query, this records per sobject whether created and last modified dates
   * were selected and which fields are deep analyzed, which analyzeRecord reads later.
   */
  private String buildSoql(SobjectDetails details) {
    var matcher = new WildcardMatcher(job.getFields());
    
    List<String> fields = new ArrayList<>();
    
    // Select all fields except specific types base64, etc
    if (isBlank(job.getFields())) {
      // When no field pattern is given, every field is selected except system, address, base64 and
      // long text fields.
      fields = details.getFields().stream()
          .filter(f -> !f.isSystemField() && !f.isTypeAddress() && !f.isTypeBase64() && !f.isTypeLongText())
          .map(SobjectField::getName).collect(toList());
    }
    // Use field list by the user
    else {
      fields = details.getFields().stream().filter(f -> matcher.matches(f.getName()))
          .map(SobjectField::getName).collect(toList());
    }
    
    boolean hasRecordTypeField = fields.stream().filter(f -> f.toLowerCase().equals("recordtypeid")).findFirst().isPresent();
    if (hasRecordTypeField && details.isValidField("RecordType")) {
      // The record type name is queried alongside the id, but record type labels for the counts
      // come from the metadata in recordTypeLabel.
      fields.add("RecordType.Name");
    }
    
    boolean hasCreatedDateField = fields.stream().filter(f -> f.toLowerCase().equals("createddate")).findFirst().isPresent();
    // The audit date is added for the date range statistics even when it was not selected. The
    // false flag then keeps it out of the field statistics in analyzeRecord.
    if (!hasCreatedDateField && details.isValidField("createddate")) {
      fields.add("createddate");
    }
    
    boolean hasLastModifiedDateField = fields.stream().filter(f -> f.toLowerCase().equals("lastmodifieddate")).findFirst().isPresent();
    if (!hasLastModifiedDateField && details.isValidField("lastmodifieddate")) {
      fields.add("lastmodifieddate");
    }

    // For example, the fields Name and Amount on Opportunity, without a CreatedDate or
    // LastModifiedDate in the selection, give "select Name,Amount,createddate,lastmodifieddate
    // from Opportunity" plus any suffix (the exact separator depends on Dtils.toCsv).
    String soql = new StringBuilder().append("select ").append(Dtils.toCsv(fields)).append(" from ")
        .append(details.getName()).toString();

    if (Dtils.isNotBlank(job.getSoqlSuffix())) {
      soql += " " + job.getSoqlSuffix();
    }
    
    var selectedFields = fields.stream().map(f -> details.getField(f)).collect(toList());
    List<String> deepAnalyzedFieldNames = new ArrayList<>();

    if (job.isDeepAnalyzeValues()) {
      String fieldNames = emptyIfNull(job.getDeepAnalyzeFields());
      
      // "all" in any case and with surrounding spaces is treated as the wildcard "*".
      if (fieldNames.trim().equalsIgnoreCase("all")) {
        fieldNames = "*";
      }

      WildcardMatcher wm = new WildcardMatcher(fieldNames);
      deepAnalyzedFieldNames = selectedFields.stream()
          .filter(f -> {
            // Picklist-based fields are included when picklist deep analysis is enabled, even if
            // the pattern does not match them.
            if (f.isTypePicklistBased() && job.isDeepAnalyzePicklists()) return true;
            return wm.matches(f.getName());
          })
          .map(f -> f.getName().toLowerCase()).collect(toList());
    }
    // Stored before the SOQL is returned, so the flags exist when queryRecords starts analyzing
    // rows for this sobject.
    auditFieldFlags.put(details.getName(), new boolean[] {hasCreatedDateField, hasLastModifiedDateField});
    deepFieldNamesBySobject.put(details.getName(), deepAnalyzedFieldNames);
    return soql;
  }

  private void queryRecords(SobjectDetails details, String soql, IProgressMonitor monitor) {
    // Skips the query entirely if the run was cancelled before this sobject started.
    if (run.isCancelled()) {
      run.setStatus(FdaStatus.canceled);
      return;
    }
    
    StopWatch watch = new StopWatch();
    SoqlQueryState state = new SoqlQueryState(connection, soql);
    state = connection.executeSoql(state, monitor);
    // Totals from all sobjects are added up, so the run's total size grows as each sobject's first
    // query returns.
    totalRecords.addAndGet(state.getTotalSize());
    run.setTotalSize(totalRecords.get());
    saveProgress();
    EventService.INSTANCE.publish(EventType.FieldAnalysisRun_Updated, run);

    while (true) {
      if (run.isCancelled()) {
        run.setStatus(FdaStatus.canceled);
        break;
      }
      run.setTotalSize(totalRecords.get());

      // Rows in a batch are processed in parallel. The collect only drives the stream, since every
      // element maps to null.
      state.getRecords().parallelStream().map(sr -> {
        if (run.isCancelled()) return null;
        
        // The case-insensitive map lets later lookups such as "createddate" and "recordtypeid"
        // match whatever case the response uses.
        Map<String, Object> rowmap = newMapIgnoreCase();

        for (String field : sr.getValues().keySet()) {
          rowmap.put(field, sr.getValue(field));
        }

        analyzeRecord(details, rowmap);
        run.incrementRecordsAnalyzed();
        return null;
      }).collect(toList());
      
      // Persist progress at most once a minute
      if (watch.getTime() > 60 * 1000) {
        // Progress is saved and published only when more than 60 seconds have passed since the
        // last save. The watch is then restarted.
        watch.reset();
        saveProgress();
        EventService.INSTANCE.publish(EventType.FieldAnalysisRun_Updated, run);
      }
     
      // The last batch has been processed, so the loop ends without a further fetch.
      if (state.isDone()) break;

      // Check again if run is canceled before going to next batch
      if (run.isCancelled()) {
        run.setStatus(FdaStatus.canceled);
        break;
      }
      
      // The processed batch is cleared before the next one is fetched.
      state.getRecords().clear();
      state = connection.fetchNextBatch(state, Integer.MAX_VALUE, 1, monitor);
    }
  }

  private void saveProgress() {
    FdaJobStore.INSTANCE.saveRun(run);
    FdaJobStore.INSTANCE.saveResult(result);
  }

  private void analyzeRecord(SobjectDetails details, Map<String, Object> rowmap) {
    // Extract audit dates
    var acd = TypeUtils.toDateTime(rowmap.get("createddate"));
    var amd = TypeUtils.toDateTime(rowmap.get("lastmodifieddate"));
    // buildSoql has already stored these entries for this sobject.
    boolean[] auditFlags = auditFieldFlags.get(details.getName());
    boolean hasCreatedDateField = auditFlags[0];
    boolean hasLastModifiedDateField = auditFlags[1];
    List<String> deepAnalyzedFieldNames = deepFieldNamesBySobject.get(details.getName());

    for (String field : rowmap.keySet()) {
      // Audit dates that were added only for the date ranges are not reported as fields.
      if (!hasCreatedDateField && field.equalsIgnoreCase("createddate")) continue;
      if (!hasLastModifiedDateField && field.equalsIgnoreCase("lastmodifieddate")) continue;
      
      SobjectField sf = details.getField(field);
      // Keys with no matching field in the metadata are skipped.
      if (sf == null) continue;
      
      FdaField fieldResult = result.getStats(details, details.getField(field));
      
      // Mark if deep analyze the value
      boolean deepAnalyze = job.isDeepAnalyzeValues() && deepAnalyzedFieldNames.contains(sf.getName().toLowerCase());
      // This is set on every record, so the flag reflects the job settings for that field.
      fieldResult.setDeepAnalyzed(deepAnalyze);
      
      // Records are analyzed in parallel: one field's statistics are updated by one thread at a time
      synchronized (fieldResult) {
        // Parallel rows share the same FdaField. Locking on it lets only one thread at a time
        // update its counters and maps.
        analyzeValue(fieldResult, details, details.getField(field), acd, amd, rowmap,
            rowmap.get(field), deepAnalyze);
      }
    }
  }
  
  public void analyzeValue(FdaField field, SobjectDetails details, SobjectField sf, ZonedDateTime acd, ZonedDateTime amd, Map<String, Object> rowmap,
      Object value, boolean deep) {

    try {

      // Each call counts once as analyzed, and then as either blank or populated. Null and
      // whitespace-only strings count as blank, and the method returns early for them.
      field.analyzedCount++;

      boolean isBlank = (value == null) || (value instanceof String && StringUtils.isBlank((String) value));
      if (isBlank) {
        field.blankCount++;
        return;
      }
     
      field.populatedCount++;

      if (sf.getDefaultValue() != null) {
        // The default value is compared as text. For example, a default "New" matches a value that
        // TypeUtils.toString turns into "New".
        if (sf.getDefaultValue().equals(TypeUtils.toString(value))) {
          field.defaultCount++;
        }
      }

      // Field types that fail to resolve are treated as string, so they still get text length
      // statistics.
      FieldType fieldType = tryOf(() -> FieldType.fromCode(sf.getType())).orElse(FieldType.string);

      // Analyze create date/time
      if (acd != null) {
        // First and last created and modified times are widened with each populated record, but
        // only when a created date is present.
        if (field.firstCreated == null || field.firstCreated.isAfter(acd)) field.firstCreated = acd;
        if (field.lastCreated == null || field.lastCreated.isBefore(acd)) field.lastCreated = acd;
        
        if (field.firstModified == null || field.firstModified.isAfter(amd)) field.firstModified = amd;
        if (field.lastModified == null || field.lastModified.isBefore(amd)) field.lastModified = amd;
      }

      // Track type specific statistics
      switch (fieldType) {
      // Text-like types record their minimum and maximum length.
      case combobox:
      case email:
      case multipicklist:
      case phone:
      case picklist:
      case string:
      case textarea:
      case url:
        trackTextLength(field, value);
        break;

      // Numeric types record their minimum and maximum values as doubles.
      case currency:
      case double_:
      case int_:
      case percent:
        trackNumber(field, value);
        break;

      // Date and datetime values share the earliest and latest value range.
      case date:
        trackDate(field, value);
        break;

      case datetime:
        trackDateRange(field, value);
        break;

      default:
      }

      // Track distinct values, overall and per record type
      if (deep) {            
        // Special case for multi-select picklists, we want to know each value count.
        if (fieldType == FieldType.multipicklist) {
          // Each part of a multi-select value is counted on its own. For example, "A;B" adds one
          // count to "A" and one to "B".
          for (String val : TypeUtils.toString(value).split(";")) {
            analyzeDistinctValue(field, details, sf, rowmap, val);
          }          
        } else {
          analyzeDistinctValue(field, details, sf, rowmap, value);
        }
      }
    } catch (Exception ex) {
      // Any failure is counted in analysisErrors on the field rather than stopping the record.
      ex.printStackTrace();
      logger.warn("Error while analyzing field " + field.fieldName + " with value "
          + value + ". " + ex.getMessage());
      field.analysisErrors++;
    }
  }

  public void analyzeDistinctValue(FdaField field, SobjectDetails details, SobjectField sf, 
      Map<String,Object> rowmap, Object value) {
    // The map only records which values have been seen, so distinctCount equals the number of
    // different raw values.
    field.distinctValuesMap.put(value, true);
    field.distinctCount = field.distinctValuesMap.size();
    
    // Count the value against the all record types
    String valueText = TypeUtils.toString(value);
    // The "__all__" bucket holds the counts across every record type.
    countValue(field, valueText, "__all__");

    // Count the value against the specific record type
    String recordTypeLabel = recordTypeLabel(field, details, rowmap);
    // Rows without a known record type id are counted only in "__all__".
    if (recordTypeLabel == null) return;
    countValue(field, valueText, recordTypeLabel);
  }

  /**
   * The bucket and the value entry are created the first time they are used, then the value's
   * count is incremented. For example, a second "Open" in "__all__" raises that entry to 2.
   */
  public void countValue(FdaField field, String value, String recordType) {
    var values = field.getValues().get(recordType);
    if (values == null) {
      values = new HashMap<>();
      field.getValues().put(recordType, values);
    }
    var valueObj = values.get(value);
    if (valueObj == null) {
      valueObj = new FdaValue();
      valueObj.setValue(value);
      values.put(value, valueObj);
    }
    valueObj.increment();
  }

  public String recordTypeLabel(FdaField field, SobjectDetails details, Map<String, Object> rowmap) {
    // The map from record type id to label is built once per field from the sobject metadata, then
    // reused.
    if (field.recordTypeValues == null) {
      field.recordTypeValues = new HashMap<>();
      for (RecordTypeInfo ri : details.getRecordTypeInfos()) {
        field.recordTypeValues.put(ri.getRecordTypeId(), ri.getLabel());
      }
    }
    String recordTypeId = (String) rowmap.get("recordtypeid");
    return field.recordTypeValues.get(recordTypeId);
  }

  /**
   * The first value sets both bounds. Later values only widen them.
   */
  public void trackDateRange(FdaField field, Object value) {
    ZonedDateTime dateTime = toDateTime(value);
    if (field.earliestValue == null) field.earliestValue = dateTime;
    else if (field.earliestValue.isAfter(dateTime)) field.earliestValue = dateTime;
    
    if (field.latestValue == null) field.latestValue = dateTime;
    else if (field.latestValue.isBefore(dateTime)) field.latestValue = dateTime;
  }

  /**
   * The value is converted to a date and then recorded in the same range fields as datetimes.
   */
  public void trackDate(FdaField field, Object value) {
    var date = toDate(value);
    trackDateRange(field, date);
  }

  public void trackNumber(FdaField field, Object value) {
    double doubleValue = toDouble(value);
    field.maxValue = maxDouble(field.maxValue, doubleValue);
    field.minValue = minDouble(field.minValue, doubleValue);
  }

  /**
   * Lengths come from the text form of the value. For example, "abc" gives a length of 3 for both
   * bounds on the first call.
   */
  public void trackTextLength(FdaField field, Object value) {
    String strValue = TypeUtils.toString(value);
    int len = strValue.length();
    if (isBlank(strValue)) field.blankCount++;
    field.maxLength = maxInteger(field.maxLength, len);
    field.minLength = minInteger(field.minLength, len);
  }

  /**
   * A null counts as 0. For example, maxInteger(null, 5) returns 5.
   */
  public Integer maxInteger(Integer val1, Integer val2) {
    val1 = firstNotNull(val1, 0);
    val2 = firstNotNull(val2, 0);
    return Math.max(val1, val2);
  }

  /**
   * A null counts as Integer.MAX_VALUE, so the first real length wins. For example,
   * minInteger(null, 7) returns 7.
   */
  public Integer minInteger(Integer val1, Integer val2) {
    val1 = firstNotNull(val1, Integer.MAX_VALUE);
    val2 = firstNotNull(val2, Integer.MAX_VALUE);
    return Math.min(val1, val2);
  }

  /**
   * A null counts as 0. For example, maxDouble(null, 12.5) returns 12.5.
   */
  public Double maxDouble(Double val1, Double val2) {
    val1 = firstNotNull(val1, 0D);
    val2 = firstNotNull(val2, 0D);
    return Math.max(val1, val2);
  }

  /**
   * A null counts as Double.MAX_VALUE, so the first real number becomes the minimum.
   */
  public Double minDouble(Double val1, Double val2) {
    val1 = firstNotNull(val1, Double.MAX_VALUE);
    val2 = firstNotNull(val2, Double.MAX_VALUE);
    return Math.min(val1, val2);
  }
}
