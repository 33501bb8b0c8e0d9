/*
 * Loads a named properties file from the class path, under config/system or config/user, through
 * the system class loader, and prints the resolved name to standard output. Both methods return
 * null instead of throwing when the resource is missing or cannot be read, so callers must check
 * for null.
 */
package de.taltafen.wflextranethelpers.wddown;

import java.io.InputStream;
import java.util.Properties;

/**
 * Versucht Properties aus config/system bzw. config/user zu laden.
 * 
 */
class PropertiesLoader { 
	  public static Properties loadSystemProperties(String property_filename) { 
				 
		  Properties properties = new Properties(); 
				 
			try { 
			    String sep = "/";
			    String fullname = "config"+sep+"system"+sep+property_filename; 
			    System.out.println("Full Property File Name: "+fullname); 
			    InputStream stream = ClassLoader.getSystemResourceAsStream(fullname); 
			    // A missing resource gives null at once, without the error output printed for read
			    // failures.
			    if (stream == null) { 
			    	return null; 
			    }
			    // Read errors, such as a malformed escape, are caught below and also give null.
			    try { properties.load(stream); } finally { stream.close(); }
			} catch (Exception e) { 
				System.err.println("Could not load Properties "+e.getMessage()); 
				e.printStackTrace();
				return null; 
			} 
			return properties; 
	  } 
	  
	  
	  public static Properties loadUserProperties(String property_filename) { 
			 
		  Properties properties = new Properties(); 
				 
			try { 
			    String sep = "/"; 
			    String fullname = "config"+sep+"user"+sep+property_filename; 
			    System.out.println("Full User Property File Name: "+fullname); 
			    InputStream stream = ClassLoader.getSystemResourceAsStream(fullname); 
			    // As in loadSystemProperties, a missing resource gives null without error output.
			    if (stream == null) { 
				return null; 
			    }
			    try { properties.load(stream); } finally { stream.close(); }
			} catch (Exception e) { 
				System.err.println("Could not load User Properties "+e.getMessage()); 
				e.printStackTrace();
				return null; 
			} 
			return properties; 
	  } 

}
