/*
 * A selection field for profiles and permission sets. The constructor gives the base class a
 * summary function and a SelectorBuilder. The builder is set up with a title, an empty items list,
 * a label provider that uses getUILabel and the object image, and an empty preselection.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class ProsetSelector extends BaseSelectionField<Proset> {

	private List<Proset> selected = new ArrayList<>();

	public ProsetSelector(Composite parent) {
		super(parent, list->summarize(list), createSelector(new ArrayList<>()));
	}

	private static SelectorBuilder<Proset> createSelector(List<Proset> list) {
		SelectorBuilder<Proset> sb = new SelectorBuilder<>();
		sb.title("Select one or more Profile/Permsets")
			.items(new ArrayList<Proset>())
			.labelProvider(Utils.createLabelProvider(p -> ((Proset) p).getUILabel(), p -> ImageProvider.getObjectImage(p)))
			.selected(list);
		return sb;
	}

	private static String summarize(List<Proset> list) {
		// With no selection the field shows this prompt. Two items give "2 Profile/Permsets (",
		// then their getLabel values joined by toSpacedCsv, then ")".
		if (list.isEmpty())
			return "0 Selected. Please select Profile/Permsets";
		return list.size() + " Profile/Permsets " +
				"(" + Dtils.toSpacedCsv(Dtils.mapValues(list, p -> p.getLabel())) + ")";
	}	
}
