package com.raldefen.realfire.internal.asyncsoql.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of GET /async-queries.
 */
public class SfdcGetAsyncSoqlsResponse {
	public List<AsyncSoql> asyncQueries = new ArrayList<>();
}
