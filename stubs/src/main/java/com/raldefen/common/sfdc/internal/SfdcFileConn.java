// Stand-in for the maker's Salesforce library (com.raldefen.common.sfdc), written from its callers in this project.
package com.raldefen.common.sfdc.internal;

import java.io.File;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

import com.raldefen.common.sfdc.SfdcConn;
import com.raldefen.common.sfdc.model.MetadataComponentContent;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataListResult;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;

/**
 * A folder of metadata files used as a source of components, e.g. a project checked out from git.
 * Components are found from the files; their last modified date is the file's.
 */
public class SfdcFileConn implements SfdcConn {
	private final String name;
	private final File dir;

	public SfdcFileConn(String name, File dir) {
		this.name = name;
		this.dir = dir;
	}

	public File getDir() {
		return dir;
	}

	@Override
	public String getId() {
		return name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getExtendedName() {
		return name + " [" + dir.getAbsolutePath() + "]";
	}

	@Override
	public String getOrgNamespace() {
		return null;
	}

	@Override
	public MetadataListResult getMetadataList(List<MetadataListReq> reqs, boolean refresh) {
		MetadataListResult result = new MetadataListResult();
		reqs.stream().distinct().forEach(r -> result.addAll(list(r.getType(), r.getFolder())));
		result.setConnection(this);
		return result;
	}

	private List<MetadataResource> list(MetadataType type, String folder) {
		List<MetadataResource> list = new ArrayList<>();
		if (type.getFolder() == null || type.isDeprecated()) {
			return list;
		}
		File typeDir = new File(dir, type.getFolder());
		if (type.isChild()) {
			MetadataType parentType = type.getParent();
			for (File f : MetadataUtils.listFiles(dir, parentType)) {
				String parent = MetadataUtils.getComponentName(f);
				for (Element e : MetadataCopier.elements(MetadataCopier.parse(f).getDocumentElement(), type.getInfo().getXmlTag())) {
					list.add(resource(type, parent + "." + MetadataCopier.fullNameOf(e), f));
				}
			}
		} else if (type.isFolderType() || type.isBundle()) {
			files(typeDir).stream().filter(File::isDirectory).forEach(d -> list.add(resource(type, d.getName(), d)));
		} else if (type.isFolderedType()) {
			for (File d : files(typeDir)) {
				if (d.isDirectory() && (folder == null || folder.equals(d.getName()))) {
					files(d).stream().filter(f -> f.isFile() && !f.getName().endsWith("-meta.xml"))
							.forEach(f -> list.add(resource(type, MetadataUtils.getFullNameFromFile(type.getFolder() + "/" + d.getName() + "/" + f.getName()), f)));
				}
			}
		} else {
			String suffix = "." + type.getInfo().getExtn();
			files(typeDir).stream().filter(f -> f.isFile() && f.getName().endsWith(suffix))
					.map(f -> MetadataUtils.getFullNameFromFile(type.getFolder() + "/" + f.getName()))
					.filter(n -> !type.isSettingsBased() || type == MetadataType.Settings || (n + "Settings").equals(type.name()))
					.forEach(n -> list.add(resource(type, n, new File(dir, MetadataUtils.getFileName(type, n)))));
		}
		return list;
	}

	private static List<File> files(File dir) {
		File[] files = dir.listFiles();
		return files == null ? new ArrayList<>() : Arrays.asList(files);
	}

	private static MetadataResource resource(MetadataType type, String fullName, File file) {
		return new MetadataResource(type, fullName)
				.setLastModifiedDate(ZonedDateTime.ofInstant(Instant.ofEpochMilli(file.lastModified()), ZoneOffset.UTC));
	}

	@Override
	public MetadataResource getMetadataComponent(MetadataType type, String fullName) {
		String folder = type.isFolderedType() && fullName.contains("/") ? fullName.substring(0, fullName.lastIndexOf('/')) : null;
		return list(type, folder).stream().filter(r -> r.getFullName().equalsIgnoreCase(fullName)).findFirst().orElse(null);
	}

	@Override
	public File getMetadataFile(String file) {
		return new File(dir, file);
	}

	@Override
	public MetadataComponentContent getMetadataContent(MetadataResource resource, boolean download) {
		return new MetadataCopier().readMetadataComponent(dir, resource);
	}
}
