/*
 * Checks the metadata type descriptions reported by an org against the shared reference data and
 * the MetadataType enum, at most once per connection id for each validator instance. validate
 * first initialises the reference data and records the id. It then collects every mismatch into
 * one StringBuilder through appendProblem, which also logs each one. If anything was found, it
 * posts a single alert through the REST client.
 */
package com.raldefen.realfire.internal.connection.metadata;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.common.sfdc.model.MetadataTypeInfo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.restclient.RestClientConfig;
import com.raldefen.realfire.internal.restclient.RestClientService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataTypeValidator {
	private static final Logger log = LoggerFactory.getLogger(MetadataTypeValidator.class);

	/**
	 * Ids of connections already validated. An id is added before any checks run, so a later call
	 * for the same id returns at once, even if the first call found problems.
	 */
	private List<String> processedIds = new ArrayList<String>();

	public void validate(SalesforceConnection conn, List<MetadataTypeInfo> oTypes, List<MetadataTypeInfo> checkedOTypes) {
		// This runs before the duplicate check, so the reference data is initialised on every
		// call.
		SfdcRefData.INSTANCE.init();
		if (processedIds.contains(conn.getId())) {
			return;
		}

		processedIds.add(conn.getId());

		StringBuilder problems = new StringBuilder();

		checkRegisteredTypes(problems);

		for (MetadataTypeInfo oti : oTypes) {
			MetadataTypeInfo rti = SfdcRefData.INSTANCE.getMetadataType(oti.getName());
			if (rti == null) {
				appendProblem(problems, "*** Metadata type not registered: " + oti);
				continue;
			}

			// Folder, folder flag and meta-xml flag are compared in both directions, with the
			// reference values taken as expected.
			if (!rti.getFolder().equals(oti.getFolder())) {
				appendProblem(problems, "*** Metadata type info wrong: Org Info: " + oti.getName() + ".getRootFolder " + oti.getFolder()
						+ " vs Ref Info: " + rti.getFolder());
			}

			if (rti.isInFolders() != oti.isInFolders()) {
				appendProblem(problems, "*** Metadata type info wrong: Org Info: " + oti.getName() + ".isInFolders " + oti.isInFolders()
						+ " vs Ref Info: " + rti.isInFolders());
			}

			if (rti.isHasMetaXml() != oti.isHasMetaXml()) {
				appendProblem(problems, "*** Metadata type info wrong: Org Info: " + oti.getName() + ".isHasMetaXml " + oti.isHasMetaXml()
						+ " vs Ref Info: " + rti.isHasMetaXml());
			}

			// The extension is compared only when the org reports one, so a null org extension
			// never counts as a mismatch.
			if (oti.getExtn() != null && Dtils.isUpdated(rti.getExtn(), oti.getExtn())) {
				appendProblem(problems, "*** Metadata type info wrong: Org Info: " + oti.getName() + ".getExtn " + oti.getExtn() + " vs Ref Info: "
						+ rti.getExtn());
			}

			// Each child type is looked up by its own name, and only its parent name is compared.
			for (MetadataTypeInfo coti : (List<MetadataTypeInfo>) (List) oti.getChildren()) {
				MetadataTypeInfo crti = SfdcRefData.INSTANCE.getMetadataType(coti.getName());

				if (crti == null) {
					appendProblem(problems, "*** Metadata type not registered: " + coti);
					continue;
				}

				if (!crti.getParentName().equals(coti.getParentName())) {
					appendProblem(problems, "*** Metadata type info wrong: " + coti.getName() + ".getParentName " + coti.getParentName() + " vs "
							+ crti.getParentName());
				}

			}

		}

		// The alert is sent only when at least one problem was appended; its body is the problem
		// lines, each ending in <br/>.
		if (Dtils.isNotBlank(problems.toString())) {
			RestClientService.INSTANCE.post(RestClientConfig.INSTANCE.getAlertUrl(),
					(Object) Dtils.mapOf("to", "alerts@vendor.example", "subject", "Missing/Wrong Metadata Type Info", "body", problems.toString()),
					(Class) null);
		}
	}

	private void checkRegisteredTypes(StringBuilder problems) {
		SfdcRefData.INSTANCE.getMetadataTypeInfos().forEach(mt -> {
			// Types in the "settings" folder are skipped only in this direction; the enum loop
			// below still checks every constant.
			if ("settings".equals(mt.getFolder())) {
				return;
			}

			if (!MetadataType.isValid(mt.getName())) {
				appendProblem(problems, "Type " + mt.getName() + " not in types enum");
			}
		});

		for (MetadataType type : MetadataType.values()) {
			if (SfdcRefData.INSTANCE.getMetadataType(type.name()) == null) {
				appendProblem(problems, "Type " + type.name() + " not in ref data");
			}
		}
	}

	private void appendProblem(StringBuilder problems, String msg) {
		log.warn(msg);
		problems.append(msg).append("<br/>");
	}
}
