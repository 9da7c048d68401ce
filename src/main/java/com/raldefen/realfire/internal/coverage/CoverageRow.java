/*
 * Plain mutable holder for one row of code coverage figures for a single item, with public fields
 * and no behaviour.
 */
package com.raldefen.realfire.internal.coverage;

import java.time.ZonedDateTime;

public class CoverageRow {
		
		public String id;
		public String name;
		public String type;
		public int linesCovered;
		public int linesUncovered;
		public double coverage;
		public ZonedDateTime lastModified;
		
	}
