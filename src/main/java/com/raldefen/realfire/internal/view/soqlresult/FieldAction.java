package com.raldefen.realfire.internal.view.soqlresult;

/**
 * The value a bulk cell action writes. specified_value takes the value given by the caller.
 */
public enum FieldAction {
	new_value, specified_value, set_null, set_true, set_false, current_datetime, current_date, current_user_id,
	current_user_username, current_user_email, replace_string, formula
}
