package com.raldefen.realfire.internal.asyncsoql.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raldefen.common.core.utils.Dtils;

import java.time.ZonedDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One submission of an async SOQL entry: the job, its last known status and, once refreshed, the
 * job as the server reports it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AsyncSoqlRun {
	private String jobId;
	private String status;
	private String message;
	private String asyncSoqlId;
	private ZonedDateTime submittedAt = ZonedDateTime.now();
	private AsyncSoql executedAsyncSoql;
	@JsonIgnore
	private transient AsyncSoqlEntry parent;

	/**
	 * New, Scheduled and Running, ignoring case.
	 */
	@JsonIgnore
	public boolean isInProgress() {
		return Dtils.containsIgnoreCase(Dtils.listOf("New", "Scheduled", "Running"), status);
	}
}
