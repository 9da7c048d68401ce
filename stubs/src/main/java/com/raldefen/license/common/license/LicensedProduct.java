// Stand-in for the maker's licence-server message shapes (com.raldefen.license), written from its callers in this project.
package com.raldefen.license.common.license;

/** A product and the edition a licence grants for it. */
public class LicensedProduct {

	public Product product;
	public ProductEdition edition;
}
