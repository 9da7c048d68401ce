// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.restclient.datasource.google;

import com.google.api.client.util.store.FileDataStoreFactory;

import java.io.File;
import java.io.IOException;

/**
 * File store of the Google credentials of data accounts, kept under the workspace's
 * rfcommon/settings/gauth folder, where data-load runs are told to read them.
 */
public class RealfireFileDataStoreFactory extends FileDataStoreFactory {

	public RealfireFileDataStoreFactory(File workspaceRoot) throws IOException {
		super(new File(workspaceRoot, "rfcommon/settings/gauth"));
	}
}
