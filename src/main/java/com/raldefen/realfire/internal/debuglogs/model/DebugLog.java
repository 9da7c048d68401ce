package com.raldefen.realfire.internal.debuglogs.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.time.ZonedDateTime;

import org.apache.commons.lang3.StringUtils;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An Apex debug log (ApexLog record), with its local file once downloaded and, for saved logs, a
 * description.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DebugLog {
	private String id;
	private String application;
	private Integer duration;
	private String location;
	private long logLength;
	private String operation;
	private String request;
	private ZonedDateTime startTime;
	private String status;
	private String userId;
	private String userName;
	private String description;
	private transient File file;

	/**
	 * True once the log body is saved in a local file.
	 */
	@JsonIgnore
	public boolean isLocal() {
		return file != null && file.isFile();
	}

	/**
	 * The searchable text of the log, lower case.
	 */
	@JsonIgnore
	public String getSearchKey() {
		return StringUtils.joinWith(" ", id, userName, operation, status, request, application, location, description)
				.toLowerCase();
	}
}
