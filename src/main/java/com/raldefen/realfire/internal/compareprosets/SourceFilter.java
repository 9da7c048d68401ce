package com.raldefen.realfire.internal.compareprosets;

import com.raldefen.common.core.utils.Dtils;

/**
 * Filters items by where they come from: the org itself or a managed package (a namespace).
 */
public enum SourceFilter {
	both, org_local, packaged;

	public boolean isBoth() {
		return this == both;
	}

	public boolean isOrgLocal() {
		return this == org_local;
	}

	public boolean isPackaged() {
		return this == packaged;
	}

	public boolean isUnfiltered() {
		return isBoth();
	}

	public boolean isAll() {
		return isBoth();
	}

	public boolean acceptsAll() {
		return isBoth();
	}

	/**
	 * With no namespace given, it is taken from the name: "ns__Obj__c", "Account.ns__Fld__c" or
	 * "ns__ClassName".
	 */
	public boolean accepts(String namespace, String name) {
		if (isBoth()) {
			return true;
		}
		boolean fromPackage = Dtils.isNotBlank(namespace) || hasNamespace(name);
		return isPackaged() == fromPackage;
	}

	public boolean matches(String namespace, String name) {
		return accepts(namespace, name);
	}

	private static boolean hasNamespace(String name) {
		if (Dtils.isBlank(name)) {
			return false;
		}
		String[] parts = name.substring(name.lastIndexOf('.') + 1).split("__");
		return parts.length > 2 || (parts.length == 2 && parts[1].length() > 3);
	}
}
