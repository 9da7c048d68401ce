/*
 * Leaf node for one listed metadata component. It keeps the MetadataResource for its tooltip and
 * uses its path both as its source and for the disk check. The label marks any file that the
 * connection's explorer reports as not existing.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.common.sfdc.model.MetadataResource;

import org.eclipse.jface.viewers.StyledString;

/**
 * One metadata component file, e.g. "classes/Foo.cls". Files not yet downloaded are marked.
 */
public class ExplorerMetadataFile extends ExplorerMetadataBase {

	private final MetadataResource resource;

	public ExplorerMetadataFile(ExplorerBase parent, MetadataResource resource) {
		// The public constructor takes the path from the resource, while the protected one lets a
		// subclass give the same resource a different path.
		this(parent, resource, resource.getFileName());
	}

	protected ExplorerMetadataFile(ExplorerBase parent, MetadataResource resource, String fileName) {
		super(parent, parent.getConnection(), fileName);
		this.resource = resource;
	}

	/**
	 * The file name, e.g. "classes/Foo.cls".
	 */
	@Override
	public Object getSource() {
		return fileName;
	}

	@Override
	protected StyledString getLabelInternal() {
		StyledString s = new StyledString(getName());
		if (!connection.getExplorer().fileExists(fileName)) {
			s.append(" (not downloaded)", StyledString.QUALIFIER_STYLER);
		}
		return s;
	}

	@Override
	public String getTooltip() {
		String by = resource.getLastModifiedByName();
		// When there is no last-modified-by name, the tooltip is just the path; otherwise a second
		// line names who last modified the file and when.
		return fileName + (by == null ? "" : "\nLast modified by " + by + " on " + resource.getLastModifiedDate());
	}

	@Override
	public boolean hasChildren() {
		return false;
	}

	@Override
	public boolean canSearchInside() {
		return false;
	}
}
