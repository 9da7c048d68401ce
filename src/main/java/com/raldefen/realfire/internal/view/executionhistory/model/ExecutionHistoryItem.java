/*
 * Holds one executed script for the execution history: its connection, trimmed text, detected
 * script type, optional processed form, execution time and list of earlier run times. Setters
 * return this so calls can be chained. Identity rests only on id, which starts as a fresh UUID, so
 * equals and hashCode ignore the text and connection. getDedupeKey is the way to tell that two
 * items hold the same script on the same connection. typedSource is transient, so Java
 * serialization leaves it out.
 */
package com.raldefen.realfire.internal.view.executionhistory.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.editor.queryeditor.ScriptExecutor;
import com.raldefen.realfire.internal.savedscripts.model.ScriptType;
import com.raldefen.realfire.internal.ui.Utils;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class ExecutionHistoryItem {

  private String id = Utils.newUuid();

  private String name;
  private String connection;
  private ScriptType type = ScriptType.apex;

  private String source;
  private String text = null;
  private String processedScript = null;
  private ZonedDateTime executionDatetime = ZonedDateTime.now();
  private List<ZonedDateTime> priorExecutions = new ArrayList<>();
  private transient Object typedSource;

  public ExecutionHistoryItem() {}

  /**
   * text must not be null, because trim is called on it.
   */
  public ExecutionHistoryItem(String connection, String text) {
    this.connection = connection;
    // remove tabs at start
    this.text = text.trim();
    // The type is detected from the argument as passed, not from the trimmed copy stored in text.
    type = ScriptExecutor.instance.detectType(text);
  }

  /** text body */
  public String getText() {
    return text;
  }

  public ExecutionHistoryItem setText(String soql) {
    text = soql;
    return this;
  }

  public ScriptType getType() {
    return type;
  }

  public ExecutionHistoryItem setType(ScriptType type) {
    this.type = type;
    return this;
  }

  /**
   * Any type other than apex counts as a query.
   */
  public boolean isQuery() {
    return !type.isApex();
  }

  public String getConnection() {
    return connection;
  }

  public ExecutionHistoryItem setConnection(String connection) {
    this.connection = connection;
    return this;
  }

  public ZonedDateTime getExecutionDatetime() {
    return executionDatetime;
  }

  public String getId() {
    return id;
  }

  /**
   * Only id is hashed, so an item with a null id hashes to 31 * 1 + 0 = 31.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((id == null) ? 0 : id.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    ExecutionHistoryItem other = (ExecutionHistoryItem) obj;
    if (id == null) {
      if (other.id != null) return false;
    } else if (!id.equals(other.id)) return false;
    return true;
  }

  /**
   * Changing id changes hashCode and equals, so an item must not be re-keyed while it sits in a
   * hash-based collection.
   */
  public ExecutionHistoryItem setId(String id) {
    this.id = id;
    return this;
  }

  public String getSource() {
    return source;
  }

  public ExecutionHistoryItem setSource(String source) {
    this.source = source;
    return this;
  }

  public String getName() {
    return name;
  }

  public ExecutionHistoryItem setName(String name) {
    this.name = name;
    return this;
  }

  public Object getTypedSource() {
    return typedSource;
  }

  public ExecutionHistoryItem setTypedSource(Object typedSource) {
    this.typedSource = typedSource;
    return this;
  }

  public List<ZonedDateTime> getPriorExecutions() {
    return priorExecutions;
  }

  public ExecutionHistoryItem setPriorExecutions(List<ZonedDateTime> priorExecutions) {
    this.priorExecutions = priorExecutions;
    return this;
  }

  public String getDedupeKey() {
    // Null text and empty text give the same hash, and so do null and empty processedScript. A
    // null connection becomes "null". For example, connection "dev" yields "dev-<md5 of text>-<md5
    // of empty string>" when no processed script is set.
    return connection + "-" + Dtils.getMd5Hash(Dtils.emptyIfNull(text)) + "-" + Dtils.getMd5Hash(Dtils.emptyIfNull(processedScript));
  }

  public String getProcessedScript() {
    return processedScript;
  }

  public ExecutionHistoryItem setProcessedScript(String processedScript) {
    this.processedScript = processedScript;
    return this;
  }
}
