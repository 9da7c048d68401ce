// Stand-in for the maker's licence-server message shapes (com.raldefen.license), written from its callers in this project.
package com.raldefen.license.common.license;

/** The person a licence belongs to. */
public class UserLicenseContact {

	public String firstName;
	public String lastName;
	public String email;
	public String company;
}
