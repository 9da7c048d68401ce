package com.raldefen.realfire.internal.deployments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.deployments.model.Deployment;
import com.raldefen.realfire.internal.deployments.model.DeploymentRun;
import com.raldefen.realfire.internal.deployments.model.DeploymentRunOperation;
import com.raldefen.realfire.internal.deployments.model.DeploymentStatus;
import com.raldefen.realfire.internal.deployments.model.DeploymentType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Deployment jobs between the stand-in org and itself or a local folder, as the deployments view starts them. */
class DeploymentServiceTest {
	@TempDir
	static Path workspace;
	private static SalesforceConnection con;
	private static List<MetadataResource> classes;
	private final DeploymentService service = DeploymentService.INSTANCE;

	@BeforeAll
	static void open() throws Exception {
		con = StandInConnection.open(workspace);
		// Reloaded after the workspace opens, so the store reads this class's workspace.
		DeploymentStore.INSTANCE.reload();
		// The Apex classes every test deploys or retrieves; the counts below expect two.
		classes = con.getMetadataService().listMetadata(MetadataType.ApexClass);
	}

	@AfterAll
	static void close() throws Exception {
		for (Job job : Job.getJobManager().find(null)) // the explorer's refresh after a deploy writes to the workspace
			if (job.getName().startsWith("Refreshing Metadata List"))
				job.join(10000, null);
		StandInConnection.close();
	}

	private DeploymentRun run(Deployment d, DeploymentRunOperation op) throws Exception {
		// The operation name also becomes the deployment's name.
		d.setName(op.name());
		service.saveDeployment(d.setSource("sfdc:Stand-in"));
		CompletableFuture<DeploymentRun> done = new CompletableFuture<>();
		// The callback completes the future with the finished run.
		service.runOperation(d, null, op, done::complete);
		DeploymentRun run = done.get(8, TimeUnit.SECONDS);
		// The run's message is the failure text.
		assertEquals(DeploymentStatus.completed, run.getStatus(), run.getMessage());
		// listRuns puts the newest run first.
		assertEquals(run.getId(), service.listRuns(d.getId()).get(0).getId());
		return run;
	}

	@Test
	void deploysClassesFromTheOrgToItself() throws Exception {
		Deployment d = new Deployment().setTarget("sfdc:Stand-in").setUpsertComponents(classes);
		DeploymentRun run = run(d, DeploymentRunOperation.deploy);
		// Both listed classes count as components of the deploy.
		assertEquals(2, run.getComponentsTotalCount());
		assertEquals(DeploymentStatus.completed, service.getDeployment(d.getId()).getLastRunStatus());
	}

	@Test
	void retrievesClassesIntoALocalFolder(@TempDir Path out) throws Exception {
		Deployment d = new Deployment().setType(DeploymentType.retrieve).setTarget("file://" + out)
				.setRetrieveComponents(classes);
		assertEquals(2, run(d, DeploymentRunOperation.retrieve).getComponentsCompletedCount());
		assertTrue(Files.readString(out.resolve("classes/AccountService.cls")).contains("class AccountService"));
	}

	/** Checks made before any job starts. */
	@Test
	void refusesADeploymentWithoutComponentsAndOtherOperationsOfARetrieval() {
		// A deployment without components is refused before any job starts, so no callback is
		// passed.
		assertThrows(BusinessException.class, () -> service.runOperation(new Deployment(), null, DeploymentRunOperation.deploy, null));
		Deployment retrieval = new Deployment().setType(DeploymentType.retrieve).setRetrieveComponents(classes);
		retrieval.setName("R");
		BusinessException e = assertThrows(BusinessException.class,
				() -> service.runOperation(retrieval, null, DeploymentRunOperation.validate, null));
		// The message names the job by its name.
		assertEquals("Job [R] supports only Retrieve Operation", e.getMessage());
	}

	/** The deploy views check metadata access once per session before they deploy. */
	@Test
	void checksMetadataAccessBeforeADeploy() {
		con.checkMetadataApiAccess();
		// After the check, the session records that the Metadata API is available.
		assertTrue(con.getSession().isHasMetadataApiAccess());
	}
}
