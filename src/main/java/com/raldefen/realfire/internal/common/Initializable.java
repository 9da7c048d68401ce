package com.raldefen.realfire.internal.common;

/**
 * A page or tab whose contents load when it is first shown.
 */
public interface Initializable {

	void init();
}
