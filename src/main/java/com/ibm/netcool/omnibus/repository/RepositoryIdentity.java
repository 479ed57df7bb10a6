/*
 * Identity that sets its product package and component names on construction.
 */
package com.ibm.netcool.omnibus.repository;

import com.micromuse.omnibus.utility.Identity;

public class RepositoryIdentity extends Identity {
	public RepositoryIdentity()
	{
		_productPackage = "Repository";
		_productComponentName = "OMNIbus Repository";
	}
}
