package com.ibm.netcool.omnibus.repository.logging;

import com.ibm.netcool.omnibus.repository.messages.MessageConstants;
import com.ibm.tivoli.omnibus.logging.LogFormatter;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;

/**
 * Generates formatted messages from the message resource bundle.
 */
public class MessageFormatter {
	
	/**
	 * Loaded on first use and shared by every later call. It stays null while the bundle cannot be
	 * found.
	 */
	private static ResourceBundle _resourcebundle;
	
    /**
     * Return the formatted message associated with the specified
     * message key and parameters.
     *
     * @param key The key to the quick message from the resource
     *		bundle.
     * @param args Arguments to insert into the quick message.
     * @return The formatted quick message.
     */
    public static String formatMessage(String key, String... args)
	{
    	return formatMessage(null,key,args);
	}
    
    
    /**
     * Return the formatted message associated with the specified
     * message key and parameters.  If the level is not null, the message
     * is additionally formatted as an OMNIbus log message.
     *
     * @param level The logging level.
     * @param key The key to the quick message from the resource
     *		bundle.
     * @param args Arguments to insert into the quick message.
     * @return The formatted quick message.
     */
    public static String formatMessage(Level level, String key, String... args)
	{
    	
    	// Locking on the class makes concurrent first calls load the bundle only once.
    	synchronized(MessageFormatter.class) 
    	{
	    	if (_resourcebundle == null)
	    	{
	        	try 
		    	{
		    		_resourcebundle = ResourceBundle.getBundle(MessageConstants.RESOURCE_BUNDLE);
		    	}
		    	catch (MissingResourceException ex)
		    	{
		    		// The field is still null here, so each later call retries the lookup and
		    		// returns this text again.
		    		return ex.toString();
		    	}
	    	}
    	}
    	
    	MessageFormat fm;
    	
    	try
    	{
            fm = new MessageFormat(_resourcebundle.getString(key));
        } 
    	catch (MissingResourceException ex) 
    	{
            // An unknown key gives "Message <key> not found" rather than an exception.
            return String.format("Message %s not found", key);
        }
    	
        StringBuffer result = new StringBuffer();
        // Placeholders {0}, {1}, ... in the pattern take args in order. No field position is
        // tracked.
        fm.format(
              args,
            result,
            null);
        
        if(level == null)
        {
        	return result.toString();
        }
        else 
        {
        	// The key is passed on with the text and is stamped with the current time in
        	// milliseconds.
        	return LogFormatter.formatOmnibusMessage(level,  Calendar.getInstance().getTimeInMillis(), key, result.toString()).toString();        	
        }
     }
}
