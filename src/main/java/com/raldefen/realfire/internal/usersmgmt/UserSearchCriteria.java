package com.raldefen.realfire.internal.usersmgmt;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;

import lombok.Getter;
import lombok.Setter;

/**
 * Which users a grid shows: those whose name or username contains the search text, ignoring case.
 */
@Getter
@Setter
public class UserSearchCriteria {
	private String searchText;

	public boolean matches(UserRecord user) {
		return Dtils.isBlank(searchText) || Dtils.emptyIfNull(user.getUILabel()).toLowerCase().contains(searchText.trim().toLowerCase());
	}
}
