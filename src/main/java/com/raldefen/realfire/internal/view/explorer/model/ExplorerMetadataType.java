/*
 * Top-level folder of one metadata type, named after the type constant. For a foldered type it
 * lists the type's folder type and creates one container per listed folder. For any other type it
 * lists the type itself and shows the files through the inherited filesOf. In both cases the
 * force-refresh flag is used for this listing and then cleared.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The folder of one metadata type, e.g. "classes". A type kept in folders lists its folders,
 * any other type its files.
 */
public class ExplorerMetadataType extends ExplorerMetadataContainer {

	public ExplorerMetadataType(ExplorerBase parent, MetadataType type) {
		// A null folder gives this node the type's folder alone as its path, e.g. "classes".
		super(parent, type, null);
	}

	public MetadataType getType() {
		return type;
	}

	@Override
	public String getName() {
		return type.name();
	}

	@Override
	public List<MetadataListReq> getMetadataListReqs() {
		// Foldered types are listed through their folder type, so the returned components are
		// folders rather than files.
		return Dtils.listOf(new MetadataListReq(type.isFolderedType() ? type.getFolderType() : type));
	}

	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		List<MetadataResource> resources = connection.getExplorer()
			.listMetadata(getMetadataListReqs(), forceRefresh, false).getComponents();
		if (!type.isFolderedType()) {
			forceRefresh = false;
			return filesOf(resources);
		}
		List<ExplorerBase> list = new ArrayList<>();
		for (MetadataResource r : resources) {
			// Each folder's full name becomes the container's folder, and the force-refresh flag
			// is passed down so those containers refresh on their first load too.
			ExplorerMetadataContainer c = new ExplorerMetadataContainer(this, type, r.getFullName());
			c.setForceRefresh(forceRefresh);
			list.add(c);
		}
		forceRefresh = false;
		return list;
	}
}
