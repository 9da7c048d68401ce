/*
 * Finds objects and metadata files whose names match a typed query, across one connection or all
 * connected Salesforce connections, and returns them ranked. search splits the query into terms
 * and runs an object pass and a metadata pass in parallel, each fanning out over connections
 * through the explorer model and loading details when needed. scoreMatch scores each candidate,
 * which becomes a ResourceItem whose numeric sortOrder encodes the score, name length and
 * connection order. All lists are then merged and sorted ascending, so lower values come first.
 */
package com.raldefen.realfire.internal.openresource;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.openresource.model.OpenResourceSettings;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.view.explorer.ExplorerConnectionResolver;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerBase;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenResourceService {

	private static final Logger logger = LoggerFactory
			.getLogger("com.raldefen.realfire.internal.openresource.OpenResourceService2");

	/**
	 * Shared singleton; the constructor is private.
	 */
	public static OpenResourceService instance = new OpenResourceService();

	private OpenResourceService() {
	}

	public List<ResourceItem> search(SalesforceConnection conn, String text,
			OpenResourceSettings settings, IProgressMonitor monitor) {

		// text must not be null. The trimmed lowercase query is kept whole for exact and
		// containing matches, while the space-split terms feed the word-by-word comparison.
		String query = text.trim().toLowerCase();
		List<String> terms = Arrays.asList(query.split(" ")).stream()
				.map(t -> t.trim()).collect(Collectors.toList());

		// A null connection means every connected connection is searched.
		List<SalesforceConnection> conns = conn == null ? ConnectionService.INSTANCE
				.getConnectedConnections() : Dtils.listOf(conn);

		// Both passes and their per-connection parallel streams add to this list at the same time,
		// hence the synchronized wrapper.
		final List<ResourceItem> allResults = Collections.synchronizedList(new ArrayList<>());

		Supplier<Object> t1 = () -> {
			if (settings.isSearchObjects()) {
				conns.parallelStream()
						.map(c -> allResults.addAll(searchObjects(c, query,
								terms, settings, monitor))).collect(Collectors.toList());
			}
			return null;
		};

		Supplier<Object> t2 = () -> {
			// The metadata pass is skipped unless the professional-plus license feature is on.
			if (settings.isSearchMetadata() && LicenseFeatures.INSTANCE.isProfessionalPlus()) {
				conns.parallelStream()
						.map(c -> allResults.addAll(searchMetadata(c, query,
								terms, settings, monitor))).collect(Collectors.toList());
			}
			return null;
		};

		// Collecting forces both suppliers to run and waits for both before the merged list is
		// sorted.
		Dtils.listOf(t1, t2).parallelStream().map(t -> t.get()).collect(Collectors.toList());

		return allResults.stream().filter(t -> t != null)
				.sorted(TypeUtils.compare(t -> t.sortOrder))
				.collect(Collectors.toList());
	}

	private List<ResourceItem> searchObjects(SalesforceConnection c,
			String text, List<String> terms, OpenResourceSettings settings,
			IProgressMonitor monitor) {

		try {
			ExplorerConnection expConn = ExplorerConnectionResolver.INSTANCE
					.resolve(c);

			// Objects are loaded only on first use, first the connection details and then the
			// object list.
			if (expConn.getObjects() == null) {
				expConn.fetchDetails(monitor);
				expConn.getObjects().fetchDetails(monitor);
			}

			// Each connection contributes at most its 100 best-ranked objects.
			return expConn
					.getObjects()
					.getChildren()
					.parallelStream()
					.map(t -> matchObject(c, (SobjectSummary) t.getSource(),
							text, terms)).filter(t -> t != null)
					.sorted(TypeUtils.compare(t -> t.sortOrder)).limit(100)
					.collect(Collectors.toList());
		} catch (Exception e) {
			logger.warn("Error searching for objects " + e.getMessage());
			return Dtils.emptyList();
		}
	}

	private List<ResourceItem> searchMetadata(SalesforceConnection c,
			String text, List<String> terms, OpenResourceSettings settings,
			IProgressMonitor monitor) {

		try {
			ExplorerConnection expConn = ExplorerConnectionResolver.INSTANCE
					.resolve(c);

			if (expConn.getMetadata() == null) {
				expConn.fetchDetails(monitor);
			}
			// Metadata folder details are fetched on every search, and below that each folder's
			// own children, before matching.
			expConn.getMetadata().fetchDetails(monitor);

			List<ResourceItem> allResults = new ArrayList<>();
			if (expConn.getMetadata().getChildren() != null) {
				for (ExplorerBase t : expConn.getMetadata().getChildren()) {
					t.fetchDetails(monitor);
					List<ResourceItem> metaResults = t
							.getChildren()
							.parallelStream()
							.map(m -> matchMetadata(c, m.getSource(), text,
									terms)).collect(Collectors.toList());
					allResults.addAll(metaResults);
				}

				// Per connection, the 100 metadata items with the lowest sortOrder are kept; with
				// no metadata folders the result is empty.
				return allResults.stream().filter(t -> t != null)
						.sorted(TypeUtils.compare(t -> t.sortOrder)).limit(100)
						.collect(Collectors.toList());
			}
		} catch (Exception e) {
			logger.warn("Error searching for metadata " + e.getMessage());
		}

		return Dtils.emptyList();
	}

	private ResourceItem matchMetadata(SalesforceConnection c, Object f,
			String text, List<String> terms) {
		try {
			if (f == null)
				return null;

			// The file's string form is the only candidate value, and it is also used as the
			// item's name and label.
			String lcfileName = f.toString().toLowerCase();
			int match = scoreMatch(text, terms, Dtils.listOf(lcfileName));
			if (match < 0)
				return null;

			ResourceItem item = new ResourceItem(c, OpenResourceType.metadata,
					f.toString(), f.toString());
			// sortOrder is a digit string made of the match score, the label length after "/"
			// padded to three digits, "0", and the connection sort order, with 100 passed as the
			// fallback. For example, score 1, "classes/Foo.cls" and connection order 2 give
			// "100702", which is 100702.
			item.sortOrder = Dtils.parseInt(new StringBuilder().append(match)
					.append(StringUtils.leftPad(String.valueOf(StringUtils.substringAfter(item.getUILabel(), "/")
							.length()), 3, '0')).append("0")
					.append(item.connection.getConfig().getSortOrder())
					.toString(), 100);

			return item;
		} catch (Exception e) {
			// swallow the error and don't include in results
			logger.error("Error searching for metadata " + e.getMessage());
			return null;
		}

	}

	private ResourceItem matchObject(SalesforceConnection c, SobjectSummary obj,
			String text, List<String> terms) {
		try {
			// Both the label and the API name are candidates, so a match on either counts.
			int match = scoreMatch(
					text,
					terms,
					Dtils.listOf(obj.getLabel().toLowerCase(), obj.getName()
							.toLowerCase()));
			if (match < 0)
				return null;

			ResourceItem sobjResItem = new ResourceItem(c,
					OpenResourceType.sobject, obj.getName(), obj.getLabel());

			// Same layout as for metadata, using the API name length. For example, score 0,
			// "Account" and order 3 give "000703", which is 703.
			sobjResItem.sortOrder = Dtils.parseInt(new StringBuilder()
					.append(match).append(StringUtils.leftPad(String.valueOf(sobjResItem.name.length()), 3, '0')).append("0")
					.append(sobjResItem.connection.getConfig().getSortOrder())
					.toString(), 100);

			return sobjResItem;

		} catch (Exception e) {
			// swallow the error and don't include in results
			logger.error("Error searching for objects " + e.getMessage());
			return null;
		}

	}

	/**
	 * Returns 0 when a value equals the whole query ignoring case, and 1 when a value contains it.
	 * Otherwise it returns the Utils.compareByMatch result, raised by one when positive so that 1
	 * becomes 2 and ranks below a containing match; a negative score means no match. For example,
	 * query "acc" against "account" scores 1, and "account" against the label "Account" scores 0.
	 */
	private int scoreMatch(String text, List<String> terms, List<String> vals) {
		int score = -1;

		if (hasExactMatch(text, vals))
			score = 0;
		else if (hasContainingMatch(text, vals))
			score = 1;
		else {
			score = Utils.compareByMatch(terms, vals);
			if (score > 0)
				score++;
		}

		return score;
	}

	private boolean hasExactMatch(String text, List<String> vals) {
		return vals.stream().filter(t -> t.equalsIgnoreCase(text)).findAny()
				.isPresent();
	}

	private boolean hasContainingMatch(String text, List<String> vals) {
		return vals.stream().filter(t -> t.toLowerCase().contains(text.toLowerCase())).findAny()
				.isPresent();
	}

}
