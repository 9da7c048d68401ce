/*
 * Builds a parent-child tree of records by running an Apex template against the object's
 * connection and parsing the debug log it produces. Each log line naming a parentId and an id
 * becomes a node. A SOQL query then fetches id and name for the collected ids, so the nodes get
 * their records. The template is read from the classpath once and shared by all instances.
 */
package com.raldefen.realfire.internal.view.hierarchy;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.ExecuteApexResponse;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.NullProgressMonitor;

public class HierarchyBuilder {

	private boolean debugEnabled = false;
	/**
	 * Matches lines such as DEBUG|... parentId=A1, id=B2, capturing A1 as group 1 and B2 as group
	 * 2; an empty parentId marks the root.
	 */
	private Pattern logPattern = Pattern.compile(".*DEBUG\\|.*parentId=(.*), id=(.*)", Pattern.CASE_INSENSITIVE);
	private static String templateCache = null;
	private SobjectDetails sobject = null;

	public HierarchyBuilder(SobjectDetails sobject) {
		this.sobject = sobject;
	}

	public HierarchyNode buildHierarchy(String parentField, String id) {

		String apex = loadApexTemplate();

		// Placeholders are replaced as plain text, so the template receives the object name, field
		// and id verbatim.
		apex = StringUtils.replace(apex, "${Object}", sobject.getName());
		apex = StringUtils.replace(apex, "${ParentField}", parentField);
		apex = StringUtils.replace(apex, "${Id}", id);

		if (debugEnabled) {
			System.out.println("Apex being sent " + apex);
		}

		SalesforceConnection scon = sobject.getConnection();
		ExecuteApexResponse resp = scon.executeApexWithDefaults(apex);

		HierarchyNode root = null;
		Map<String, HierarchyNode> nodes = new HashMap<String, HierarchyNode>();
		Map<String, String> ids = new HashMap<String, String>();

		if (debugEnabled) {
			System.out.println(resp.getLogText());
		}

		for (String line : (resp.getLogText() != null ? resp.getLogText().split("\\n") : new String[0])) {
			Matcher m = logPattern.matcher(line);
			if (m.matches()) {
				String parentId = m.group(1);
				if (StringUtils.isEmpty(parentId)) {
					parentId = null;
				}
				String recId = m.group(2);
				HierarchyNode node = new HierarchyNode(recId, parentId);
				nodes.put(recId, node);
				// A node whose parent is absent or equal to itself is the root. Otherwise its
				// parent must already have been logged, since it is fetched from nodes to attach
				// the child.
				if (parentId == null || recId.equalsIgnoreCase(parentId)) {
					root = node;
					ids.put(recId, recId);
				} else {
					ids.put(parentId, parentId);
					HierarchyNode pnode = nodes.get(parentId);
					pnode.addChild(node);
					node.setParent(pnode);
				}
			}
		}

		if (root == null) {
			throw new SystemException("Root cannot be identified! ");
		}

		// A lone node needs no names, so the query is skipped and the root is returned without a
		// record.
		if (nodes.keySet().size() <= 1) {
			return root;
		}

		// ids holds the root and every id that was some node's parent, so this returns the
		// children of those nodes plus the root; records without a matching node are ignored.
		String soql = "select id, name from " + sobject.getName() + " where " + parentField + " in ('"
				+ StringUtils.join(ids.keySet(), "', '") + "') or id = '" + root.getId() + "'";

		SoqlQueryState state = new SoqlQueryState();
		state.setSoql(soql);
		scon.executeSoql(state, new NullProgressMonitor());

		while (!state.isDone()) {
			scon.fetchNextBatch(state, 10 * 1000, 1, new NullProgressMonitor());
		}

		state.getRecords().forEach(p -> {
			HierarchyNode node = nodes.get(p.getId());
			if (node != null) {
				node.setRecord(p);
			}
		});
		return root;
	}

	public String loadApexTemplate() {
		if (templateCache == null) {

			InputStream is = getClass().getClassLoader()
					.getResourceAsStream("com/raldefen/realfire/internal/view/recordhierarchy/hierarchy-builder.apex");
			try {
				templateCache = IOUtils.toString(is, StandardCharsets.UTF_8);
				is.close();
			} catch (Throwable t) {
				throw new SystemException(t.getMessage(), t);
			}
		}
		return templateCache;
	}
}
