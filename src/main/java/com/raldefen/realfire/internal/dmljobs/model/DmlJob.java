/*
 * Holds one DML job's script, connection, timings, run status, row counters and status files as a
 * mutable bean whose setters return the job for chaining. Identity rests on the id alone: equals
 * and hashCode use only it, and getSuperHashCode exposes Object's instance hash.
 */
package com.raldefen.realfire.internal.dmljobs.model;

import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.savedscripts.model.ScriptType;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class DmlJob {
  /**
   * Defaults to a timestamped id with the dmljob- prefix, so every new job has an id until setId
   * replaces it.
   */
  private String id = Utils.appendTimestamp("dmljob-");
  private Integer dmlNum;
  private String dataloadId;
  private String dataloadRunId;
  private String connection;
  private String sql;
  private ScriptType type;
    
  private ZonedDateTime submittedAt;
  private ZonedDateTime startedAt;
  private ZonedDateTime completedAt;

  private RunStatus status;
  /**
   * The counters are boxed Integers that stay null until set, so readers must handle null rather
   * than assume zero.
   */
  private Integer total;  
  private Integer processed;  
  private Integer errors;  
  private Integer success;  
  private Integer skipped;  

  private String dataloadRunFile;
  private String message;
  
  /**
   * Starts as an empty list. The getter returns this same list, so adding to it changes the job,
   * and setStatusFiles replaces it, even with null.
   */
  private List<String> statusFiles = new ArrayList<>();
  
  public String getSql() {
    return sql;
  }
  public DmlJob setSql(String sql) {
    this.sql = sql;
    return this;
  }
  public ScriptType getType() {
    return type;
  }
  public DmlJob setType(ScriptType type) {
    this.type = type;
    return this;
  }
  public ZonedDateTime getStartedAt() {
    return startedAt;
  }
  public DmlJob setStartedAt(ZonedDateTime startedAt) {
    this.startedAt = startedAt;
    return this;
  }
  public ZonedDateTime getSubmittedAt() {
    return submittedAt;
  }
  public DmlJob setSubmittedAt(ZonedDateTime submittedAt) {
    this.submittedAt = submittedAt;
    return this;
  }
  public ZonedDateTime getCompletedAt() {
    return completedAt;
  }
  public DmlJob setCompletedAt(ZonedDateTime completedAt) {
    this.completedAt = completedAt;
    return this;
  }
  public String getConnection() {
    return connection;
  }
  public DmlJob setConnection(String connection) {
    this.connection = connection;
    return this;
  }
  public RunStatus getStatus() {
    return status;
  }
  public DmlJob setStatus(RunStatus status) {
    this.status = status;
    return this;
  }
  public Integer getProcessed() {
    return processed;
  }
  public DmlJob setProcessed(Integer processed) {
    this.processed = processed;
    return this;
  }
  public Integer getErrors() {
    return errors;
  }
  public DmlJob setErrors(Integer errored) {
    this.errors = errored;
    return this;
  }
  public String getId() {
    return id;
  }
  public DmlJob setId(String id) {
    this.id = id;
    return this;
  }
  public String getDataloadId() {
    return dataloadId;
  }
  public DmlJob setDataloadId(String dataloadId) {
    this.dataloadId = dataloadId;
    return this;
  }
  public String getDataloadRunId() {
    return dataloadRunId;
  }
  public DmlJob setDataloadRunId(String dataloadRunId) {
    this.dataloadRunId = dataloadRunId;
    return this;
  }

  public String getDataloadRunFile() {
    return dataloadRunFile;
  }

  public DmlJob setDataloadRunFile(String dataloadRunFile) {
    this.dataloadRunFile = dataloadRunFile;
    return this;
  }

  public String getMessage() {
    return message;
  }

  public DmlJob setMessage(String message) {
    this.message = message;
    return this;
  }

  public Integer getDmlNum() {
    return dmlNum;
  }

  public DmlJob setDmlNum(Integer dmlNum) {
    this.dmlNum = dmlNum;
    return this;
  }

  public Integer getTotal() {
    return total;
  }

  public DmlJob setTotal(Integer total) {
    this.total = total;
    return this;
  }

  public List<String> getStatusFiles() {
    return statusFiles;
  }

  public DmlJob setStatusFiles(List<String> statusFiles) {
    this.statusFiles = statusFiles;
    return this;
  }
  
  /**
   * Uses only id, so a null id hashes to 31 * 1 + 0 = 31. Changing the id with setId while the job
   * sits in a hash-based collection leaves it filed under its old hash.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((id == null) ? 0 : id.hashCode());
    return result;
  }


  /**
   * Returns Object's per-instance hash, so two jobs that are equal by id can differ here.
   */
  public int getSuperHashCode() {
    return super.hashCode();
  }

  /**
   * Two jobs are equal only when they have the exact same class and the same id; two jobs whose
   * ids are both null count as equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    DmlJob other = (DmlJob) obj;
    if (id == null) {
      if (other.id != null)
        return false;
    } else if (!id.equals(other.id))
      return false;
    return true;
  }

  public Integer getSuccess() {
    return success;
  }

  public DmlJob setSuccess(Integer success) {
    this.success = success;
    return this;
  }

  public Integer getSkipped() {
    return skipped;
  }

  public DmlJob setSkipped(Integer skipped) {
    this.skipped = skipped;
    return this;
  }
}
