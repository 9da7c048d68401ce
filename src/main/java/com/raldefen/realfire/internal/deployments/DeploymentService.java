/*
 * Runs metadata deployment jobs. It checks a job's setup, builds a deploy zip from a live source
 * org, a file directory or a frozen copy, sends it to the target org, and records progress and
 * results in DeploymentRun records held by DeploymentStore. runOperation is the entry point: it
 * validates, then in a background job sends work to freeze, retrieve or executeOperation. Each of
 * these creates a run with startRun, updates it through applyDeployResult or applyRetrieveResult,
 * turns failures into an error status with markError, and ends with finishRun. monitorDeployments
 * resumes polling for unfinished runs that already have a Salesforce deployment id. Most public
 * methods below hand straight through to the store or the connection service.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.common.sfdc.SfdcConn;
import com.raldefen.common.sfdc.internal.MetadataCopier;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.internal.SfdcFileConn;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.DeployTransformation;
import com.raldefen.common.sfdc.model.MetadataPackage;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.RetrieveResult;
import com.raldefen.realfire.internal.deployments.model.DeployResultComponent;
import com.raldefen.realfire.internal.deployments.model.DeployResultCoverage;
import com.raldefen.realfire.internal.deployments.model.DeployResultTest;
import com.raldefen.realfire.internal.deployments.model.Deployment;
import com.raldefen.realfire.internal.deployments.model.DeploymentBase;
import com.raldefen.realfire.internal.deployments.model.DeploymentRun;
import com.raldefen.realfire.internal.deployments.model.DeploymentRunOperation;
import com.raldefen.realfire.internal.deployments.model.DeploymentStatus;
import com.raldefen.realfire.internal.deployments.model.DeploymentType;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.GitService;
import com.sforce.soap.metadata.CodeCoverageResult;
import com.sforce.soap.metadata.CodeCoverageWarning;
import com.sforce.soap.metadata.CodeLocation;
import com.sforce.soap.metadata.DeployDetails;
import com.sforce.soap.metadata.DeployMessage;
import com.sforce.soap.metadata.DeployStatus;
import com.sforce.soap.metadata.RunTestFailure;
import com.sforce.soap.metadata.RunTestSuccess;
import com.sforce.soap.metadata.RunTestsResult;
import com.vityuk.ginger.repackaged.guava.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jgit.lib.Ref;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used as a singleton through INSTANCE. Its own fields are collaborators only: run and deployment
 * state is read from and written to the store as the work goes on.
 */
public class DeploymentService {
  public static final DeploymentService INSTANCE = new DeploymentService();
  private static final Logger log = LoggerFactory.getLogger(DeploymentService.class);

  /**
   * Every run save and deployment update in this class goes through this shared store.
   */
  private DeploymentStore store = DeploymentStore.INSTANCE;
  private MetadataCopier metadataCopier = new MetadataCopier();
  private GitService git = GitService.instance;

  /**
   * Starts one background monitoring job for each stored run that is not finished and already has
   * a Salesforce deployment id. A run without an id has nothing remote to poll, so it is skipped.
   */
  public void monitorDeployments() {
    for(Deployment deployment : store.getDeployments()) {
      for(DeploymentRun run : store.getRuns(deployment)) {
        if (!run.getStatus().isFinished() && Dtils.isNotBlank(run.getSfdcDeploymentId())) {
          // The lambda captures this iteration's run, so each job polls its own run.
          Utils.createJob("Monitoring Deployment "+deployment.getName(), monitor-> monitorRun(run, monitor));
        }
      }
    }
  }

  /**
   * Reloads the deployment from the store by the run's deployment id instead of using the run's
   * embedded copy. The target connection is then looked up by that deployment's target. Each
   * intermediate result from checkDeployStatus is applied and saved through the callback. Any
   * Throwable, including a missing connection, is caught and recorded on the run as an error.
   */
  private void monitorRun(DeploymentRun run, IProgressMonitor monitor) {
    Deployment deployment = store.findDeployment(run.getDeployment().getId());

    try {
      SalesforceConnection conn = ConnectionService.INSTANCE.findByName(
              Url.getSfdcName(deployment.getTarget()));
      DeployResult result = conn.getMetadataService()
              .checkDeployStatus(run.getSfdcDeploymentId(),
                      res->applyDeployResult(run, res, true, true),
                      5000, true, monitor);

      // The returned result is applied once more, so the run holds the state that polling ended
      // with.
      applyDeployResult(run, result, true, true);

    } catch(Throwable e) {
      log.error("Error executing deployment of "+deployment.getName()+" from "+deployment.getSource()+" to "+deployment.getTarget(), e);
      markError(run, e);
    }

    // Outside the try, so after either success or a caught error the run gets its end time and
    // "Finished" stage, and the deployment gets its last-run fields.
    finishRun(deployment, run);
  }

  /**
   * Validation runs on the caller's thread, so configuration problems throw BusinessException to
   * the caller before any job starts. The run argument is only read for quick deploy, where it
   * supplies the earlier Salesforce deployment id. The callback is optional and receives the run
   * that the chosen path produced.
   */
  public void runOperation(Deployment deployment, DeploymentRun run,
                           DeploymentRunOperation operation, Consumer<DeploymentRun> callback) {
    validateDeployment(deployment);

    // Only the retrieve operation passes for a retrieve-type deployment, so freeze, validate,
    // deploy and quick deploy are all rejected for it.
    if (deployment.getType() == DeploymentType.retrieve && operation != DeploymentRunOperation.retrieve) {
      throw new BusinessException("Job ["+deployment.getName()+"] supports only Retrieve Operation");
    }

    // The title only labels the background job; the dispatch inside the job decides what actually
    // runs.
    String jobTitle = null;
    if (operation.isRetrieve()) {
      jobTitle = "Retrieving Deployment...";
    } else if(operation.isValidate()) {
      jobTitle = "Validating Deployment...";
    } else if(operation.isQuickDeploy()) {
      jobTitle = "Quick Deploying Deployment...";
    } else if(operation.isFreeze()) {
      jobTitle = "Freezing Metadata...";
    } else {
      jobTitle = "Deploying Deployment...";
    }

    Utils.createJob(jobTitle, monitor-> {
      DeploymentRun newRun = null;

      // Freeze is checked before retrieve; every remaining operation (validate, quick deploy,
      // deploy) goes to executeOperation.
      if (operation.isFreeze()) {
        newRun = freezeDeployment(deployment, monitor);
      } else if(operation.isRetrieve()) {
        newRun = retrieveDeployment(deployment, operation, monitor);
      } else {
        newRun = executeOperation(deployment, run, operation, monitor);
      }

      if (callback != null) {
        callback.accept(newRun);
      }
    });
  }

  /**
   * A retrieve-type job needs at least one retrieve component. A deploy-type job needs at least
   * one upsert, pre-delete or post-delete component. The two type checks are separate ifs, so each
   * applies on its own.
   */
  public void validateDeployment(Deployment deployment) {
    if (deployment.getType().isRetrieve()) {
      if (deployment.getRetrieveComponents().isEmpty()) {
        throw new BusinessException(
                "The deployment job doesn't have any Components specified which to be retrieved. Please Edit the Deployment to add Components and try again.");
      }
    }

    if (deployment.getType().isDeploy()) {
      if (deployment.getUpsertComponents().isEmpty()
          && deployment.getPreDeleteComponents().isEmpty()
          && deployment.getPostDeleteComponents().isEmpty()) {
        throw new BusinessException(
                "The deployment job doesn't have any Components specified which to be deployed/deleted. Please Edit the Deployment to add Components and try again.");
      }

      // Only the first standard transformation is checked. For example, with
      // [profilespermsets_only] and upserts that are all Apex classes, this throws. If
      // profilespermsets_only is second in the list, no check is made.
      if (!deployment.getDeployOptions().getStandardTransformations().isEmpty()) {
        if (deployment.getDeployOptions().getStandardTransformations().get(0)
            == DeployTransformation.profilespermsets_only) {
          // Check if there is any Profile or Permset among the upsert components
          if (!deployment
              .getUpsertComponents()
              .stream()
              .filter(m -> m.isProfileOrPermset())
              .findAny()
              .isPresent()) {
            throw new BusinessException(
                "Deployment is configured as Profiles/Permsets Only deployment but doesn't have any Profiles or Permsets. Please add one or more Profile/Permsets or change the Deployment Options to remove the [Profiles/Permsets Only] transformation.");
          }
        }
      }
    }
  }

  /**
   * Picks the source folder in this order: the frozen directory if the job is frozen; otherwise,
   * when there are upserts, a fresh retrieve from a live org into runDir/metadata-retrieve, or the
   * file connection's own directory. A delete-only job leaves srcFolder null. That is allowed
   * because copyAndTransform runs only when upserts exist. Manifests are then written into
   * runDir/metadata-deploy, and that folder is zipped.
   */
  private byte[] buildPackageZip(
          Deployment deployment, DeploymentRun run, SfdcConn conn, IProgressMonitor monitor) {
    File runDir = store.getRunDirectory(run);
    File srcFolder = null;

    // The deploy payload sits under the run's own directory, so each run builds and keeps its own
    // payload.
    File tgtFolder = new File(runDir, "metadata-deploy");

    if (deployment.isFrozen()) {
      srcFolder = getFrozenDirectory(deployment);
    } else if (!deployment.getUpsertComponents().isEmpty()){
      if (conn instanceof SalesforceConnection) {
        // The stage is saved before the retrieve starts, so the stored run shows what is happening
        // while it runs.
        run.setStage("Retieving files from "+Url.getSfdcName(deployment.getSource()));
        store.save(run);

        srcFolder = new File(runDir,"metadata-retrieve");
        RetrieveResult retrieveResponse =
                ((SalesforceConnection) conn)
                        .getMetadataService()
                        .retrieveComponents(deployment.getUpsertComponents(), srcFolder, null, monitor);

        // A failed retrieve stops the build. executeOperation catches the BusinessException and
        // stores its message on the run.
        if (!retrieveResponse.isSuccess()) {
          throw new BusinessException("Retrieving metadata from "+conn.getName()+" failed. "+retrieveResponse.getMessage());
        }
      } else {
        // Any source that is not a SalesforceConnection is treated as a file connection, and its
        // directory is used in place, without copying.
        srcFolder = ((SfdcFileConn) conn).getDir();
      }
    }

    // Create package.xml and exclude destructivepre and post
    MetadataUtils.createPackageFile(tgtFolder, deployment.getUpsertComponents());

    // Destructive manifests are written only for non-empty delete lists, so a pure upsert payload
    // holds just package.xml and the components.
    if (!deployment.getPreDeleteComponents().isEmpty()) {
      MetadataUtils.createPreDeletePackageFile(tgtFolder, deployment.getPreDeleteComponents());
    }

    if (!deployment.getPostDeleteComponents().isEmpty()) {
      MetadataUtils.createPostDeletePackageFile(tgtFolder, deployment.getPostDeleteComponents());
    }

    // With no upserts, the zip holds only the manifest files, which gives a delete-only
    // deployment.
    if (!deployment.getUpsertComponents().isEmpty()) {
      copyAndTransform(run, srcFolder, tgtFolder);
    }

    return MetadataUtils.createPackageZipBytes(tgtFolder);
  }

  /**
   * Copies the deployment's upsert components from src into tgt, then applies the standard
   * transformations to tgt. This order matters: the transformations edit the copied files, never
   * the source folder.
   */
  private void copyAndTransform(DeploymentRun run, File srcFolder, File tgtFolder) {
    metadataCopier.copyMetadataComponents(srcFolder, tgtFolder, run.getDeployment().getUpsertComponents());
    metadataCopier.applyTransformations(
            tgtFolder, run.getDeployment().getDeployOptions().getStandardTransformations());
  }

  /**
   * Builds a run for a deployment that already exists in the org, fetched by its id. The run is
   * neither saved nor tied to a deployment, because createRunFromResult does not save. A
   * check-only result becomes a validate run; anything else becomes a deploy run.
   */
  public DeploymentRun importDeployResult(SalesforceConnection conn, String id, IProgressMonitor monitor) {
    conn.connectIfNeeded();
    com.sforce.soap.metadata.DeployResult result = conn.getMetadataService().getDeployResult(id);

    // Wraps the raw SOAP result in the DeployResult model that applyDeployResult expects.
    DeploymentRun run = createRunFromResult(new DeployResult(result));

    if (result.isCheckOnly()) {
      run.setOperation(DeploymentRunOperation.validate);
    } else {
      run.setOperation(DeploymentRunOperation.deploy);
    }

    run.setSfdcDeploymentId(id);
    run.setStartTime(TypeUtils.toDateTime(result.getCreatedDate()));
    // An unfinished import keeps a null end time. For a finished one, the org's last-modified date
    // stands in as the end.
    if (run.getStatus().isFinished()) {
      run.setEndTime(TypeUtils.toDateTime(result.getLastModifiedDate()));
    }

    return run;
  }

  /**
   * Creates a fresh in-memory run filled with counts, status and full details, without saving it.
   */
  public DeploymentRun createRunFromResult(DeployResult result) {
    DeploymentRun run = new DeploymentRun();

    applyDeployResult(run, result, true, false);

    return run;
  }

  /**
   * Copies the ids, messages, component and test counters, and user fields from the org result
   * onto the run. updateDetails rebuilds the component, test and coverage details. save persists
   * the run. Poll callbacks pass save=true so progress is stored. The final calls in fullDeploy
   * and quickDeploy pass false because finishRun saves right after.
   */
  private void applyDeployResult(
      DeploymentRun run, DeployResult result, boolean updateDetails, boolean save) {
    com.sforce.soap.metadata.DeployResult depResult = result.getResult();
    run.setDeployResult(depResult);
    run.setWarnings(result.getWarningDetails());
    run.setSfdcDeploymentId(depResult.getId());
    run.setErrorStatusCode(
        depResult.getErrorStatusCode() == null
            ? null
            : depResult.getErrorStatusCode().name());
    run.setMessage(depResult.getErrorMessage());

    run.setComponentsCompletedCount(depResult.getNumberComponentsDeployed());
    run.setComponentsErrorsCount(depResult.getNumberComponentErrors());
    run.setComponentsTotalCount(depResult.getNumberComponentsTotal());
    run.setTestsCompletedCount(depResult.getNumberTestsCompleted());
    run.setTestsErrorsCount(depResult.getNumberTestErrors());
    run.setTestsTotalCount(depResult.getNumberTestsTotal());
    run.setCanceledByName(depResult.getCanceledByName());
    run.setCanceledBy(depResult.getCanceledBy());
    run.setCreatedByName(depResult.getCreatedByName());
    run.setCreatedBy(depResult.getCreatedBy());

    // When the org reports no state detail, the stage falls back to "In Progress".
    run.setStage(Dtils.firstNotBlank(depResult.getStateDetail(), "In Progress"));
    run.setStatus(toDeploymentStatus(depResult.getStatus()));

    if (updateDetails) {
      DeployDetails details = depResult.getDetails();

      // When the result has no details, the run keeps whatever details it already had. The
      // coverage counts below are then read from those.
      if (details != null) {
        com.raldefen.realfire.internal.deployments.model.DeployDetails outDetails = new com.raldefen.realfire.internal.deployments.model.DeployDetails();
        outDetails.setComponents(buildComponents(details));

        if (details.getRunTestResult() != null) {
          outDetails.setApexLogId(details.getRunTestResult().getApexLogId());
          outDetails.setTotalTestTime(details.getRunTestResult().getTotalTime());
          // Failed tests come first and passed tests are appended after them. This needs
          // buildFailedTests to return a mutable list, even when it is empty.
          outDetails.setTests(buildFailedTests(details.getRunTestResult().getFailures()));
          outDetails.getTests().addAll(buildPassedTests(details.getRunTestResult().getSuccesses()));
          outDetails.setCoverages(buildCoverages(details.getRunTestResult()));
        }

        run.setDeployDetails(outDetails);
      }
      // Error count is the number of coverage entries with a non-blank message, which only
      // coverage warnings set. Example: three entries, one of which has a warning message, give an
      // error count of 1 and a total of 3.
      run.setCoveragesErrorsCount(
          (int)
              run
                  .getDeployDetails()
                  .getCoverages()
                  .stream()
                  .filter(m -> Dtils.isNotBlank(m.getMessage()))
                  .count());
      run.setCoveragesTotalCount(run.getDeployDetails().getCoverages().size());
    }

    // For an error with no message, the problem of the only reported component is used. With two
    // or more components, none is chosen and the message stays blank.
    if (run.getStatus().isError() && Dtils.isBlank(run.getMessage())) {
      // Without an error message, take it from the problem of the single reported component
      if (run.getDeployDetails() != null && !run.getDeployDetails().getComponents().isEmpty() &&
              run.getDeployDetails().getComponents().size() == 1) {
        String problem = run.getDeployDetails().getComponents().get(0).getProblem();
        // Example: the problem "No package.xml found" becomes "Payload Problem. No package.xml
        // found".
        if (problem != null && problem.contains("package.xml")) {
          run.setMessage("Payload Problem. "+problem);
        } else {
          run.setMessage(problem);
        }
      }
    }

    if (save) {
      store.save(run);
    }
  }

  /**
   * Merges coverage results and coverage warnings into one entry per class, keyed by namespace
   * plus name with a null namespace treated as empty. Example: a coverage for "Foo" with no
   * namespace and a warning for "Foo" with a null namespace both key to "Foo" and merge. The
   * warning sets id, name and namespace again and adds its message. A warning with no matching
   * coverage creates an entry holding only those fields. A null runTestResult gives an empty list.
   */
  private List<DeployResultCoverage> buildCoverages(RunTestsResult runTestResult) {
    if (runTestResult == null) {
      return new ArrayList<>();
    }

    Map<String, DeployResultCoverage> map = new StringMap<>();
    if (runTestResult.getCodeCoverage() != null) {
      for (CodeCoverageResult covRes : runTestResult.getCodeCoverage()) {
        DeployResultCoverage outCov = new DeployResultCoverage();
        outCov.setId(covRes.getId());
        outCov.setName(covRes.getName());
        outCov.setNamespace(covRes.getNamespace());
        outCov.setLocationsNotCoveredCount(covRes.getNumLocationsNotCovered());
        outCov.setLocationsTotalCount(covRes.getNumLocations());

        outCov.setSoqls(buildCodeLocations(covRes.getSoqlInfo()));
        outCov.setDmls(buildCodeLocations(covRes.getDmlInfo()));

        // A later coverage with the same key replaces the earlier entry.
        map.put(Dtils.emptyIfNull(outCov.getNamespace()) + outCov.getName(), outCov);
      }
    }

    if (runTestResult.getCodeCoverageWarnings() != null) {
      for (CodeCoverageWarning warn : runTestResult.getCodeCoverageWarnings()) {
        // Warnings with a blank name are dropped, because no class entry can be keyed for them.
        if (!Dtils.isBlank(warn.getName())) {
          String key = Dtils.emptyIfNull(warn.getNamespace()) + warn.getName();
          if (!map.containsKey(key)) {
            map.put(key, new DeployResultCoverage());
          }

          DeployResultCoverage outCov = map.get(key);
          outCov.setId(warn.getId());
          outCov.setName(warn.getName());
          outCov.setNamespace(warn.getNamespace());
          outCov.setMessage(warn.getMessage());
        }
      }
    }

    // The output is sorted by class name with TypeUtils.compare, whatever order the map keeps.
    return map.values()
        .stream()
        .sorted(TypeUtils.compare(m -> m.getName()))
        .collect(Collectors.toList());
  }

  /**
   * Maps each code location's column, line, execution count and time. A null array gives an empty
   * list.
   */
  private List<com.raldefen.realfire.internal.deployments.model.CodeLocation> buildCodeLocations(
      CodeLocation[] inLocs) {
    List<com.raldefen.realfire.internal.deployments.model.CodeLocation> outLocs = new ArrayList<>();

    if (inLocs != null) {
      for (CodeLocation inLoc : inLocs) {
        com.raldefen.realfire.internal.deployments.model.CodeLocation outLoc = new com.raldefen.realfire.internal.deployments.model.CodeLocation();
        outLoc.setColumn(inLoc.getColumn());
        outLoc.setExecutions(inLoc.getNumExecutions());
        outLoc.setLine(inLoc.getLine());
        outLoc.setTime(inLoc.getTime());
        outLocs.add(outLoc);
      }
    }

    return outLocs;
  }

  /**
   * Successes are collected before failures, so the output keeps that order.
   */
  private List<DeployResultComponent> buildComponents(DeployDetails details) {
    List<DeployResultComponent> cmps = new ArrayList<>();

    collectComponents(details.getComponentSuccesses(), cmps);
    collectComponents(details.getComponentFailures(), cmps);

    return cmps;
  }

  /**
   * Returns a new mutable ArrayList even for null or empty input, because applyDeployResult
   * appends passed tests to it.
   */
  private List<DeployResultTest> buildFailedTests(RunTestFailure[] inFailures) {
    if (inFailures == null || inFailures.length == 0) {
      return new ArrayList<>();
    }

    List<DeployResultTest> outTests = new ArrayList<>();

    for (RunTestFailure inFailure : inFailures) {
      DeployResultTest outTst = new DeployResultTest();
      outTst.setClassName(inFailure.getName());
      outTst.setId(inFailure.getId());
      outTst.setMessage(inFailure.getMessage());
      outTst.setMethod(inFailure.getMethodName());
      outTst.setNamespace(inFailure.getNamespace());
      outTst.setSeeAllData(inFailure.getSeeAllData());
      outTst.setStacktrace(inFailure.getStackTrace());
      outTst.setSuccess(false);
      outTst.setTime(inFailure.getTime());

      outTests.add(outTst);
    }

    return outTests;
  }

  /**
   * Successes carry no message or stack trace, so only the shared fields are copied, with success
   * set to true.
   */
  private List<DeployResultTest> buildPassedTests(RunTestSuccess[] inTests) {
    if (inTests == null || inTests.length == 0) {
      return new ArrayList<>();
    }

    List<DeployResultTest> outTests = new ArrayList<>();

    for (RunTestSuccess inTst : inTests) {
      DeployResultTest outTst = new DeployResultTest();
      outTst.setClassName(inTst.getName());
      outTst.setId(inTst.getId());
      outTst.setMethod(inTst.getMethodName());
      outTst.setNamespace(inTst.getNamespace());
      outTst.setSeeAllData(inTst.getSeeAllData());
      outTst.setSuccess(true);
      outTst.setTime(inTst.getTime());
      outTests.add(outTst);
    }

    return outTests;
  }

  /**
   * Skips the successful package.xml entry and keeps everything else. A failed package.xml entry
   * stays, so its problem can become the run message in applyDeployResult.
   */
  private void collectComponents(
      com.sforce.soap.metadata.DeployMessage[] inComps, List<DeployResultComponent> outComps) {
    if (inComps == null || inComps.length == 0) {
      return;
    }

    for (DeployMessage inCmp : inComps) {
      if (inCmp.getFileName().equals("package.xml") && inCmp.getSuccess()) {
        // package.xml result, ignore
      } else {
        DeployResultComponent outCmp = new DeployResultComponent();
        outCmp.setChanged(inCmp.getChanged());
        outCmp.setCreated(inCmp.getCreated());
        outCmp.setDeleted(inCmp.getDeleted());
        outCmp.setSuccess(inCmp.getSuccess());

        outCmp.setColumnNumber(inCmp.getColumnNumber());
        outCmp.setComponentType(inCmp.getComponentType());
        outCmp.setFileName(inCmp.getFileName());
        outCmp.setFullName(inCmp.getFullName());
        outCmp.setId(inCmp.getId());
        outCmp.setLineNumber(inCmp.getLineNumber());
        outCmp.setProblem(inCmp.getProblem());
        outCmp.setProblemType(
            inCmp.getProblemType() == null ? null : inCmp.getProblemType().name());

        outComps.add(outCmp);
      }
    }
  }

  /**
   * Maps the org's deploy status to the local status. Any value without a case here falls through
   * to unknown.
   */
  private DeploymentStatus toDeploymentStatus(DeployStatus status) {
    switch (status) {
      case Pending:
        return DeploymentStatus.pending;

      case InProgress:
        return DeploymentStatus.in_progress;

      case Succeeded:
        return DeploymentStatus.completed;

      case SucceededPartial:
        return DeploymentStatus.completed_with_errors;

      case Failed:
        return DeploymentStatus.error;

      case Canceling:
        return DeploymentStatus.canceling;

      case Canceled:
        return DeploymentStatus.canceled;

      default:
    }

    return DeploymentStatus.unknown;
  }

  /**
   * The store creates the run and ties it to the deployment and operation.
   */
  private DeploymentRun startRun(Deployment deployment, DeploymentRunOperation operation) {
    return store.createRun(deployment, operation);
  }

  /**
   * Stamps the end time and the "Finished" stage, then saves the run. After that it copies the
   * run's message, status, label and operation onto the deployment and updates the deployment, so
   * job listings show the latest outcome.
   */
  private void finishRun(Deployment deployment, DeploymentRun run) {
    run.setEndTime(ZonedDateTime.now());
    run.setStage("Finished");

    store.save(run);
    deployment.setLastRunMessage(run.getMessage());
    deployment.setLastRunStatus(run.getStatus());
    deployment.setLastRunStatusLabel(run.getStatusLabel());
    deployment.setLastRunOperation(run.getOperation());

    store.update(deployment);
  }

  /**
   * Resolving the source, checking out the branch and connecting to the target all happen before
   * startRun. A failure in any of these throws out of the job and creates no run record. Once the
   * run exists, every Throwable is recorded on it instead of being thrown.
   */
  private DeploymentRun executeOperation(
      Deployment deployment,
      DeploymentRun run,
      DeploymentRunOperation operation,
      IProgressMonitor monitor) {
    if (operation.isQuickDeploy() && run == null) {
      throw new BusinessException("Input run must be specified for quick deploy");
    }

    SfdcConn conn = resolveSource(deployment);

    // Only a file source with a configured branch is checked out; org sources and file sources
    // without a branch are used as they are.
    if (conn instanceof SfdcFileConn && Dtils.isNotBlank(deployment.getSourceBranch())) {
      checkoutSourceBranch(deployment, (SfdcFileConn) conn);
    }

    SalesforceConnection targetConn = connect(new Url(deployment.getTarget()).getName());
    DeploymentRun newRun = startRun(deployment, operation);

    // Quick deploy reuses the Salesforce deployment id of the earlier run passed in by the caller.
    if (operation.isQuickDeploy()) {
      newRun.setSfdcDeploymentId(run.getSfdcDeploymentId());
    }

    try {
      if (operation.isQuickDeploy()) {
        quickDeploy(deployment, newRun, targetConn, monitor);
      } else  {
        fullDeploy(deployment, newRun, operation, conn, targetConn, monitor);
      }
    } catch (Throwable e) {
      log.error("Error executing operation "+operation+" of "+deployment.getName()+" from "+deployment.getSource()+" to "+deployment.getTarget(), e);
      markError(newRun, e);
    }

    finishRun(deployment, newRun);

    // After a successful run whose operation counts as a deploy, the target's metadata listing is
    // refreshed in a separate job.
    if (newRun.getOperation().isDeploy() && newRun.isSuccess()) {
      refreshMetadataList(newRun);
    }

    return newRun;
  }

  /**
   * Does anything only when the directory is a git repository. The checked-out ref must end with
   * "/" plus the branch. For example, branch "main" accepts "refs/heads/main" and rejects
   * "refs/heads/dev". After a pull, any conflicting paths stop the deployment so it never builds
   * from a half-merged tree.
   */
  private void checkoutSourceBranch(Deployment deployment, SfdcFileConn sourceConn) {
    String dir = sourceConn.getDir().getAbsolutePath();

    if (git.isRepository(dir)) {
      Ref ref = git.checkout(dir, deployment.getSourceBranch());

      if (!ref.getName().endsWith("/" + deployment.getSourceBranch())) {
        throw new BusinessException(
                "Could not checkout to branch "
                        + deployment.getSourceBranch()
                        + " [current branch "
                        + ref.getName()
                        + "]. Make sure branch is available or directory is clean to checkout that branch.");
      }

      git.pull(dir);

      if (!git.getStatus(dir).getConflicting().isEmpty()) {
        throw new BusinessException(
                "There are conflicts when checked out to branch "
                        + deployment.getSourceBranch()
                        + ". Resolve the conflicts and try again.");
      }
    }
  }

  /**
   * Marks the run in progress and saves it. It then calls checkDeployStatus with the reused id on
   * the connection found through the run's stored deployment, applying and saving each
   * intermediate result. The final apply does not save, because finishRun saves next.
   */
  private void quickDeploy(
          Deployment deployment,
          DeploymentRun run,
          SalesforceConnection targetConn,
          IProgressMonitor monitor) {
    run.setStatus(DeploymentStatus.in_progress);
    store.save(run);

    DeployResult depResult =
            getRunConnection(run)
                    .getMetadataService()
                    .checkDeployStatus(
                            run.getSfdcDeploymentId(),
                            res->applyDeployResult(run, res, true, true),
                            monitor);

    applyDeployResult(run, depResult, true, false);
  }

  /**
   * A frozen job must still have its frozen folder and its package.xml; otherwise it fails before
   * any zip is built. The deploy options are deep-cloned, so the poll limit is set only on the
   * clone. checkOnly is true for validate. The stage is saved before the deploy call, and
   * intermediate results are saved through the callback.
   */
  private void fullDeploy(
          Deployment deployment,
          DeploymentRun run,
          DeploymentRunOperation operation,
          SfdcConn sourceConn,
          SalesforceConnection targetConn,
          IProgressMonitor monitor) {

    // If frozen, make sure it is available. If not, then fail the deployment
    if (deployment.isFrozen()) {
      File dir = getFrozenDirectory(deployment);
      if (!dir.exists() || !new File(dir, "package.xml").exists()) {
        throw new BusinessException(
                "Invalid frozen metadata and hence it cannot be used to validate/deploy. Please unfreeze and try to validate/deploy again.");
      }
    }

    byte[] zipBytes =
            buildPackageZip(
                    deployment,
                    run,
                    sourceConn,
                    monitor);

    DeployOptions options = JsonMapper.INSTANCE.deepClone(run.getDeployment().getDeployOptions()
            .setSinglePackage(true).setCheckOnly(operation.isValidate()));
    // Large poll limit so polling goes on until the deployment is finished
    options.setMaxPollRequests(10000);

    run.setStage("Starting Deployment to "+ Url.getSfdcName(deployment.getTarget()));
    store.save(run);
    DeployResult depResult =
            targetConn
                    .getMetadataService()
                    .deploy(zipBytes, options,
                            res->applyDeployResult(run, res, true, true), monitor);

    // Final apply without saving, because executeOperation calls finishRun next and that saves the
    // run.
    applyDeployResult(run, depResult, true, false);
  }

  /**
   * Runs in its own job. It builds a listing request from every upserted, pre-deleted and
   * post-deleted component and asks the target connection's explorer to list them.
   */
  private void refreshMetadataList(DeploymentRun run) {
    Utils.createJob("Refreshing Metadata List...", monitor -> {
      SalesforceConnection conn = ConnectionService.INSTANCE.findByName(
              Url.getSfdcName(run.getDeployment().getTarget()));

      List<MetadataResource> comps = new ArrayList<>();
      comps.addAll(run.getDeployment().getUpsertComponents());
      comps.addAll(run.getDeployment().getPreDeleteComponents());
      comps.addAll(run.getDeployment().getPostDeleteComponents());

      conn.getExplorer().listMetadata(MetadataUtils.createMetadataListReqFromComponents(comps), true, false);
    });
  }

  /**
   * Returns null for a delete-only job, since no source files are needed. An sfdc source gets a
   * connected org connection, and a file datasource gets the connection service's connection. Any
   * other type throws UnsupportedOperationException.
   */
  private SfdcConn resolveSource(Deployment deployment) {
    if (deployment.isDeleteOnly()) {
      return null;
    }

    Url url = new Url(deployment.getSource());

    if (url.isSfdc()) {
      return connect(url.getName());
    } else if (url.isFileDs()) {
      return ConnectionService.INSTANCE.getSfdcConnection(url.getName());
    }

    throw new UnsupportedOperationException("Datasource type "+url.getType()+" is not supported");
  }

  /**
   * Retrieves with the freeze operation, then copies runDir/metadata-retrieve into the frozen
   * directory, keeping file dates, and marks the deployment frozen. An error run is returned
   * without copying. A copy IOException is thrown as BusinessException after finishRun has already
   * recorded the retrieve's status.
   */
  private DeploymentRun freezeDeployment(
          Deployment deployment, IProgressMonitor monitor) {
    DeploymentRun run = retrieveDeployment(deployment, DeploymentRunOperation.freeze, monitor);

    if (run.getStatus().isError()) {
      return run;
    }

    // Copy the retrieved metadata to the frozen directory
    try {
      FileUtils.copyDirectory(
              new File(getRunDirectory(run), "metadata-retrieve"),
              getFrozenDirectory(deployment), true);
    } catch (IOException ex) {
      throw new BusinessException("Exception while moving metadata from retrieve folder to frozen folder");
    }

    store.markFrozen(deployment);

    return run;
  }

  /**
   * The target folder is null for deploy-type jobs, and the retrieve-type target may also be
   * blank. In either case freeze uses runDir/metadata-retrieve and other operations use the frozen
   * directory. Example: a deploy-type job with the retrieve operation writes into the frozen
   * directory. For a deploy-type job whose source is not an sfdc URL, nothing is retrieved and the
   * status is set to completed. Exceptions are recorded on the run.
   */
  private DeploymentRun retrieveDeployment(
          Deployment deployment, DeploymentRunOperation op, IProgressMonitor monitor) {
    DeploymentRun run = startRun(deployment, op);

    String target =
            deployment.getType().isDeploy() ? null : run.getDeployment().getTarget();

    if (Dtils.isBlank(target)) {
      if (op.isFreeze()) {
        target =
                Url.getFileUrl(
                        Dtils.normalizeFilePath(
                                new File(getRunDirectory(run), "metadata-retrieve").getAbsolutePath()));
      } else {
        target =
                Url.getFileUrl(
                        Dtils.normalizeFilePath(store.getFrozenDirectory(deployment).getAbsolutePath()));
      }
    }

    try {
      File tgtFile = new File(Url.getFilePath(target));
      // When the option is set, the target is cleared before retrieving, so files left over from
      // an earlier retrieve do not stay beside the new ones.
      if (run.getDeployment().getRetrieveOptions().isEmptyTargetDir()) {
        Dtils.emptyDir(tgtFile.getAbsolutePath());
      }

      if (run.getDeployment().getType().isRetrieve() ||
              run.getDeployment().getSource().startsWith("sfdc:")) {
        // The manifest is written into the target folder itself and lists both the retrieve and
        // the upsert components.
        RetrieveResult result =
                connect(Url.getSfdcName(deployment.getSource()))
                        .getMetadataService()
                        .retrieve(
                                buildRetrievePackage(deployment, tgtFile),
                                null,
                                tgtFile,
                                res->applyRetrieveResult(run, res, true),
                                monitor);

        applyRetrieveResult(run, result, false);
      } else {
        run.setStatus(DeploymentStatus.completed);
      }

      // For a non-freeze retrieve of a deploy-type job, the deploy payload is built locally
      // without deploying it. A file source supplies the components directly; otherwise the folder
      // just retrieved does.
      if (!op.isFreeze() && run.getDeployment().getType().isDeploy()) {
        // Get path where deployment components are retrieved.
        File srcFolder = run.getDeployment().getSource().startsWith("file:")
                ? new File(Url.getFilePath(run.getDeployment().getSource()))
                : tgtFile;

        File tgtFolder = new File(getRunDirectory(run), "metadata-deploy");

        MetadataUtils.createPackageFile(tgtFolder, deployment.getUpsertComponents());
        copyAndTransform(run, srcFolder, tgtFolder);

        run.setOutputFolder(Dtils.normalizeFilePath(tgtFolder.getAbsolutePath()));
      }
    } catch (Exception e) {
      log.error("Error executing retrieval of "+deployment.getName()+" from "+deployment.getSource()+" to "+target, e);
      markError(run, e);
    }

    finishRun(deployment, run);

    return run;
  }

  /**
   * Writes package.xml into tgtFile listing the retrieve components followed by the upserts, and
   * returns that file's absolute path.
   */
  private String buildRetrievePackage(Deployment deployment, File tgtFile) {
    List<MetadataResource> comps = new ArrayList<>();
    comps.addAll(deployment.getRetrieveComponents());
    comps.addAll(deployment.getUpsertComponents());

    return MetadataUtils.createPackageFile(tgtFile, comps).getAbsolutePath();
  }

  /**
   * The total is set to the retrieved count as well, so completed always equals total for a
   * retrieve run. The status is taken directly from the result.
   */
  private void applyRetrieveResult(DeploymentRun run, RetrieveResult result, boolean save) {
    run.setErrorStatusCode(result.getErrorStatusCode());
    run.setMessage(result.getDetails());
    run.setComponentsCompletedCount(result.getComponentsRetrieved());
    run.setComponentsTotalCount(result.getComponentsRetrieved());
    run.setStatus(result.getStatus());

    if (save) {
      store.save(run);
    }
  }

  /**
   * A BusinessException's message is shown as it is. Any other throwable stores its toString as
   * the message plus the full stack trace, for diagnosis.
   */
  private void markError(DeploymentRun run, Throwable e) {
    run.setStatus(DeploymentStatus.error);
    if (e instanceof BusinessException) {
      run.setMessage(e.getMessage());
    } else {
      run.setMessage(e.toString());
      run.setStackTrace(Throwables.getStackTraceAsString(e));
    }
  }

  /**
   * A missing connection becomes a BusinessException with a message shown to the user. Otherwise
   * the connection is connected if needed before it is returned.
   */
  private SalesforceConnection connect(String connName) {
    SalesforceConnection conn =
        ConnectionService.INSTANCE.findByName(connName);
    if (conn == null) {
      throw new BusinessException(
              "Connection "
                      + connName
                      + " not found. It may have been renamed to removed. Please update the Job with correct connection and try again.");
    }
    conn.connectIfNeeded();

    return conn;
  }

  public void saveDeployment(Deployment deployment) {
    store.addDeployment(deployment);
  }

  /**
   * The deep clone is added to the store as a separate deployment, leaving the original unchanged.
   */
  public void cloneDeployment(Deployment cloneFrom) {
    Deployment deployment = cloneFrom.deepClone();
    saveDeployment(deployment);
  }

  public void updateDeployment(Deployment deployment) {
    store.update(deployment);
  }

  public void deleteDeployments(List<Deployment> deployments) {
    deployments.forEach(m-> store.deleteDeployment(m));
  }

  public void saveRuns(List<DeploymentRun> runs) {
    store.saveRuns(runs);
  }

  public Deployment getDeployment(String id) {
    return store.findDeployment(id);
  }

  /**
   * Reads the target from the stored deployment found by the run's deployment id. requireByName is
   * used instead of findByName here.
   */
  public SalesforceConnection getRunConnection(DeploymentRun run) {
    return ConnectionService.INSTANCE.requireByName(
            Url.getSfdcName(getDeployment(run.getDeploymentId()).getTarget()))
            .connectIfNeeded();
  }

  public void renameConnection(String oldConnName, String newConnName) {
    store.renameConnection(oldConnName, newConnName);
  }

  public List<Deployment> listDeployments() {
    return store.getDeployments();

  }

  public List<DeploymentRun> listRuns(String deploymentId) {
    return store.getRuns(store.findDeployment(deploymentId));
  }

  public void openDeploymentFolder(Deployment deployment) {
    Utils.openLocalFilesDefault(Dtils.listOf(
            store.getDeploymentDirectory(deployment).getAbsolutePath()));
  }

  /**
   * Runs are concatenated in the order of the given ids.
   */
  public List<DeploymentRun> listRunsFor(List<String> deploymentIds) {
    List<DeploymentRun> runs = new ArrayList<>();
    for(String dep : deploymentIds) {
      runs.addAll( listRuns(dep));
    }

    return runs;
  }

  public void reloadDeployments() {
    store.reload();
  }

  public File getRunFolder(DeploymentRun run) {
    return store.getRunFolder(run);
  }

  public File getRunDirectory(DeploymentRun run) {
    return store.getRunDirectory(run);
  }

  public void cancelRun(DeploymentRun run, IProgressMonitor monitor) {
    SalesforceConnection conn =
            ConnectionService.INSTANCE.findByName(
            Url.getSfdcName(run.getDeployment().getTarget()));
    cancelRemote(conn, run, monitor);
  }

  /**
   * A successful cancel request only marks the run canceling; the final state comes later from
   * polling. An exception whose message is exactly "Deployment already completed" marks the run
   * completed instead. Any other exception is rethrown after the run is left unchanged.
   */
  public void cancelRemote(
      SalesforceConnection conn, DeploymentRun run, IProgressMonitor monitor) {
    try {
      conn.getMetadataService().cancelDeploy(run.getSfdcDeploymentId());
      run.setStatus(DeploymentStatus.canceling);
      store.save(run);
    } catch(Exception e) {
      if (e.getMessage().equals("Deployment already completed")) {
        run.setStatus(DeploymentStatus.completed);
        store.save(run);
        return;
      }

      throw e;
    }
  }

  /**
   * Only Deployment instances are used; with none, nothing is placed on the clipboard. The upsert
   * components of all selected deployments are merged into one package, and its package.xml text
   * is copied to the clipboard.
   */
  public void generatePackageXml(List<DeploymentBase> deployments) {
    List<Deployment> deps = Utils.filterByType(deployments, Deployment.class);
    if(deps.isEmpty()) {
      return;
    }

    MetadataPackage pkg = new MetadataPackage();
    deps.forEach(dep-> pkg.add(dep.getUpsertComponents()));
    Utils.copyToClipboard(pkg.createPackageXml());
  }

  public void reloadStatus(Deployment deployment) {
    store.refreshStatus(deployment);
  }

  public File getFrozenDirectory(Deployment deployment) {
    return store.getFrozenDirectory(deployment);
  }

  public File getDeploymentDirectory(Deployment deployment) {
    return store.getDeploymentDirectory(deployment);
  }

  public void openConfigFile(Deployment deployment) {
    Utils.openLocalFile(store.getConfigFile(deployment).getAbsolutePath());
  }

  public File getRunConfigFile(DeploymentRun run) {
    return store.getRunConfigFile(run);
  }

  public void deleteRuns(List<DeploymentRun> runs) {
    store.deleteRuns(runs);
  }

  /**
   * Drops the frozen metadata, so later runs retrieve from the source again.
   */
  public void unfreezeDeployment(Deployment deployment) {
    store.unfreeze(deployment);
  }
}
