/*
 * Shows ranked power-hungry apps in a vertical list, each with a name, an icon, a usage bar and a
 * close button. getView picks a battery-based or a CPU-based display for each item. The close
 * handler stops the app and sends an event report on a background thread. Two boolean resources
 * decide whether it also starts a floating summary service and shows a toast. Values shown in a
 * row are captured when the row is bound, so a click acts on the data of that bind.
 */
package com.zenrivio.batteryadvisor.sensor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.concurrent.UIThreadHandler;
import com.intel.android.logging.LogFacade;
import com.zenrivio.appdata.store.AppData;
import com.zenrivio.batteryadvisor.floating.FloatingViewService;
import com.zenrivio.batteryadvisor.rank.AppRankItem;
import com.zenrivio.batteryadvisor.rank.utils.RankAppFilter;
import com.zenrivio.batteryadvisor.utils.TimeFormatter2;
import com.zenrivio.batteryadvisor.view.CustomProgressBar;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;

import java.util.List;

public class VerticalHogListAdapter extends BaseAdapter {

    private List<AppRankItem> apps;
    private Context context;
    private final String logTag = "VerticalHogListAdapter";

    public VerticalHogListAdapter(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Two decimals and a percent sign, so 3.5 gives "3.50%"; the default locale decides the
     * decimal mark.
     */
    private String formatPercent(double percentage) {
        return String.format("%1$.2f%%", percentage);
    }

    class ViewHolder {
        TextView appName;
        ImageView appIcon;
        ImageView closeButton;
        TextView extendTimeText;
        CustomProgressBar cpuBar;
    }

    /**
     * Returns null when no list is set; an index outside the list throws from List.get.
     */
    public AppRankItem getRankItem(int index) {
        return (apps == null ? null : apps.get(index));
    }

    /**
     * Keeps the caller's list itself and signals that the previous data is no longer valid.
     */
    public void setApps(List<AppRankItem> apps) {
        this.apps = apps;
        notifyDataSetInvalidated();
    }

    /**
     * Runs on a background thread and does nothing when the sink is unavailable. The label and
     * version are looked up by package name; if a lookup fails the exception is logged, any value
     * not yet filled stays an empty string, and the report is still sent.
     */
    private void sendCloseReport(final String packageName) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ReportSink reportSink = new ReportManagerDelegate(context);

                String appName = "";
                String version = "";

                if (reportSink.isAvailable()) {
                    PackageManager mPackageManager = context.getPackageManager();
                    if (mPackageManager != null) {
                        try {
                            ApplicationInfo pinfo = mPackageManager.getApplicationInfo(packageName, 0);
                            appName = pinfo.loadLabel(mPackageManager).toString();

                            PackageInfo info = mPackageManager.getPackageInfo(packageName, 0);
                            version = info.versionName;
                        } catch (Exception e) {
                            LogFacade.info(logTag, "sendEventReport", e);
                        }
                    }

                    if (LogFacade.isLoggable(logTag, Log.DEBUG)) {
                        LogFacade.debug(logTag, "app name: " + appName + ", app version: " + version
                                + ", pkg name: " + packageName);
                    }

                    Report report = ReportBuilder.createReport("event");
                    report.putField("event", "performance_battery_hog_stop");
                    report.putField("category", "Battery");
                    report.putField("action", "Close Battery Hog");
                    report.putField("feature", "Performance");
                    report.putField("screen", "Performance - Battery - Power Consuming Apps");
                    report.putField("interactive", String.valueOf(true));
                    report.putField("userInitiated", String.valueOf(true));

                    // The app name, version and package name go into three custom fields.
                    report.putField("&cd13", appName);
                    report.putField("&cd14", version);
                    report.putField("&cd15", packageName);

                    reportSink.report(report);
                }
            }
        });
    }

    @SuppressLint("ShowToast")
    protected void showToast(int extendTime) {
        String toastMessageFormat;
        if (extendTime == 0) {
            toastMessageFormat = context.getResources().getString(R.string.popup_float_window_text_no_estimate);
        } else {
            String strExtendTime = TimeFormatter2.format(extendTime);
            toastMessageFormat = context.getResources().getString(R.string.popup_float_window_text1,
                    strExtendTime);
        }

        Spanned spanned = Html.fromHtml(toastMessageFormat);
        final Toast toast = Toast.makeText(context, spanned, Toast.LENGTH_LONG);

        UIThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.show();
            }
        }, 1000);
    }

    @Override
    public int getCount() {
        return apps == null ? 0 : apps.size();
    }

    @Override
    public Object getItem(int position) {
        return getRankItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a new view is inflated and searched for children; a recycled one gets its holder
        // back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(this.context).inflate(R.layout.fragment_vertical_rank_item,
                    parent, false);
            holder.appIcon = (ImageView) convertView.findViewById(R.id.appIcon);
            holder.appName = (TextView) convertView.findViewById(R.id.appName);
            holder.closeButton = (ImageView) convertView.findViewById(R.id.iv_close);
            holder.extendTimeText = (TextView) convertView.findViewById(R.id.tv_extend_time);
            holder.cpuBar = (CustomProgressBar) convertView.findViewById(R.id.pb_cpu_progress);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AppRankItem item = getRankItem(position);
        final String packageName = item.getPackageName();
        final String appName = RankAppFilter.getAppName(this.context, item.getPackageName());
        holder.appName.setText(appName);
        holder.appIcon.setImageDrawable(RankAppFilter.getAppIcon(context, item.getPackageName()));
        String timeStringFormat;
        double cpuPercent;
        final double batteryPercent;
        final int extendTime;
        final String cpuInfo;
        // A positive battery usage selects the battery display: the extend time is shown, the bar
        // is blue and its progress is usage times 100, so 1.25 gives 125. Otherwise the extend
        // line is hidden and the bar is green with the CPU percent truncated, so 37.9 gives 37.
        if (item.getBatteryUsage() > 0.0) {
            // extended time
            cpuPercent = item.getBatteryUsage();
            holder.extendTimeText.setVisibility(View.VISIBLE);
            timeStringFormat = context.getResources().getString(R.string.apllication_extend_time);
            String extendTimeInfo = String.format(timeStringFormat, TimeFormatter2.format(item.getExtendTime()));
            holder.extendTimeText.setText(extendTimeInfo);

            timeStringFormat = context.getResources().getString(R.string.rank_cpu_percent);
            cpuInfo = String.format(timeStringFormat, formatPercent(cpuPercent));
            holder.cpuBar.setText(cpuInfo);
            holder.cpuBar.setBarColor(context.getResources().getColor(R.color.blue_dark));
            holder.cpuBar.setProgress((int) (cpuPercent * 100));
        } else {
            // cpu
            double current = item.getCpuPercent();

            holder.extendTimeText.setVisibility(View.GONE);

            timeStringFormat = context.getResources().getString(R.string.rank_cpu_percent);
            cpuInfo = String.format(timeStringFormat, formatPercent(current));
            holder.cpuBar.setText(cpuInfo);
            holder.cpuBar.setBarColor(context.getResources().getColor(R.color.green_dark));
            holder.cpuBar.setProgress((int) current);
        }

        holder.appName.setSelected(true);

        // show battery
        timeStringFormat = context.getResources().getString(R.string.rank_battery_percent);
        // Built even when usage is 0; it is used only as an extra for the floating service.
        final String batteryInfo = String.format(timeStringFormat, formatPercent(item.getBatteryUsage()));

        // The item's rating is held under this name and sent as the rating extra.
        batteryPercent = item.getRating();
        extendTime = item.getExtendTime();
        // Each bind sets a new listener, replacing the one from the view's previous position.
        holder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The report is queued before the app is stopped, and both happen whatever the two
                // resource flags say.
                sendCloseReport(packageName);

                boolean shouldShowFloatingWindow = context.getResources().getBoolean(
                        R.bool.show_floating_view_for_stop_hog_app);
                RankAppFilter.stopApp(context, packageName);

                if (shouldShowFloatingWindow) {

                    // The extras carry the values captured at bind time, with origin fixed to
                    // detail.
                    Intent intent = new Intent(context, FloatingViewService.class);

                    intent.putExtra("packagename", packageName);
                    intent.putExtra("extend_time", extendTime);
                    intent.putExtra("cpu", cpuInfo);
                    intent.putExtra("Battery", batteryInfo);
                    intent.putExtra("rating", batteryPercent);
                    intent.putExtra("appname", appName);
                    intent.putExtra("origin", "detail");

                    context.startService(intent);
                }
                
                boolean shouldShowToast = context.getResources().getBoolean(
                        R.bool.show_toast_for_stop_hog_app);
                
                if(shouldShowToast){
                    // The extend time is saved for the package only when the toast flag is set.
                    AppData.getInstance().saveExtendTime(packageName, extendTime);

                    showToast(extendTime);
                    showToast(extendTime);// show two times
                }
            }
        });
        return convertView;
    }
}
