/*
 * Metadata group of a connection. It has no file name of its own. Loading it creates one type node
 * for each MetadataType that has info and a folder and is neither a child type, a folder type nor
 * deprecated.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.common.sfdc.model.MetadataType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The metadata root of a connection: one folder per top-level metadata type.
 */
public class ExplorerMetadata extends ExplorerMetadataBase {

	public ExplorerMetadata(ExplorerConnection parent) {
		super(parent, parent.getConnection(), null);
	}

	@Override
	public String getName() {
		return "Metadata";
	}

	@Override
	protected String getImageId() {
		return "activity_category.gif";
	}

	@Override
	public String getSearchKey() {
		return getName();
	}

	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		List<ExplorerBase> list = new ArrayList<>();
		for (MetadataType type : MetadataType.values()) {
			if (type.getInfo() != null && type.getFolder() != null && !type.isChild() && !type.isFolderType()
					&& !type.isDeprecated()) {
				ExplorerMetadataType node = new ExplorerMetadataType(this, type);
				// The pending force-refresh flag is handed to every new type node and cleared
				// after the loop. A forced refresh therefore reaches each type's next load once,
				// and later loads of this group go back to normal.
				node.setForceRefresh(forceRefresh);
				list.add(node);
			}
		}
		forceRefresh = false;
		return list;
	}
}
