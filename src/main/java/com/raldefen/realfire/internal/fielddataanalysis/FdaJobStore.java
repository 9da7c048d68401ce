/*
 * Persists field data analysis jobs, their runs and run results as JSON files under the
 * workspace's field data analysis directory, one folder per job id with a runs subfolder. The
 * shared INSTANCE is built eagerly, and its constructor loads the jobs and then marks runs left in
 * the analyzing state as aborted. Jobs are cached in an in-memory list. Runs and results are read
 * from disk on each request and are not kept. FieldDataAnalysisJob writes its progress back
 * through saveRun and saveResult.
 */
package com.raldefen.realfire.internal.fielddataanalysis;

import static com.raldefen.common.core.type.TypeUtils.compareReverse;
import static com.raldefen.common.core.utils.Dtils.deleteDir;
import static com.raldefen.common.core.utils.Dtils.listFiles;
import static com.raldefen.common.core.utils.Dtils.tryOf;
import static java.util.stream.Collectors.toList;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.fielddataanalysis.model.FdaJob;
import com.raldefen.realfire.internal.fielddataanalysis.model.FdaResult;
import com.raldefen.realfire.internal.fielddataanalysis.model.FdaRun;
import com.raldefen.realfire.internal.fielddataanalysis.model.FdaStatus;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.io.File;
import java.util.List;
import java.util.Objects;

/**
 * Saves/loads the field data analysis jobs, runs and results from the files.
 * It keeps all Jobs in memory but does not retain objects related to
 * Jobs(runs, results).
 */
public class FdaJobStore {
  /**
   * Created when the class is initialised, so the directory scan and run cleanup happen on first
   * use.
   */
  public static final FdaJobStore INSTANCE = new FdaJobStore();

  private WorkspaceManager store = WorkspaceManager.instance;

  // List of all jobs whose connection exists, sorted in reverse order of name when loaded.
  private List<FdaJob> jobs = null;

  /**
   * loadJobs must come first, because abortInterruptedRuns iterates the jobs list and would fail
   * on the initial null.
   */
  public FdaJobStore() {
    loadJobs();
    abortInterruptedRuns();
  }

  /** This to fix runs that was running in last session */
  private void abortInterruptedRuns() {
    // Only jobs that survived loadJobs are checked, so runs of jobs whose connection no longer
    // exists keep their stale status.
    for (FdaJob job : jobs) {
      var runs = listRuns(job.getId());
      // An analyzing status can only be left over from a previous session at this point, because
      // no run has been started yet in this one.
      runs.stream().filter(run -> run.getStatus() == FdaStatus.analyzing).forEach(run -> {
        run.setStatus(FdaStatus.aborted);
        run.setMessages("Run marked as Aborted due to application restart");
        saveRun(run);
      });
    }
  }

  public void loadJobs() {
    File dir = new File(store.getFdaDir());
    var files = listFiles(dir, ".json");
    // Files that fail to parse become null and are dropped. Jobs whose connection id no longer
    // resolves are skipped, but their files stay on disk.
    jobs = files.stream() //
        .filter(jf -> jf.getName().startsWith("fda-job"))
        .map(jf -> tryOf(() -> JsonMapper.INSTANCE.readFile(jf, FdaJob.class).orElse(null))
            .orElse(null))
        .filter(Objects::nonNull)
        .filter(job -> ConnectionService.INSTANCE.findById(job.getConnId()) != null)
        .sorted(compareReverse(FdaJob::getName)).collect(toList());
  }

  public void saveJob(FdaJob job) {
    store.writeJson(jobFilePath(job.getId()), job);
  }

  public void saveRun(FdaRun run) {
    store.writeJson(runFilePath(run.getJobId(), run.getId()), run);
  }

  public void saveResult(FdaResult result) {
    store.writeJson(resultFilePath(result.getJobId(), result.getRunId()), result);
  }

  /**
   * For job "j1" and run "r1" the path is <fdaDir>/j1/runs/r1-result.json, next to the run file
   * r1.json.
   */
  private String resultFilePath(String jobId, String runId) {
    String jobDir = jobDirectory(jobId);
    return new StringBuilder().append(jobDir).append("/runs/").append(runId)
        .append("-result.json").toString();
  }

  private String runFilePath(String jobId, String runId) {
    String jobDir = jobDirectory(jobId);
    return new StringBuilder().append(jobDir).append("/runs/").append(runId).append(".json")
        .toString();
  }

  private String jobFilePath(String jobId) {
    String jobDir = jobDirectory(jobId);
    return new StringBuilder().append(jobDir).append("/").append(jobId).append(".json").toString();
  }

  private String jobDirectory(String jobId) {
    return new StringBuilder().append(store.getFdaDir()).append("/").append(jobId).toString();
  }

  /**
   * The run is saved as analyzing before the background task is scheduled, so it is already listed
   * on disk. The method returns without waiting for the analysis.
   */
  public FdaRun startRun(FdaJob job) {
    if (job == null) {
      throw new BusinessException("Please select a job and try again!");
    }

    FdaRun fdaRun = new FdaRun();
    fdaRun.setStatus(FdaStatus.analyzing);
    fdaRun.setJobId(job.getId());
    fdaRun.setConnId(job.getConnId());
    saveRun(fdaRun);

    var task = new FieldDataAnalysisJob(job, fdaRun);
    Utils.scheduleJob(task);

    return fdaRun;
  }

  public List<FdaJob> getJobs() {
    return jobs;
  }

  public FdaJob findJob(String jobId) {
    return jobs.stream().filter(c -> c.getId().equals(jobId)).findAny().orElse(null);
  }

  public FdaResult loadResult(String jobId, String runId) {
    return store.readJsonOrCreate(resultFilePath(jobId, runId), FdaResult.class,
        true);
  }

  /**
   * The job is added to the cached list and written to disk. No duplicate check is made.
   */
  public void addJob(FdaJob job) {
    jobs.add(job);
    saveJob(job);
  }

  /**
   * Jobs are matched with List.contains, which uses equals. The whole job directory is removed,
   * including all of its runs and results.
   */
  public void deleteJobs(List<FdaJob> fdajobs) {
    jobs = jobs.stream().filter(j -> !fdajobs.contains(j)).collect(toList());
    for (FdaJob job : fdajobs) {
      deleteDir(jobDirectory(job.getId()));
    }
  }

  public void deleteRuns(List<FdaRun> runs) {
    for (FdaRun run : runs) {
      Utils.deleteFile(new File(runFilePath(run.getJobId(), run.getId())));
      Utils.deleteFile(new File(resultFilePath(run.getJobId(), run.getId())));
    }
  }

  /* List all runs available in the job */
  public List<FdaRun> listRuns(String jobId) {
    String jobRunDir = runsDirectory(jobId);
    File dirRun = new File(jobRunDir);// 创建文件对象
    var files = listFiles(dirRun, ".json");
    // Results share the runs folder, so any name containing "result" is excluded. The rest are
    // ordered newest first by start time.
    return files.stream()
        .filter(jf -> jf.getName().startsWith("fda-run") && !jf.getName().contains("result"))
        .map(jf -> tryOf(() -> JsonMapper.INSTANCE.readFile(jf, FdaRun.class).orElse(null))
            .orElse(null))
        .filter(Objects::nonNull).sorted(compareReverse(FdaRun::getStartedAt)).collect(toList());
  }

  public String runsDirectory(String jobId) {
    return new StringBuilder().append(jobDirectory(jobId)).append("/runs").toString();
  }
}
