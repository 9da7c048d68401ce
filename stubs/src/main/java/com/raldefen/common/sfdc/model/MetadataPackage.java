// Stand-in for the maker's Salesforce library (com.raldefen.common.sfdc), written from its callers in this project.
package com.raldefen.common.sfdc.model;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.sforce.soap.metadata.Metadata;

/**
 * A deployment or retrieve being put together: the members of its package.xml, the members to
 * delete (destructiveChanges.xml) and, in a temporary folder, the files to deploy.
 */
public class MetadataPackage {
	private final String version;
	private final Map<MetadataType, Set<String>> members = new TreeMap<>();
	private final Map<MetadataType, Set<String>> deletes = new TreeMap<>();
	private final Map<String, List<Metadata>> children = new TreeMap<>();
	private File dir;

	public MetadataPackage() {
		this(MetadataUtils.API_VERSION);
	}

	public MetadataPackage(String version) {
		this.version = version;
	}

	public MetadataPackage add(MetadataType type, String member) {
		members.computeIfAbsent(type, k -> new TreeSet<>()).add(member);
		return this;
	}

	public MetadataPackage add(MetadataType type, Collection<String> names) {
		names.forEach(n -> add(type, n));
		return this;
	}

	public MetadataPackage add(Map<MetadataType, List<String>> map) {
		map.forEach(this::add);
		return this;
	}

	public MetadataPackage add(List<MetadataResource> resources) {
		resources.forEach(r -> add(r.getType(), r.getFullName()));
		return this;
	}

	/** Lists the component and writes its file. */
	public MetadataPackage add(MetadataType type, Metadata metadata) {
		add(type, metadata.getFullName());
		return save(type, metadata);
	}

	/** Writes the component's file without listing it, e.g. an object file that carries listed children. */
	public MetadataPackage save(MetadataType type, Metadata metadata) {
		return save(type, MetadataUtils.getFileName(type, metadata.getFullName()), metadata);
	}

	public MetadataPackage save(MetadataType type, String fileName, Metadata metadata) {
		if (type.isChild())
			return saveChild(type, fileName, metadata);
		MetadataUtils.writeFile(new File(getDir(), fileName), metadata);
		return this;
	}

	/**
	 * A child, e.g. the CustomField "Account.Score__c", goes into its parent's file (a CustomObject
	 * "Account") with the children saved there before it, each under its own name ("Score__c").
	 */
	private MetadataPackage saveChild(MetadataType type, String fileName, Metadata metadata) {
		List<Metadata> siblings = children.computeIfAbsent(fileName, k -> new ArrayList<>());
		siblings.add(metadata);
		List<String> names = new ArrayList<>();
		try {
			Metadata parent = Class.forName(Metadata.class.getPackageName() + "." + type.getParent().name())
					.asSubclass(Metadata.class).getDeclaredConstructor().newInstance();
			parent.setFullName(metadata.getFullName().substring(0, Math.max(0, metadata.getFullName().indexOf('.'))));
			Object array = Array.newInstance(metadata.getClass(), siblings.size());
			for (int i = 0; i < siblings.size(); i++) {
				Array.set(array, i, siblings.get(i));
				names.add(siblings.get(i).getFullName());
				siblings.get(i).setFullName(names.get(i).substring(names.get(i).indexOf('.') + 1));
			}
			for (Method m : parent.getClass().getMethods())
				if (m.getName().startsWith("set") && Arrays.equals(m.getParameterTypes(), new Class<?>[] { array.getClass() }))
					m.invoke(parent, array);
			MetadataUtils.writeFile(new File(getDir(), fileName), parent);
		} catch (ReflectiveOperationException e) {
			throw new SystemException("Exception while writing " + metadata.getFullName() + " into its parent's file", e);
		} finally {
			for (int i = 0; i < names.size(); i++)
				siblings.get(i).setFullName(names.get(i));
		}
		return this;
	}

	public MetadataPackage delete(MetadataType type, String member) {
		deletes.computeIfAbsent(type, k -> new TreeSet<>()).add(member);
		return this;
	}

	public String createPackageXml() {
		return MetadataUtils.createPackageXmlString(members, version);
	}

	/** Writes package.xml (and destructiveChanges.xml when anything is deleted) and zips the folder. */
	public byte[] createPackageZipBytes() {
		try {
			Files.writeString(new File(getDir(), "package.xml").toPath(), createPackageXml());
			if (!deletes.isEmpty()) {
				Files.writeString(new File(getDir(), "destructiveChanges.xml").toPath(),
						MetadataUtils.createPackageXmlString(deletes, version));
			}
		} catch (IOException e) {
			throw new SystemException("Exception while writing the package files", e);
		}
		return MetadataUtils.createPackageZipBytes(getDir());
	}

	/** The temporary folder of the package's files, made on first use. */
	public File getDir() {
		if (dir == null) {
			try {
				dir = Files.createTempDirectory("metadata-package").toFile();
			} catch (IOException e) {
				throw new SystemException("Exception while creating a package folder", e);
			}
		}
		return dir;
	}
}
