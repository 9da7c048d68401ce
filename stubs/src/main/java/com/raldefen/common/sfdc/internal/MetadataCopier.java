// Stand-in for the maker's Salesforce library (com.raldefen.common.sfdc), written from its callers in this project.
package com.raldefen.common.sfdc.internal;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.sfdc.model.DeployTransformation;
import com.raldefen.common.sfdc.model.MetadataComponentContent;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;

/**
 * Reads and copies components between metadata folders. A child component (a field, a list view,
 * a label...) is the element of its parent's file whose fullName is the child's name.
 */
public class MetadataCopier {

	/** The component's files as items named by path, or null when its file is missing. */
	public MetadataComponentContent readMetadataComponent(File metadataDir, MetadataResource resource) {
		MetadataType type = resource.getType();
		File main = new File(metadataDir, MetadataUtils.getFileName(type, resource.getFullName()));
		if (type.isChild()) {
			Element e = main.isFile() ? findChild(parse(main), type, MetadataUtils.getName(type, resource.getFullName())) : null;
			return e == null ? null : new MetadataComponentContent().add(resource.getFullName(), toXml(e));
		}
		List<String> files = componentFiles(metadataDir, resource);
		if (files.isEmpty()) {
			return null;
		}
		MetadataComponentContent content = new MetadataComponentContent();
		for (String f : files) {
			content.add(f, readContent(new File(metadataDir, f)));
		}
		return content;
	}

	/**
	 * Copies the components' files. Children whose parent is not copied too go into a parent file
	 * that holds only them, so that only they are deployed.
	 */
	public void copyMetadataComponents(File srcDir, File tgtDir, List<MetadataResource> components) {
		Map<String, List<MetadataResource>> children = new LinkedHashMap<>();
		Set<String> copied = components.stream().filter(c -> !c.getType().isChild())
				.map(c -> MetadataUtils.getFileName(c.getType(), c.getFullName())).collect(Collectors.toSet());
		for (MetadataResource c : components) {
			if (c.getType().isChild()) {
				String parentFile = MetadataUtils.getFileName(c.getType(), c.getFullName());
				if (!copied.contains(parentFile)) {
					children.computeIfAbsent(parentFile, k -> new ArrayList<>()).add(c);
				}
			} else {
				componentFiles(srcDir, c).forEach(f -> MetadataUtils.copyMetadataFile(srcDir.getPath(), tgtDir.getPath(), f));
			}
		}
		children.forEach((parentFile, list) -> {
			File src = new File(srcDir, parentFile);
			if (!src.isFile()) {
				return;
			}
			Document doc = parse(src);
			Element root = doc.getDocumentElement();
			for (Node n = root.getFirstChild(), next; n != null; n = next) {
				next = n.getNextSibling();
				Node node = n;
				if (!(node instanceof Element) || list.stream().noneMatch(c -> isChild((Element) node, c))) {
					root.removeChild(n);
				}
			}
			write(doc, new File(tgtDir, parentFile));
		});
	}

	/** Applies the transformations to a folder that holds package.xml and the files to deploy. */
	public void applyTransformations(File dir, List<DeployTransformation> transformations) {
		if (transformations.contains(DeployTransformation.profilespermsets_only)) {
			File pkgFile = new File(dir, "package.xml");
			Document doc = parse(pkgFile);
			Element root = doc.getDocumentElement();
			for (Element types : elements(root, "types")) {
				String name = elements(types, "name").isEmpty() ? "" : elements(types, "name").get(0).getTextContent().trim();
				if (!name.equals("Profile") && !name.equals("PermissionSet")) {
					root.removeChild(types);
				}
			}
			write(doc, pkgFile);
			File[] dirs = dir.listFiles(File::isDirectory);
			for (File d : dirs == null ? new File[0] : dirs) {
				if (!d.getName().equals(MetadataType.Profile.getFolder()) && !d.getName().equals(MetadataType.PermissionSet.getFolder())) {
					FileUtils.deleteQuietly(d);
				}
			}
		}
	}

	/** Paths, relative to the folder, of the files of a component that is not a child: its file, -meta.xml or bundle. */
	private List<String> componentFiles(File dir, MetadataResource resource) {
		String fileName = MetadataUtils.getFileName(resource.getType(), resource.getFullName());
		File main = new File(dir, fileName);
		List<String> files = new ArrayList<>();
		if (resource.getType().isBundle()) {
			try (Stream<Path> paths = main.isDirectory() ? Files.walk(main.toPath()) : Stream.empty()) {
				paths.filter(Files::isRegularFile).sorted()
						.forEach(p -> files.add(dir.toPath().relativize(p).toString().replace('\\', '/')));
			} catch (IOException e) {
				throw new SystemException("Exception while listing bundle " + fileName, e);
			}
			return files;
		}
		if (main.isFile()) {
			files.add(fileName);
		}
		if (new File(dir, fileName + "-meta.xml").isFile()) {
			files.add(fileName + "-meta.xml");
		}
		return files;
	}

	private static Object readContent(File file) {
		try {
			byte[] bytes = Files.readAllBytes(file.toPath());
			try {
				return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
			} catch (CharacterCodingException e) {
				return bytes;
			}
		} catch (IOException e) {
			throw new SystemException("Exception while reading " + file, e);
		}
	}

	private static boolean isChild(Element e, MetadataResource child) {
		return e.getTagName().equals(child.getType().getInfo().getXmlTag())
				&& MetadataUtils.getName(child.getType(), child.getFullName()).equals(fullNameOf(e));
	}

	static Element findChild(Document doc, MetadataType type, String name) {
		for (Element e : elements(doc.getDocumentElement(), type.getInfo().getXmlTag())) {
			if (name.equals(fullNameOf(e))) {
				return e;
			}
		}
		return null;
	}

	static String fullNameOf(Element e) {
		List<Element> names = elements(e, "fullName");
		return names.isEmpty() ? null : names.get(0).getTextContent().trim();
	}

	static List<Element> elements(Element parent, String tag) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
				list.add((Element) n);
			}
		}
		return list;
	}

	static Document parse(File file) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			return f.newDocumentBuilder().parse(file);
		} catch (Exception e) {
			throw new SystemException("Exception while parsing " + file + ": " + e.getMessage(), e);
		}
	}

	private static String toXml(Node node) {
		StringWriter sw = new StringWriter();
		try {
			var t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.transform(new DOMSource(node), new StreamResult(sw));
		} catch (Exception e) {
			throw new SystemException("Exception while writing xml", e);
		}
		return sw.toString();
	}

	private static void write(Document doc, File file) {
		file.getParentFile().mkdirs();
		try {
			Files.writeString(file.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + toXml(doc));
		} catch (IOException e) {
			throw new SystemException("Exception while writing " + file, e);
		}
	}
}
