/*
 * Jackson fills this from one list views page, skipping any JSON property that has no field here.
 */
package com.raldefen.realfire.internal.connection.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One page of REST .../listviews.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetListViewsResponse {

	/**
	 * done tells whether more pages follow nextRecordsUrl.
	 */
	private boolean done;
	private String nextRecordsUrl;
	private List<ListView> listviews = new ArrayList<>();
}
