package com.ibm.netcool.omnibus.repository;

import com.ibm.netcool.omnibus.repository.file.FileRepositoryController;
import com.ibm.netcool.omnibus.repository.file.FileRepositoryObject;
import com.ibm.netcool.omnibus.repository.logging.MessageFormatter;
import com.ibm.netcool.omnibus.repository.messages.MessageConstants;
import com.ibm.netcool.omnibus.repository.messages.MessageTags;
import com.micromuse.omnibus.utility.Identification;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * OMNIbus repository utility command line operations. This will be used to list
 * the details of files that are present in the repository.
 * 
 */

public class CommandLine {
	/**
	 * Property holding the file or directory to list
	 */
	private static final String REPOSITORY_TARGETPATH = "targetpath";
    private static final String REPOSITORY_TARGETPATH_DEFAULT = ".";
    
    /**
     * $OMNIHOME is kept literal here and expanded after parsing, so on Unix this becomes the
     * expanded value of $OMNIHOME followed by /etc/nco_rules_util.props.
     */
    private final static String PROPS_FILE_DEFAULT = String.format("$OMNIHOME%setc%snco_rules_util.props",File.separator,File.separator);

	
    // This pattern is used to look for strings that might contain spaces - in this case we'll strip away the quotes before adding the properties
	static final Pattern quotedString = Pattern.compile("\\s*'([^']*)'\\s*");
	

    // Property names allowed in the props file
    private final static String[] USER_PROPERTIES = {
    	REPOSITORY_TARGETPATH, 
    	FileRepositoryController.REPOSITORY_ROOT,
    	FileRepositoryController.LOG_MAX_SIZE,
    	FileRepositoryController.LOG_MAX_COUNT,
    	FileRepositoryController.LOG_LEVEL,
    	FileRepositoryController.LOG_FILE_NAME
    };
    
    private Set<String> allowedValues;
	FileRepositoryController controller = null;
	Properties props; 							// configuration properties
	HashMap<String,Boolean> options;            // process options


    /**
     * Values from the props file and then the command line are loaded on top of these, so each
     * later source overrides the one before.
     */
    static Properties getDefaultProps(){
    	Properties props = new Properties();
    	props.setProperty(REPOSITORY_TARGETPATH, REPOSITORY_TARGETPATH_DEFAULT);
    	props.setProperty(FileRepositoryController.LOG_LEVEL, "WARN");
    	return props;
    }
	
	/**
	 * Logs the version information at INFO level when logging to a file.
	 * If debugging is enabled, the properties and system properties are additionally
	 * logged at FINEST level.
	 */
	void logProperties() {
	    // Requires the controller, so this may only run after mainInternal has built it.
	    if(controller.isLoggingToFile()){
	        controller.log(Level.INFO, MessageTags.CMD_LINE_TOOL_VERSION, Identification.getVersion());
	        controller.log(Level.INFO, MessageTags.COPYRIGHT );
	        controller.log(Level.INFO, MessageTags.CMD_LINE_TOOL_BUILD, MessageConstants.getVersion() );
	        controller.log(Level.INFO, MessageTags.FILE_SYSTEM_ROOT, controller.getFileSystemRoot() );
	    }
        if(controller.isDebug()){
            // Debug level is set to debug or finest
           Set<String> keys = props.stringPropertyNames();
           controller.log(Level.FINEST, MessageTags.CONFIG_PROPERTIES );
           for(String key:keys){
				controller.log(Level.FINEST, MessageTags.NAME_VALUE
                , key, props.getProperty(key)  );
            }
           controller.log(Level.FINEST, MessageTags.SYSTEM_PROPERTIES  );
           keys = System.getProperties().stringPropertyNames();
           // System properties
           for(String key:keys){
               controller.log(Level.FINEST, MessageTags.NAME_VALUE
                , key, System.getProperties().getProperty(key)  );
           }
        }
	}

	/**
	 * Only allowed keys are printed, so internal keys such as repository.currentdirifnobase stay
	 * hidden. Sorting keeps the output order stable.
	 */
	void dumpprops(PrintStream output)
	{
	    output.println("");
	    output.println( MessageFormatter.formatMessage(MessageTags.CONFIG_PROPERTIES) );
        ArrayList<String> keys = new ArrayList<String>(props.stringPropertyNames());
        Collections.sort(keys);
        for(String key:keys){
            if(this.allowedValues.contains(key)){
                output.println(MessageFormatter.formatMessage(MessageTags.NAME_VALUE, key, props.getProperty(key)));
            }
        }
	}
	
    /**
     * Sets the options and properties from the supplied command line.
     * 
     * @param args The command line options, as supplied to <code>main</code>
     */
    void parseCommandLine(String args[]) {
    	String propsFileLocation = PROPS_FILE_DEFAULT;     	
    	String action;
    	
    	// terminate never returns, so args[0] below always exists.
    	if(args.length<1) {
    		usage();
    		terminate(-1); // return error code
    	}
    	
    	// First set the default location of the props file - this is so that the
    	// default values can be used if anything goes wrong
    	for(int i=0; ++i<args.length;  ) {
    		String option=args[i];  //option
    		String value = ""; //value - default empty
    		if(i+1<args.length)
    		    value = args[i+1]; // Always safe to do this, unless expecting another argument
    		if(option.equals("-propsfile")) {
    			if(!isValueSpecified(option,value)) {
    				usage();
    				terminate(-1); // return error code
    			}
    			propsFileLocation=value;
    		}
    	}
		// Expands the $OMNIHOME in the default path, or any variables in a path given with
		// -propsfile.
		propsFileLocation=FileRepositoryController.expandEnvVars(propsFileLocation);
		// Now load the props file to set any default values    		
    	try {
    		// A missing file, an unreadable file or a disallowed key ends the run. The controller
    		// is still null here, so terminate only exits.
    		loadProperties(propsFileLocation);
    	} catch(FileNotFoundException|IllegalArgumentException e) {
    		terminate(-1); // return error code
    	} catch (IOException e) {
    		terminate(-1); // return error code
		}

    	action=args[0];
		
    	// -help or -version given as the action exits before any other option is checked.
    	if(action.equals("-help")) {
            usage();
            terminate(0); // return OK code
        } else if(action.equals("-version")) {
            version();
            terminate(0); // return OK code
        } 
		// Command line options override the values loaded from the props file
    	for(int i=0; ++i<args.length;  ) {
    		String option=args[i];  //option
    		String value = ""; //value - default empty
    		if(i+1<args.length)
    		    value = args[i+1]; // Always safe to do this, unless expecting another argument
    		    
    		if(option.equals("-checksum")) {
                options.put("checksum", true);
            } else if(option.equals("-dumpprops")) {
                options.put("dumpprops", true);
                // -dumpprops anywhere replaces the action, so the first argument need not be a
                // valid action.
                action="-dumpprops";
            } else if(option.equals("-help")) {
                usage();
                terminate(0); // return OK code
            } else if(option.equals("-version")) {
                version();
                terminate(0); // return OK code
            } else if(option.equals("-messagelog")) {
                if(!isValueSpecified(option,value)) {
                    usage();
                    terminate(-1); // return error code
                }
                props.setProperty(FileRepositoryController.LOG_FILE_NAME, value);
                i++; // skip argument
            } else if(option.equals("-messagelevel")) {
    			if(!isValueSpecified(option,value)) {
    				usage();
    				terminate(-1); // return error code
    			}
                props.setProperty(FileRepositoryController.LOG_LEVEL, value);
        		i++; // skip argument     			
    		} else if(option.equals("-propsfile")) {
        		// The file was already loaded in the first pass. Skipping its name stops it being
        		// taken as the target path.
        		i++; // skip argument     			
    		} else if(option.equals("-details")) {
    		    options.put("details", true);
    		} else if(option.equals("-short")) {
                options.put("short", true);
            } else { 
            	if(!option.startsWith("-")) {
            		// Any bare word is the target path. If several are given, the last one wins.
            		props.setProperty(REPOSITORY_TARGETPATH, option);
            	} else {
            		
            		System.err.println(
            				MessageFormatter.formatMessage(Level.SEVERE, MessageTags.OPTION_UNKNOWN, option) 
            				);
            		usage();
            		terminate(-1); // return error code        			
            	}
            }
    	}
		// Is the required action specified?
		if(action.equals("lstree")) {        		
            options.put("lstree", true);
    	} else if(action.equals("list")) {
    	    // list needs no flag, because lstree is false by default.
    	    ;
    	} else if(action.equals("-dumpprops")) {
    	    options.put("dumpprops", true);
    	} else {
    		System.err.println( 
    				MessageFormatter.formatMessage(Level.SEVERE, MessageTags.NOT_A_COMMAND, action) 
    				);
			usage();
			terminate(-1); // return error code
    	}

        
    }
    

	/**
	 * Checks that an option requiring a value has one, reporting an error otherwise.
	 * @param option the option name
	 * @param value the value following the option
	 * @return true if a value is specified
	 */
	private static boolean isValueSpecified(String option, String value) {
		// The value is empty when the option is the last argument. A value starting with "-"
		// counts as missing, so the next option is not swallowed; as a result, file names
		// beginning with "-" cannot be given.
		if(value.equals("") || value.startsWith("-")) {
			System.err.println(
					MessageFormatter.formatMessage(Level.SEVERE, MessageTags.OPTION_MISSING_VALUE, option) 
					);
			return false;
		}
		return true;
	}

	/**
     * Prints the usage text to <code>System.err</code>.
     */
    static void usage()
    {
        // The version header goes to System.out, while the rest of the usage text goes to
        // System.err.
        version();
        System.err.println("");
        // Describe command line options
        System.err.println( MessageFormatter.formatMessage(MessageTags.USAGE_1) );
        System.err.println( MessageFormatter.formatMessage(MessageTags.USAGE_2) );
        System.err.println("");
        System.err.println( MessageFormatter.formatMessage(MessageTags.ACTIONS_HEADER) );
        describe_parameter("list",    MessageTags.DESCRIPTION_LIST, MessageTags.DESCRIPTION_LIST2);
        describe_parameter("lstree",  MessageTags.DESCRIPTION_LSTREE);
        System.err.println("");
        System.err.println( MessageFormatter.formatMessage(MessageTags.OPTIONS_HEADER) );
        describe_parameter("-checksum",MessageTags.DESCRIPTION_CHECKSUM);
        describe_parameter("-details", MessageTags.DESCRIPTION_DETAILS);
        describe_parameter("-short   ", MessageTags.DESCRIPTION_SHORT);
        describe_parameter("-dumpprops", MessageTags.DESCRIPTION_DUMPPROPS);
        describe_parameter("-help   ", MessageTags.DESCRIPTION_HELP);
        describe_parameter("-propsfile <filename>", MessageTags.DESCRIPTION_PROPSFILE);
        describe_parameter("-version",MessageTags.DESCRIPTION_VERSION); 
        describe_parameter("-messagelog <filename>", MessageTags.DESCRIPTION_MESSAGELOG);
        describe_parameter("-messagelevel <level>", MessageTags.DESCRIPTION_MESSAGELEVEL, MessageTags.DESCRIPTION_MESSAGELEVEL2);
        System.err.println("");
        System.err.println( MessageFormatter.formatMessage(MessageTags.OPERAND_HEADER) );
        System.err.println("");
        describe_parameter("path", MessageTags.DESCRIPTION_PATH, MessageTags.DESCRIPTION_PATH2);
    }


	/**
	 * Prints a parameter name followed by its description to <code>System.err</code>.
	 * @param parameterName
	 * @param messageKeys keys of the description messages
	 */
	private static void describe_parameter(String parameterName, String... messageKeys) {
	    boolean firstLine = true;
	    for(String key:messageKeys) {
    		String str = MessageFormatter.formatMessage(key);
    		// Multi-line message text is split so that every line can be indented.
    		String[] lines = str.split("\n");
    		for(String currentline:lines) {
    		    if(firstLine) {
    		        // The name is left-aligned in 30 columns and followed by ": ". Continuation
    		        // lines are padded to the same column as the description.
    		        System.err.println(String.format("\t%-30s: %s", parameterName, currentline)); 
    		        firstLine = false;
    		    } else {
                    System.err.println(String.format("\t                                %s", currentline)); 
    		    }
    			
    		}
	    }
	}

    /**
     * Prints the version text to <code>System.out</code>.
     */
    static void version()
    {
        System.out.println( MessageFormatter.formatMessage(MessageTags.CMD_LINE_TOOL_VERSION, Identification.getVersion()) );
        System.out.println( MessageFormatter.formatMessage(MessageTags.COPYRIGHT) );
        System.out.println( MessageFormatter.formatMessage(MessageTags.CMD_LINE_TOOL_BUILD
                , MessageConstants.getVersion()) );
        System.out.println( MessageFormatter.formatMessage(MessageTags.JAVA_VERSION 
                , System.getProperty("java.vendor")
                , System.getProperty("java.version")) );
    }
    

    /**
     * Constructs a HashMap of options and sets the defaults 
     * @return a HashMap of default values for options 
     */
    static HashMap<String, Boolean> getDefaultOptions()
    {
        // Every key must be present, because mainInternal unboxes options.get directly and a
        // missing key would throw NullPointerException.
        HashMap<String, Boolean> options = new HashMap<String, Boolean>();
        options.put("checksum", false);
        options.put("lstree", false);
        options.put("dumpprops", false);
        options.put("details", false);
        options.put("short", false);
        return options;
    }

    /**
     * Loads properties from the config file specified by <code>filename</code>.
     * 
     * @param filename Name of the config file
     * @throws FileNotFoundException 
     * @throws IOException 
     * @throws IllegalArgumentException 
     */
    void loadProperties(String filename) throws FileNotFoundException, IOException, IllegalArgumentException
    {
        FileInputStream input;
        try {
            input = new FileInputStream( filename);
        } catch (FileNotFoundException e1) {
            System.err.println( MessageFormatter.formatMessage(Level.WARNING, MessageTags.CANT_FIND_PROPSFILE, filename) );
            throw e1;
        }
        try{
            props.load(input);
        }catch(IOException e){
            // unreadable property file
            System.err.println( MessageFormatter.formatMessage(Level.SEVERE, MessageTags.EXCEPTION_READING_PROPSFILE, e.getMessage(), filename) );
            throw e;
        }catch(IllegalArgumentException e){
            // not a property file...
            System.err.println( MessageFormatter.formatMessage(Level.SEVERE, MessageTags.INVALID_ESCAPE_PROPSFILE, filename) );
            throw e;
        }finally{
            input.close();
        }
        
        // Expand any environment variables
        FileRepositoryController.expandEnvVars(props);
        Set<Object> keys = props.keySet();
        // This covers the defaults too, so every default key must also be in USER_PROPERTIES.
        for(Object key:keys){
            // Check if property is valid
            if(!this.allowedValues.contains(key)){
                System.err.println(MessageFormatter.formatMessage(Level.SEVERE, MessageTags.PROPERTY_NOT_ALLOWED, key.toString()));
                // Any unknown key in the file ends the whole run.
                throw new IllegalArgumentException("Property not allowed");
            }
            String value = props.getProperty((String) key);
            Matcher m = quotedString.matcher(value);
            if(m.matches()) {
            	props.setProperty((String) key, m.group(1));
            } else {
            	props.setProperty((String) key, value.trim());
            }
        }
    }

    /**
	 * Constructor - gets the identity ready
	 */
	public CommandLine() {
        // Must be filled before loadProperties or dumpprops use it.
        this.allowedValues = new HashSet<String>();
        for(String s:USER_PROPERTIES){
          this.allowedValues.add(s);
        }
		// Set before parsing, because usage and version output read Identification.
		Identification.setIdentity(new RepositoryIdentity());
		this.props = getDefaultProps();
    	this.options = getDefaultOptions();
	}
    
    /**
     * Terminate with a return code, destroying the controller if one exists 
     * 
     * @param rc
     */
    public void terminate( int rc )
    {	
    	// The controller is null until mainInternal creates it, so parse errors only exit.
    	if(controller!=null){
    		controller.destroy();
    	}
        System.exit(rc);
    }

	/**
	 * @param args
	 * Main entry point of the utility
	 */
	public static void main(String[] args) {
    	CommandLine cmd = new CommandLine();
    	cmd.mainInternal(args);
	}

	public void mainInternal(String args[]) {
        parseCommandLine(args);
		// at this point "props" will have been set up (from the defaults and any values in the properties file)
        // Now expand any environment variables
        FileRepositoryController.expandEnvVars(props);

        // Use the current directory if no repository root is set
		props.put(FileRepositoryController.CURRENTDIR_IF_NOBASE, "true");

		try {
			controller = new FileRepositoryController(props);
		} catch (IllegalArgumentException e1) {
			// The controller stays null, so terminate only exits.
			terminate(-1); // return error code
		}

		// Dump the properties if necessary
        if(options.get("dumpprops")) {
            dumpprops(System.err);
            terminate(0);        	
        }
        
        logProperties();
        FileRepositoryObject repository = null;
        try {
			repository= controller.getRepositoryObject(props.getProperty(REPOSITORY_TARGETPATH));
		} catch (FileNotFoundException e) {
			controller.log(Level.SEVERE, MessageTags.FILE_NOT_FOUND, props.getProperty(REPOSITORY_TARGETPATH), e.getMessage());
			controller.log(e);
			// terminate never returns, so repository is non-null below.
			terminate(-1);
		} catch (RepositoryFilePermissionException e) {
			controller.log(Level.SEVERE, MessageTags.FILE_NO_READ_PERMISSION, props.getProperty(REPOSITORY_TARGETPATH), e.getMessage());
            controller.log(e);
            terminate(-1);
        }
        
        // For a file target, -short prints only its parent path and turns off the final listFiles
        // flag.
        if(options.get("short")){
            if(repository.getType().equals(FileRepositoryObject.RepositoryObjectType.FILE)){
                System.out.println(repository.getParentPath());
            }
        }
        repository.listFiles(
                options.get("lstree")
                , 0
                , options.get("checksum")
                , options.get("details")
                , !options.get("short")
                );
        // Only the success path reaches this line; error paths release the controller through
        // terminate.
        controller.destroy();
    }

		
}
