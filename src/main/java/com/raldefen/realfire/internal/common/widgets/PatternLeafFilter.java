/*
 * A tree filter whose leaf test matches a wildcard pattern against a label taken from each
 * element. setPattern rebuilds the matcher, and isLeafMatch applies it to labelProvider's output.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.realfire.internal.common.TreeFilter;
import com.raldefen.sfsql.utils.WildCardCompare;

import java.util.function.Function;

import org.eclipse.jface.viewers.Viewer;

public class PatternLeafFilter<T> extends TreeFilter {

	private WildCardCompare matcher;
	private Function<T, String> labelProvider;

	public PatternLeafFilter(Function<T, String> labelProvider) {
		this.labelProvider = labelProvider;
		setIncludeLeadingWildcard(true);
	}
	
	@Override
	public void setPattern(String pattern) {
		// The matcher is rebuilt before the superclass stores the pattern, so it is in place for
		// any leaf test that follows.
		matcher = new WildCardCompare(pattern);
		super.setPattern(pattern);
	}

	@SuppressWarnings("unchecked")
	protected boolean isLeafMatch(Viewer viewer, Object element) {
		// Any exception is treated as "no match": a wrong element type, a failing label provider,
		// or a matcher not yet created because setPattern was never called.
		try {
			return matcher.matches(labelProvider.apply((T)element));
		} catch (Exception e) {
			return false;
		}
	}
}
