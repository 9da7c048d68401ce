/*
 * Search filter that takes each row's searchable text from the given function. A new pattern is
 * passed to the owner's setPatternFilter and does not go through the superclass's setPattern.
 */
package com.raldefen.realfire.internal.common.datatable;

import com.raldefen.realfire.internal.common.widgets.PatternLeafFilter;

import java.util.function.Function;

class PatternSearchFilter<T> extends PatternLeafFilter<T> {
   final DatatableViewer<T> owner;

   PatternSearchFilter(DatatableViewer<T> owner, Function<T, String> textFunction) {
      super(textFunction);
      this.owner = owner;
   }

   @Override
   public void setPattern(String pattern) {
      this.owner.setPatternFilter(pattern);
   }
}
