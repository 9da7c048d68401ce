/*
 * Keeps a full list of profiles/permsets and a visible subset narrowed by a text filter applied to
 * each proset's multi-line description. It also holds a second search filter, which setFilter does
 * not apply, for use through matchesSearch.
 */
package com.raldefen.realfire.internal.compareprosets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.TextFilter;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.List;
import java.util.stream.Collectors;

public class ProsetListFilter {
	
	private List<Proset> allProsets;
	
	protected List<Proset> visibleProsets;
	
	protected FilterMode filterMode = FilterMode.all;

	protected TextFilter searchFilter = new TextFilter(true);
	
	protected TextFilter labelFilter = new TextFilter(true); 

	public ProsetListFilter(List<Proset> prosets) {
		this.allProsets = prosets;
		// Both fields start as the same list object, so describeCount reports no filtering until a
		// non-blank filter is set.
		this.visibleProsets = prosets;
	}
	
	public List<Proset> getProsets() {
		return visibleProsets;
	}
	
	public Proset getProset(Integer index) {
		return visibleProsets.get(index);
	}
	
	public void setFilter(String filter) {
		this.labelFilter.setFilter(filter);
		
		// A blank filter restores the full list instead of running it through the matcher.
		if (Dtils.isBlank(filter)) {
			visibleProsets = allProsets;
			return;
		}
		
		this.visibleProsets = allProsets.stream()
			.filter(item -> this.matchesFilter(describeProset(item)))
			.collect(Collectors.toList());
	}
	
	protected boolean matchesFilter(String text) {
		return labelFilter.matches(text);
	}
	
	/**
	 * A profile labelled "Admin" that is not custom, with license L on connection C, gives "System
	 * Administrator\n(Profile* - L) \n C"; the asterisk marks non-custom entries.
	 */
	public String describeProset(Proset proset) {
		String label = Dtils.urlDecode(proset.getLabel());
		
		if (proset.isProfile() && label.equals("Admin")) {
			label = "System Administrator";
		}
		return (label + "\n"
					+ "(" + (proset.isProfile() ? "Profile" : "Permset") + (!proset.isCustom() ? "*" : "")
					+ (Dtils.isBlank(proset.getLicense()) ? "" : " - " + proset.getLicense() ) + ") \n "
					+ proset.getConnection().getName()).trim();
	}

	/**
	 * For example, 10 prosets with 3 visible give "3 of 10 Profiles/Permsets"; with none filtered
	 * out it is just "10 Profiles/Permsets".
	 */
	protected String describeCount() {
		return allProsets.size() == visibleProsets.size()
				? visibleProsets.size() + " Profiles/Permsets"
				: visibleProsets.size() + " of " + allProsets.size() + " Profiles/Permsets";
	}
	
	public void setSearchFilter(String filter) {
		searchFilter.setFilter(filter);
	}
	
	protected boolean matchesSearch(String searchText) {
		return searchFilter.matches(searchText);
	}
}
