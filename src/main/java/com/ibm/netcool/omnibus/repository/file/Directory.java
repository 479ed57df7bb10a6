package com.ibm.netcool.omnibus.repository.file;

import com.ibm.netcool.omnibus.repository.RepositoryFilePermissionException;
import com.ibm.netcool.omnibus.repository.messages.MessageTags;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;

/**
 * A directory in the repository. It has no content of its own, so it writes no stream and has no
 * content type; listing it walks its rules files and sub-directories.
 */
public class Directory extends FileRepositoryObject {
	
	Directory (File file, FileRepositoryController repository) {
		super(file, repository);
		type = RepositoryObjectType.DIRECTORY;
	}

	@Override
	public void streamContents(PrintWriter out) throws FileNotFoundException,
			IOException {
	}

	@Override
	public String getContentType() {
		return null;
	}

	@Override
	public void listFiles(boolean lstree, int indent, boolean doCheckSum,
			boolean doDetails, boolean oneLine) {
		
		// This method overrides the FileRepositoryObject.listFiles() method and lists all the files in the current (calling)
		// instance of the Directory class.  If there is a sub-directory then the FileRepositoryObject.listFiles() method 
		// is recursively called from within this listFiles() method to list all of the files in this sub-directory.
		
	    // First list the files        
        if ( ! oneLine ) {
        	// With oneLine set, no header is printed, so entries from every directory run on
        	// without a break.
        	System.out.format("%n%s%n", file_system_ref.getAbsolutePath());
        }

        // Only names ending in ".rules" are listed. Other files are skipped, but sub-directories
        // are picked up by the second pass.
        FilenameFilter rulesFilter = new FilenameFilter()
        {
          public boolean accept(File dir, String fileName)
          { return fileName.endsWith(".rules"); }
        };

        // listFiles returns null when the directory cannot be read. That case is reported once,
        // after both passes.
        File[] files = file_system_ref.listFiles( rulesFilter );
        if ( files != null ) {
          FileRepositoryObject obj = null;
          // A failure on one entry is logged and skipped so the other entries are still listed.
          for ( File f : files ) {
        	obj = null;
            try  { obj = myrepository.getRepositoryObject(f); }
            catch (FileNotFoundException e) {
            	myrepository.log(Level.SEVERE, MessageTags.FILE_NOT_FOUND, f.getPath(), e.getMessage()); // File not found
            	myrepository.log(e);
            }
            catch (RepositoryFilePermissionException e) {
            	myrepository.log(Level.SEVERE, MessageTags.ACCESS_PERM_FAILURE, f.getPath()); // Access denied to file
            	myrepository.log(e);
            }
            if ( obj != null )
            	obj.listFiles(lstree, indent, doCheckSum, doDetails, oneLine);
          }
        }

		// A sub-directory that resolves to this directory or to one above it (a link back up the
		// tree) is skipped, so the walk ends.
		FileFilter dirFilter = new FileFilter()
		{ public boolean accept(File file) { return file.isDirectory() && !isOnPath(file); } };

		// Sub-directories are walked after this directory's own files, so a directory's files
		// always print before anything nested under it.
		File[] folders = file_system_ref.listFiles( dirFilter );
        if ( folders != null ) {
          FileRepositoryObject obj = null;
          for ( File dir : folders ) {
        	obj = null;
			try { obj = myrepository.getRepositoryObject(dir.getPath()); }
            catch (FileNotFoundException e) {
            	myrepository.log(Level.SEVERE, MessageTags.FILE_NOT_FOUND, dir.getPath(), e.getMessage());
            	myrepository.log(e);
            }
            catch (RepositoryFilePermissionException e) {
            	myrepository.log(Level.SEVERE, MessageTags.ACCESS_PERM_FAILURE, dir.getPath());
            	myrepository.log(e);
            }
         	if ( obj != null )
         	   obj.listFiles(lstree, indent, doCheckSum, doDetails, oneLine);
          }
        }

        // Either listing being null means the directory contents could not be read.
        if ( files == null || folders == null) {
        	myrepository.log(Level.SEVERE, MessageTags.IO_LISTING_FILES, file_system_ref.getAbsolutePath()); // Unable to read contents of directory
        }
	}

	/** true if dir resolves to this directory or to one above it on the path walked to here */
	private boolean isOnPath(File dir) {
		try {
			for (File up = file_system_ref.getAbsoluteFile(); up != null; up = up.getParentFile())
				if (up.getCanonicalFile().equals(dir.getCanonicalFile())) return true;
		} catch (IOException e) {
			myrepository.log(e);
		}
		return false;
	}
}
