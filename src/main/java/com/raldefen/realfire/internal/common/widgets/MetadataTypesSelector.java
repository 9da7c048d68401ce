/*
 * Shows every MetadataType value as a checkable row under a search box, and returns the checked
 * rows as a list. Typed text goes from the modify listener into the shared TextFilter, and the
 * viewer filter reads that same object on each refresh. The filter field therefore has to exist
 * before the viewer is first filled.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.common.TextFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Every metadata type with a checkbox and a search box; the given types start checked. When not
 * enabled the list can't be changed.
 */
public class MetadataTypesSelector extends SubscribedComposite {

	private final CheckboxTableViewer viewer;
	private final TextFilter filter = new TextFilter(true);

	public MetadataTypesSelector(Composite parent, boolean enabled, List<MetadataType> selected) {
		super(parent, SWT.NONE);
		Text search = new Text(this, SWT.BORDER | SWT.SEARCH);
		search.setMessage("Search Metadata Types");
		search.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		viewer = CheckboxTableViewer.newCheckList(this, SWT.BORDER | SWT.V_SCROLL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 300;
		viewer.getControl().setLayoutData(gd);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer v, Object parentElement, Object element) {
				// Rows are matched on their toString text, so the search sees only what each type
				// prints.
				return filter.matches(element.toString());
			}
		});
		search.addModifyListener(e -> {
			filter.setText(search.getText());
			// The filter object changed in place, and the viewer does not notice new filter text
			// until it is refreshed.
			viewer.refresh();
		});
		viewer.setInput(MetadataType.values());
		// The input is set first because setCheckedElements can only check elements the viewer
		// already holds.
		viewer.setCheckedElements(selected.toArray());
		setEnabled(enabled);
	}

	public List<MetadataType> getSelectedTypes() {
		List<MetadataType> types = new ArrayList<>();
		// The cast holds because the input is MetadataType.values(), so every checked element is a
		// MetadataType.
		Arrays.stream(viewer.getCheckedElements()).forEach(t -> types.add((MetadataType) t));
		return types;
	}
}
