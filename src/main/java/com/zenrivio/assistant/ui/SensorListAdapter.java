/*
 * Builds list rows for the battery sensors held by SensorsManager, each row showing a device name,
 * a flip-animated level icon and an extend-time label. loadItems wraps each sensor with a known
 * name in a DeviceItem that inflates its own view, adds summary texts to a shared map keyed by
 * device name and mode, and observes the sensor. Sensor updates are moved to the UI thread, where
 * the item flips its icon to the new level and, if the change came within five seconds of the
 * sensor's start time, toasts the matching summary. getView moves each item's lasting view into
 * the recycled row container.
 */
package com.zenrivio.assistant.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.intel.android.concurrent.UIThreadHandler;
import com.intel.android.logging.LogFacade;
import com.zenrivio.batteryadvisor.sensor.BatterySensorItem;
import com.zenrivio.floatingwindow.FlipAnimation;
import com.zenrivio.resources.ResourceIds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SensorListAdapter extends BaseAdapter {
    /**
     * Device name to level drawable; loadItems creates a row only for names found in both maps.
     */
    private static final HashMap<String, Integer> sensorResources = new HashMap<String, Integer>();
    /**
     * Device name to display-name string; "smartdata" has a drawable but no entry here, so
     * getControlResource throws and loadItems skips that sensor.
     */
    private static final HashMap<String, Integer> controlResources = new HashMap<String, Integer>();
    /**
     * Summary texts shared by all DeviceItems of this adapter, keyed by ModeKey.toKey, e.g.
     * "wifi0".
     */
    private HashMap<String, String> summaries = new HashMap<String, String>();
    private boolean loaded = false;
    private List<DeviceItem> items = new ArrayList<DeviceItem>();
    private Context context = null;
    private LayoutInflater inflater;

    static {
        sensorResources.put("bt", ResourceIds.drawable.sensor_ba_bt);
        sensorResources.put("data", ResourceIds.drawable.sensor_ba_data);
        sensorResources.put("sync", ResourceIds.drawable.sensor_ba_sync);
        sensorResources.put("wifi", ResourceIds.drawable.sensor_ba_wifi);
        sensorResources.put("vibrate", ResourceIds.drawable.sensor_ba_vibrate);
        sensorResources.put("timeout", ResourceIds.drawable.sensor_ba_screen_timeout);
        sensorResources.put("brightness", ResourceIds.drawable.sensor_ba_screen_brightness);
        sensorResources.put("smartdata", ResourceIds.drawable.so_brightness);
        controlResources.put("bt", ResourceIds.string.device_control_bluetooth);
        controlResources.put("data", ResourceIds.string.device_control_data);
        controlResources.put("sync", ResourceIds.string.device_control_sync);
        controlResources.put("wifi", ResourceIds.string.device_control_wifi);
        controlResources.put("vibrate", ResourceIds.string.device_control_vibrate);
        controlResources.put("timeout", ResourceIds.string.device_control_timeout);
        controlResources.put("brightness", ResourceIds.string.device_control_brightness);
    }

    SensorListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    /**
     * Throws rather than returning a default so that the catch in loadItems drops sensors without
     * a name string.
     */
    private int getControlResource(String name) throws IOException {
        Integer resource = controlResources.get(name);

        if (resource == null) {
            throw new IOException("no resource found!");
        }

        return resource;
    }

    private int getSensorResource(String name) throws IOException {
        Integer resource = sensorResources.get(name);

        if (resource == null) {
            throw new IOException("no resource found for " + name);
        }

        return resource;
    }

    /**
     * Runs once until unloadItems. A failure while building or initializing one item, such as a
     * missing resource or a non-Integer timeout value, skips only that item.
     */
    public void loadItems() {
        if (loaded) {
            return;
        }

        List<BatterySensorItem> sensors = SensorsManager.getInstance(this.context).getSensors();

        for (BatterySensorItem item : sensors) {
            try {
                DeviceItem di = new DeviceItem(
                    this.context, item, getControlResource(item.getDeviceName()), getSensorResource(item.getDeviceName()));
                di.initialize();
                this.items.add(di);
            } catch (Exception e) {
                if (LogFacade.isLoggable("BOListAdapter", 3)) {
                    LogFacade.verbose("BOListAdapter", "exception happen ", e);
                }
            }
        }

        loaded = true;
    }

    /**
     * Detaches every item from its sensor; the items stay in the list.
     */
    public void unloadItems() {
        if (!loaded) {
            return;
        }

        for (DeviceItem item : this.items) {
            item.stopObserving();
        }

        loaded = false;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        if (LogFacade.isLoggable("BOListAdapter", 3)) {
            LogFacade.debug("BOListAdapter", "finalize the " + this);
        }
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Rows are recycled through ViewHolder, but the visible content lives in each DeviceItem's own
     * view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = this.inflater.inflate(
                ResourceIds.layout.assistant_sensors_list_item, parent, false);
            holder = new ViewHolder();
            holder.container = (FrameLayout) convertView.findViewById(ResourceIds.id.container);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DeviceItem item = (DeviceItem) getItem(position);
        // A View can have only one parent, so the item view leaves the row that showed it before;
        // otherwise addView would throw.
        ViewGroup parentGroup = (ViewGroup) item.view.getParent();

        if (parentGroup != null) {
            parentGroup.removeView(item.view);
        }

        holder.container.removeAllViews();
        // Reuses the layout params made when the item view was inflated in createViews.
        holder.container.addView(item.view, item.view.getLayoutParams());

        return convertView;
    }

    static class ViewHolder {
        FrameLayout container;
    }

    /**
     * One sensor's row content; level holds the last level shown, with -1 meaning none yet.
     */
    class DeviceItem implements Observer {
        final BatterySensorItem sensor;
        final int nameRes;
        final Drawable icon;
        TextView extendTimeView;
        TextView nameView;
        ViewSwitcher switcher;
        FlipAnimation inAnimation;
        FlipAnimation outAnimation;
        View view;
        long remainingTime;
        private Context context;
        int level = -1;
        boolean initialized = false;

        DeviceItem(Context context, BatterySensorItem sensor, int nameRes, int icon) {
            this.sensor = sensor;
            this.nameRes = nameRes;
            this.icon = context.getResources().getDrawable(icon);
            this.context = context;
            createViews();
        }

        /**
         * First display (oldLevel -1) sets both switcher faces with no animation; later changes
         * flip to the next face and may toast a summary.
         */
        private void showLevel(int oldLevel, int newLevel) {
            if (oldLevel != -1) {
                if (LogFacade.isLoggable("DeviceItem", 3)) {
                    LogFacade.debug("DeviceItem", "the old level is " + oldLevel);
                    LogFacade.debug("DeviceItem", "the new level is " + newLevel);
                    LogFacade.debug("DeviceItem", "the thread is " + Thread.currentThread().getName());
                }

                ImageView image = (ImageView) switcher.getNextView();

                image.setImageDrawable(getLevelDrawable(newLevel));
                switcher.showNext();

                // newLevel indexes the sensor's item list, whose entry gives the mode for the
                // summary key, e.g. 65791 masks to 255 and gives "brightness255". A non-Integer
                // entry leaves mode null, so the key ends in "null".
                Object modeObj = this.sensor.getItems().get(newLevel);
                Integer mode = null;

                if (modeObj instanceof Integer) {
                    // Clear the 0x10000 flag bit before building the lookup key
                    mode = ((Integer) modeObj).intValue() & ~0x10000;
                }

                // Toasts only within 5000 ms of the sensor's start time; the start time is reset
                // after every flip.
                if ((System.currentTimeMillis() - this.sensor.getStartTime()) < 5000) {
                    ModeKey key = new ModeKey(this.sensor.getDeviceName(), mode);
                    String summary;

                    summary = summaries.get(key.toKey());

                    if (summary != null) {
                        Toast.makeText(this.context, summary, Toast.LENGTH_SHORT).show();
                    }
                }

                this.sensor.resetStartTime();
            } else {
                if (LogFacade.isLoggable("DeviceItem", 3)) {
                    LogFacade.debug("DeviceItem", "the old level is " + oldLevel);
                    LogFacade.debug("DeviceItem", "the new level is " + newLevel);
                }

                ImageView front = (ImageView) switcher.findViewById(ResourceIds.id.front);
                ImageView back = (ImageView) switcher.findViewById(ResourceIds.id.back);

                front.setImageDrawable(getLevelDrawable(newLevel));
                back.setImageDrawable(getLevelDrawable(newLevel));
            }
        }

        /**
         * Applies on the first call, then only when the remaining time changes.
         */
        private void updateRemaining(long remaining) {
            if ((this.remainingTime != remaining) || !initialized) {
                initialized = true;
                this.remainingTime = remaining;

                if (this.remainingTime > 0) {
                    extendTimeView.setVisibility(View.GONE);

                    String text = formatRemaining();
                    extendTimeView.setText(text);
                } else {
                    extendTimeView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Synchronized so concurrent callers record each change once; old is captured now, but the
         * posted runnable reads level when it runs, so it shows the newest level.
         */
        private void applyLevel(int newLevel) {
            synchronized (this) {
                if (level != newLevel) {
                    final int old = level;
                    level = newLevel;

                    UIThreadHandler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLevel(old, level);
                        }
                    });
                }
            }
        }

        private void refreshTime() {
            updateRemaining(getRemaining());
        }

        /**
         * The same icon Drawable is re-leveled on each call, so the result reflects the last level
         * set.
         */
        Drawable getLevelDrawable(int level) {
            icon.setLevel(level);
            return icon.getCurrent();
        }

        @SuppressLint("InflateParams")
        void initialize() {
            if (TextUtils.equals(this.sensor.getDeviceName(), "brightness") ||
                TextUtils.equals(this.sensor.getDeviceName(), "timeout")) {

                // Fixed texts for 1000 and 255 go in first, so the loop below gives the generic
                // changed text only to other values.
                if (TextUtils.equals(this.sensor.getDeviceName(), "brightness")) {
                    summaries.put(
                        new ModeKey(this.sensor.getDeviceName(), 1000).toKey(),
                        context.getResources().getString(ResourceIds.string.assistant_ba_screen_brightness_auto));
                    summaries.put(
                        new ModeKey(this.sensor.getDeviceName(), 255).toKey(),
                        context.getResources().getString(ResourceIds.string.assistant_ba_screen_brightness_full));

                    for (Object object : this.sensor.getItems()) {
                        ModeKey key = new ModeKey(this.sensor.getDeviceName(), object);

                        if (!summaries.containsKey(key.toKey())) {
                            summaries.put(
                                key.toKey(),
                                context.getResources().getString(ResourceIds.string.assistant_ba_screen_brightness_changed));
                        }
                    }
                } else if (TextUtils.equals(this.sensor.getDeviceName(), "timeout")) {
                    for (Object object : this.sensor.getItems()) {
                        ModeKey key = new ModeKey(this.sensor.getDeviceName(), object);
                        // Values are read as milliseconds: 120000 gives minute 2 and a minutes
                        // text, while 30000 gives minute 0 and a 30-second text.
                        Integer mili = (Integer) object;
                        Integer minute = mili / 60000;
                        Integer second = mili / 1000;
                        String value = null;

                        if (minute > 0) {
                            String timeout = context.getResources().getString(
                                ResourceIds.string.assistant_ba_screen_timeout_minutes, minute);
                            value = context.getResources().getString(
                                ResourceIds.string.assistant_ba_screen_timeout, timeout);
                        } else {
                            String timeout = context.getResources().getString(
                                ResourceIds.string.assistant_ba_screen_timeout_seconds, second);
                            value = context.getResources().getString(
                                ResourceIds.string.assistant_ba_screen_timeout, timeout);
                        }

                        summaries.put(
                            key.toKey(),
                            value);
                    }
                }
            } else {
                // Other devices get one summary under value 0, e.g. key "wifi0" with an off text
                // built from the display name.
                Integer name = (Integer) controlResources.get(this.sensor.getDeviceName());
                String key = new ModeKey(this.sensor.getDeviceName(), 0).toKey();
                String value = context.getResources().getString(
                    ResourceIds.string.assistant_ba_off,
                    context.getResources().getString(name.intValue()));

                if (LogFacade.isLoggable("DeviceItem", 3)) {
                    LogFacade.debug("DeviceItem", "the key is " + key);
                    LogFacade.debug("DeviceItem", "the value is " + value);
                }

                summaries.put(key, value);
            }

            // If observing fails it is only logged; the item still shows its current level but
            // gets no later updates.
            try {
                this.sensor.addObserver(this);
            } catch (Exception e) {
                if (LogFacade.isLoggable("DeviceItem", 3)) {
                    LogFacade.verbose("DeviceItem", "error when init " + this.sensor.getDeviceName(), e);
                }
            }

            // applyLevel posts its own UI work, and the first time refresh is posted after it.
            applyLevel(this.sensor.getIndex());

            UIThreadHandler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshTime();
                }
            });
        }

        void createViews() {
            if (view == null) {
                outAnimation = new FlipAnimation(0, 180, 0, 0.5f);
                outAnimation.setDuration(1200);
                outAnimation.setFillAfter(false);
                inAnimation = new FlipAnimation(-180, 0, 0.5f, 1.0f);
                inAnimation.setDuration(1200);
                inAnimation.setFillAfter(false);

                // Inflating against a throwaway FrameLayout with attach false gives the view
                // layout params without attaching it; getView reuses them.
                view = LayoutInflater.from(this.context).inflate(ResourceIds.layout.assistant_sensor_item_view,
                    new FrameLayout(this.context), false);
                switcher = (ViewSwitcher) view.findViewById(ResourceIds.id.switcher);
                switcher.setInAnimation(inAnimation);
                switcher.setOutAnimation(outAnimation);
                switcher.setAnimateFirstView(true);
                extendTimeView = (TextView) view.findViewById(ResourceIds.id.extend_time);
                nameView = (TextView) view.findViewById(ResourceIds.id.name);
                nameView.setText(this.context.getResources().getString(nameRes));
            }
        }

        void stopObserving() {
            this.sensor.deleteObserver(this);
        }

        long getRemaining() {
            return this.sensor.getExtendTime();
        }

        /**
         * From 3600000 ms whole hours are shown, e.g. 7200000 gives "+2h"; up to 60000 ms shows
         * "+1m"; between them whole minutes rounded down, e.g. 150000 gives "+2m".
         */
        String formatRemaining() {
            String result = null;
            if (getRemaining() >= 3600000L) {
                result = "+" + Long.toString(getRemaining() / 3600000L) + "h";
            } else if (getRemaining() <= 60000L) {
                result = "+" + "1m";
            } else {
                result = "+" + Long.toString(getRemaining() / 60000L) + "m";
            }
            return result;
        }

        /**
         * Whatever thread notifies, the time and level refresh runs on the UI thread.
         */
        @Override
        public void update(Observable observable, Object data) {
            UIThreadHandler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshTime();
                    applyLevel(sensor.getIndex());
                }
            });
        }
    }

    /**
     * Summary key made by plain concatenation, e.g. "brightness" and 1000 give "brightness1000".
     */
    private static class ModeKey {
        private String mode;
        private Object value;

        private ModeKey(String mode, Object value) {
            this.mode = mode;
            this.value = value;
        }

        private String toKey() {
            return this.mode + this.value;
        }
    }
}
