/*
 * Keeps deployments and their runs as JSON files under the workspace's deployments directory, one
 * folder per deployment id with one subfolder per run under its runs folder. Deployments are read
 * lazily into an in-memory map on first use; adding, updating or deleting one changes the files,
 * then the map, then publishes an event through EventService. Runs are not cached: getRuns reads
 * every run.json again on each call, and refreshStatus uses it to copy the newest run's state onto
 * its deployment. All access goes through the single INSTANCE.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.realfire.internal.deployments.model.Deployment;
import com.raldefen.realfire.internal.deployments.model.DeploymentRun;
import com.raldefen.realfire.internal.deployments.model.DeploymentRunOperation;
import com.raldefen.realfire.internal.deployments.model.DeploymentStatus;
import com.raldefen.realfire.internal.event.EventService;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Deployments and their runs on disk: <deployments dir>/<id>/deployment.json, the frozen metadata
 * in <id>/frozen, and each run in <id>/runs/<run id>/run.json with its work folders beside it.
 * Deployments are cached in memory; runs are read from disk on demand.
 */
public class DeploymentStore {
	public static final DeploymentStore INSTANCE = new DeploymentStore();

	private final WorkspaceManager workspace = WorkspaceManager.instance;
	/**
	 * Null until the first cache() or reload() call fills it; a LinkedHashMap keeps the order in
	 * which the folders were listed.
	 */
	private Map<String, Deployment> deployments;

	private DeploymentStore() {
	}

	/**
	 * Loads the map once on first access; the method is synchronized so two threads cannot both
	 * start the initial load.
	 */
	private synchronized Map<String, Deployment> cache() {
		if (deployments == null) {
			reload();
		}
		return deployments;
	}

	public synchronized void reload() {
		Map<String, Deployment> map = new LinkedHashMap<>();
		// Only direct subfolders holding a deployment.json count; a file that readFile cannot turn
		// into a Deployment gives an empty Optional and is skipped, and a later file with an id
		// already seen replaces the earlier entry.
		for (File dir : Dtils.listDirs(getRootDir(), false)) {
			File file = new File(dir, "deployment.json");
			if (file.exists()) {
				JsonMapper.INSTANCE.readFile(file, Deployment.class).ifPresent(d -> map.put(d.getId(), d));
			}
		}
		// The new map replaces the old one whole, so deployments whose folders are gone also drop
		// out of the cache.
		deployments = map;
	}

	public List<Deployment> getDeployments() {
		// A new list is returned, so callers such as renameConnection can call update, which puts
		// into the map, while they iterate.
		return new ArrayList<>(cache().values());
	}

	public Deployment findDeployment(String id) {
		return id == null ? null : cache().get(id);
	}

	public void addDeployment(Deployment deployment) {
		// Any id the deployment had is overwritten, and the id must be set before write because
		// the folder and file path are built from it.
		deployment.setId(Utils.newUuid());
		deployment.setCreatedAt(ZonedDateTime.now());
		write(deployment);
		cache().put(deployment.getId(), deployment);
		// The event is published after the file and the map are updated, so listeners that read
		// the store see the new deployment.
		EventService.INSTANCE.publish(EventType.Deployment_Added, deployment);
	}

	public void update(Deployment deployment) {
		// Every update stamps updatedAt, writes deployment.json over the old file and publishes
		// Deployment_Updated.
		deployment.setUpdatedAt(ZonedDateTime.now());
		write(deployment);
		cache().put(deployment.getId(), deployment);
		EventService.INSTANCE.publish(EventType.Deployment_Updated, deployment);
	}

	private void write(Deployment deployment) {
		JsonMapper.INSTANCE.writeFile(getConfigFile(deployment), deployment);
	}

	public void deleteDeployment(Deployment deployment) {
		// The whole folder goes, with its runs and frozen data, before the entry leaves the cache
		// and the event is published.
		Dtils.deleteDirQuietly(getDeploymentDirectory(deployment));
		cache().remove(deployment.getId());
		EventService.INSTANCE.publish(EventType.Deployment_Removed, deployment);
	}

	public void markFrozen(Deployment deployment) {
		// Only the flag and its time are set here; the update call persists them and publishes
		// Deployment_Updated.
		deployment.setFrozen(true);
		deployment.setFrozenAt(ZonedDateTime.now());
		update(deployment);
	}

	public void unfreeze(Deployment deployment) {
		// The frozen folder is deleted before the flag is cleared, and the change is saved through
		// update.
		Dtils.deleteDirQuietly(getFrozenDirectory(deployment));
		deployment.setFrozen(false);
		deployment.setFrozenAt(null);
		update(deployment);
	}

	/**
	 * Renames a connection in the source and target urls of every deployment that names it.
	 */
	public void renameConnection(String oldConnName, String newConnName) {
		for (Deployment d : getDeployments()) {
			boolean changed = false;
			if (Dtils.equalsIgnoreCase(Url.getDsName(d.getSource()), oldConnName)) {
				// The url's last oldConnName.length() characters are replaced: a url ending in
				// "Dev" renamed to "Test" keeps everything before those three characters and
				// appends "Test". The match ignores case, so the replaced suffix may differ in
				// case from oldConnName.
				d.setSource(d.getSource().substring(0, d.getSource().length() - oldConnName.length()) + newConnName);
				changed = true;
			}
			if (Dtils.equalsIgnoreCase(Url.getDsName(d.getTarget()), oldConnName)) {
				d.setTarget(d.getTarget().substring(0, d.getTarget().length() - oldConnName.length()) + newConnName);
				changed = true;
			}
			// Only deployments that named the connection are written, so the others keep their
			// updatedAt and raise no event.
			if (changed) {
				update(d);
			}
		}
	}

	/**
	 * Sets the last-run fields from the newest run, or clears them when there is none.
	 */
	public void refreshStatus(Deployment deployment) {
		// Runs without a start time are ignored; of the rest, the one with the latest start time
		// is taken, and none at all gives null.
		DeploymentRun last = getRuns(deployment).stream()
				.filter(r -> r.getStartTime() != null)
				.max(TypeUtils.compare(DeploymentRun::getStartTime)).orElse(null);
		// With no run, all five last-run fields are set to null.
		deployment.setLastRunAt(last == null ? null : last.getStartTime());
		deployment.setLastRunStatus(last == null ? null : last.getStatus());
		deployment.setLastRunStatusLabel(last == null ? null : last.getStatusLabel());
		deployment.setLastRunMessage(last == null ? null : last.getMessage());
		deployment.setLastRunOperation(last == null ? null : last.getOperation());
		// The deployment is saved and an event published even when none of the fields changed.
		update(deployment);
	}

	/**
	 * A new run holds a copy of the deployment as it is now.
	 */
	public DeploymentRun createRun(Deployment deployment, DeploymentRunOperation operation) {
		DeploymentRun run = new DeploymentRun();
		run.setId(Utils.newUuid());
		run.setDeploymentId(deployment.getId());
		// A deep clone, so later edits to the deployment do not change what the run recorded.
		run.setDeployment(JsonMapper.INSTANCE.deepClone(deployment));
		run.setOperation(operation);
		run.setStatus(DeploymentStatus.created);
		run.setStartTime(ZonedDateTime.now());
		writeRun(run);
		// Only the in-memory deployment gets the new lastRunAt; it is not written here, so it
		// reaches deployment.json on the next update or refreshStatus.
		deployment.setLastRunAt(run.getStartTime());
		EventService.INSTANCE.publish(EventType.DeploymentRun_Added, run);
		return run;
	}

	public void save(DeploymentRun run) {
		// Overwrites the run's run.json and publishes DeploymentRun_Updated.
		writeRun(run);
		EventService.INSTANCE.publish(EventType.DeploymentRun_Updated, run);
	}

	/**
	 * Stores runs made elsewhere (such as imported ones); a run without id gets one.
	 */
	public void saveRuns(List<DeploymentRun> runs) {
		for (DeploymentRun run : runs) {
			if (run.getId() == null) {
				run.setId(Utils.newUuid());
			}
			// Each run is written and announced on its own, so listeners get one
			// DeploymentRun_Added event per run.
			writeRun(run);
			EventService.INSTANCE.publish(EventType.DeploymentRun_Added, run);
		}
	}

	/**
	 * Synchronized so that writes of run files from different threads do not run at the same time.
	 */
	private synchronized void writeRun(DeploymentRun run) {
		JsonMapper.INSTANCE.writeFile(getRunConfigFile(run), run);
	}

	public List<DeploymentRun> getRuns(Deployment deployment) {
		// A null deployment gives an empty list.
		if (deployment == null) {
			return new ArrayList<>();
		}
		// Run folders without a run.json, or with one that cannot be read, are skipped; the result
		// follows the folder listing order and is not sorted.
		return Dtils.listDirs(new File(getDeploymentDirectory(deployment), "runs"), false).stream()
				.map(dir -> new File(dir, "run.json"))
				.filter(File::exists)
				.map(f -> JsonMapper.INSTANCE.readFile(f, DeploymentRun.class).orElse(null))
				.filter(r -> r != null)
				.collect(Collectors.toList());
	}

	public void deleteRuns(List<DeploymentRun> runs) {
		// All folders are deleted first, then one event carries the whole list; the deployments'
		// last-run fields are not refreshed here.
		runs.forEach(r -> Dtils.deleteDirQuietly(getRunDirectory(r)));
		EventService.INSTANCE.publish(EventType.DeploymentRuns_Removed, runs);
	}

	public File getRootDir() {
		return new File(workspace.getDeploymentsDir());
	}

	public File getDeploymentDirectory(Deployment deployment) {
		return new File(getRootDir(), deployment.getId());
	}

	public File getConfigFile(Deployment deployment) {
		return new File(getDeploymentDirectory(deployment), "deployment.json");
	}

	public File getFrozenDirectory(Deployment deployment) {
		return new File(getDeploymentDirectory(deployment), "frozen");
	}

	public File getRunDirectory(DeploymentRun run) {
		// Built from the run's deploymentId rather than from a Deployment, so a run's folder can
		// be found without looking its deployment up.
		return new File(new File(getRootDir(), run.getDeploymentId()), "runs/" + run.getId());
	}

	public File getRunFolder(DeploymentRun run) {
		// Same folder as getRunDirectory.
		return getRunDirectory(run);
	}

	public File getRunConfigFile(DeploymentRun run) {
		return new File(getRunDirectory(run), "run.json");
	}
}
