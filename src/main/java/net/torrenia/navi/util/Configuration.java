/*
 * Keeps one lazily created settings object that reads settings.properties from the classpath once
 * and exposes the loaded Properties and a context code taken from the "context" key. If the
 * resource is missing or fails to load, the error is only logged and the properties stay empty.
 */
package net.torrenia.navi.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

 public class Configuration {
	 
	  public static final int CONTEXT_TORRENIA = 1;
	  public static final int CONTEXT_PELBETOR = 2;
	 
	  
	  private static final Logger logger = LoggerFactory.getLogger(Configuration.class);
	  
	  private static Configuration me;
	  private Properties props;
	  
	  
	  /**
	   * The first call creates the instance and loads the file; later calls return that same
	   * instance.
	   */
	  public static Configuration getInstance() {
		if(me == null)
			me = new Configuration();
		return me;
	  }
	  
	  public Properties getSettings() {
		return props;
	  }
	  
	  public int getContext() {
	    // A missing key counts as torrenia; any unknown value returns 0, which matches neither
	    // constant.
	    String ctx = props.getProperty("context", "torrenia");
        if(ctx.equals("torrenia"))
	  	  return CONTEXT_TORRENIA;
		else if(ctx.equals("pelbetor"))
		  return CONTEXT_PELBETOR; 
		else
		  return 0;
	  }
	 
	  private Configuration() {
		loadSettings();
	  }
	  
	  private void loadSettings() {
		props = new Properties();
        InputStream in = getClass().getResourceAsStream("/net/torrenia/navi/settings.properties");
        if (in == null) {
        	logger.error("Resource settings.properties not found");
        } else {
		  try {
			props.load(in);
		  } catch(IOException e) {
			logger.error("Resource settings.properties not found. IOException");
		  } finally {
			// Closing in finally releases the stream even when loading fails.
			try {
			  in.close();
			} catch(IOException e) {
			}
		  }
		}				
	  }
       

	 
 }
