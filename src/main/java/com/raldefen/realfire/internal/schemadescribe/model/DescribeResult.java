/*
 * Holds one describe run's output: the profile used and four row lists. Each list is wrapped with
 * Collections.synchronizedList, so single add and get calls are synchronized but iteration still
 * needs locking on the list.
 */
package com.raldefen.realfire.internal.schemadescribe.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DescribeResult {
	public SchemaDescribeProfile profile;
	public List<DescribeResultItem> overview = Collections.synchronizedList(new ArrayList<>());
	public List<DescribeResultItem> objects = Collections.synchronizedList(new ArrayList<>());
	public List<DescribeResultItem> fields = Collections.synchronizedList(new ArrayList<>());
	public List<DescribeResultItem> picklistValues = Collections.synchronizedList(new ArrayList<>());
}
