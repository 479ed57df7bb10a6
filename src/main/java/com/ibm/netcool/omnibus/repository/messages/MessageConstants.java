package com.ibm.netcool.omnibus.repository.messages;

public class MessageConstants
{
	// Name of the resource bundle used for messages and options 
	public static final String RESOURCE_BUNDLE = "com.ibm.netcool.omnibus.repository.messages.messages";

	
	
	/**
	 * The version number from the jar manifest, or "Unknown" if not available.
	 */
	public static String getVersion()
	{
		String build;
		
		
		// Reads Implementation-Version from the manifest of the jar holding this package. It is
		// null when that attribute is absent.
		build = MessageConstants.class.getPackage().getImplementationVersion();
		
		if (build == null)
		{
			return "Unknown";
		}
		else
		{
			return build;
		}
	}
}
