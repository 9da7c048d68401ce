// Stand-in for the maker's Salesforce library (com.raldefen.common.sfdc), written from its callers in this project.
package com.raldefen.common.sfdc.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.sforce.soap.metadata.DeployMessage;
import com.sforce.soap.metadata.RunTestFailure;

/** A metadata API deploy result with its failures and warnings as text. */
public class DeployResult {
	private final com.sforce.soap.metadata.DeployResult result;

	public DeployResult(com.sforce.soap.metadata.DeployResult result) {
		this.result = result;
	}

	public com.sforce.soap.metadata.DeployResult getResult() {
		return result;
	}

	public boolean isSuccess() {
		return result.isSuccess();
	}

	/** The error message and every component and test failure, one a line. */
	public String getErrorDetails() {
		List<String> lines = new ArrayList<>();
		if (result.getErrorMessage() != null) {
			lines.add(result.getErrorMessage());
		}
		messages(false).forEach(m -> lines.add(describe(m)));
		if (result.getDetails() != null && result.getDetails().getRunTestResult() != null) {
			for (RunTestFailure f : result.getDetails().getRunTestResult().getFailures()) {
				lines.add("Test " + f.getName() + "." + f.getMethodName() + ": " + f.getMessage());
			}
		}
		return String.join("\n", lines);
	}

	/** The failures of the component of that full name (or of its children), or null for none. */
	public String getErrors(String fullName) {
		String errors = messages(false).stream()
				.filter(m -> m.getFullName() != null && (m.getFullName().equalsIgnoreCase(fullName)
						|| m.getFullName().toLowerCase().startsWith(String.valueOf(fullName).toLowerCase() + ".")))
				.map(DeployMessage::getProblem).collect(Collectors.joining("\n"));
		return errors.isEmpty() ? null : errors;
	}

	public String getWarningDetails() {
		return messages(true).stream().map(this::describe).collect(Collectors.joining("\n"));
	}

	private List<DeployMessage> messages(boolean warnings) {
		List<DeployMessage> list = new ArrayList<>();
		if (result.getDetails() != null) {
			for (DeployMessage m : warnings ? result.getDetails().getComponentSuccesses()
					: result.getDetails().getComponentFailures()) {
				if (m.getProblem() != null && (!warnings || m.getProblemType() != null)) {
					list.add(m);
				}
			}
		}
		return list;
	}

	private String describe(DeployMessage m) {
		return m.getComponentType() + " " + m.getFullName() + (m.getLineNumber() > 0 ? " (line " + m.getLineNumber() + ")" : "")
				+ ": " + m.getProblem();
	}
}
