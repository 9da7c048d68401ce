// Stand-in for the maker's licence-server message shapes (com.raldefen.license), written from its callers in this project.
package com.raldefen.license.common.license;

import java.time.ZonedDateTime;
import java.util.List;

/**
 * A licence as the vendor's licence server issues it and the workspace stores it (JSON). Plain
 * data: it holds no key of its own and checks nothing.
 */
public class UserLicense {

	public String licenseKey;
	public String licenseType;
	public boolean trial;
	public boolean subscription;
	public ZonedDateTime expiryDate;
	public ZonedDateTime renewalDate;
	public UserLicenseContact contact;
	public UserLicenseContact activatedTo;
	public List<LicensedProduct> products;
	public String message;
}
