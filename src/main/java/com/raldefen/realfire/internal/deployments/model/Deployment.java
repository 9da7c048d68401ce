package com.raldefen.realfire.internal.deployments.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.RetrieveOptions;
import com.raldefen.dataloader.common.model.DataloadNotifications;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A saved deployment or retrieval job: source and target as data source urls, the component lists
 * and options, and the outcome of its last run.
 */
@Getter
@Setter
@Accessors(chain = true)
public class Deployment extends DeploymentBase {
	public static final String DEFAULT_GROUP = "Default";

	private DeploymentType type = DeploymentType.deploy;
	private String group;
	private String notes;
	private String source;
	private String sourceBranch;
	private String target;
	private List<MetadataResource> retrieveComponents = new ArrayList<>();
	private List<MetadataResource> upsertComponents = new ArrayList<>();
	private List<MetadataResource> preDeleteComponents = new ArrayList<>();
	private List<MetadataResource> postDeleteComponents = new ArrayList<>();
	private DeployOptions deployOptions = new DeployOptions();
	private RetrieveOptions retrieveOptions = new RetrieveOptions();
	private DataloadNotifications notificationSettings = new DataloadNotifications();
	private boolean frozen;
	private ZonedDateTime frozenAt;
	private ZonedDateTime createdAt;
	private ZonedDateTime updatedAt;
	private ZonedDateTime lastRunAt;
	private DeploymentStatus lastRunStatus;
	private String lastRunStatusLabel;
	private String lastRunMessage;
	private DeploymentRunOperation lastRunOperation;

	@JsonIgnore
	public String getFolderOrDefault() {
		return Dtils.firstNotBlank(group, DEFAULT_GROUP);
	}

	/**
	 * Deploy type with nothing to upsert but something to delete.
	 */
	@JsonIgnore
	public boolean isDeleteOnly() {
		return type.isDeploy() && upsertComponents.isEmpty()
				&& (!preDeleteComponents.isEmpty() || !postDeleteComponents.isEmpty());
	}

	/**
	 * A copy without id, frozen state and last run, ready to be stored as a new deployment.
	 */
	public Deployment deepClone() {
		Deployment d = JsonMapper.INSTANCE.deepClone(this);
		d.setId(null);
		d.frozen = false;
		d.frozenAt = null;
		d.lastRunAt = null;
		d.lastRunStatus = null;
		d.lastRunStatusLabel = null;
		d.lastRunMessage = null;
		d.lastRunOperation = null;
		return d;
	}
}
