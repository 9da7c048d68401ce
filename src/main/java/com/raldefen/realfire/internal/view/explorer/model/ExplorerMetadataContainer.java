/*
 * Folder node for one folder of a foldered metadata type. Its path is the type's folder, plus "/"
 * and the folder name when one is given. Loading it sends one list request for the type and
 * folder, honouring and then clearing the force-refresh flag. filesOf turns the listed resources
 * into file nodes, each optionally followed by its "-meta.xml" companion, and ExplorerMetadataType
 * reuses it.
 */
package com.raldefen.realfire.internal.view.explorer.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A folder of metadata files: one folder of a foldered type, e.g. "documents/Shared".
 */
public class ExplorerMetadataContainer extends ExplorerMetadataBase {

	protected final MetadataType type;
	private final String folder;

	public ExplorerMetadataContainer(ExplorerBase parent, MetadataType type, String folder) {
		// For example, type folder "documents" with folder "Shared" gives "documents/Shared",
		// while a blank folder gives just "documents".
		super(parent, parent.getConnection(), type.getFolder() + (Dtils.isBlank(folder) ? "" : "/" + folder));
		this.type = type;
		this.folder = folder;
	}

	@Override
	protected String getImageId() {
		return "icons2/Module.png";
	}

	@Override
	public List<MetadataListReq> getMetadataListReqs() {
		return Dtils.listOf(new MetadataListReq(type, folder));
	}

	@Override
	protected List<ExplorerBase> loadDetails(IProgressMonitor monitor) {
		List<MetadataResource> resources = connection.getExplorer()
			.listMetadata(getMetadataListReqs(), forceRefresh, false).getComponents();
		// The flag is cleared once the listing has been requested, so only this one load forces a
		// refresh.
		forceRefresh = false;
		return filesOf(resources);
	}

	protected List<ExplorerBase> filesOf(List<MetadataResource> resources) {
		boolean metaXmls = Preferences.getExplorerMetadataSettings().isShowMetaXmls();
		List<ExplorerBase> list = new ArrayList<>();
		for (MetadataResource r : resources) {
			// A resource with a blank file name is skipped, since a file node uses the file name
			// as its path and label.
			if (Dtils.isBlank(r.getFileName())) {
				continue;
			}
			list.add(new ExplorerMetadataFile(this, r));
			// The companion node is added right after its file when the preference is on and the
			// type has a meta XML and is not a bundle; for example, "classes/Foo.cls" is followed
			// by "classes/Foo.cls-meta.xml".
			if (metaXmls && type.isHasMetaXml() && !type.isBundle()) {
				list.add(new ExplorerMetadataMetaXmlFile(this, r));
			}
		}
		return list;
	}
}
