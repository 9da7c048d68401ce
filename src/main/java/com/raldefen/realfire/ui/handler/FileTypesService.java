package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.ui.preferences.Preferences;

import java.io.File;
import java.util.List;

/**
 * Remembers which local files were opened as package.xml files, so they open in the package.xml
 * editor again whatever their name.
 */
public class FileTypesService {
	public static final FileTypesService instance = new FileTypesService();

	private static final String PACKAGE_XML_FILES = "fileTypes.packageXmlFiles";

	public void setPackageXml(File file) {
		List<String> files = Preferences.getList(PACKAGE_XML_FILES);
		String path = file.getAbsolutePath();
		if (!files.contains(path)) {
			files.add(path);
			Preferences.setList(PACKAGE_XML_FILES, files);
		}
	}

	public boolean isPackageXml(File file) {
		return Preferences.getList(PACKAGE_XML_FILES).contains(file.getAbsolutePath());
	}
}
