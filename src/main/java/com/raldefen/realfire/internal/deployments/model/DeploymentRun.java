/*
 * Holds one run's record for the runs table and turns its status, operation and counters into
 * display text. getDeploymentCurrent asks DeploymentService for the stored deployment by
 * deploymentId and uses the run's own copy when there is no id or no stored one. The label getters
 * return null when there is nothing to show, and the two count labels share one formatter.
 */
package com.raldefen.realfire.internal.deployments.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.deployments.DeploymentService;

import java.time.ZonedDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * One retrieve, validate, deploy, quick deploy or freeze of a deployment. It keeps a copy of the
 * deployment as it was when the run started.
 */
@Getter
@Setter
public class DeploymentRun {
	private String id;
	private String deploymentId;
	private Deployment deployment;
	private DeploymentRunOperation operation;
	private DeploymentStatus status = DeploymentStatus.created;
	private String stage;
	private String message;
	private String stackTrace;
	private String errorStatusCode;
	private String sfdcDeploymentId;
	private ZonedDateTime startTime;
	private ZonedDateTime endTime;
	private String outputFolder;
	private String warnings;
	private Integer componentsCompletedCount;
	private Integer componentsErrorsCount;
	private Integer componentsTotalCount;
	private Integer testsCompletedCount;
	private Integer testsErrorsCount;
	private Integer testsTotalCount;
	private Integer coveragesErrorsCount;
	private Integer coveragesTotalCount;
	private String createdBy;
	private String createdByName;
	private String canceledBy;
	private String canceledByName;
	private DeployDetails deployDetails = new DeployDetails();
	/**
	 * Marked transient, so Java serialization skips this raw metadata deploy result.
	 */
	private transient com.sforce.soap.metadata.DeployResult deployResult;

	/**
	 * The deployment as stored now, or the run's copy when it is gone.
	 */
	@JsonIgnore
	public Deployment getDeploymentCurrent() {
		// A null deploymentId skips the lookup; a lookup that returns null also falls back to the
		// run's copy.
		Deployment current = deploymentId == null ? null : DeploymentService.INSTANCE.getDeployment(deploymentId);
		return current != null ? current : deployment;
	}

	@JsonIgnore
	public boolean isSuccess() {
		// Only completed counts as success; completed_with_errors, error and the rest do not.
		return status == DeploymentStatus.completed;
	}

	@JsonIgnore
	public String getStatusLabel() {
		if (status == null) {
			return null;
		}
		// A completed validate run reads "Validated" instead of "Completed"; every other case uses
		// the status's own label.
		if (status.isCompleted() && operation != null && operation.isValidate()) {
			return "Validated";
		}
		return status.getLabel();
	}

	@JsonIgnore
	public String getActionLabel() {
		return operation == null ? null : operation.getLabel();
	}

	@JsonIgnore
	public String getComponentsLabel() {
		return countsLabel(componentsCompletedCount, componentsErrorsCount, componentsTotalCount);
	}

	@JsonIgnore
	public String getTestsLabel() {
		return countsLabel(testsCompletedCount, testsErrorsCount, testsTotalCount);
	}

	@JsonIgnore
	public String getCoverageLabel() {
		// A null or zero total means no coverage data and no label; e.g. total 12 with errors 2
		// gives "12 Classes (2 Warnings)", errors null or 0 gives "12 Classes".
		if (Dtils.zeroIfNull(coveragesTotalCount) == 0) {
			return null;
		}
		int warnings = Dtils.zeroIfNull(coveragesErrorsCount);
		return coveragesTotalCount + " Classes" + (warnings > 0 ? " (" + warnings + " Warnings)" : "");
	}

	/**
	 * For example completed 40, errors 3, total 50 gives "40/50 (3 Errors)"; a null completed
	 * shows as 0, and a null or zero total gives null.
	 */
	private static String countsLabel(Integer completed, Integer errors, Integer total) {
		if (Dtils.zeroIfNull(total) == 0) {
			return null;
		}
		int errorCount = Dtils.zeroIfNull(errors);
		return Dtils.zeroIfNull(completed) + "/" + total + (errorCount > 0 ? " (" + errorCount + " Errors)" : "");
	}
}
