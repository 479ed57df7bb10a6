/*
 * Checked exception for a file permission failure, with its message built from the
 * access-permission-failure template.
 */
package com.ibm.netcool.omnibus.repository;

import com.ibm.netcool.omnibus.repository.logging.MessageFormatter;
import com.ibm.netcool.omnibus.repository.messages.MessageTags;

public class RepositoryFilePermissionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RepositoryFilePermissionException( String message)
	{
		// The caller's text fills that template's argument.
		super( MessageFormatter.formatMessage( MessageTags.ACCESS_PERM_FAILURE, message ) );
	}
}
