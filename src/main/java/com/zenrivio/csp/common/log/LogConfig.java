package com.zenrivio.csp.common.log;

import android.content.Context;

import com.zenrivio.csp.common.CspConfig;
import com.zenrivio.csp.util.CspRuntimeFlags;
import com.zenrivio.csp.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * This class is responsible for enabling and disabling the logs.
 * Logging is controlled by the file log.cfg in the application's files
 * directory: logs are enabled when the file holds the logging marker.
 * If log.cfg is not present then the current CspConfig mode decides.
 */
public class LogConfig {


	/**
	 * Dynamic logger configuration method.
	 * @param appContext
	 *            Context of the application
	 */
	public static void initialize(Context appContext) {
	    
	        if(appContext == null)
	            return; //don't proceed
	    	// def_value false keeps an existing file, so the current mode decides the file content
	    	// only when no log.cfg exists yet.
	    	boolean create_log_config = (CspConfig.mode != 0)? true : false;
	        writeLogConfig(appContext, create_log_config, false);
	        boolean enable_logs = readLogEnabled(appContext);
	        if(enable_logs)
        	{
	            // An existing sink is kept. The debug flag is set after this step because the
	            // LogcatFileLogger constructor resets it to false.
	            if(LogRouter.getSink() == null)
	            LogRouter.setSink(new LogcatFileLogger(appContext));
        	}

	        //enable debug mode
	        LogcatFileLogger.setDebugEnabled(appContext, enable_logs);
	        boolean old_debug_mode = CspConfig.mode != 0? true : false;
	        // When the file disagrees with the mode, the mode follows the file: 7 when enabled, 0
	        // when disabled. Runtime flags are marked for reload.
	        if(old_debug_mode != enable_logs)
	        {
	            //reset the loaded state of CspRuntimeFlags
	            CspRuntimeFlags.loaded = false;
	            //change the app mode here
	            CspConfig.mode = (enable_logs==true? 7 : 0);

	        }

	}
	
	 /**
     * Initialize the log configuration file, write enabled flag
     * 
     * @param appContext
     * @param enable_value
     * @param def_value overwrite an existing file
     */
    public static void writeLogConfig(Context appContext, boolean enable_value, boolean def_value) {
    	if(appContext == null)
    		return;
    	String external_dir = appContext.getFilesDir().toString();
    	File log_dir = new File(external_dir);
    	if(!log_dir.exists()){
    		log_dir.mkdirs();
    	}
    	File entity_cfg = new File(log_dir,"log.cfg");
    	// def_value true overwrites an existing file. Otherwise an existing file is left
    	// untouched.
    	if(!FileUtils.fileExists(appContext, entity_cfg) || def_value){
	    	Writer  writer;
			try {
				writer = new OutputStreamWriter(new FileOutputStream(log_dir + File.separator + "log.cfg", false), "UTF-8");
		    	// Enabled writes the marker string. Disabled writes "false", which readLogEnabled
		    	// treats as disabled.
		    	if(enable_value)
		    		writer.write("C2CL0GG1NG");
		    	else
		    		writer.write(String.valueOf(enable_value));
		    	writer.flush();
		        writer.close();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
	}	
    
    /**
     * Read the log configuration file and return the enabled logs flag value
     * @param appContext
     * @return  true if the logs are enabled otherwise false
     */
    public static boolean readLogEnabled(Context appContext) {
    	boolean rc = false;
    	if(appContext == null)
    		return rc;
    	String external_dir = appContext.getFilesDir().toString();
    	
    	File log_dir = new File(external_dir);
    	if(!log_dir.exists()){
    		// Without the directory or the file, the result follows CspConfig.mode, and any
    		// non-zero mode means enabled.
    		rc = (CspConfig.mode == 0)? false :  true;
    		return rc;
    	}
    	File entity_cfg = new  File(log_dir,"log.cfg");
    	if(!FileUtils.fileExists(appContext, entity_cfg)){
    		rc = (CspConfig.mode == 0)? false :  true;
    		return rc;
    	}
    		
    	StringBuilder stringBuilder = new StringBuilder();
    	
    	try {
		      BufferedReader reader = new BufferedReader( new FileReader (entity_cfg));
		      String         line = null;
		      while( ( line = reader.readLine() ) != null ) {
		    	  // Lines are trimmed and joined, so whitespace and line breaks around the marker
		    	  // still match.
		    	  stringBuilder.append(line.trim());
		        
		      }
		      reader.close();

		      String header = stringBuilder.toString().trim();
		      if(header == null)
		    	  return rc;
		      // Any other content, including an empty file, means disabled rather than a fall back
		      // to the mode.
		      if(header.contentEquals("C2CL0GG1NG"))
		    	  rc = true;
		      return rc;
		    }
		    catch( IOException e ) {
		    	e.printStackTrace();
		    }
    	
    	// Reached only after a read error. The mode then decides.
    	rc = (CspConfig.mode == 0)? false :  true;
    	return rc;
    }
}
