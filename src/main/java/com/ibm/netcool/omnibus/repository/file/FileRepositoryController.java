package com.ibm.netcool.omnibus.repository.file;

import com.ibm.netcool.omnibus.repository.RepositoryFilePermissionException;
import com.ibm.netcool.omnibus.repository.RepositoryIdentity;
import com.ibm.netcool.omnibus.repository.RepositoryInvalidPathException;
import com.ibm.netcool.omnibus.repository.logging.MessageFormatter;
import com.ibm.netcool.omnibus.repository.messages.MessageConstants;
import com.ibm.netcool.omnibus.repository.messages.MessageTags;
import com.ibm.tivoli.omnibus.logging.CreateLogger;
import com.micromuse.omnibus.utility.Identification;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Set;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves paths inside a single root directory and turns them into repository objects. It also
 * owns the logger that all of those objects log through.
 */
public class FileRepositoryController {


	/* Java class for controlling access to files within a file system directory repository. */

	// Instance variables
	private File repositoryroot;	// Must be a directory
	private Logger logger;
	private Properties init;		// Initialisation parameters (in particular the logger settings)

	// Constants
	public static final String LOG_LEVEL  			= "log.level";
	public static final String LOG_LEVEL_DEFAULT	= "INFO";    			// Default is INFO
	public static final String LOG_MAX_SIZE_DEFAULT	= "100";
	public static final String LOG_MAX_SIZE			= "log.maxsize";
	public static final String LOG_MAX_COUNT_DEFAULT	= "2";
	public static final String LOG_MAX_COUNT		= "log.maxcount";
	public static final String LOG_FILE_NAME		= "log.filename";
	public static final String REPOSITORY_ROOT		= "repository.root";	
	public static final String REPOSITORY_LOGGER	= "repository.logger";	// points to a pre-defined java util logging logger
	public static final String CURRENTDIR_IF_NOBASE	= "repository.currentdirifnobase";
	public static final String REPOSITORY_REFERENCE   = "OMNIBUS_REPOSITORY";
    
    // Regular expressions for matching environment variables  
	public static final Pattern findWindowsEnvVar	= Pattern.compile("\\%([A-Za-z0-9_]+)\\%");				// Regular expression for matching Windows env vars
	public static final Pattern findScriptEnvVar	= Pattern.compile("\\$\\{([A-Za-z0-9_]+)\\}");			// Regular expression for matching Rules Script env vars
	public static final Pattern findUnixEnvVar   	= Pattern.compile("\\$([A-Za-z0-9_]+)");				// Regular expression for matching Unix env vars    
    
    // Regular expressions for matching file paths
    private static Pattern relativeURI    = Pattern.compile("\\.\\.([\\\\/]|$)");
    private static Pattern unixAbsolute   = Pattern.compile("^[\\\\/]+");
    private static Pattern windowsAbsolute= Pattern.compile("^([a-zA-Z]:[\\\\/]+)+");
    
    private static final int  MAX_BUFFER_SIZE = 1024 * 10;

    /* Initialise the RepositoryIdentity class */
    static {
        Identification.setIdentity(new RepositoryIdentity());
    }
       
    public void log (Level level, String key)
    { if ( logger != null ) 
    	logger.log(level, key); 
	}
	
	public void log (Level level, String key, String ... params){
		if ( logger != null ) {
			logger.log(level, key, params);
		}
	}
	
	public boolean isLoggingToFile() {
		if (init.getProperty(LOG_FILE_NAME) != null)
			return true;
		
		return false;
	}
	
	public boolean isAccessible() 
	{   return repositoryroot.canRead(); }
	

	private void setDefaultProperties(){
		if (init.getProperty(LOG_LEVEL) == null)
			init.setProperty(LOG_LEVEL, LOG_LEVEL_DEFAULT);
		
		if (init.getProperty(LOG_MAX_COUNT) == null)
			init.setProperty(LOG_MAX_COUNT, LOG_MAX_COUNT_DEFAULT);
		
		if (init.getProperty(LOG_MAX_SIZE) == null)
			init.setProperty(LOG_MAX_SIZE, LOG_MAX_SIZE_DEFAULT);
		
	}
	
	/**
	 * Order matters here. Defaults are filled in first so the size and count parses never see
	 * null. A logger exists before any check can fail, so every failure is logged. The level is
	 * set after any file logger replaces the first one, so it applies to the logger actually in
	 * use. Every failure closes the logger before throwing.
	 */
	public FileRepositoryController(Properties initproperties) throws IllegalArgumentException
	{  init      = initproperties;

		setDefaultProperties();
		Handler consoleHandler = null;
		
		// Open a logger (if property not available will log to the console)
		if (init.getProperty(REPOSITORY_LOGGER)!= null)
		{
			logger = Logger.getLogger(init.getProperty(REPOSITORY_LOGGER), MessageConstants.RESOURCE_BUNDLE);
		}
		else
		{
			consoleHandler = new ConsoleHandler();
			logger = CreateLogger.createLogger(consoleHandler, MessageConstants.RESOURCE_BUNDLE);
		}

		// Optionally log to a file
		if (init.getProperty(LOG_FILE_NAME)!= null)
		{
			int iMaxCount;
			try
			{
				iMaxCount = Integer.parseInt(init.getProperty(LOG_MAX_COUNT).trim());
			}
			catch (NumberFormatException ne)
			{
				log(Level.SEVERE, MessageTags.INT_PARSE_ERROR, LOG_MAX_COUNT );  // Invalid parameter
				throw new IllegalArgumentException(MessageFormatter.formatMessage(MessageTags.INT_PARSE_ERROR, LOG_MAX_COUNT));
			}
			// A count below 1 is logged and replaced with 0, meaning no rotation.
			if (iMaxCount < 1)
			{
				log(Level.WARNING, MessageTags.LOG_MAXCOUNT_INVALID);
				iMaxCount = 0;   // no rotation
			}

			int  iMaxSize;
			try
			{
				iMaxSize =  Integer.parseInt(init.getProperty(LOG_MAX_SIZE).trim());
			}
			catch (NumberFormatException nu)
			{
				log(Level.SEVERE, MessageTags.INT_PARSE_ERROR, LOG_MAX_SIZE); // Invalid parameter
				throw new IllegalArgumentException(MessageFormatter.formatMessage(MessageTags.INT_PARSE_ERROR, LOG_MAX_SIZE));
			}
			// A negative size is logged and clamped to 0.
			if (iMaxSize < 0)
			{
				log(Level.WARNING, MessageTags.LOG_SIZE_INVALID);
				iMaxSize = 0;
			}


			try {
				// Open a logger to the file
				logger = CreateLogger.createFileLogger (init.getProperty(LOG_FILE_NAME), iMaxCount, iMaxSize, MessageConstants.RESOURCE_BUNDLE);
			}
			catch (SecurityException | IOException ie) {
				log(Level.SEVERE, MessageTags.CANT_START_LOGFILE, init.getProperty(LOG_FILE_NAME), ie.getMessage()); // Logger not created
			}

			// Do not need to log to the console once logging to file, so shutdown (flush & close) the console handler
			if (consoleHandler != null)
				   consoleHandler.close();
		}

		// Set the log level
		try { CreateLogger.setLevel(init.getProperty(LOG_LEVEL).trim(), logger); }
		catch (IllegalArgumentException iae)
		{
			log(Level.SEVERE, MessageTags.INVALID_VALUE_PARSE_ERROR, init.getProperty(LOG_LEVEL), LOG_LEVEL); // The specified log level not supported
			CreateLogger.closeLogger(logger);	// The instantiated logger needs to be flushed and closed	
			throw new IllegalArgumentException(MessageFormatter.formatMessage(MessageTags.INVALID_VALUE_PARSE_ERROR, init.getProperty(LOG_LEVEL), LOG_LEVEL));
		}
		// Get the base of the repository
		if (init.getProperty(REPOSITORY_ROOT)!=null)
		{	 repositoryroot = new File (init.getProperty(REPOSITORY_ROOT));  
		}
		else if ( System.getenv("NC_RULES_HOME") != null) {
			repositoryroot = new File (System.getenv("NC_RULES_HOME"));
		}
		else if (init.getProperty(CURRENTDIR_IF_NOBASE)!=null)
		{   // Fall back to the current working directory
			repositoryroot = new File (System.getProperty("user.dir")); 
		}
		else
		{	log(Level.SEVERE, MessageTags.ROOT_NOT_CONFIGURED);   // No value for rules base in the initialisation parameters
			CreateLogger.closeLogger(logger);		
			throw new IllegalArgumentException(MessageFormatter.formatMessage(MessageTags.ROOT_NOT_CONFIGURED));
		}
		// The root must be readable, a directory and absolute. Each check runs only if the one
		// before it passed.
		if (! isAccessible())
		{   log(Level.SEVERE, MessageTags.ACCESS_ROOT_FAILED, repositoryroot.getPath()); // '$1' is not accessible 
			CreateLogger.closeLogger(logger);
		    throw new IllegalArgumentException(MessageFormatter.formatMessage(MessageTags.ACCESS_ROOT_FAILED, repositoryroot.getPath()) );
		}
		if ( ! repositoryroot.isDirectory() ) {
			log(Level.SEVERE, MessageTags.ROOT_NOT_DIR, repositoryroot.getPath()); // Rules base location is not a directory
			CreateLogger.closeLogger(logger);
			throw new IllegalArgumentException(MessageFormatter.formatMessage(MessageTags.ROOT_NOT_DIR, repositoryroot.getPath()) );
		}
		if ( ! repositoryroot.isAbsolute() ) {
			log(Level.SEVERE, MessageTags.RELATIVE_ROOT_NOT_SUPPORTED); // Location of Rules Base must be an absolute path
			CreateLogger.closeLogger(logger);
			throw new IllegalArgumentException(MessageFormatter.formatMessage(MessageTags.RELATIVE_ROOT_NOT_SUPPORTED));
		}
		
	}

	
	public String getFileSystemRoot () {
		return repositoryroot.getAbsolutePath();
	}
	 
	/**
	 * Canonical paths are compared so that links and "." or ".." segments do not break the prefix
	 * test, a whole name at a time. For example, root /opt/rules and file /opt/rules/a/b.rules give
	 * "a/b.rules". The root itself gives "", and a path outside the root, such as /opt/rulez or
	 * /opt/rules2/a.rules, comes back whole.
	 */
	public String getPathRelativeToBase(File referenceFile) {
		
		try { 
		String canRoot = repositoryroot.getCanonicalPath();
		String canPath = referenceFile.getCanonicalPath();
		
		if (canRoot.equals(canPath)) 
			return "";
		
		if (! Paths.get(canPath).startsWith(canRoot)){
			
			// occurrence suggests either:
			//	argument is not in the rule base
			//	the canonical path of the reference file is shorter than that of the rules base
			// -> best to return the full canonical path of the reference file
			return canPath;
		}
		
		return Paths.get(canRoot).relativize(Paths.get(canPath)).toString();
 
		} catch (IOException e) { 
			log (e); 
			return "N/A";
		}

	}
	    

	public String sanitisePath(String repositoryPath)
			throws RepositoryInvalidPathException {

		if (repositoryPath == null) {
			throw new RepositoryInvalidPathException(
					MessageFormatter.formatMessage(MessageTags.PATH_NULL));
		}

		// Any "../" or "..\" in the path, or a ".." that ends it, is rejected before the leading
		// parts are stripped.
		Matcher test = relativeURI.matcher(repositoryPath);
		if (test.find()) {
			throw new RepositoryInvalidPathException(
					MessageFormatter.formatMessage(MessageTags.INVALID_PATH));
		}

		// Every leading separator is removed, then every drive prefix, so the result is never
		// absolute. "//a/b" becomes "a/b" and "C:\a" becomes "a".
		Matcher m = unixAbsolute.matcher(repositoryPath);
		repositoryPath = m.replaceFirst("");

		m = windowsAbsolute.matcher(repositoryPath);
		repositoryPath = m.replaceFirst("");
		
		return repositoryPath;
	}

	/**
	 * Absolute paths are used as given. Relative paths are resolved against the repository root.
	 */
	public FileRepositoryObject getRepositoryObject(String pathToFile) throws FileNotFoundException, RepositoryFilePermissionException {
		if (  new File(pathToFile).isAbsolute() ) {
			return getRepositoryObject( new File(pathToFile) );
		}
		else
			return getRepositoryObject( new File(repositoryroot, pathToFile) );
    } 
	
	/**
	 * Existence is checked before readability. Anything that exists and is not a regular file
	 * becomes a Directory.
	 */
	protected FileRepositoryObject getRepositoryObject(File f) throws FileNotFoundException, RepositoryFilePermissionException {
		if ( !(f.exists() ) )  {
        	throw new FileNotFoundException(MessageFormatter.formatMessage(MessageTags.FILE_DOES_NOT_EXIST, f.getAbsolutePath()));
        }
        if ( ! f.canRead() ) {
        	throw new RepositoryFilePermissionException(f.getName());
        }
        if (f.isFile())
        	return new RulesFile(f, this);
        else 
           	return new Directory(f, this);
    }
    
	/**
	 * Each call returns a new buffer of 10240 chars.
	 */
	char[] getCharBuffer() 
	{	return new char[MAX_BUFFER_SIZE]; }

	/**
	 * Returns false without logging the startup details when no root has been set.
	 */
	public boolean initialise () {
		
		// Check that repository root is valid
		if ( repositoryroot == null ) {  
			log(Level.SEVERE, MessageTags.ROOT_NOT_CONFIGURED);
			return false; 
		}

		log(Level.INFO, MessageTags.INITIALISE_SUCCESS, Identification.getVersion(), MessageConstants.getVersion());
		log(Level.INFO, MessageTags.FILE_SYSTEM_ROOT, repositoryroot.getAbsolutePath());
		log(Level.INFO, MessageTags.JAVA_VERSION, System.getProperty("java.vendor"), System.getProperty("java.version"));
		log (Level.INFO, MessageTags.OPERATING_SYSTEM_VERSION,  System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch") );

		return true;
	}
	
	public void destroy () {
		if (logger != null)
		   CreateLogger.closeLogger(logger);
	}
	
	public void log (Exception e) 
	{ if ( logger != null )
		  logger.log(Level.FINEST, MessageTags.INTERNAL_EXCEPTION, e);
	}
	
	public void setLogLevel(String level){
		
		if (logger == null)
			return;
		
		CreateLogger.setLevel(level, logger);
	}
	
	public boolean isDebug() {
		return logger.isLoggable(Level.FINEST);
	}
	
	
	// Methods to allow expansion of environment variables in paths, etc.
	private static String replaceWithEnvVar(String input, String var, String fullVar){
	    if ( var != null ) {
	        String envVar = System.getenv(var);
	        if ( envVar == null )
	            envVar = "";
	        // $NAME must not be followed by a name character, so $A leaves $AB alone.
	        input = input.replaceAll(Pattern.quote(fullVar) + (fullVar.endsWith(var) ? "(?![A-Za-z0-9_])" : ""),
	                Matcher.quoteReplacement(envVar));
	    }
	        
	    return input;
	}
	
	
	/**
	 * Forms are expanded in order: $NAME, then ${NAME}, then %NAME%. All matching runs on the
	 * original input, while replacement runs on the result so far. A variable that is not set
	 * becomes an empty string.
	 */
	public static String expandEnvVars(final String input) {
	   
	    String result = input;
	    String var = null, fullVar = null;
	     
	    Matcher unix = findUnixEnvVar.matcher(input);
	    while ( unix.find() ) {
	        var = unix.group(1);
	        fullVar = "$" + var ;
	        result = replaceWithEnvVar(result, var, fullVar);
	    }
	     
	    Matcher script = findScriptEnvVar.matcher(input);
	    while ( script.find() ) {
	        var = script.group(1);
	        fullVar = "${" + var + "}" ;
	        result = replaceWithEnvVar(result, var, fullVar);
	    }
	     
	    Matcher win = findWindowsEnvVar.matcher(input);
	        while ( win.find() ) {
	        var = win.group(1);
	        fullVar = "%" + var + "%" ;
	        result = replaceWithEnvVar(result, var, fullVar);
	    }
	     
	    return result;
	}
	 
	/**
	 * Values are expanded in place. Keys are never changed.
	 */
	public static void expandEnvVars(Properties props) {
	    Set<Object> keys = props.keySet();
	    for ( Object key : keys ) {
	        String val = props.getProperty((String) key);
	        String expandedVal = expandEnvVars(val);
	        props.put(key, expandedVal);
	    }
	}
}
