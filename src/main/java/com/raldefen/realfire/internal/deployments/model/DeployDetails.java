/*
 * Detailed result of a deploy: component, test and coverage lists that start empty rather than
 * null, plus a log id and the total test time.
 */
package com.raldefen.realfire.internal.deployments.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DeployDetails {
	private List<DeployResultComponent> components = new ArrayList<>();
	private List<DeployResultTest> tests = new ArrayList<>();
	private List<DeployResultCoverage> coverages = new ArrayList<>();
	private String apexLogId;
	private double totalTestTime;
}
