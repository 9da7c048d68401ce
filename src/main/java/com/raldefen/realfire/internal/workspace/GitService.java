/*
 * Runs JGit operations on the repository found from a directory path: checking whether one exists,
 * reading status and branches, checking out, pulling and reading the current branch. Every
 * operation goes through execute, which opens the repository for that single call and closes it
 * afterwards. It turns failures into runtime exceptions that name the action.
 */
package com.raldefen.realfire.internal.workspace;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ThrowableConsumer;
import com.raldefen.common.core.utils.ThrowableFunction;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

public class GitService {

	public static GitService instance = new GitService();
	
	private GitService() {}
	
	/**
	 * Any failure while listing branches, including finding no repository, yields false.
	 */
	public boolean isRepository(String path) {
		try {
			getBranches(path);
			return true;
		}catch(Throwable th) {
			return false;
		}
	}
	
	public Status getStatus(String path) {
		return execute("Get Status", path, git -> git.status().call());
	}
	
	public List<String> getBranches(String path){
		// A null list mode lists local branches only. Names lose the refs/heads/ prefix and are
		// sorted.
		return execute("Get Branches", path, git -> git.branchList().setListMode(null).call()
				.stream()
				.map(ref -> stripBranchPrefix(ref.getName()))
				.sorted()
				.collect(Collectors.toList()));
	}
	
	
	private String stripBranchPrefix(String fullBranch) {
		return Dtils.stripPrefix(fullBranch, "refs/heads/");
	}
	
	public Ref checkout(String path, String branchName) {
	
		return execute("Checkout "+branchName, path, git -> {
			try {
				return git.checkout().setName(branchName).call();
			}catch(RefNotFoundException e) {
				throw new BusinessException("Branch ["+branchName+"] not found in Git repository "+path);
			}	
		});
	}
	
	private void executeConsumer(String action, String path, ThrowableConsumer<Git> consumer) {
		// Adapts a consumer to execute by returning null.
		execute(action, path, git -> {
			consumer.accept(git);
			return null;
		});
	}
	
	private <T> T execute(String action, String path, ThrowableFunction<Git, T> function) {
		FileRepositoryBuilder repoBuilder = new FileRepositoryBuilder();
		try {
			// findGitDir searches the path and its parent directories for the repository.
			// try-with-resources closes it once the function returns.
			try(Git git = new Git(repoBuilder.findGitDir(new File(path)).build())){
				return function.apply(git);
			}
		}catch(BusinessException be) {
			throw be;
		}catch(Throwable th) {
			throw new RuntimeException("Exception while executing ["+action+"]. "+th.getMessage(), th);
		}
	}
	
	public void pull(String path) {
		executeConsumer("Pull", path, git -> git.pull().call());
		
	}

	public String getCurrentBranch(String path) {
		// getFullBranch gives a name such as refs/heads/main, which becomes main.
		return execute("Get Current Branch", path, git -> stripBranchPrefix(git.getRepository().getFullBranch()));
	}
}
