/*
 * Declares string constants in groups, and all tags in a group share the same three-digit prefix.
 * When a tag is passed as the key to MessageFormatter.formatMessage, it is looked up in the bundle
 * named by MessageConstants.RESOURCE_BUNDLE. With a non-null level, the tag is also passed to
 * LogFormatter as the message identifier. A tag that is not in the bundle returns the text
 * "Message <tag> not found" instead of throwing.
 */
package com.ibm.netcool.omnibus.repository.messages;

/**
 * Every value is a static final String literal, so it is a compile-time constant that Java copies
 * into each class that uses it. Changing a value means recompiling those classes and renaming the
 * matching key in the bundle.
 */
public class MessageTags
{
	// Testing                                                                                   
	public static final String INTERNAL_EXCEPTION = "105-001";
	/**
	 * Values are unique across the class, and they must stay unique; two constants with the same
	 * value would resolve to the same bundle text.
	 */
	public static final String CONFIG_PROPERTIES = "105-002";
	public static final String NAME_VALUE = "105-003";
	public static final String SYSTEM_PROPERTIES = "105-004";

	// Command line tool                                                                         
	public static final String INITIALISE_SUCCESS = "104-001";
	/**
	 * formatMessage runs the bundle text through MessageFormat, so a tag's text can hold {0}, {1}
	 * placeholders, which are filled from args in order. A literal apostrophe in that text must be
	 * written as two apostrophes.
	 */
	public static final String FILE_SYSTEM_ROOT = "104-002";
	public static final String SHUT_DOWN = "104-003";
	public static final String CMD_LINE_TOOL_VERSION = "104-004";
	public static final String COPYRIGHT = "104-005";
	public static final String CMD_LINE_TOOL_BUILD = "104-006";
	public static final String JAVA_VERSION = "104-007";
	public static final String OPERATING_SYSTEM_VERSION = "104-008";
	public static final String LAST_MODIFIED_PADDED = "104-009";
	public static final String FILE_SIZE_PADDED = "104-010";
	public static final String USAGE_1 = "104-011";
	public static final String USAGE_2 = "104-012";
	public static final String ACTIONS_HEADER = "104-013";
	public static final String DESCRIPTION_LIST="104-014";
	public static final String DESCRIPTION_LIST2="104-015";
	public static final String DESCRIPTION_LSTREE="104-017";
	public static final String OPTIONS_HEADER = "104-018";
	public static final String DESCRIPTION_CHECKSUM = "104-019";
	public static final String DESCRIPTION_DETAILS = "104-020";
	public static final String DESCRIPTION_SHORT = "104-021";
	public static final String DESCRIPTION_DUMPPROPS = "104-022";
	public static final String DESCRIPTION_HELP = "104-023";
	public static final String DESCRIPTION_PROPSFILE = "104-024";
	public static final String DESCRIPTION_VERSION = "104-025";
	public static final String DESCRIPTION_MESSAGELOG = "104-026";
	public static final String DESCRIPTION_MESSAGELEVEL = "104-027";
	public static final String DESCRIPTION_MESSAGELEVEL2 = "104-028";
	public static final String OPERAND_HEADER = "104-029";
	public static final String DESCRIPTION_PATH = "104-030";
	public static final String DESCRIPTION_PATH2 = "104-031";
	public static final String CHECKSUM_PADDED = "104-032";

	// Properties File                                                                           
	public static final String EMPTY_FILE = "103-001";
	public static final String CANT_FIND_PROPSFILE = "103-002";
	public static final String EXCEPTION_READING_PROPSFILE = "103-003";



	// Error and warning message                                                                 
	public static final String INITIALISE_FAIL = "102-001";
	public static final String ROOT_NOT_CONFIGURED = "102-002";
	public static final String ACCESS_ROOT_FAILED = "102-003";
	public static final String INVALID_GET_PATH = "102-004";
	public static final String SERVLET_DISPATCH_FAIL = "102-005";
	public static final String URI_INVALID = "102-007";
	public static final String FILE_NOT_FOUND = "102-008";
	public static final String FILE_NO_READ_PERMISSION = "102-009";
	public static final String FILE_IO_EXCEPTION = "102-010";
	public static final String ROOT_NOT_DIR = "102-011";
	public static final String UNEXPECTED_EXCEPTION = "102-012";
	/**
	 * This properties-file tag uses the 102 prefix of this group, not the 103 prefix of the
	 * properties-file group above, so its bundle entry is under 102-013.
	 */
	public static final String INVALID_ESCAPE_PROPSFILE = "102-013";
	public static final String CANT_START_LOGFILE = "102-014";
	public static final String LOG_SIZE_INVALID = "102-015";
	public static final String LOG_MAXCOUNT_INVALID = "102-016";
	public static final String INIT_PARSE_ERROR = "102-017";
	public static final String PROPERTY_NOT_ALLOWED = "102-018";
	public static final String INT_PARSE_ERROR = "102-019";
	public static final String INVALID_VALUE_PARSE_ERROR = "102-020";
	public static final String OPTION_MISSING_VALUE = "102-021";
	public static final String OPTION_UNKNOWN = "102-022";
	public static final String NOT_A_COMMAND = "102-023";
	public static final String IO_LISTING_FILES = "102-024";
	public static final String RELATIVE_ROOT_NOT_SUPPORTED = "102-025";

	
		
	// Repository access messages
	public static final String ACCESS_FAILURE = "106-001";
	public static final String REPOSITORY_NOT_AVAILABLE = "106-002";
	public static final String LOGGING_NOT_AVAILABLE = "106-003";
	public static final String ACCESS_PERM_FAILURE = "106-004";
	/**
	 * Within each group the numbers rise in declaration order. A new tag should take a number
	 * above the group's highest so that it does not reuse an existing key.
	 */
	public static final String INVALID_PATH = "106-005";
	public static final String PATH_NULL = "106-006";
	public static final String ABSOLUTE_NOT_ALLOWED = "106-007";
	public static final String FILE_DOES_NOT_EXIST = "106-008";
	public static final String INCLUDE_TO_DIRECTORY = "106-009";
}
