// Stand-in for the maker's Salesforce library (com.raldefen.common.sfdc), written from its callers in this project.
package com.raldefen.common.sfdc.model;

import java.util.ArrayList;
import java.util.List;

/** Options of a deployment: the metadata API's deploy options, how long to poll, and file transformations. */
public class DeployOptions {
	private boolean checkOnly;
	private boolean rollbackOnError = true;
	private boolean singlePackage = true;
	private boolean purgeOnDelete;
	private int maxPollRequests = 1000;
	private List<DeployTransformation> standardTransformations = new ArrayList<>();

	public DeployOptions setCheckOnly(boolean checkOnly) {
		this.checkOnly = checkOnly;
		return this;
	}

	public DeployOptions setRollbackOnError(boolean rollbackOnError) {
		this.rollbackOnError = rollbackOnError;
		return this;
	}

	public DeployOptions setSinglePackage(boolean singlePackage) {
		this.singlePackage = singlePackage;
		return this;
	}

	public DeployOptions setPurgeOnDelete(boolean purgeOnDelete) {
		this.purgeOnDelete = purgeOnDelete;
		return this;
	}

	public int getMaxPollRequests() {
		return maxPollRequests;
	}

	public DeployOptions setMaxPollRequests(int maxPollRequests) {
		this.maxPollRequests = maxPollRequests;
		return this;
	}

	public List<DeployTransformation> getStandardTransformations() {
		return standardTransformations;
	}

	public DeployOptions setStandardTransformations(List<DeployTransformation> standardTransformations) {
		this.standardTransformations = standardTransformations;
		return this;
	}

	public boolean isRollbackOnError() {
		return rollbackOnError;
	}

	public boolean isPurgeOnDelete() {
		return purgeOnDelete;
	}

	/** The options as the metadata API's deploy call takes them. */
	public com.sforce.soap.metadata.DeployOptions toMetadataOptions() {
		com.sforce.soap.metadata.DeployOptions o = new com.sforce.soap.metadata.DeployOptions();
		o.setCheckOnly(checkOnly);
		o.setRollbackOnError(rollbackOnError);
		o.setSinglePackage(singlePackage);
		o.setPurgeOnDelete(purgeOnDelete);
		return o;
	}
}
