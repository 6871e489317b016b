/*
 * Turns a list of action reports into the header map that ActionReportSender posts to the report
 * server. buildHeaders serializes the reports into an XML body through buildXmlRequest and
 * writeActions. It stores that body under the "Body" key next to content-type, API and MAC-key
 * entries, taking the key from getServerConfig. Before this, takeBatch cuts the pending list into
 * request-sized pieces by removing items from the caller's list, so callers repeat takeBatch until
 * that list is empty.
 */
package com.zenrivio.cloudscan.scan;

import android.content.Context;
import android.util.Xml;

import com.intel.android.logging.LogFacade;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

// Class to help build the header directives for action report requests.
class ActionReportRequestGenerator extends CloudScanStub {

    // Get the server configuration data.
    static CloudScanSwitch.ServerConfig getServerConfig(Context context) {
        CloudScanSwitch.ServerConfig config = null;
        // Prefers the backup server config from the settings store, and makes a blank config when
        // there is no store. In either case a missing url or MAC key is replaced by the built-in
        // defaults below.
        SettingsStore settings = SettingsHolder.getInstance(context);
        if (settings != null) {
            config = settings.getBackupServer();
        } else {
            config = new CloudScanSwitch.ServerConfig();

        }
        // Both fields are overwritten together even if only one is null, so this method never
        // returns a stored url paired with a default key, or the reverse.
        if (config.url == null || config.macKey == null) {
            // Default provisioned client settings
            config.url = "https://appcloud.example/ac";
            config.macKey = "YOUR_MAC_KEY";

        }
        return config;
    }

    // Get the data header directives.
    static HashMap<String, String> buildHeaders(Context context, List<ActionReport> reportList) {
        HashMap<String, String> headers = new HashMap<String, String>();
        // Null or empty input yields an empty map, with no XML built and no config lookup; the
        // sender treats an empty map as nothing to send.
        if (reportList == null || reportList.size() <= 0) {
            return headers;
        }

        // The body travels inside the header map under the "Body" key, and the sender writes it as
        // the request body rather than as a header. Its value is null if building the XML failed.
        headers.put("Body", buildXmlRequest(context, reportList));

        headers.put("Content-Type", "text/xml");

        // Add the server configuration data.
        CloudScanSwitch.ServerConfig config = getServerConfig(context);

        headers.put("X-McAfee-AC-API", "1");
        headers.put("X-McAfee-AC-APINAME", "ACT");
        // The key comes from getServerConfig, so it is either the stored key or the default one.
        headers.put("X-McAfee-MAC-Key", config.macKey);

        return headers;
    }

    // Get a list of action reports within the context of the batch size.
    static List<ActionReport> takeBatch(List<ActionReport> reports, int batchSize) {
        // Takes min(size, batchSize) items from the front and removes them from the caller's list.
        // For example, 70 reports with batchSize 32 give 32, then 32, then 6 on repeated calls. A
        // zero or negative batchSize returns an empty list and leaves reports untouched.
        int count = (reports.size() > batchSize) ? batchSize : reports.size();
        List<ActionReport> batch = new ArrayList<ActionReport>();
        while (count-- > 0) {
            batch.add(reports.remove(0));
        }
        return batch;
    }

    // Write the action report specifics into an XML format.
    private static void writeActions(Context context, XmlSerializer serializer,
            List<ActionReport> reports) throws IOException {
        ActionReport report;
        String action = "";
        String source = "";
        Iterator<ActionReport> itr = reports.iterator();
        // The client identity props (uuid, package name, app version) are written once per
        // request, before any app elements.
        serializer.startTag("", "prop"); // start
        serializer.attribute("", "name", "uuid");
        serializer.text(ClientUtils.getClientUuid(context));
        serializer.endTag("", "prop"); // end
        serializer.startTag("", "prop"); // start
        serializer.attribute("", "name", "client_name");
        serializer.text(ClientUtils.getPackageName(context));
        serializer.endTag("", "prop"); // end
        serializer.startTag("", "prop"); // start
        serializer.attribute("", "name", "client_ver");
        serializer.text(ClientUtils.getAppVersion(context));
        serializer.endTag("", "prop"); // end
        while (itr.hasNext()) {
            report = itr.next();
            int feedback = report.actionFlags;

            // A report with no flag bits set produces no app element at all.
            if (feedback != 0) {
                serializer.startTag("", "app"); // start
                // Componentize the properties.
                serializer.startTag("", "hash"); // start
                serializer.text(report.hash);
                serializer.endTag("", "hash"); // end

                serializer.startTag("", "size"); // start
                // Numeric fields are turned into element text by string concatenation.
                serializer.text("" + report.size);
                serializer.endTag("", "size"); // end

                serializer.startTag("", "name"); // start
                serializer.text(report.name);
                serializer.endTag("", "name"); // end

                serializer.startTag("", "ver"); // start
                serializer.text("" + report.version);
                serializer.endTag("", "ver"); // end

                // Each action wrapped as per flag set.
                int idx = 1;
                // Walks the bits 1, 2, 4 and 8 in turn, and each set bit adds one action element.
                // For example, flags 5 (bits 1 and 4) emit "privacy keep" and "trust keep". Bits
                // above 8 are not examined, so flags of 16 alone yield an app element with its
                // identity fields but no actions.
                int upperBound = 8;
                do {
                    source = "";
                    action = "";
                    if ((feedback & idx) == idx) {
                        switch (idx) {
                            case 1:
                                source = "privacy";
                                action = "keep";
                                break;
                            case 2:
                                source = "privacy";
                                action = "uninstall";
                                break;
                            case 4:
                                source = "trust";
                                action = "keep";
                                break;
                            case 8:
                                source = "trust";
                                action = "uninstall";
                                break;
                            default:
                                break;
                        }

                        serializer.startTag("", "action"); // start
                        serializer.attribute("", "source", source);
                        serializer.text("" + action);
                        serializer.endTag("", "action"); // end

                    }
                    idx <<= 1;
                } while (idx <= upperBound);

                serializer.endTag("", "app"); // end
            }
        }
    }

    // Build the HTTP body with the constructed XML.
    private static String buildXmlRequest(Context context, List<ActionReport> reportList) {
        /*
         * Example XML <request> <app> <hash>hash payload</hash>
         * <size>file_size_value</size> <name>/system/app</name>
         * <ver>409600</ver> <action source="privacy">keep</action>
         * <action source="trust">keep</action>
         * </app> </request>
         */
        String ret = null;
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        String tag = "";
        try {
            // The serializer writes into an in-memory StringWriter; the document is declared
            // standalone UTF-8, with request as its root element.
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag(tag, "request"); // start root

            writeActions(context, serializer, reportList);

            serializer.endTag(tag, "request"); // end root
            serializer.endDocument();
            // Only reached when serialization completes. On any exception the error is logged and
            // null is returned instead.
            ret = writer.toString();
        } catch (Exception e) {
            LogFacade.verbose("ActionReportRequestGenerator", "Exception creating request XML: ", e);
        }

        return ret;
    }

}
