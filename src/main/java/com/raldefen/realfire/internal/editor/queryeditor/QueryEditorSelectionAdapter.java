/*
 * Forwards each selection reported through CheckedSelectionAdapter's rfeWidgetSelected hook to the
 * owning QueryEditorPanel's handleSelection, ignoring the event details.
 */
package com.raldefen.realfire.internal.editor.queryeditor;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class QueryEditorSelectionAdapter extends CheckedSelectionAdapter {
	final QueryEditorPanel owner;

	QueryEditorSelectionAdapter(QueryEditorPanel owner) {
		this.owner = owner;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent event) {
		owner.handleSelection();
	}
}
