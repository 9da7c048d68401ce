package com.raldefen.realfire.internal.debuglogs.model;

import lombok.Getter;

/**
 * Debug log categories, each with the colour its entries are shown in.
 */
@Getter
public enum LogCategory {
	APEX_CODE("#d6ecd2"), APEX_PROFILING("#ece3f6"), CALLOUT("#fde2c8"), DB("#fff3b0"), NBA("#e0e0e0"),
	SYSTEM("#e8e8e8"), VALIDATION("#f9d2d2"), VISUALFORCE("#d2e4f9"), WAVE("#d2f4f0"), WORKFLOW("#f6dcef");

	private final String color;

	LogCategory(String color) {
		this.color = color;
	}
}
