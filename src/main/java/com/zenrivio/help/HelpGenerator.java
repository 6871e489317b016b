/*
 * Builds the help pages by running XSLT stylesheets stored as raw resources and writing the output
 * to a file or a string. The class is its own URIResolver, so any document the stylesheets pull in
 * comes back through resolve. Four names are answered from XML built in memory: feature-visibility
 * CSS rules, text direction, legal text with the product name filled in, and the server link. Any
 * other name is loaded as a raw resource. The CSS, legal and URL sources are built once per
 * instance inside synchronized methods and reused; the direction document is rebuilt on every
 * request.
 */
package com.zenrivio.help;

import android.content.Context;

import com.intel.android.logging.LogFacade;
import com.zenrivio.junkfilou.FeatureGroup;
import com.zenrivio.property.ProductProperties;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.wsstorage.ConfigManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Locale;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class HelpGenerator implements URIResolver{
	final private Context appContext;
	final private String packageName;
	/**
	 * These three sources start null and are filled on first use by their synchronized builders,
	 * which also guard the null check and the assignment.
	 */
	Source legalSource = null;
	Source urlFactorySource = null;
	Source cssSource = null;

	/**
	 * Keeps the application context rather than the caller's, so a generator created from an
	 * activity holds no reference to it; resolve uses packageName to look up raw resources by
	 * name.
	 */
	public HelpGenerator(Context context) {
		appContext = context.getApplicationContext();
		packageName = context.getPackageName();
	}

	/**
	 * Reads the raw resource one line at a time, adding '\n' after each line, then replaces every
	 * {APP_NAME} with the product_name property; after the first call the cached source is
	 * returned and identifier is ignored.
	 */
	private synchronized Source loadLegalSource(int identifier) {
		if (legalSource == null) {
			// Load the legal file, which also contains product name place-holder
			InputStream is = appContext.getResources().openRawResource(
					identifier);
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			StringBuilder legalString = new StringBuilder();

			String line;
			try {
				while ((line = br.readLine()) != null) {
					legalString.append(line).append('\n');
				}

				br.close();
			} catch (IOException e) {
			}

			// Replace the product name holder and create a streaming source
			String PRODUCT_NAME = ProductProperties.getString(appContext,
					"product_name");

			String finalLegalText = legalString.toString().replace(
					"{APP_NAME}", PRODUCT_NAME);
			StringReader sr = new StringReader(finalLegalText);
			legalSource = new StreamSource(sr);
		}

		return legalSource;
	}

	/**
	 * Only Arabic and Hebrew count as right-to-left; Java's Locale reports Hebrew as "iw", which
	 * is why that code is tested.
	 */
	private boolean isRtlLocale() {

		Locale l = Locale.getDefault();
		String language = l.getLanguage();

		if(language.equals("ar")
				|| language.equals("iw")) {
			return true;
		}

		return false;
	}

	/**
	 * Each FeatureGroup takes a pipe-separated list of feature names; when none of them is
	 * visible, a rule hiding the matching HTML class is appended. For example, if neither sa nor
	 * wp is visible, the output hides .ws, and the later sa-only and wp-only groups also hide
	 * .ws-web and .ws-wifi.
	 */
	private synchronized Source buildOnlineCss() {
		if (cssSource == null) {
			final StringBuilder cssBuilder = new StringBuilder();

			FeatureGroup vsmFeatures = new FeatureGroup(appContext, "vsm");
			if(!vsmFeatures.anyFeatureVisible()) {
				cssBuilder.append(".vsm {display: none;}");
			}

			FeatureGroup aaFeatures = new FeatureGroup(appContext,
					"aa|la|mm|csf");
			if(!aaFeatures.anyFeatureVisible()) {
				cssBuilder.append(".privacy {display: none;}");
			}

			FeatureGroup saFeatures = new FeatureGroup(appContext,
					"sa|wp");
			if(!saFeatures.anyFeatureVisible()) {
				cssBuilder.append(".ws {display: none;}");
			}

			final FeatureGroup wsTabFeatures = new FeatureGroup(appContext,
					"ws.view.secure" + "|" + "ws.view.restore" + "|" + "ws.view.backup");
			if (!wsTabFeatures.anyFeatureVisible()) {
				cssBuilder.append(".backup {display: none;}");
			}

			final FeatureGroup lscTabFeatures = new FeatureGroup(appContext, "ws.view.secure"
					+ "|" + "ws.lock" + "|" + "ws.track.location");
			if (!lscTabFeatures.anyFeatureVisible()) {
				cssBuilder.append(".find {display: none;}");
			}

			FeatureGroup serverFeatures = new FeatureGroup(appContext, "ws");
			if(!serverFeatures.anyFeatureVisible()) {
				cssBuilder.append(".webacct, .smscmd {display: none;}");
			}

			//optimize
			FeatureGroup allMcOptimize = new FeatureGroup(appContext, "mc|bo|dm|sc");
			if(!allMcOptimize.anyFeatureVisible()) {
				cssBuilder.append(".optimize {display: none;}");
			}
			
			//memory
			FeatureGroup mcOptimize = new FeatureGroup(appContext, "mc");
			if(!mcOptimize.anyFeatureVisible()) {
				cssBuilder.append(".memory {display: none;}");
			}
			
			//data
			FeatureGroup dmOptimize = new FeatureGroup(appContext, "dm");
			if(!dmOptimize.anyFeatureVisible()) {
				cssBuilder.append(".data {display: none;}");
			}
			
			//battery
			FeatureGroup boOptimize = new FeatureGroup(appContext, "bo");
			if( !boOptimize.anyFeatureVisible()) {
				cssBuilder.append(".battery {display: none;}");
			}
			
			FeatureGroup laFeatures = new FeatureGroup(appContext,
					"la");
			if(!laFeatures.anyFeatureVisible()) {
				cssBuilder.append(".aa-lock {display: none;}");
			}
			
			FeatureGroup mmFeatures = new FeatureGroup(appContext, "mm");
			if(!mmFeatures.anyFeatureVisible()) {
				cssBuilder.append(".aa-setprofile, .aa-editprofile, .aa-renameprofile {display: none;}");
			}
			
			FeatureGroup callFeatures = new FeatureGroup(appContext,
					"csf");
			if(!callFeatures.anyFeatureVisible()) {
				cssBuilder.append(".aa-trustnumber, .aa-blocknumber, .aa-removenumber, " +
						".aa-keywordblacklist, .aa-blockphone, .aa-blockhiddennumber, .aa-viewblockedcontent {display: none;}");
			}

			FeatureGroup webprotectFeatures = new FeatureGroup(appContext,
					"sa");
			if(!webprotectFeatures.anyFeatureVisible()) {
				cssBuilder.append(".ws-web {display: none;}");
			}

			FeatureGroup wifiFeatures = new FeatureGroup(appContext,
					"wp");
			if(!wifiFeatures.anyFeatureVisible()) {
				cssBuilder.append(".ws-wifi {display: none;}");
			}

			FeatureGroup mugshotFeatures = new FeatureGroup(appContext, "ws.mugshot");
			if (!mugshotFeatures.anyFeatureVisible()) {
				cssBuilder.append(".find-cam {display: none;}");
			}
			
			FeatureGroup wearablesFeatures = new FeatureGroup(appContext,
					"iot");
			if (!wearablesFeatures.anyFeatureVisible()) {
				cssBuilder.append(".wearables {display: none;}");
			}
			// The rules are joined without separators and wrapped in a single css element, so the
			// stylesheet can read them as an ordinary XML document.
			final String raw = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><css>%s</css>", cssBuilder);
			final StringReader sr = new StringReader(raw);
			cssSource = new StreamSource(sr);
		}

		return cssSource;
	}

	/**
	 * This is not cached, so a locale change made after an earlier transform still shows up in the
	 * next one.
	 */
	private synchronized Source buildDirectionXml() {
		final String dir = isRtlLocale() ? "rtl" : "ltr";
		final String raw = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><dir>%s</dir>", dir);
		final StringReader sr = new StringReader(raw);

		return new StreamSource(sr);
	}

	// Escapes characters that would break the surrounding XML markup
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		// Ampersands must be replaced first; otherwise the '&' in the entities added by the later
		// replacements would be escaped again. A null value is passed through unchanged.
		return value.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * The configured server login URL is escaped once and used as both the href and the link text
	 * of the url element whose id is app_site.
	 */
	private synchronized Source buildUrlFactoryXml() {
		if (urlFactorySource == null) {
			final String serverUrl = escapeXml(ConfigManager.getInstance(appContext).getStringConfig(
					ConfigManager.Configuration.SERVER_LOGIN_URL));

			final String raw = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><factory><url id=\"app_site\"><a href=\"%s\">%s</a></url></factory>", serverUrl, serverUrl);
			final StringReader sr = new StringReader(raw);
			urlFactorySource = new StreamSource(sr);
		}

		return urlFactorySource;
	}

	/**
	 * Transforms help_online_master with help_xsl_online into help.html in the app's files
	 * directory, overwriting it on each call. Returns the absolute path, or null after logging if
	 * any step fails.
	 */
	public String generateHelpHtml() {
		String result = null;

		try {
			// Read in the XML files for generation
			StreamSource bodyContent = new StreamSource(appContext.getResources().openRawResource(
					ResourceIds.raw.help_online_master));
			StreamSource stylesheet = new StreamSource(appContext.getResources().openRawResource(
					ResourceIds.raw.help_xsl_online));

			// Transform into a file
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer(stylesheet);
			// The resolver must be set before transform; otherwise the stylesheet's references to
			// the in-memory documents would not reach resolve.
			transformer.setURIResolver(this);
			File file = new File(appContext.getFilesDir(), "help.html");
			StreamResult outFile = new StreamResult(file);
			transformer.transform(bodyContent, outFile);

			// Return the absolute path to the file
			result = file.getAbsolutePath();
		} catch (Exception e) {
			LogFacade.warn("HelpGenerator", "error generating html file", e);
		}

		return result;
	}

	/**
	 * Builds the input document in memory from the caller's module path and feature id, with an
	 * empty css element and help_url_factory.xml as the url path, then transforms it with
	 * help_xsl_contextual into a string. The values are inserted without escaping, so they must
	 * already be valid XML text. Returns null on failure.
	 */
	public String generateContextualHelp(String modulePath, String featureId) {
		String content = null;

		try {
			final String moduleXml = String
					.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><contextual-help><url-path>help_url_factory.xml</url-path><module-path>%s</module-path><feature-id>%s</feature-id><css>%s</css></contextual-help>",
							modulePath, featureId, "");
			// Read in the XML files for generation
			StringReader sr = new StringReader(moduleXml);
			StreamSource bodyContent = new StreamSource(sr);
			StreamSource stylesheet = new StreamSource(appContext.getResources().openRawResource(
					ResourceIds.raw.help_xsl_contextual));

			// Transform into a string
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer(stylesheet);
			transformer.setURIResolver(this);
			StringWriter sw = new StringWriter();
			transformer.transform(bodyContent, new StreamResult(sw));
			content = sw.toString();
		} catch (Exception e) {
			LogFacade.warn("HelpGenerator", "error generating html file", e);
		}

		return content;
	}

	/**
	 * Uses the same input shape as the contextual help, but the css element carries the caller's
	 * content, and the result is written to tutorial.html. Returns its path, or null on failure.
	 */
	public String generateTutorialHtml(String modulePath, String featureId, final String content) {
		String result = null;

		try {
			final String tutorialXml = String
					.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><contextual-help><url-path>help_url_factory.xml</url-path><module-path>%s</module-path><feature-id>%s</feature-id><css>%s</css></contextual-help>",
							modulePath, featureId, content);

			// Read in the XML files for generation
			StringReader sr = new StringReader(tutorialXml);
			StreamSource bodyContent = new StreamSource(sr);
			StreamSource stylesheet = new StreamSource(appContext.getResources().openRawResource(
					ResourceIds.raw.help_xsl_tutorial));

			// Transform into a file
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer(stylesheet);
			transformer.setURIResolver(this);
			File file = new File(appContext.getFilesDir(), "tutorial.html");
			StreamResult outFile = new StreamResult(file);
			transformer.transform(bodyContent, outFile);

			// Return the absolute path to the file
			result = file.getAbsolutePath();
		} catch (Exception e) {
			LogFacade.warn("HelpGenerator", "error generating html file", e);
		}

		return result;
	}

	@Override
	public Source resolve(String href, String base) {
		Source xmlSrc = null;

		try {
			// The resource name is the text before the first dot; for example, "help_legal.xml"
			// becomes "help_legal". An href with no dot makes substring throw, and the catch below
			// logs it and returns null.
			final String rawName = href.substring(0, href.indexOf("."));

			// getIdentifier returns 0 when no such raw resource exists; the fallback branch then
			// fails to open it and resolve returns null. Only the legal and fallback branches use
			// this id.
			final int id = appContext.getResources().getIdentifier(rawName, "raw", packageName);

			if (href.equals("online_css.xml")) {
				xmlSrc = buildOnlineCss();
			} else if (href.equals("dir.xml")) {
				xmlSrc = buildDirectionXml();

			} else if (href.equals("help_legal.xml")) {
				xmlSrc = loadLegalSource(id);
			} else if (href.equals("help_url_factory.xml")) {
				xmlSrc = buildUrlFactoryXml();
			} else {
				xmlSrc = new StreamSource(appContext.getResources().openRawResource(id));
			}
		} catch (Exception e) {
			LogFacade.warn("HelpGenerator", "failed to get raw resource", e);
		}

		return xmlSrc;
	}

}
