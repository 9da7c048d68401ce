/*
 * Manages the Eclipse workspace projects the application uses: a shared rfcommon project, one
 * project per connection, and source connection projects marked by a nature and a persistent
 * metadata path property. The singleton registers a resource change listener when it is built.
 * initialize creates the projects, closes connection projects in background jobs and registers
 * workspace projects as connections. openProject recovers from a missing .project file by deleting
 * and recreating the project. Core exceptions are mostly rethrown as BusinessException with the
 * project name.
 */
package com.raldefen.realfire.internal.workspace;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.connection.ConnectionProperties;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.ConnectionService;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.internal.resources.ProjectDescription;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.core.refactoring.RefactoringContribution;
import org.eclipse.ltk.core.refactoring.RefactoringCore;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.resource.RenameResourceDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles Projects Creation, Opening, Closing & Renaming
 */
public class ProjectService {
	
	private static final Logger log = LoggerFactory.getLogger(ProjectService.class);
		
	public static ProjectService instance = new ProjectService();
	
	private IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
	
	private ProjectService() {
		root.getWorkspace().addResourceChangeListener(event -> onResourceChanged(event));
	}
	
	private void onResourceChanged(IResourceChangeEvent event) {
		if(event == null || event.getDelta() == null)
			return;
		IResourceDelta resourceDelta = event.getDelta();
		
		try {
			// Visits each delta in the tree. Returning true keeps the visit going into children.
			resourceDelta.accept(e -> {
				IResource resource = e.getResource();
				if ((resource.getType() & IResource.PROJECT) != 0) {
					IProject p = (IProject) resource;
					// A changed open project with the OPEN flag set has just been opened
					if(p.isOpen() && e.getKind() == IResourceDelta.CHANGED && (e.getFlags() & IResourceDelta.OPEN) != 0) {
						IProject project = ((IProject)resource);
						
					}
				}
				return true;
			});
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	public void initialize(IProgressMonitor m) {
		getOrCreateProject("rfcommon", true, m);
		// Connection projects are created without opening, and each gets a background close job in
		// case it is open.
		ConnectionService.INSTANCE.getConnections().forEach(conn -> {
			getOrCreateProject(conn.getName(), false, m);
			closeProjectAsync(conn.getName());
		});

		// Every workspace project other than rfcommon, compared ignoring case, is registered as a
		// connection. Projects that exist only in the workspace therefore also appear as
		// connections.
		for (IProject p : Arrays.asList(root.getProjects())) {
			if (p.getName().equalsIgnoreCase("rfcommon"))
				continue;
			ConnectionService.INSTANCE.addConnection(p.getName());
		}
		
		saveWorkspaceState();
	}
	
	/**
	 * Saves the workspace state explicitly in a background job.
	 */
	public Job saveWorkspaceState() {
		return Utils.runJob("Saving application workspace state", true, m->{
			log.info("Saving application workspace state");
			// save(true, ...) requests a full workspace save.
			Dtils.runQuietly(()->ResourcesPlugin.getWorkspace().save(true, m));
		});
	}
	
	public IProject getOrCreateProject(String projectName, boolean alsoOpen, IProgressMonitor m) {
		IProject project = root.getProject(projectName);
		// IProject.create leaves the project closed, so callers that need it open pass alsoOpen.
		if (!project.exists()) {
			log.info("Project {} doesn't exist so creating it...", projectName);
			createProject(project, m);
		}
		
		if(alsoOpen)
			openProject(project.getName(), m);
		
		return project;
	}

	/**
	 * Creates the given project.
	 */
	private void createProject(IProject project, IProgressMonitor m) {
		try {
			project.create(m);
		} catch (CoreException e) {
			throw new SystemException(e);
		}
	}
	
	/**
	 *  Open Project
	 */
	public void openProjectAsync(String projectName) {
		Utils.createJob("Opening project " + projectName,
				m -> {
					// Inside the job, the project is created if needed and opened, then refreshed
					// from disk.
					getOrCreateProject(projectName, true, m);
					refreshProject(projectName, m);
				});
	}

	/**
	 * Open Project
	 */
	public void openProject(String projectName, IProgressMonitor m) {
		try {
			log.info("Opening Project {}", projectName);
			root.getProject(projectName).open(m);
		} catch (CoreException e) {
			// If reference to .project file is missing then delete the
			// project and create fresh project
			if (StringUtils.contains(e.getMessage(), "The project description file (.project)")) {
				recoverProject(projectName, m);
				return;
			}
			throw new BusinessException("Error while opening the project " + projectName + ". " + e.getMessage(), e);
		}
	}
	
	/**
	 * Recovers from open project issues when the references are broken to project
	 * file.
	 */
	private void recoverProject(String projectName, IProgressMonitor m) {
		// If reference to .project file is missing then delete the
		// project and create fresh project
		log.warn("Got .project file missing error so trying to recover from it.");
		try {
			// deleteContent false with force true removes the project from the workspace but
			// leaves its files on disk. A failure here is ignored so recreation is still tried.
			root.getProject(projectName).delete(false, true, m);
		} catch (CoreException de) {
			// Suppress the delete error.
		}

		try {
			// Recreated under the same name, then opened and refreshed so the files still on disk
			// reappear in the workspace.
			IProject project = getOrCreateProject(projectName, false, m);
			project.open(m);
			refreshProject(projectName, m);
		} catch (Exception s) {
			throw new BusinessException("Exception while trying to Open Project Recovery. " + s.getMessage(), s);
		}
	}
	
	public void closeProjectAsync(String projectName) {
		Utils.createJob("Closing project " + projectName, m -> {
			IProject project = root.getProject(projectName);
			// Projects that are missing or already closed are left as they are.
			if (project.exists() && project.isOpen()) {
				Dtils.runQuietly(() -> project.close(m));
			}
		});
	}
	
	/**
	 * Deletes the project, creating and opening it first if needed
	 */
	public void deleteProject(String projectName, IProgressMonitor m) {
		// Makes sure the project exists and is open before deleting it.
		IProject project = getOrCreateProject(projectName, false, m);
		openProject(projectName, m);

		try {
			// deleteContent true also removes the project's files from disk.
			project.delete(true, true, m);
		} catch (CoreException e) {
			throw new BusinessException("Error deleting the connection " + projectName + ". " + e.getMessage(), e);
		}
	}
	
	public void renameProject(String oldProjectName, String newProjectName, IProgressMonitor m) {
		// Captured before opening, so a project that started closed is closed again under its new
		// name at the end.
		boolean originalProjectIsOpen = root.getProject(oldProjectName).isOpen();
		
		if (!originalProjectIsOpen)
			openProject(oldProjectName, m);
		
		// Refreshing first lets the refactoring work from the current disk state.
		refreshProject(oldProjectName, m);
			
		RefactoringContribution refactoringContribution = RefactoringCore.getRefactoringContribution("org.eclipse.ltk.core.refactoring.rename.resource");
		RenameResourceDescriptor renameDescriptor = (RenameResourceDescriptor) refactoringContribution.createDescriptor();

		renameDescriptor.setProject(null);
		renameDescriptor.setResourcePath(root.getProject(oldProjectName).getFullPath());
		renameDescriptor.setNewName(newProjectName);

		RefactoringStatus status = new RefactoringStatus();
		
		try {
			Refactoring refactoring = renameDescriptor.createRefactoring(status);
			
			// The refactoring steps run in order: initial checks, final checks, building the
			// Change, then performing it. Any exception aborts the rename as a BusinessException.
			refactoring.checkInitialConditions(m);
			refactoring.checkFinalConditions(m);
			Change change = refactoring.createChange(m);
			change.perform(m);
		} catch (Exception e) {
			throw new BusinessException("Exception while renaming the connection from "+oldProjectName+" to "+newProjectName+". "+e.toString(), e);
		}
		
		if(!originalProjectIsOpen)
			closeProjectAsync(newProjectName);
	}

	public void refreshProject(String pname, IProgressMonitor m) {
		refreshResource(getProject(pname), m);
	}

	public void refreshResource(IResource r, IProgressMonitor m) {
		try {
			// Refreshes the resource and all its descendants from disk
			r.refreshLocal(IResource.DEPTH_INFINITE, m);
		} catch (CoreException e) {
			throw new BusinessException("Exception while refreshing resources for " + r.getFullPath() + ". "
					+ e.getMessage(), e);
		}
	}
	
	public IProject ensureProject(String projectName, IProgressMonitor m) {
		// Same as getOrCreateProject but never opens the project.
		return getOrCreateProject(projectName, false, m);
	}
	
	public IProject getProject(String projectName) {
		return root.getProject(projectName);
	}
	
	/**
	 * Gets the resource under the metadata folder of the connection's project,
	 * refreshing it when it is the file itself.
	 */
	public IResource getMetadataResource(SalesforceConnection conn, String resourcePath) {
		conn.connectIfNeeded();
		IProject project = getProject(conn.getName());
		// Folder and file handles need not exist yet. For resourcePath classes/A.cls, the segments
		// metadata, classes and A.cls give the folders metadata and classes, and the file A.cls is
		// refreshed and returned.
		Path path = new Path("/metadata/" + resourcePath);
		IResource r = project;
		String[] segments = path.segments();
		for (int i = 0; i < segments.length; i++) {
			if (i + 1 == segments.length) {
				// Last one
				IFile file = ((IContainer) r).getFile(new Path(segments[i]));
				refreshResource(file, new NullProgressMonitor());
				return file;
			} else {
				r = ((IContainer) r).getFolder(new Path(segments[i]));
			}
		}
		return r;
	}

	/**
	 * Returns true if the specified project exists, else returns false.
	 */
	public boolean projectExists(String projectName) {

		// A null or empty name gives false. Other names are compared ignoring case against each
		// workspace project.
		if (StringUtils.isNotEmpty(projectName)) {
			IProject[] allProjectsInWorkspace = root.getProjects();
			for (IProject aProject : allProjectsInWorkspace) {
				if (aProject.getName().equalsIgnoreCase(projectName)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Creates a Source Connection project at the given location
	 */
	public void createSourceConnection(String projectName, String projectLocation, String metadataPath, IProgressMonitor m) {
		try {
			IProject project = root.getProject(projectName);
			IProjectDescription description = new ProjectDescription();
			description.setName(projectName);

			// The location places the project's files at the given directory instead of under the
			// workspace.
			description.setLocation(new Path(projectLocation));
			description.setNatureIds(new String[] {"com.raldefen.realfire.ui.sourceconnection.RealfireSourceConnectionNature"});
			project.create(description, m);
			project.open(m);
			
			// Set after open because persistent properties can be written only on an open project.
			project.setPersistentProperty(ConnectionProperties.METADATA_PATH, metadataPath);
			
		}catch(CoreException e) {
			throw new BusinessException("Exception creating Source Connection ["+projectName+"] to "+projectLocation, e);
		}
	}
	
	/**
	 * Gets the Source Connection Projects
	 */
	public List<IProject> getSourceConnectionProjects(){
		return Arrays.asList(root.getProjects())	
						.stream()
						.filter(p -> {
							// hasNature throws for closed projects, so the check is wrapped and a
							// failure counts as not being a source connection.
							return Dtils.tryOf(() -> p.hasNature("com.raldefen.realfire.ui.sourceconnection.RealfireSourceConnectionNature")).orElse(false);
						})
						.collect(Collectors.toList());
						
	}

	public String getMetadataPath(IProject project) {
		try {
			// Null when the property is unset or cannot be read. Read errors are logged.
			return project.getPersistentProperty(ConnectionProperties.METADATA_PATH);
		} catch (CoreException e) {
			log.error("Exception getting the metadata path for project "+project, e);
			return null;
		}
	}

	public void setMetadataPath(IProject project, String metadataPath) {
		try {
			project.setPersistentProperty(ConnectionProperties.METADATA_PATH, metadataPath);
		} catch (CoreException e) {
			throw new BusinessException("Exception setting the metadata path ["+metadataPath+"] for project "+project, e);
		}
	}
	
}
