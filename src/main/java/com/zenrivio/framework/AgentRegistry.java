/*
 * Supplies the service framework with the application's built-in agents and maps alias names to
 * service names. getProvidedItems constructs each agent with the application context in a fixed
 * order and passes each through acceptPlugin. It keeps only non-null results, so a subclass can
 * substitute or drop any agent by overriding that hook. resolveAlias looks names up in a static
 * table that is filled once when the class loads; an unknown name gives null.
 */
package com.zenrivio.framework;

import android.content.Context;

import com.intel.android.attributes.AttributesManagerImpl;
import com.intel.android.service.ServiceProvider;
import com.intel.android.storage.StorageManager;
import com.zenrivio.activitystack.ActivityStackAgent;
import com.zenrivio.app.AppAgent;
import com.zenrivio.capability.CapabilityRegistry;
import com.zenrivio.command.DefaultCommandManager;
import com.zenrivio.component.DataAgent;
import com.zenrivio.dynamicbranding.DynamicBrandingManager;
import com.zenrivio.junkfilou.JunkFilouImpl;
import com.zenrivio.messaging.MessagingManagerImpl;
import com.zenrivio.network.NetworkManagerImpl;
import com.zenrivio.report.ReportManagerImpl;
import com.zenrivio.schedule.ScheduleManagerImpl;
import com.zenrivio.sequentialevent.SequentialReceiverManagerImpl;
import com.zenrivio.sustention.SustentionManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class AgentRegistry implements ServiceProvider {

    /**
     * Several aliases can share one service name; for example, report-channel and report-strategy
     * both resolve to mfe.reporting.
     */
    private static final Map<String, String> AGENT_ALIASES = new HashMap<String, String>();

    /**
     * Every agent receives this application context rather than the context passed to the
     * constructor, which may be an activity.
     */
    protected final Context appContext;

    public AgentRegistry(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public String resolveAlias(String name) {
        return AGENT_ALIASES.get(name);
    }

    @Override
    public Collection<Object> getProvidedItems() {
        Collection<Object> objs = new ArrayList<Object>(16);

        // The list order is the order of construction below, and any agent that acceptPlugin turns
        // into null is simply absent from it.
        Object obj = acceptPlugin(new EventFlusher(appContext));
        if (obj != null) {
            objs.add(obj);
        }

        obj = acceptPlugin(new AttributesManagerImpl(appContext));
        if (obj != null) {
            objs.add(obj);
        }

        obj = acceptPlugin(new StorageManager(appContext));
        if (obj != null) {
            objs.add(obj);
        }

        obj = acceptPlugin(new InitGuard(appContext));
        if (obj != null) {
            objs.add(obj);
        }

        obj = acceptPlugin(new SustentionManagerImpl(appContext));
        if (obj != null) {
            objs.add(obj);
        }

        obj = acceptPlugin(new SequentialReceiverManagerImpl(appContext));
        if (obj != null) {
            objs.add(obj);
        }

        obj = acceptPlugin(new NetworkManagerImpl(appContext));
        if (obj != null) {
            objs.add(obj);
        }

        obj = acceptPlugin(new ScheduleManagerImpl(appContext));
        if (obj != null) {
            objs.add(obj);
        }

        obj = acceptPlugin(new ActivityStackAgent(appContext));
        if (obj != null) {
            objs.add(obj);
        }

        obj = acceptPlugin(new CapabilityRegistry(appContext));
        if (obj != null) {
            objs.add(obj);
        }

        obj = acceptPlugin(new JunkFilouImpl(appContext));
        if (obj != null) {
            objs.add(obj);
        }

        obj = acceptPlugin(new ReportManagerImpl(appContext));
        if (obj != null) {
            objs.add(obj);
        }

        obj = acceptPlugin(new MessagingManagerImpl(appContext));
        if (obj != null) {
            objs.add(obj);
        }

        obj = acceptPlugin(new DynamicBrandingManager(appContext));
        if (obj != null) {
            objs.add(obj);
        }

        obj = acceptPlugin(new DefaultCommandManager(appContext));
        if (obj != null) {
            objs.add(obj);
        }

        obj = acceptPlugin(new AppAgent(appContext));
        if (obj != null) {
            objs.add(obj);
        }

        obj = acceptPlugin(new DataAgent(appContext));
        if (obj != null) {
            objs.add(obj);
        }

        // Each call builds a new list holding new agent instances.
        return objs;
    }

    /**
     * Hook for subclasses: return the plugin to keep it, another object to replace it, or null to
     * leave it out. The default keeps every agent.
     */
    protected Object acceptPlugin(Object plugin) {
        return plugin;
    }

    static {
        // Keys are the alias names passed to resolveAlias, and values are the service names they
        // resolve to.
        AGENT_ALIASES.put("attributes-agent", "isec.attributes");
        AGENT_ALIASES.put("storage-agent", "isec.storage");
        AGENT_ALIASES.put("receiver-agent", "mfe.sequential-receiver");
        AGENT_ALIASES.put("network-observer", "mfe.network");
        AGENT_ALIASES.put("report-channel", "mfe.reporting");
        AGENT_ALIASES.put("report-strategy", "mfe.reporting");
        AGENT_ALIASES.put("messaging-service", "mfe.messaging");
        AGENT_ALIASES.put("messaging-strategy", "mfe.messaging");
        AGENT_ALIASES.put("messaging-observer", "mfe.messaging");
        AGENT_ALIASES.put("command-service", "mfe.command");
        AGENT_ALIASES.put("command-factory", "mfe.command");
        AGENT_ALIASES.put("branding-cooperator", "mfe.dynamic-branding");
        AGENT_ALIASES.put("branding-observer", "mfe.dynamic-branding");
        AGENT_ALIASES.put("capability-plugin", "mfe:CapabilityManager");
        AGENT_ALIASES.put("activity-plugin", "mfe.activity_plugin");
        AGENT_ALIASES.put("component", "mfe.component");
    }
}
