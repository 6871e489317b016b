/*
 * Shows a what's-new list built from three parallel resource arrays (titles, subtitles and icons),
 * with the product name bound into each subtitle. Only the done button closes it: Back is ignored
 * and, from API 11 on, touches outside do not finish it.
 */
package com.zenrivio.activation;

import android.annotation.SuppressLint;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.zenrivio.actionbar.ActionBarExempt;
import com.zenrivio.activityplugins.PluginExempt;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.property.ProductProperties;
import com.ixsarix.activities.FeatureListAdapter;
import com.ixsarix.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class WhatsNewActivity extends BaseActivity implements ActionBarExempt, PluginExempt {

    /**
     * Entry i of each array forms one item, so the subtitle and icon arrays need at least as many
     * entries as the title array. A missing icon resolves to resource id 0.
     */
    private void populateFeatures() {
        String[] title = getResources().getStringArray(ResourceIds.array.whats_new_page_feature_title);
        String[] sub = getResources().getStringArray(ResourceIds.array.whats_new_page_feature_sub);
        TypedArray icons = getResources().obtainTypedArray(ResourceIds.array.whats_new_page_feature_icon);
        
        String productName = ProductProperties.getString(this, "product_name");
        String[] binds = {productName};
        
        List<FeatureItem> features = new ArrayList<FeatureItem>();
        for (int i = 0; i < title.length; i++) {
            features.add(new FeatureItem(title[i], StringUtils.format(sub[i], binds), icons.getResourceId(i, 0)));
        }
        FeatureListAdapter adapter = new FeatureListAdapter(getApplicationContext(), this, features);
        ListView feat_list = (ListView) findViewById(ResourceIds.id.features_list);
        feat_list.setAdapter(adapter);
        Button btn_done = (Button) findViewById(ResourceIds.id.action_done);
        btn_done.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Do nothing
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.layout.whats_new_screen);
        if (Build.VERSION.SDK_INT >= 11)
            this.setFinishOnTouchOutside(false);
        // Called after setContentView because it looks up the list and the button in that layout.
        populateFeatures();
    }
}
