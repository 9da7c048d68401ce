/*
 * Editor input naming one or more debug log files and the options used to open them. The file list
 * is copied on construction, and null options become default options. Equality and hash use the
 * files in order plus the open-as-one-log flag, so opening the same files with the same flag gives
 * an input equal to the open editor's. The name is the file name for one file and a count for
 * several.
 */
package com.raldefen.realfire.ui.editor.debuglogeditor;

import com.raldefen.common.core.utils.Dtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Input of the debug log editor: the log files to open and how to open them. Inputs with the same
 * files are equal, so opening them again brings the open editor forward.
 */
public class DebugLogEditorInput implements IEditorInput {
	private final List<File> files;
	private final OpenDebugLogsOptions options;

	public DebugLogEditorInput(File file, OpenDebugLogsOptions options) {
		this(Dtils.listOf(file), options);
	}

	public DebugLogEditorInput(List<File> files, OpenDebugLogsOptions options) {
		// The copy keeps later changes to the caller's list from altering this input's equality or
		// hash.
		this.files = new ArrayList<>(files);
		// Default options keep this field non-null, which hashCode and equals rely on.
		this.options = options == null ? new OpenDebugLogsOptions() : options;
	}

	public List<File> getFiles() {
		return files;
	}

	public OpenDebugLogsOptions getOptions() {
		return options;
	}

	@Override
	public String getName() {
		// For example, three files give "3 Debug Logs".
		return files.size() == 1 ? files.get(0).getName() : files.size() + " Debug Logs";
	}

	@Override
	public String getToolTipText() {
		return files.size() == 1 ? files.get(0).getAbsolutePath() : getName();
	}

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal inputs always get equal hashes.
		return files.hashCode() * 31 + Boolean.hashCode(options.isOpenAsOneLog());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof DebugLogEditorInput))
			return false;
		DebugLogEditorInput other = (DebugLogEditorInput) obj;
		return files.equals(other.files) && options.isOpenAsOneLog() == other.options.isOpenAsOneLog();
	}
}
