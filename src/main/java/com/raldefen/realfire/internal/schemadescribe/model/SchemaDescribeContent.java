package com.raldefen.realfire.internal.schemadescribe.model;

import com.raldefen.common.core.json.JsonSerializable;

import java.util.ArrayList;
import java.util.List;

/** The schema describe profiles persisted as JSON in the workspace. */
public class SchemaDescribeContent implements JsonSerializable {
	public List<SchemaDescribeProfile> profiles = new ArrayList<>();
}
