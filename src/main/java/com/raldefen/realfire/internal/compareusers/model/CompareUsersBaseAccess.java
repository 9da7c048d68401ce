package com.raldefen.realfire.internal.compareusers.model;

import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A user's access to one item, with the Profile/Permission Sets that grant it and the access
 * letters each grants (e.g. "CRU" for objects, "A" for assignments, "O"/"N" for tab visibility).
 */
public class CompareUsersBaseAccess {
	private static final String ORDER = "CRUDVMAON";
	private Map<Proset, String> sources = new LinkedHashMap<>();

	public CompareUsersBaseAccess addSource(Proset proset, String access) {
		if (access != null && !access.isEmpty())
			sources.merge(proset, access, String::concat);
		return this;
	}

	/**
	 * The union of the letters all sources grant, in C R U D V M A O N order.
	 */
	public String getAccess() {
		String all = String.join("", sources.values());
		StringBuilder sb = new StringBuilder();
		for (char c : ORDER.toCharArray()) {
			if (all.indexOf(c) >= 0)
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * One line per granting source, the user's profile marked as such.
	 */
	public String getProsetsString(Proset profile) {
		if (sources.isEmpty())
			return "No Profile or Permission Set grants this access";
		StringBuilder sb = new StringBuilder();
		sources.forEach((proset, access) -> {
			boolean isProfile = proset.isProfile()
					|| (profile != null && profile.getPermsetId() != null && profile.getPermsetId().equals(proset.getPermsetId()));
			sb.append(isProfile ? "Profile: " : "Permission Set: ").append(proset.getLabel()).append(" [")
					.append(access).append("]\n");
		});
		return sb.toString().trim();
	}
}
