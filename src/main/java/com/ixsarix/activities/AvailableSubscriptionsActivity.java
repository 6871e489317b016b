/*
 * Lets the user choose one subscription from a list handed in by the launching intent, then passes
 * the choice to a purchase screen and closes. onCreate adds one radio button per SubscriptionModel
 * from the "subscription_list" extra, each tagged with its model. The continue button reads the
 * checked button's tag and starts either the Amazon purchase screen with the model's ASP or the
 * general purchase screen with the whole model. The payment method is read once at creation, and a
 * screen-view report is sent after the layout is built.
 */
package com.ixsarix.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zenrivio.app.BaseActivity;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.ReportSink;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.ixsarix.utils.ODTUtils;
import com.ixsarix.utils.SubscriptionModel;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.ArrayList;

public class AvailableSubscriptionsActivity extends BaseActivity {

    RadioGroup m_rgSubs;
    /**
     * Holds the activity so the anonymous click listener can pass it to createIntent, where "this"
     * would mean the listener.
     */
    Context m_context = this;

    // Reports this screen view when reporting is available.
    private void trackScreen() {
        ReportSink sink = new ReportManagerDelegate(getApplicationContext());
        if (sink.isAvailable()) {
            Report event = ReportBuilder.createReport("screen");
            event.addAttribute("feature", "General");
            event.addAttribute("screen", "Payment - Options - User Selection");
            event.addAttribute("userInitiated", "true");
            sink.report(event);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        {
            setContentView(R.layout.google_subscriptions);

            m_rgSubs = (RadioGroup) findViewById(R.id.subscriptions_group);

            ArrayList<SubscriptionModel> modelList =
                    (ArrayList<SubscriptionModel>) getIntent().getSerializableExtra("subscription_list");
            for (SubscriptionModel model : modelList) {
                RadioButton check = new RadioButton(getApplicationContext());
                m_rgSubs.addView(check);
                // Only the first button added gets checked, because afterwards the group already
                // reports a checked id of zero or more.
                if (m_rgSubs.getCheckedRadioButtonId() < 0) {
                    check.setChecked(true);
                }
                check.setText(ODTUtils.getSubscriptionDisplayText(getApplicationContext(), model));
                // The tag carries the model to the click handler, which reads it back from the
                // checked button.
                check.setTag(model);
            }
            // Read once here and captured as final, so every click uses the value from creation
            // time.
            final int paymentMethod = ODTUtils.getPaymentMethod(this);
            Button continueButton = (Button) findViewById(R.id.button_continue);
            continueButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Depends on some button being checked, which the loop ensures whenever the
                    // list has at least one model.
                    SubscriptionModel model =
                            (SubscriptionModel) m_rgSubs.findViewById(
                                    m_rgSubs.getCheckedRadioButtonId()).getTag();
                    // Payment method 5 goes through the Amazon purchase flow
                    if (paymentMethod == 5) {
                        startActivity(QuaveVexIntents.SHOW_AMAZON_PURCHASE_ACTIVITY
                                .createIntent(m_context)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .putExtra("asp", model.getASP()));

                    } else {
                        startActivity(QuaveVexIntents.SHOW_PURCHASE_ACTIVITY
                                .createIntent(m_context)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .putExtra("subscription_selected", model));
                    }
                    // Closes this screen after starting the purchase screen, so it is no longer in
                    // the back stack.
                    finish();
                }
            });
        }
        trackScreen();
    }

}
