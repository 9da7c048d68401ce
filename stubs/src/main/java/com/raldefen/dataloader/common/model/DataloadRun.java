// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * One run of a data load. The app writes the run file at start; the dataloader process then
 * keeps status, times, the dataload with its step stats, and the api usage up to date in it.
 */
public class DataloadRun {

	private String id;
	private String dataload_id;
	private Dataload dataload;
	private String dataload_run_file;
	private RunStatus status = RunStatus.created;
	private String message;
	private String task;
	private int run_num;
	private boolean dry_run;
	private String env;
	private DataloadNotifications default_notifications;
	private ZonedDateTime started_at = ZonedDateTime.now();
	private ZonedDateTime completed_at;
	private ZonedDateTime updated_at;
	private Integer processing_step_index;
	/** Calls made per connection name and api name. */
	private Map<String, Map<String, Long>> api_usage;
	private Object stacktrace;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDataload_id() {
		return dataload_id;
	}

	public DataloadRun setDataload_id(String dataload_id) {
		this.dataload_id = dataload_id;
		return this;
	}

	public Dataload getDataload() {
		return dataload;
	}

	public String getDataload_run_file() {
		return dataload_run_file;
	}

	public void setDataload_run_file(String dataload_run_file) {
		this.dataload_run_file = dataload_run_file;
	}

	public RunStatus getStatus() {
		return status;
	}

	public void setStatus(RunStatus status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTask() {
		return task;
	}

	public int getRun_num() {
		return run_num;
	}

	public void setRun_num(int run_num) {
		this.run_num = run_num;
	}

	public boolean isDry_run() {
		return dry_run;
	}

	public void setDry_run(boolean dry_run) {
		this.dry_run = dry_run;
	}

	public String getEnv() {
		return env;
	}

	/** Takes the environment constant or its name. */
	public void setEnv(Object env) {
		this.env = env == null ? null : env.toString();
	}

	public DataloadNotifications getDefault_notifications() {
		return default_notifications;
	}

	public void setDefault_notifications(DataloadNotifications default_notifications) {
		this.default_notifications = default_notifications;
	}

	public ZonedDateTime getStarted_at() {
		return started_at;
	}

	public ZonedDateTime getCompleted_at() {
		return completed_at;
	}

	public ZonedDateTime getUpdated_at() {
		return updated_at;
	}

	public Integer getProcessing_step_index() {
		return processing_step_index;
	}

	public Map<String, Map<String, Long>> getApi_usage() {
		return api_usage;
	}

	public Object getStacktrace() {
		return stacktrace;
	}

	/** The stack trace the dataloader recorded, one frame a line. */
	@JsonIgnore
	public String getStacktraceString() {
		if (stacktrace instanceof Collection) {
			return ((Collection<?>) stacktrace).stream().map(String::valueOf).collect(Collectors.joining("\n"));
		}
		return stacktrace == null ? null : stacktrace.toString();
	}

	@Override
	public String toString() {
		return "DataloadRun[id=" + id + ", dataload_id=" + dataload_id + ", status=" + status + "]";
	}

	public void setDataload(Dataload dataload) {
		this.dataload = dataload;
	}

	public void setTask(String task) {
		this.task = task;
	}

	public void setCompleted_at(ZonedDateTime completed_at) {
		this.completed_at = completed_at;
	}

	public void setUpdated_at(ZonedDateTime updated_at) {
		this.updated_at = updated_at;
	}

	public void setProcessing_step_index(Integer processing_step_index) {
		this.processing_step_index = processing_step_index;
	}

	public void setApi_usage(Map<String, Map<String, Long>> api_usage) {
		this.api_usage = api_usage;
	}

	public void setStacktrace(Object stacktrace) {
		this.stacktrace = stacktrace;
	}
}
