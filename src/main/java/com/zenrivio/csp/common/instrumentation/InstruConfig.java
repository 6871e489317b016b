package com.zenrivio.csp.common.instrumentation;

import android.content.Context;

import com.zenrivio.csp.common.CspConfig;
import com.zenrivio.csp.common.log.LogRouter;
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

/**
 * InstruConfig class is used to maintain C2c instrumentation specific
 * configurations such as enabling or disabling instrumentation, sample rate
 * used for instrumentation upload, etc.
 */

public class InstruConfig {
	/**
	 * Returns the sample rate for instrumentation upload.
	 * 
	 * @return sampling rate in seconds
	 */
	public static int getSampleRate() {
		// Seconds. readConfig may replace this value with the second line of instru.cfg.
		return CspConfig.refreshIntervalSeconds;
	}

	/**
	 * Refresh method will reset the sample rate/enabling to false of
	 * instrumentation based on the configuration file.
	 * 
	 * @param context
	 */
	public static void refreshConfig(Context context) {
		if (context != null) {
			boolean enable = false;
			// bRefresh is false, so this only creates instru.cfg from the current settings when it
			// is missing. An existing file is kept, and it is what readConfig reads next.
			writeConfig(context, CspConfig.debugEnabled, CspConfig.refreshIntervalSeconds, false);
			
			enable = readConfig(context);

			// If the enabled state read from the file differs from the current one,
			// CspRuntimeFlags.enabled is also cleared.
			if (CspConfig.debugEnabled != enable) {
				CspRuntimeFlags.enabled = false;
				CspConfig.debugEnabled = enable;
			}
		}
	}

	/**
	 * Using this method, we can manage the configuration required for
	 * instrumentation being uploaded. We can enable or disable the feature on
	 * required request. If the request rate needs to change dynamically, it can
	 * be changed using this method.
	 * 
	 * @param context
	 *            - The context which is calling the function.
	 * @param enableInstru
	 *            - True or false to indicate if instrumentation is enabled or
	 *            not.
	 * @param sampleRate
	 *            - The frequency with which the uploads will be sent. The
	 *            duration will be configured in seconds in the caller.
	 * @param bRefresh
	 *            - If this is set to true, the file is rewritten even if it
	 *            already exists.
	 */
	public static void writeConfig(Context context, boolean enableInstru,
			int sampleRate, boolean bRefresh) {
		if (context != null) {
			String directory = context.getFilesDir().toString();
			File settingsDir = new File(directory);

			if (!settingsDir.exists()) {
				settingsDir.mkdirs();
			}

			File instruFile = new File(settingsDir,
					"instru.cfg");

			// Without bRefresh an existing file is left untouched, so values already on disk take
			// precedence over the arguments.
			if ((!FileUtils.fileExists(context, instruFile) || bRefresh)) {

				try {

					// append=false truncates the file, so it always holds exactly two lines.
					OutputStreamWriter writer = new OutputStreamWriter(
							new FileOutputStream(settingsDir + File.separator
									+ "instru.cfg", false),
									"UTF-8");
					// If instrumentation is enabled, we can store a string
					String instruFlag = String.valueOf(enableInstru);
					// File format: line 1 is "C2CINSTRU" when enabled, otherwise "false". Line 2
					// is the sample rate in seconds.
					if (enableInstru) {
						instruFlag = "C2CINSTRU";
					}
					// Overwrite or add the new value as required.
					writer.write(instruFlag);
					// readLine accepts "\n", "\r" and "\r\n", so readConfig reads the file back
					// whatever the platform separator is.
					writer.write(System.getProperty("line.separator"));
					writer.write(String.valueOf(sampleRate));
					writer.flush();
					writer.close();
				} catch (UnsupportedEncodingException e) {
					LogRouter.error("InstruUtils",
							e.getMessage());
				} catch (FileNotFoundException e) {
					LogRouter.error("InstruUtils",
							e.getMessage());
				} catch (IOException e) {
					LogRouter.error("InstruUtils",
							e.getMessage());
				}

			}
		}
	}

	/**
	 * If present on the filesystem, returns the status of instrumentation
	 * stored in the file, else returns the current status.
	 * 
	 * @param context
	 * @return True or false as enabled or disabled.
	 */
	public static boolean readConfig(Context context) {
		boolean instruStatus = false;

		String instruEnabledStr = null; // C2CINSTRU

		if (context != null) {
			String directory = context.getFilesDir().toString();
			File settingsDir = new File(directory);

			if (settingsDir.exists()) {
				File instruFile = new File(settingsDir,
						"instru.cfg");

				if (FileUtils.fileExists(context, instruFile)) {
					StringBuilder instruSb = new StringBuilder();
					StringBuilder sampleRateSb = new StringBuilder();
					BufferedReader br = null;
					try {
						br = new BufferedReader(new FileReader(instruFile));
						String line = br.readLine();
						if (line != null) {
							instruSb.append(line.trim());
						}
						line = br.readLine();
						if (line != null) {
							sampleRateSb.append(line.trim());
							try {
								// A second line that does not parse as an integer is logged, and
								// the current interval is kept.
								CspConfig.refreshIntervalSeconds = Integer.parseInt(sampleRateSb
										.toString().trim());
							} catch (Exception e) {
								LogRouter.error("InstruUtils",
										e.getMessage());
							}
						}
						br.close();

						instruEnabledStr = instruSb.toString().trim();
						// Only an exact "C2CINSTRU" enables instrumentation. "false", "true" or an
						// empty first line all read as disabled.
						if (instruEnabledStr != null
								&& instruEnabledStr.contentEquals("C2CINSTRU"))
							instruStatus = true;
						// Returning here skips the fallback below, so an existing readable file
						// always decides the result.
						return instruStatus;
					} catch (IOException e) {
						LogRouter.error("InstruUtils",
								e.getMessage());
					}
				}
			}
			// file missing or unreadable: keep the current setting
			instruStatus = CspConfig.debugEnabled;
		}
		return instruStatus;

	} // End Of readConfig

} // End Of InstruConfig
