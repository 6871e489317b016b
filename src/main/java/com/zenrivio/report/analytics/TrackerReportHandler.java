/*
 * Turns one report into one analytics tracker call through reflection. The constructor records a
 * value setter for each method of the factory's builder type that returns a TrackBuilder and that
 * ValueSetterFactory accepts. onReport calls the factory with the report's idio value, applies
 * every other entry through its setter, and then finishes the tracker.
 */
package com.zenrivio.report.analytics;

import com.intel.android.logging.LogFacade;
import com.intelsecurity.analytics.framework.TrackBuilder;
import com.zenrivio.report.Report;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

final class TrackerReportHandler
        implements ReportHandler {

    private final HashMap<String, ValueSetter> handlers
            = new HashMap<String, ValueSetter>();
    private final Method target;

    public TrackerReportHandler(Method factory) {
        target = factory;
        for (Method method : factory.getReturnType().getMethods()) {
            if (TrackBuilder.class.isAssignableFrom(method.getReturnType())) {
                ValueSetter setter = ValueSetterFactory.create(method);
                if (setter != null) {
                    handlers.put(method.getName(), setter);
                }
            }
        }
    }

    private final ValueSetter handlerFor(String name) {
        ValueSetter handler = handlers.get(name);
        // Unknown entry names fall back to a no-op setter, so extra report fields are ignored
        // instead of causing an error.
        return handler != null ? handler : NoOpValueSetter.INSTANCE;
    }

    /* (non-Javadoc)
     * @see com.zenrivio.report.analytics.ReportHandler#onReport(com.zenrivio.report.Report)
     */
    @Override
    public void onReport(Report report) {
        try {
            String idio = report.get("idio");
            // The factory is static, so the receiver is null; a missing idio is passed as an empty
            // string.
            TrackBuilder tracker = (TrackBuilder) target.invoke(null, idio != null ? idio : "");
            for (Map.Entry<String, String> entry : report.entries()) {
                String name = entry.getKey();
                if (!"idio".equals(name)) {
                    handlerFor(name).set(tracker, name, entry.getValue());
                }
            }
            tracker.finish();
        } catch (Exception e) {
            if (LogFacade.isLoggable("TrackerReportHandler", 5)) {
                LogFacade.info("TrackerReportHandler", "onReport(" + report + ")", e);
            }
        }
    }
}
