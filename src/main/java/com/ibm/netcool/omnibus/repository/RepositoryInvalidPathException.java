/*
 * IOException for an invalid repository path, so it is caught wherever I/O failures are; its
 * message wraps the caller's text in the invalid-path template.
 */
package com.ibm.netcool.omnibus.repository;

import com.ibm.netcool.omnibus.repository.logging.MessageFormatter;
import com.ibm.netcool.omnibus.repository.messages.MessageTags;

import java.io.IOException;

public class RepositoryInvalidPathException extends IOException {
    private static final long serialVersionUID = 1L;

    public RepositoryInvalidPathException( String message)
    {
        super( MessageFormatter.formatMessage( MessageTags.INVALID_PATH, message ) );
    }

}
