package com.zenrivio.floatingwindow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.builder.ReportBuilder;

/**
 * This is the base view for "button-like" UI elements. Instances are often placed in
 * table rows, whose dividers and visibility follow the visibility of these views.
 */
public class AssistantIconView extends AbstractBaseAssistantView {

    public AssistantIconView(Context context) {
        super(context);
    }

    public AssistantIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AssistantIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * This is the observer callback. Subclasses override it and post the resulting
     * layout changes to the UI thread.
     */
    @Override
    public void onStateChanged() {}

    /**
     * For a TableLayout or TableRow whose cells are at even indexes and dividers at odd
     * indexes, shows only the dividers between visible cells. A TableRow without any
     * visible cell is hidden as a whole.
     */
    private void adjustTableVisibility(ViewParent table) {

        // Tables of any other type are left untouched.
        if (table instanceof TableLayout || table instanceof TableRow) {
            ViewGroup tableLayout = (ViewGroup) table;
            int childrenCount = tableLayout.getChildCount();
            // This flag means some earlier cell is visible, not just the one before. It never goes
            // back to false. For cells V, G, V: divider 1 is hidden and divider 3 is shown, so one
            // divider separates the two visible cells.
            boolean lastVisible = false;

            // Cells must sit at even indexes. With an even child count, the trailing divider at
            // the last odd index is never changed.
            for (int i = 0; i < childrenCount; i += 2) {
                // Only GONE hides a cell. An INVISIBLE cell still keeps its dividers and the row.
                boolean currentVisible = tableLayout.getChildAt(i).getVisibility() != View.GONE;

                // show all the divider between two visible views, hide others
                if (i != 0) {
                    if (!lastVisible || !currentVisible) {
                        tableLayout.getChildAt(i - 1).setVisibility(View.GONE);
                    } else {
                        tableLayout.getChildAt(i - 1).setVisibility(View.VISIBLE);
                    }
                }

                if (currentVisible) {
                    lastVisible = true;
                }
            }

            // Only a TableRow is hidden when none of its cells is visible. A TableLayout keeps its
            // own visibility.
            if (table instanceof TableRow) {
                if (!lastVisible) {
                    tableLayout.setVisibility(View.GONE);
                } else {
                    tableLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Reports a widget action event.
     *
     * @param id the label of the report.
     */
    protected void reportWidgetAction(String id) {
        ReportSink reportSink = new ReportManagerDelegate(getContext());
        // Nothing is reported when the sink is unavailable.
        if (reportSink.isAvailable3()) {
            Report report = ReportBuilder.createReport("event");
            report.putField("event", "widget_acted_upon");
            report.putField("category", "Widget");
            report.putField("action", "Widget Action");
            report.putField("feature", "Convenience");
            report.putField("label", id);
            report.putField("interactive", "true");
            report.putField("userInitiated", "true");
            report.putField("desired", "true");

            // "&cd11" is set only for Safe, Risk and Reminding. Any other status leaves the field
            // out.
            StatusManager.Status status = StatusManager.getInstance(getContext()).getCurrentStatus();
            if (status == StatusManager.Status.Safe) {
                report.putField("&cd11", "Green");
            } else if (status == StatusManager.Status.Risk) {
                report.putField("&cd11", "Red");
            } else if (status == StatusManager.Status.Reminding) {
                report.putField("&cd11", "Orange");
            }

            reportSink.report2(report);
        }
    }

    protected void updateParentVisibility() {
        ViewParent parent = getParent();
        // The row is adjusted first, then the table around it. The row's new visibility, set in
        // the first pass, decides the table's dividers. A view placed directly in a TableLayout is
        // not adjusted here.
        if (parent instanceof TableRow) {
            adjustTableVisibility(parent);
            adjustTableVisibility(parent.getParent());
        }
    }
}
