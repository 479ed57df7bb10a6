/*
 * Treats a file in the repository as a rules file: it can stream its text, compute a SHA-1 digest
 * of its bytes, and scan its lines for include and table lookup directives to build a tree of Node
 * objects for the files it pulls in. getIncludeFiles(boolean) builds that tree by recursive
 * scanning, fills in each node's checksum when asked, and folds the child digests into one
 * aggregate digest for the root. listFiles and listIncludeFiles then walk the tree and print each
 * file in either a one-line or a multi-line layout. Failures are logged through the owning
 * repository controller and marked with the UNABLE_TO_CALCULATE_CHECKSUM placeholder instead of
 * being thrown.
 */
package com.ibm.netcool.omnibus.repository.file;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.NumberFormat;
import com.ibm.netcool.omnibus.repository.RepositoryFilePermissionException;
import com.ibm.netcool.omnibus.repository.logging.MessageFormatter;
import com.ibm.netcool.omnibus.repository.messages.MessageTags;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Date;
import java.util.Formatter;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ordered by file path, so a TreeSet of these holds each path once and iterates in path order.
 */
public class RulesFile
	extends FileRepositoryObject
	implements Comparable<FileRepositoryObject>
{
	/**
	 * The short numeric date plus the 24-hour time feed the one-line layout, and the relative
	 * medium date-time feeds the multi-line layout.
	 */
	private static final DateFormat NUMERIC_DATE_FORMAT = DateFormat.getDateInstance(DateFormat.SHORT) ;
	private static final DateFormat TIME_FORMAT_24HR    = DateFormat.getPatternInstance("Hms") ;
	private static final DateFormat NLS_DATE_FORMAT     = DateFormat.getDateTimeInstance( DateFormat.RELATIVE_MEDIUM, DateFormat.MEDIUM) ;
	
	/**
	 * Stored in a node's checksum when a file, or any file under it, could not be opened, scanned
	 * or digested; getIncludeFiles and getAllChildCheckSums test for it with equals.
	 */
	public static final String UNABLE_TO_CALCULATE_CHECKSUM = "----------------------------------------" ;
	public static final String EMPTY_CHECKSUM_PLACEHOLDER   = "                                        " ;
	
	/*-----------------------*/
	/* regex for "include"   */
	/*-----------------------*/
	// all characters except " are accepted in the file name
	final static Pattern include = Pattern.compile("(^[\\s]*include[\\s]+)\"(.*)\"") ;
	
	
	/*------------------------*/
	/* regex for table lookup */
	/*------------------------*/
	final static Pattern lookup = Pattern.compile("^[\\s]*table[\\s]+[a-zA-Z][-a-zA-Z0-9_]*[\\s]*=[\\s]*\"(.*)\"") ;
	
	/**
	 * The constructor is package-private, so instances are made inside this package; the type is
	 * set to FILE after the superclass constructor runs.
	 */
	RulesFile( File f,FileRepositoryController myrepository )
	{
		super(f,myrepository) ;
		type = RepositoryObjectType.FILE;
	}


	@Override
	public String getContentType()
	{
		return "text/plain";
	}

	
	@Override
	public void streamContents(PrintWriter out)
		throws
			FileNotFoundException
		,	IOException
		,	RepositoryFilePermissionException
	{
		// The char buffer comes from the repository controller and is reused rather than allocated
		// per call.
		char[] cbuf = myrepository.getCharBuffer() ;
		int  bytes_read ;
		
		FileReader fr = null ;
		try {
			fr = new FileReader(file_system_ref) ;
		} catch(FileNotFoundException e) {
			// a denied read can surface as FileNotFoundException with this message
			if( e.getMessage().contains("Access is denied") ) {
				throw new RepositoryFilePermissionException(file_system_ref.getName()) ;
			} else {
				throw e ;
			}
		}
		
		// An empty file only logs a warning; the copy loop then writes nothing and the call still
		// returns normally.
		if(file_system_ref.length()==0) {
			myrepository.log(Level.WARNING,MessageTags.EMPTY_FILE,file_system_ref.getName());
		}
		
		try {
			while ((bytes_read=fr.read(cbuf)) != -1) {
				out.write(cbuf,0,bytes_read) ;
			}
		} finally {
			// Closing in finally releases the reader even if writing fails, and the flush pushes
			// the copied text out to the caller's writer.
			fr.close() ;
			out.flush() ;
		}
		
	}
	
	/** returns the SHA-1 hex digest of the file, or an empty string if it cannot be calculated **/
	public String getCheckSum()
	{
		// Starts empty and stays empty if reading or digesting fails, so callers get an empty
		// string, not the UNABLE_TO_CALCULATE_CHECKSUM placeholder.
		String cipher="" ;
		InputStream instream = null ;
		try {
			byte[] buffer=new byte[1024];
			MessageDigest complete = MessageDigest.getInstance("SHA-1");
			int numRead;

			instream = new FileInputStream(file_system_ref);
			// Reads in 1024-byte blocks and feeds only the bytes actually read; a zero-length read
			// is skipped, and the loop ends on -1.
			do {
				numRead = instream.read(buffer);
				if (numRead > 0)
				{
					complete.update(buffer, 0, numRead);
				}
			} while (numRead != -1);
				
				// A SHA-1 digest is 20 bytes, so the hex string is 40 lowercase characters.
				cipher = byteToHex(complete.digest());

		} catch (IOException e) {
			myrepository.log(Level.SEVERE,MessageTags.FILE_IO_EXCEPTION,e.getMessage(),file_system_ref.getAbsolutePath());
			
		} catch (NoSuchAlgorithmException e) {
			myrepository.log(Level.SEVERE,MessageTags.UNEXPECTED_EXCEPTION,e.getMessage()) ;
			
		} finally {
			if(instream != null) 
				try {
					instream.close();
				} catch (IOException e) {
					myrepository.log(e);
				}
		}
		return(cipher) ;
	}
	
	/** list a rules file **/
	@Override
	public void listFiles(boolean lstree, int indent, boolean doCheckSum, boolean doDetails,boolean oneLine)
	{
		Node top = null ;
		String checksum = "" ;
		String fileName ;
		
		// The tree is built only when a checksum or a tree listing is wanted; otherwise top stays
		// null and checksum stays empty.
		if(doCheckSum || lstree) {
			top = getIncludeFiles(doCheckSum) ;
			checksum = top.checksum ;
		}
		
		// Output beginning of command options eg ls -l [-checksum] options
		if(oneLine) {
			// One-line output shows the absolute path so each line stands alone; the multi-line
			// form shows just the name.
			fileName = file_system_ref.getAbsolutePath() ;
		} else {
			fileName = file_system_ref.getName() ;
		}

		// print one line of output of a command
		if(oneLine) {
			this.printDetailsOneLine(doCheckSum, indent, fileName, checksum, doDetails) ;
		} else {
			this.printDetailsMultiLine(doCheckSum, indent, fileName, checksum, doDetails) ;
		}
		System.out.format("%n") ;
		// Children are listed one indent level deeper than this file.
		if(lstree) {
			for (Node cur:top.includesandlookups) {
				listIncludeFiles(indent+1,doCheckSum, doDetails, oneLine, cur);
			}
		}
	}
	
	
	private void printDetailsMultiLine(boolean alignWithCheckSum, int indent, String fileName
			, String checksum, boolean doDetails) {
		String formatStr = this.getFormatStr(indent, false) ;
		System.out.format(formatStr, fileName) ;
		if(alignWithCheckSum)
			System.out.format("%n" + formatStr,MessageFormatter.formatMessage(MessageTags.CHECKSUM_PADDED,checksum)) ;
		if(doDetails) {
			// Size and date follow the locale, so a size of 12345 may print with a grouping
			// separator.
			NumberFormat nf = NumberFormat.getInstance() ;
			String size    = MessageFormatter.formatMessage(MessageTags.FILE_SIZE_PADDED,nf.format(file_system_ref.length())) ;
			String lastModified  = MessageFormatter.formatMessage(MessageTags.LAST_MODIFIED_PADDED,NLS_DATE_FORMAT.format(new Date(file_system_ref.lastModified()))) ;
			System.out.format("%n" + formatStr,lastModified  ) ;
			System.out.format("%n" + formatStr,size ) ;
		}
		System.out.println() ;
	}

	private void printDetailsOneLine(boolean doCheckSum,int indent, String fileName, String checksum, boolean doDetails) {
		String lsdetails = null   ;
		String formatStr = null   ;
		if(doDetails) {
			String size         = Long.toString(file_system_ref.length()) ;
			String lastModified = NUMERIC_DATE_FORMAT.format(new Date(file_system_ref.lastModified())) + " " +
					TIME_FORMAT_24HR.format(new Date(file_system_ref.lastModified())) ;
			String fmt ;
			// Right-aligns the byte count in 11 columns so sizes line up, e.g. 2048 becomes seven
			// spaces then 2048; longer sizes use plain %s.
			if(size.length() <= 11 ) {
				fmt = "%s %s %11s" ;
			} else {
				fmt = "%s %s %s" ;
			}
			lsdetails = String.format(fmt,checksum,lastModified, size ) ;
		} else {
			lsdetails = checksum ;
		}
		// When a checksum or details are shown, the format takes two arguments, the details and
		// then the name; otherwise it takes only the name. The same flag picks both the format and
		// the call below, so they stay in step.
		formatStr = this.getFormatStr(indent,(doCheckSum | doDetails)) ;
		if(doCheckSum|doDetails)
			System.out.format(formatStr,lsdetails ,fileName  ) ;
		else
			System.out.format(formatStr,fileName   ) ;
	}
	
	/**
	 * Lists all include files of a rules file recursively
	 * @param indent is the indentation for the file name in the line on the terminal
	 * @param doCheckSum
	 * @param doDetails
	 * 
	 */
	public void listIncludeFiles(int indent, boolean doCheckSum, boolean doDetails, boolean oneLine)
	{
		// Unlike listFiles, this prints no line for the root file itself, and its direct children
		// start at the given indent.
		Node top  = this.getIncludeFiles(doCheckSum) ;
		for (Node cur:top.includesandlookups) {
			listIncludeFiles(indent,doCheckSum, doDetails, oneLine, cur) ;
		}
	}
	
	
	private void listIncludeFiles(int indent, boolean doCheckSum, boolean doDetails, boolean oneLine, Node current)
	{
		String currentName ;
		
		// One-line mode prints the full file system path; otherwise the path from getRelativePath
		// is shown.
		if(oneLine)
			currentName = current.file.getFileSystemPath() ;
		else
			currentName = getRelativePath(current.file) ;

		// Each node prints through its own file, so size and date come from that file while the
		// checksum comes from the node.
		if(oneLine)
			current.file.printDetailsOneLine(doCheckSum, indent, currentName, current.checksum, doDetails) ;
		else
			current.file.printDetailsMultiLine(doCheckSum, indent, currentName, current.checksum, doDetails) ;
		System.out.format("%n") ;
		for (Node n:current.includesandlookups) {
			listIncludeFiles(indent+1, doCheckSum, doDetails, oneLine, n);
		}
	}

	/** Returns a tree of this rules file and the files it includes or looks up */
	public Node getIncludeFiles (boolean doCheckSum)
	{
		Node node = new Node(this) ;
		// Fills node with its subtree; each child's checksum is that file's own digest, not yet
		// aggregated.
		this.getIncludeFiles(doCheckSum, node);
		
		if(doCheckSum)
		{
			// If this file itself could not be opened or fully scanned, the placeholder is
			// returned without aggregating.
			if (node.checksum.equals(UNABLE_TO_CALCULATE_CHECKSUM)) return (node) ;
			// A sorted set drops duplicate digests and fixes their order, so the aggregate does
			// not depend on include order or on repeated includes.
			SortedSet<String>  aggregateCheckSum = new TreeSet<String>();
			
			boolean ret = getAllChildCheckSums(node, aggregateCheckSum);
			if(ret) {
				aggregateCheckSum.add(node.file.getCheckSum());
				// Example: a file with no includes, or whose includes all have the same bytes as
				// it, leaves one digest, which becomes the node checksum unchanged. A file with
				// two distinct includes gives three digests, which are hashed again in sorted
				// order.
				if(aggregateCheckSum.size() == 1) {
					node.checksum = aggregateCheckSum.first() ;
				}

				else
				{
					MessageDigest complete = null;
					try {
						complete = MessageDigest.getInstance("SHA-1");
						
					} catch (NoSuchAlgorithmException e) {
						myrepository.log(e);
						myrepository.log(Level.SEVERE,MessageTags.UNEXPECTED_EXCEPTION,e.getMessage()) ;
						node.checksum = UNABLE_TO_CALCULATE_CHECKSUM ;
						return (node);
					}

					// The hex strings themselves, not the raw digest bytes, are fed to the digest
					// in sorted order.
					for (String checkSum : aggregateCheckSum)
						complete.update(checkSum.getBytes());
					node.checksum = byteToHex(complete.digest());
				}
			} else {
				// One unreadable descendant makes the whole aggregate unknown.
				node.checksum = UNABLE_TO_CALCULATE_CHECKSUM ;
			}
			
		}
		
		return (node);
	}
	
	
	
    /**
     * recursively find all childCheckSums
     * @param node
     * @param agg
     * @return true if all checksums found
     */
    public boolean getAllChildCheckSums(Node node,Collection<String> agg)
    {
        // Walks depth first and keeps going after a failure, so agg still receives every digest;
        // the result is false if any descendant at any depth holds the placeholder.
        boolean ret = true ;
        for(Node n: node.includesandlookups)
        {
            agg.add(n.checksum);
            if(n.checksum.equals(UNABLE_TO_CALCULATE_CHECKSUM))
                ret = false ;
            if(!getAllChildCheckSums(n,agg)) {
                ret = false ;
            }
        }
        return ret ;
    }
	
	/** stores include and lookup files in collection **/
	void getIncludeFiles(boolean doCheckSum, Node node)
	{
		BufferedReader infile = null ;
		String line ;
		Matcher m1 ;
		Matcher m2 ;
		
		String filename = null ;
		// A TreeSet keyed by compareTo drops a file named by several directives and orders the
		// children by path.
		SortedSet<RulesFile> files = new TreeSet<RulesFile>() ;
		
		try {
			infile = new BufferedReader(new FileReader(file_system_ref)) ;
		} catch (FileNotFoundException e) {
			myrepository.log(Level.SEVERE,MessageTags.FILE_NOT_FOUND,file_system_ref.getAbsolutePath(),e.getMessage()) ;
			node.checksum = UNABLE_TO_CALCULATE_CHECKSUM ;
			return ;
		}
		
		try {
			while((line = infile.readLine()) != null) {
                try {
				// The include pattern captures everything between the first and last double quote
				// on the line; the name is then trimmed and its environment variables expanded
				// before it is resolved.
				m1=include.matcher(line) ;
				if(m1.find()) {
					filename = m1.group(2).trim() ;
					filename = FileRepositoryController.expandEnvVars(filename) ;
					files.add(getIncludeFile(filename)) ;
				}
				// Lookup lines take the form table name = "file", and the quoted file is resolved
				// exactly like an include.
				m2=lookup.matcher(line) ;
				if(m2.find()) {
					filename = m2.group(1).trim() ; 
					filename = FileRepositoryController.expandEnvVars(filename) ;
					files.add(getIncludeFile(filename)) ;
				}
			} catch(RepositoryFilePermissionException e) {
				// A directive whose file cannot be resolved marks this node, but scanning
				// continues with the next line; filename still names the last directive seen, or
				// this file's own name if none was seen.
				myrepository.log(Level.SEVERE,MessageTags.FILE_NO_READ_PERMISSION,(filename!=null?filename:getFileName())) ;
				myrepository.log(e);
				node.checksum = UNABLE_TO_CALCULATE_CHECKSUM ;
			} catch(FileNotFoundException e) {
				myrepository.log(Level.SEVERE,MessageTags.FILE_NOT_FOUND,(filename!=null?filename:getFileName()),e.getMessage()) ;
				myrepository.log(e);
				node.checksum = UNABLE_TO_CALCULATE_CHECKSUM ;
			}
		}	
	} catch (IOException e1) {
		// A read error stops the scan, but any children found before it are still attached below.
		myrepository.log(Level.SEVERE,MessageTags.FILE_IO_EXCEPTION,e1.getMessage(),(filename!=null?filename:getFileName())) ;
		myrepository.log(e1);
		node.checksum = UNABLE_TO_CALCULATE_CHECKSUM ;
	}
		
		try {
			// The reader is closed before the children are expanded, so open readers do not pile
			// up along a deep include chain.
			if(infile != null) infile.close();
		} catch (IOException e) {
			myrepository.log(e) ;
		}
		
		for(RulesFile currentFile:files) {
			Node childNode = new Node(currentFile) ;
			childNode.parent = node ;
			if(doCheckSum) {
				// The child's digest is computed here, before its own subtree is scanned.
				childNode.checksum = childNode.file.getCheckSum() ;
			}
			node.includesandlookups.add(childNode) ;
			// A file already open higher up this branch (an include cycle) is listed but not
			// scanned again, so the tree ends.
			if(!currentFile.isOnBranch(node))
				currentFile.getIncludeFiles(doCheckSum, childNode);
		}
	}
	
	/** true if this file, by canonical path, is the file of node or of a node above it **/
	private boolean isOnBranch(Node node)
	{
		try {
			// Canonical paths make different spellings of one file, such as a path with .., count
			// as the same file. A file reached through two separate branches is still scanned in
			// each.
			for(Node up = node; up != null; up = up.parent) {
				if(up.file.file_system_ref.getCanonicalFile().equals(file_system_ref.getCanonicalFile()))
					return true ;
			}
		} catch (IOException e) {
			// If a canonical path cannot be computed, the file is treated as not on the branch and
			// is scanned.
			myrepository.log(e) ;
		}
		return false ;
	}
	
	/** returns a RulesFile for an include file, resolving a relative name against this file's directory **/
	public RulesFile getIncludeFile(String pathname)
		throws FileNotFoundException, RepositoryFilePermissionException
	{
		FileRepositoryObject includeFile = null ;
		
		// For example, include "sub/a.rules" in /r/main.rules points to /r/sub/a.rules, while an
		// absolute name is used as given.
		if(new File(pathname).isAbsolute()) {
			includeFile = myrepository.getRepositoryObject(new File(pathname)) ;
		} else {
			includeFile = myrepository.getRepositoryObject(new File(this.getParentPath(),pathname)) ;
		}
		
		// An include that names a directory is raised as FileNotFoundException, which the scan
		// logs as a missing file.
		if(includeFile.getType().equals(RepositoryObjectType.DIRECTORY)) {
			throw new FileNotFoundException(MessageFormatter.formatMessage(MessageTags.INCLUDE_TO_DIRECTORY)) ;
		}
		
		return (RulesFile) includeFile ;
	}


	@Override
	public int compareTo(FileRepositoryObject o) {
		// Compares the abstract File paths lexically, not their canonical forms.
		return file_system_ref.compareTo(o.file_system_ref) ;
	}
	
	/** returns a hex String version of a byte[]
	 * @param bytes
	 * @return a String that represents the hex version of the input byte[]
	 */
	private static String byteToHex(byte[] bytes)
	{
			Formatter formatter = new Formatter() ;
			for(byte b: bytes) {
				// %02x on a byte prints two lowercase hex digits and treats negative bytes as
				// unsigned, e.g. -1 gives ff.
				formatter.format("%02x",b) ;
			}
			String cipher = formatter.toString() ;
			formatter.close() ;
			return cipher ;				
	}




	
}
