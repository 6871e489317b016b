/*
 * A service registered under mfe.reporting that owns a list of report channels and the group that
 * drives them. Channels, and optionally a replacement group, arrive through addChild during
 * inflation. initialize3 starts the channels collected so far, and report and isAvailable pass a
 * snapshot of the channel list to the group. The group defaults to a ReportDispatcher built in the
 * constructor.
 */
package com.zenrivio.report;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.inflate.Inflater;
import com.intel.android.logging.LogFacade;
import com.intel.android.service.BaseService;
import com.intel.android.util.SnapshotList;

/**
 * The implementation of {@link ReportSink}.
 */
public class ReportManagerImpl
        extends BaseService
        implements Inflater.Callback<Object>, ReportSink {

    private ReportChannelGroup group;
    private final SnapshotList<ReportChannel> channels
            = new SnapshotList<ReportChannel>();

    /**
     * Constructs a new instance.
     */
    public ReportManagerImpl(Context context) {
        this(context, null);
    }

    /**
     * Constructs a new instance.
     */
    public ReportManagerImpl(Context context, AttributeSet attrs) {
        super(context);
        group = new ReportDispatcher(context);
    }

    /* (non-Javadoc)
     * @see com.intel.android.service.BaseService#initialize3()
     */
    @Override
    public void initialize3() {
        // Channels are started before the base initialization finishes; a channel added after this
        // call is not started here.
        group.startAll(channels.getSnapshot());
        super.initialize3();
    }

    /* (non-Javadoc)
     * @see com.intel.android.service.BaseService#getName2()
     */
    @Override
    public String getName2() {
        return "mfe.reporting";
    }

    /* (non-Javadoc)
     * @see com.intel.android.inflate.Inflater.Callback#onInflateFinished()
     */
    @Override
    public void onInflateFinished() { }

    /* (non-Javadoc)
     * @see com.intel.android.inflate.Inflater.Callback#addChild(java.lang.Object)
     */
    @Override
    public void addChild(Object child) {
        if (child instanceof ReportChannel) {
            channels.add((ReportChannel) child);
        } else if (child instanceof ReportChannelGroup) {
            // A later group child replaces the earlier one or the default dispatcher, so only the
            // last one added is kept.
            group = (ReportChannelGroup) child;
        } else if (LogFacade.isLoggable("ReportManagerImpl", 5)) {
            LogFacade.warn("ReportManagerImpl", "addItem() doens't support " + child.getClass());
        }
    }

    /* (non-Javadoc)
     * @see com.zenrivio.report.ReportSink#report(com.zenrivio.report.Report)
     */
    @Override
    public void report(Report report) {
        checkInitialized();
        // prepare runs once, before the group hands the same report instance to the channels.
        report.prepare();
        group.dispatch(channels.getSnapshot(), report);
    }

    /* (non-Javadoc)
     * @see com.zenrivio.report.ReportSink#isAvailable()
     */
    @Override
    public boolean isAvailable() {
        checkInitialized();
        return group.hasAvailable(channels.getSnapshot());
    }
}
