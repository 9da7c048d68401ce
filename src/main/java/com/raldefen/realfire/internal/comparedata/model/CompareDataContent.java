package com.raldefen.realfire.internal.comparedata.model;

import com.raldefen.common.core.json.JsonSerializable;

import java.util.ArrayList;
import java.util.List;

/** The compare data profiles persisted as JSON in the workspace. */
public class CompareDataContent implements JsonSerializable {

	public List<CompareDataProfile> profiles = new ArrayList<>();
}
