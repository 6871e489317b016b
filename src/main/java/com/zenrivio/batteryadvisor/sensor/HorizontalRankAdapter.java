/*
 * Binds a list of ranked apps to compact item views that show each app's icon and, when positive,
 * the extra time it is rated for. setApps swaps in the list and invalidates the data set. getView
 * reuses recycled views through a holder stored in the tag, so child lookups run once per inflated
 * view. The count is 0 until a list is set.
 */
package com.zenrivio.batteryadvisor.sensor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.batteryadvisor.rank.AppRankItem;
import com.zenrivio.batteryadvisor.rank.utils.RankAppFilter;
import com.zenrivio.batteryadvisor.utils.TimeFormatter2;
import com.zenrivio.resources.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HorizontalRankAdapter extends BaseAdapter {

    /**
     * Holds the caller's list itself; it is null until setApps is called.
     */
    private List<AppRankItem> apps;

    private Context context;
    private Map<String, Double> percentCache;

    public HorizontalRankAdapter(Context context) {
        this.context = context.getApplicationContext();
        percentCache = new HashMap<String, Double>();
    }

    /**
     * Returns null when no list is set; an index outside the list throws from List.get.
     */
    public AppRankItem getRankItem(int index) {
        return (apps == null ? null : apps.get(index));
    }

    public void setApps(List<AppRankItem> apps) {
        this.apps = apps;
        notifyDataSetInvalidated();
    }

    class ViewHolder {
        TextView extendTimeText;
        ImageView statusIcon;
        ImageView appIcon;
        View divider;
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
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.fragment_horizontallist_item, parent, false);
            holder.divider = convertView.findViewById(R.id.view_divid);
            holder.appIcon = (ImageView) convertView.findViewById(R.id.iv_app_icon);
            holder.statusIcon = (ImageView) convertView.findViewById(R.id.iv_app_status);
            holder.extendTimeText = (TextView) convertView
                    .findViewById(R.id.iv_extend_time_main);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Visibility is set in both branches because a recycled view may carry another position's
        // state; the first item shows no divider.
        if (position == 0) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        AppRankItem item = getRankItem(position);
        holder.appIcon.setImageDrawable(RankAppFilter.getAppIcon(context, item.getPackageName()));
        int extendTime = item.getExtendTime();
        // Zero or negative extra time hides the text; otherwise the formatted time fills the
        // resource's format string.
        if (extendTime <= 0) {
            holder.extendTimeText.setVisibility(View.GONE);
        } else {
            holder.extendTimeText.setVisibility(View.VISIBLE);
            String timeStringFormat = context.getResources().getString(
                    R.string.apllication_extend_time_horizontal);
            String strExtendTime = String.format(timeStringFormat,
                    TimeFormatter2.format(item.getExtendTime()));
            holder.extendTimeText.setText(strExtendTime);
        }
        return convertView;
    }

}
