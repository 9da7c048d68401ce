package com.raldefen.realfire.internal.soqlexplain.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The answer of the REST query explain call: the query plans the optimizer considered, cheapest
 * first.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class SoqlExplain {

	private String sourceQuery;
	private List<Plan> plans = new ArrayList<>();

	/** One plan; planNumber is its 1-based place in the list, set after reading. */
	@Getter
	@Setter
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Plan {
		private int planNumber;
		private Long cardinality;
		private List<String> fields = new ArrayList<>();
		private String leadingOperationType;
		private Double relativeCost;
		private Long sobjectCardinality;
		private String sobjectType;
	}
}
