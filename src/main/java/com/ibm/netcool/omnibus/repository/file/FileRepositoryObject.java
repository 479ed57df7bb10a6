/*
 * Abstract base for repository entries: each wraps a file system File and the controller it came
 * from, and subclasses set the type and supply content type, streaming and listing.
 * Directory.listFiles asks the controller for an object per child and calls listFiles on it, so
 * listing recurses through the abstract method.
 */
package com.ibm.netcool.omnibus.repository.file;

import com.ibm.netcool.omnibus.repository.RepositoryFilePermissionException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

public abstract class FileRepositoryObject {
	
	public enum RepositoryObjectType {
		DIRECTORY,
		FILE
	};
	
	// Attributes //
	
	File file_system_ref;
	
	FileRepositoryController myrepository;
	
	/**
	 * Null until a subclass constructor sets it, as Directory does.
	 */
	RepositoryObjectType type = null;
	
	// Methods //
	
	public RepositoryObjectType getType() {
		return type;
	}
	
	public FileRepositoryObject(File file, FileRepositoryController repository) {
		file_system_ref = file;
		myrepository = repository;
	}	
	
	public boolean exists () {
	    	return file_system_ref.exists();
	}
	 
	abstract public String getContentType();

	abstract public void streamContents(PrintWriter out) throws FileNotFoundException, IOException, RepositoryFilePermissionException;
	
	/**
	 * Relativizes against this object's parent directory, so this /r/a/x.rules and other
	 * /r/b/y.rules give ../b/y.rules.
	 */
	public String getRelativePath(FileRepositoryObject other) {

		// Get the path of the specified object relative to the parent directory of this object

		Path otherPath = Paths.get(other.getFileSystemPath());
		Path myPath = Paths.get (this.getParentPath());

		// Return other path as relative to this object's parent directory
		return myPath.relativize(otherPath).toString();
	}
	
	abstract public void listFiles(boolean lstree, int indent, boolean doCheckSum, boolean doDetails, boolean oneLine);
	
	public String getFileSystemPath() {
		return file_system_ref.getAbsolutePath();
	}
	
	public String getParentPath() {
		return new File(file_system_ref.getParent()).getAbsolutePath();
	}
	
	public String getFileName() {
		return file_system_ref.getName();
    }
	
	/**
	 * Indent must not be negative; indent 2 with checksum gives "%s\t\t%s", indent 0 with checksum
	 * "%s %s", and indent 0 without checksum "%s".
	 */
	protected String getFormatStr(int indent, boolean doCheckSum) {

		char[] tabs = new char[indent];
		String space;
		String formatStr;

		if ( indent > 0 ) {
			Arrays.fill(tabs, '\t');     // fill array with tabs
			space = new String(tabs);
		}
		else {
			if ( doCheckSum )
				space = " ";
			else
				space = "";
		}

		if ( doCheckSum )
			formatStr = "%s" + space + "%s";
		else
			formatStr = space + "%s";

		return formatStr;

	} // getFormatStr()

}
