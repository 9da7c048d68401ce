// Stand-in for the maker's Salesforce library (com.raldefen.common.sfdc), written from its callers in this project.
package com.raldefen.common.sfdc.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.namespace.QName;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.sforce.soap.metadata.Metadata;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.parser.XmlInputStream;
import com.sforce.ws.parser.XmlOutputStream;

/**
 * Paths, names, package.xml and zip files of a metadata folder in the metadata API's layout, e.g.
 * classes/Foo.cls, reports/Sales/Deals.report, objects/Account.object (with its fields inside).
 */
public class MetadataUtils {
	public static final String NAMESPACE = "http://soap.sforce.com/2006/04/metadata";
	public static final String API_VERSION = "58.0";
	private static final String META = "-meta.xml";

	/** The type of a file path such as "classes/Foo.cls" or "reports/Sales"; null for an unknown directory. */
	public static MetadataType getMetadataTypeFromFile(String path) {
		String[] parts = path.replace('\\', '/').split("/");
		MetadataType type = SfdcRefData.INSTANCE.getMetadataTypeByFolder(parts[0]);
		if (type != null && type.isFolderedType() && parts.length == 2) {
			return type.getFolderType();
		}
		return type;
	}

	/** The full name a file path stands for, e.g. "Foo" for "classes/Foo.cls" or "aura/Foo/Foo.cmp". */
	public static String getFullNameFromFile(String path) {
		MetadataType type = getMetadataTypeFromFile(path);
		String rest = path.replace('\\', '/');
		rest = rest.substring(rest.indexOf('/') + 1);
		if (type == null || rest.isEmpty()) {
			return null;
		}
		if (rest.endsWith(META)) {
			rest = rest.substring(0, rest.length() - META.length());
		}
		if (type.isBundle()) {
			return rest.split("/")[0];
		}
		String suffix = type.getInfo().getExtn();
		return suffix != null && rest.endsWith("." + suffix) ? rest.substring(0, rest.length() - suffix.length() - 1) : rest;
	}

	/** A file's name without its extension, e.g. "Account" for objects/Account.object. */
	public static String getComponentName(File file) {
		String name = file.getName();
		return name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
	}

	/** The name within its folder or parent, e.g. "Amount__c" for the field "Account.Amount__c". */
	public static String getName(MetadataType type, String fullName) {
		if (type != null && type.isChild()) {
			return fullName.substring(fullName.indexOf('.') + 1);
		}
		return fullName.substring(fullName.lastIndexOf('/') + 1);
	}

	public static String getFileName(MetadataResource resource) {
		return resource.getFileName() != null ? resource.getFileName()
				: getFileName(resource.getType(), resource.getFullName());
	}

	/**
	 * The file that holds a component, e.g. classes/Foo.cls; a child lives in its parent's file, a
	 * bundle or folder is a directory and a settings type's file is named without "Settings".
	 */
	public static String getFileName(MetadataType type, String fullName) {
		if (type.isChild()) {
			return getFileName(type.getParent(), fullName.substring(0, Math.max(0, fullName.indexOf('.'))));
		}
		if (type.isSettingsBased()) {
			String name = type == MetadataType.Settings || !fullName.equals(type.name()) ? fullName
					: fullName.substring(0, fullName.length() - "Settings".length());
			return "settings/" + name + ".settings";
		}
		String suffix = type.getInfo().getExtn();
		return type.getFolder() + "/" + fullName + (suffix == null || type.isFolderType() ? "" : "." + suffix);
	}

	public static boolean isOrgLocal(String orgNamespace, String namespace) {
		return namespace == null || namespace.isBlank() || namespace.equalsIgnoreCase(orgNamespace);
	}

	/** The files of that type in a metadata folder, e.g. every objects/*.object. */
	public static List<File> listFiles(File dir, MetadataType type) {
		String suffix = "." + type.getInfo().getExtn();
		File[] files = new File(dir, type.getFolder()).listFiles(f -> f.isFile() && f.getName().endsWith(suffix));
		return files == null ? new ArrayList<>() : List.of(files);
	}

	public static void copyMetadataFile(String srcDir, String tgtDir, String relPath) {
		try {
			Path tgt = Path.of(tgtDir, relPath);
			Files.createDirectories(tgt.getParent());
			Files.copy(Path.of(srcDir, relPath), tgt, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new SystemException("Exception while copying metadata file " + relPath, e);
		}
	}

	public static <T> T readFile(File file, Class<T> type) {
		try (InputStream in = Files.newInputStream(file.toPath())) {
			return read(in, type);
		} catch (IOException e) {
			throw new SystemException("Exception while reading metadata file " + file, e);
		}
	}

	public static <T> T readMetadata(String xml, Class<T> type) {
		return read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), type);
	}

	private static <T> T read(InputStream in, Class<T> type) {
		try {
			XmlInputStream xin = new XmlInputStream();
			xin.setInput(in, "UTF-8");
			T obj = type.getDeclaredConstructor().newInstance();
			((XMLizable) obj).load(xin, new TypeMapper());
			return obj;
		} catch (Exception e) {
			throw new SystemException("Exception while parsing " + type.getSimpleName() + " xml: " + e.getMessage(), e);
		}
	}

	/** Writes a component as the metadata API's file format, its type's name being the root element. */
	public static void writeFile(File file, Metadata metadata) {
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream os = Files.newOutputStream(file.toPath())) {
			XmlOutputStream out = new XmlOutputStream(os, "    ");
			out.setPrefix("", NAMESPACE);
			out.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			out.startDocument();
			metadata.write(new QName(NAMESPACE, metadata.getClass().getSimpleName()), out, new TypeMapper());
			out.endDocument();
			out.close();
		} catch (IOException e) {
			throw new SystemException("Exception while writing metadata file " + file, e);
		}
	}

	public static String createPackageXmlString(Map<MetadataType, List<String>> members) {
		return createPackageXmlString(members, API_VERSION);
	}

	/** A package.xml listing the members by type; folders are listed under the type they hold. */
	public static String createPackageXmlString(Map<MetadataType, ? extends Collection<String>> members, String version) {
		Map<String, Set<String>> byName = new TreeMap<>();
		members.forEach((type, names) -> byName
				.computeIfAbsent((type.isFolderType() ? type.getFolderedType() : type).name(), k -> new TreeSet<>())
				.addAll(names));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Package xmlns=\"")
				.append(NAMESPACE).append("\">\n");
		byName.forEach((name, names) -> {
			sb.append("    <types>\n");
			names.forEach(m -> sb.append("        <members>").append(escape(m)).append("</members>\n"));
			sb.append("        <name>").append(name).append("</name>\n    </types>\n");
		});
		return sb.append("    <version>").append(version).append("</version>\n</Package>\n").toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static Map<MetadataType, List<String>> groupByType(List<MetadataResource> resources) {
		Map<MetadataType, List<String>> map = new TreeMap<>();
		resources.forEach(r -> map.computeIfAbsent(r.getType(), k -> new ArrayList<>()).add(r.getFullName()));
		return map;
	}

	/** Writes package.xml listing the components into a folder and returns it. */
	public static File createPackageFile(File dir, List<MetadataResource> components) {
		return writePackageFile(new File(dir, "package.xml"), components);
	}

	/** Writes destructiveChangesPre.xml, the components deleted before a deployment, into a folder. */
	public static File createPreDeletePackageFile(File dir, List<MetadataResource> components) {
		return writePackageFile(new File(dir, "destructiveChangesPre.xml"), components);
	}

	/** Writes destructiveChangesPost.xml, the components deleted after a deployment, into a folder. */
	public static File createPostDeletePackageFile(File dir, List<MetadataResource> components) {
		return writePackageFile(new File(dir, "destructiveChangesPost.xml"), components);
	}

	private static File writePackageFile(File file, List<MetadataResource> components) {
		file.getParentFile().mkdirs();
		try {
			Files.writeString(file.toPath(), createPackageXmlString(groupByType(components), API_VERSION));
		} catch (IOException e) {
			throw new SystemException("Exception while writing " + file, e);
		}
		return file;
	}

	/** A zip of everything in the folder, paths relative to it, as the deploy call takes it. */
	public static byte[] createPackageZipBytes(File dir) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> paths = Files.walk(dir.toPath())) {
			for (Path p : paths.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
				zip.putNextEntry(new ZipEntry(dir.toPath().relativize(p).toString().replace('\\', '/')));
				Files.copy(p, zip);
				zip.closeEntry();
			}
		} catch (IOException e) {
			throw new SystemException("Exception while zipping " + dir, e);
		}
		return bytes.toByteArray();
	}

	/** The list requests that cover the components: per type, and per folder for foldered types. */
	public static List<MetadataListReq> createMetadataListReqFromComponents(List<MetadataResource> components) {
		Set<MetadataListReq> reqs = new LinkedHashSet<>();
		components.forEach(c -> reqs.add(new MetadataListReq(c.getType(), c.getType().isFolderedType() ? c.getParent() : null)));
		return new ArrayList<>(reqs);
	}
}
