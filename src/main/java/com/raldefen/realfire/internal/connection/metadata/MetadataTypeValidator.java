/*
 * Compares the metadata type descriptions reported for a connection with the reference data in
 * SfdcRefData and with the MetadataType enum, and gathers every mismatch into one message.
 * validate is the entry point: it initializes the reference data, returns early for a connection
 * it has already handled, runs the registry check, and then walks each reported type and its
 * children. Every issue passes through logIssue, which logs it and appends it to the shared
 * message. If the message is non-blank at the end, it is posted once through RestClient to the
 * send-mail URL.
 */
package com.raldefen.realfire.internal.connection.metadata;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.common.sfdc.model.MetadataTypeInfo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.restclient.RestClient;
import com.raldefen.realfire.internal.restclient.UrlConstants;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataTypeValidator {
	
	private static final Logger log = LoggerFactory.getLogger(MetadataTypeValidator.class);
	
	/**
	 * Ids of connections this instance has already validated. Lookup is a linear list scan, so its
	 * cost grows with the number of connections seen.
	 */
	private List<String> validatedConnectionIds = new ArrayList<>();
	
	public void validate(SalesforceConnection conn, List<MetadataTypeInfo> types, List<MetadataTypeInfo> folderTypes) {

		// Runs before the early return, so initialization is requested on every call, including
		// repeat calls for a known connection.
		SfdcRefData.INSTANCE.init();
		
		if (validatedConnectionIds.contains(conn.getId())) {
			return;
		}
		
		// The id is recorded before any check runs, so a connection whose checks throw is still
		// skipped on later calls.
		validatedConnectionIds.add(conn.getId());
				
		StringBuilder message = new StringBuilder();
		// Registry issues do not depend on the connection's types, and they come first in the
		// message.
		checkTypeRegistry(message);

		for (MetadataTypeInfo t : types) {
			// A type missing from the reference data is reported, and its field checks and its
			// children are skipped.
			MetadataTypeInfo reff = SfdcRefData.INSTANCE.getMetadataType(t.getName());
			if (reff == null) {
				logIssue(message, "*** Metadata type not registered: " + t);
				continue;
			}
			
			// Folder, in-folder flag and meta-XML flag are compared independently, so one type can
			// add several issues.
			if (! reff.getFolder().equals(t.getFolder())) {
				logIssue(message, "*** Metadata type info wrong: " + "Org Info: " + t.getName() + ".getRootFolder " + t.getFolder() + " vs Ref Info: " + reff.getFolder());				
			}
			
			if (reff.isInFolders() != t.isInFolders()) {
				logIssue(message, "*** Metadata type info wrong: " + "Org Info: " + t.getName() + ".isInFolders " + t.isInFolders() + " vs Ref Info: " + reff.isInFolders());				
			}

			if (reff.isHasMetaXml() != t.isHasMetaXml()) {
				logIssue(message, "*** Metadata type info wrong: " + "Org Info: " + t.getName() + ".isHasMetaXml " + t.isHasMetaXml() + " vs Ref Info: " + reff.isHasMetaXml());				
			}

			// The extension is compared only when the org reports one; a null org extension never
			// produces an issue.
			if (t.getExtn() != null && Dtils.isUpdated(reff.getExtn(), t.getExtn())) {			
				logIssue(message, "*** Metadata type info wrong: " + "Org Info: " + t.getName() + ".getExtn " + t.getExtn() + " vs Ref Info: " + reff.getExtn());
			}
			
			for(MetadataTypeInfo i : t.getChildren()) {
				// reff is reused for each child, so after this loop it no longer refers to the
				// parent type.
				reff = SfdcRefData.INSTANCE.getMetadataType(i.getName());
				
				if (reff == null) {
					logIssue(message, "*** Metadata type not registered: " + i);
					continue;
				}
				
				if (! reff.getParentName().equals(i.getParentName())) {
					logIssue(message, "*** Metadata type info wrong: " + i.getName() + ".getParentName " + i.getFolder() + " vs " + reff.getFolder());				
				}				
			}
		}

		// Mail is sent only when at least one issue was appended; the body holds the accumulated
		// text.
		if (Dtils.isNotBlank(message.toString())) {
			RestClient.instance.postObjectAs(UrlConstants.INSTANCE.getSendMailUrl(), Dtils.mapOf("to", "support@vendor.example", "subject", "Missing/Wrong Metadata Type Info", "body", message.toString()), null);
		}
	}

	/**
	 * Checks both directions between the reference data and the enum. Reference entries whose
	 * folder is "settings" are exempt from the enum check, but every enum constant must have a
	 * reference entry.
	 */
	private void checkTypeRegistry(StringBuilder message) {
		SfdcRefData.INSTANCE.getMetadataTypeInfos().forEach(t -> {
			if ("settings".equals(t.getFolder())) {
				// This return leaves only the lambda, so it skips the current entry the way
				// continue would.
				return;
			}
			
			if (! MetadataType.isValid(t.getName())) {
				logIssue(message, "Type " + t.getName() + " not in types enum");
			}
		});
		
		for (MetadataType t : MetadataType.values()) {
			if (SfdcRefData.INSTANCE.getMetadataType(t.name()) == null) {
				logIssue(message, "Type " + t.name() + " not in ref data");
			}
		}
	}

	private void logIssue(StringBuilder message, String msg) {
		log.warn(msg);
		// An HTML line break separates issues, so the mail body shows one issue per line.
		message.append(msg).append("<br/>");
	}
}
