// Stand-in for the maker's data-loader library (com.raldefen.dataloader), written from its callers in this project.
package com.raldefen.dataloader.common.formula;

/** A value held in a wrapper; formula results may come wrapped. */
public interface FormulaValue {

	Object get();
}
