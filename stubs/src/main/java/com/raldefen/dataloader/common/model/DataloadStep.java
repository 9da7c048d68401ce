// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.model;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

/** One step of a data load; the run_* fields, stats and urls are filled in by the dataloader. */
public class DataloadStep {

	private Integer index;
	private String name;
	private DataloadType type;
	private boolean active = true;
	private StepSource input;
	private StepSource output;
	private DataloadMapping mapping;
	private RunStatus run_status;
	private String run_message;
	private ProcessingStats stats;
	private ZonedDateTime started_at;
	private ZonedDateTime completed_at;
	private List<String> input_urls;
	private List<String> output_urls;
	private List<String> status_urls = new ArrayList<>();

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DataloadType getType() {
		return type;
	}

	public void setType(DataloadType type) {
		this.type = type;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public StepSource getInput() {
		return input;
	}

	public void setInput(StepSource input) {
		this.input = input;
	}

	public StepSource getOutput() {
		return output;
	}

	public void setOutput(StepSource output) {
		this.output = output;
	}

	public DataloadMapping getMapping() {
		return mapping;
	}

	public void setMapping(DataloadMapping mapping) {
		this.mapping = mapping;
	}

	public RunStatus getRun_status() {
		return run_status;
	}

	public String getRun_message() {
		return run_message;
	}

	public ProcessingStats getStats() {
		return stats;
	}

	public ZonedDateTime getStarted_at() {
		return started_at;
	}

	public ZonedDateTime getCompleted_at() {
		return completed_at;
	}

	public List<String> getInput_urls() {
		return input_urls;
	}

	public List<String> getOutput_urls() {
		return output_urls;
	}

	public List<String> getStatus_urls() {
		return status_urls;
	}

	public void setRun_status(RunStatus run_status) {
		this.run_status = run_status;
	}

	public void setRun_message(String run_message) {
		this.run_message = run_message;
	}

	public void setStats(ProcessingStats stats) {
		this.stats = stats;
	}

	public void setStarted_at(ZonedDateTime started_at) {
		this.started_at = started_at;
	}

	public void setCompleted_at(ZonedDateTime completed_at) {
		this.completed_at = completed_at;
	}

	public void setInput_urls(List<String> input_urls) {
		this.input_urls = input_urls;
	}

	public void setOutput_urls(List<String> output_urls) {
		this.output_urls = output_urls;
	}

	public void setStatus_urls(List<String> status_urls) {
		this.status_urls = status_urls;
	}
}
