/*
 * Maps tree and list elements of many model types to the text shown for them, through a chain of
 * instanceof checks tried in order. The first match wins, so a type that is also a subtype of a
 * later one must be checked before it. Fixed labels cover grouping nodes, and
 * PendingUpdateAdapter, the placeholder for Eclipse's deferred tree content, reads as Loading.
 */
package com.raldefen.realfire.internal.ui;

import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.debuglogs.model.DebugLog;
import com.raldefen.realfire.internal.fieldgroup.model.FieldGroup;
import com.raldefen.realfire.internal.model.ChildRelationship;
import com.raldefen.realfire.internal.model.ParentField;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerFavorites;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadata;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataBase;
import com.raldefen.realfire.ui.model.Component;
import com.raldefen.realfire.ui.model.ObjectChildren;
import com.raldefen.realfire.ui.model.ObjectFieldGroups;
import com.raldefen.realfire.ui.model.ObjectFields;
import com.raldefen.realfire.ui.model.ObjectParents;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.ui.progress.PendingUpdateAdapter;

public class LabelProvider2 {

	/**
	 * Single shared instance; the class keeps no state.
	 */
	public static final LabelProvider2 instance = new LabelProvider2();
	
	public String getDisplayText(Object element) {
		if (element instanceof SalesforceConnection) {
			return ((SalesforceConnection)element).getName();
		}
		if (element instanceof ExplorerFavorites) {
			return "Favorites";
		} 
		if (element instanceof ExplorerMetadata) {
			return "Metadata";
		}
		if (element instanceof ExplorerMetadataBase) {
			return ((ExplorerMetadataBase)element).getName();
		}

		if (element instanceof FieldGroup) {
			return ((FieldGroup)element).getName();
		}
		if (element instanceof Dataload) {
			return ((Dataload)element).getName();
		}
		if (element instanceof DataloadRun) {
			// Runs are named by their start time, formatted by Utils.formatDatetimePreference.
			return Utils.formatDatetimePreference(((DataloadRun)element).getStarted_at());
		}
		if (element instanceof DebugLog) {
			// Checked before the Component branch, so a debug log shows its id rather than the
			// label that branch would use.
			return ((Component)element).getId();
		}
		if (element instanceof Component) {
			String ret = ((Component)element).getLabel();
			// Falls back to the full name when the label is null or empty, since
			// StringUtils.isEmpty treats both the same.
			if (StringUtils.isEmpty(ret)) ret = ((Component)element).getFullName();
			return ret;
		}
		if (element instanceof ObjectFieldGroups) {
			return "Field Groups";
		}
		if (element instanceof ObjectFields) {
			return "Fields";
		}
		if (element instanceof ObjectParents) {
			return "Parents";
		}
		if (element instanceof ObjectChildren) {
			return "Children";
		}
		if (element instanceof SobjectField) {
			return ((SobjectField)element).getLabel();
		}

		if (element instanceof ChildRelationship) {
			return ((ChildRelationship)element).getUIText();
		}
		if (element instanceof ParentField) {
			return ((ParentField)element).getUIText();
		}

		if (element instanceof PendingUpdateAdapter) {
			return "Loading...";
		}
				
		// Any other element falls back to toString, so a null element throws a
		// NullPointerException here.
		return element.toString();
	}
}
