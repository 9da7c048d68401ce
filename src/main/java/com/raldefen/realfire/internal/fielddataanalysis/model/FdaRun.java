/*
 * Holds one analysis run's state: a generated id, the owning job and connection, the status,
 * messages, times and record counts. Equality and hash use only the id. Cancellation lives in a
 * static set keyed by id, so every FdaRun object in this JVM with the same id sees the same cancel
 * state. addMessage and incrementRecordsAnalyzed lock the instance so parallel tasks can update
 * one run.
 */
package com.raldefen.realfire.internal.fielddataanalysis.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Utils;

import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One run of an analysis job, saved as "fda-run-..." JSON. Its identity is the id. A cancel
 * request is kept by id, so it reaches the running job even from a copy read back from file.
 */
public class FdaRun {
	/**
	 * The prefix also starts every generated id.
	 */
	public static final String RUN_PREFIX = "fda-run";

	/**
	 * Shared by all instances; a set from ConcurrentHashMap allows concurrent add and contains.
	 */
	private static final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	/**
	 * Each new object gets a fresh id; there is no setter here.
	 */
	private String id = RUN_PREFIX + "-" + Utils.uniqueTimestamp();
	private String jobId;
	private String connId;
	private FdaStatus status;
	private String messages;
	private ZonedDateTime startedAt;
	private ZonedDateTime completedAt;
	private int totalSize;
	private int recordsAnalyzed;

	public String getId() {
		return id;
	}

	public String getJobId() {
		return jobId;
	}

	public FdaRun setJobId(String jobId) {
		this.jobId = jobId;
		return this;
	}

	public String getConnId() {
		return connId;
	}

	public FdaRun setConnId(String connId) {
		this.connId = connId;
		return this;
	}

	public FdaStatus getStatus() {
		return status;
	}

	public FdaRun setStatus(FdaStatus status) {
		this.status = status;
		return this;
	}

	public String getMessages() {
		return messages;
	}

	public FdaRun setMessages(String messages) {
		this.messages = messages;
		return this;
	}

	/** Appends a line to the messages; sobjects fail from parallel tasks. */
	public synchronized void addMessage(String message) {
		// Starting with no messages, "a" gives "a", then "b" gives "a\nb"; blank messages are
		// replaced rather than appended to.
		messages = Dtils.isBlank(messages) ? message : messages + "\n" + message;
	}

	public ZonedDateTime getStartedAt() {
		return startedAt;
	}

	public FdaRun setStartedAt(ZonedDateTime startedAt) {
		this.startedAt = startedAt;
		return this;
	}

	public ZonedDateTime getCompletedAt() {
		return completedAt;
	}

	public FdaRun setCompletedAt(ZonedDateTime completedAt) {
		this.completedAt = completedAt;
		return this;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public FdaRun setTotalSize(int totalSize) {
		this.totalSize = totalSize;
		return this;
	}

	public int getRecordsAnalyzed() {
		return recordsAnalyzed;
	}

	public synchronized void incrementRecordsAnalyzed() {
		// The lock keeps concurrent increments from being lost.
		recordsAnalyzed++;
	}

	public void cancelRun() {
		// Adding the same id twice has no further effect.
		cancelled.add(id);
	}

	public boolean isCancelled() {
		return cancelled.contains(id);
	}

	@Override
	public boolean equals(Object o) {
		// Two runs with the same id are equal whatever their other fields hold.
		return o instanceof FdaRun && Objects.equals(id, ((FdaRun) o).id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}
}
