/*
 * An Activity that asks the user what to do about the number passed in its launch extras. The
 * number comes from onCreate and is shown as the popup title, and three buttons are wired to one
 * click listener. Yes adds the number through RejectCallAction and shows a toast only when that
 * add reports success. No normalizes the number and writes it to the NoRemind table, and the third
 * button turns reminders off through RejectCallAction and shows its alert. Each button handler
 * finishes the Activity.
 */
package com.zenrivio.reminder.reject;

import android.os.Bundle;
import android.widget.PopupWindow;

import com.intel.android.logging.LogFacade;
import com.zenrivio.app.PopupReminderActivity;
import com.zenrivio.app.PopupReminderActivity.Builder;
import com.zenrivio.app.PopupReminderActivity.Builder.ButtonType;
import com.zenrivio.csf.core.utils.NumberUtils;
import com.zenrivio.resources.ResourceIds;

public class RejectPopupWindow extends PopupReminderActivity implements Builder.OnButtonClickListener {
	/**
	 * Set from the "nummber" extra; it stays null when that key is absent.
	 */
	private String number = null;

	@Override
	protected PopupWindow onCreatePopupWindow(Bundle savedInstanceState, Builder builder) {
		builder.setButton(ButtonType.BUTTON_TYPE_POSITIVE, this.getText(ResourceIds.string.csf_yes), this);
		builder.setButton(ButtonType.BUTTON_TYPE_NEGATIVE, this.getText(ResourceIds.string.csf_no), this);
		builder.setButton(ButtonType.BUTTON_TYPE_LINKE, this.getText(ResourceIds.string.csf_no_reminder), this);
		builder.setTitle(number);
		builder.setMessage(this.getText(ResourceIds.string.csf_popup_add_number_to_blacklist));

		builder.setTextStyle(ResourceIds.style.RejectReminderTextStyle);

		return builder.create(savedInstanceState);
	}

	@Override
	public void onButtonClick(ButtonType type) {
		switch (type) {
			case BUTTON_TYPE_POSITIVE:
				this.handleYesButton();
				break;
			case BUTTON_TYPE_NEGATIVE:
				this.handleNoButton();
				break;
			case BUTTON_TYPE_LINKE:
				this.handleNoReminder();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without an intent or extras there is no number to act on, so the Activity closes at
		// once.
		if (this.getIntent() == null) {
			this.finish();
		} else {
			Bundle bundle = this.getIntent().getExtras();
			if (bundle == null) {
				this.finish();
			} else {
				this.number = bundle.getString("nummber");
			}
		}
	}

	private void handleYesButton() {
		LogFacade.debug("PopupReminderActivity", "handle yes button");
		if(new RejectCallAction(this).addToBlackList(number)) {
			new RejectCallAction(this).showAddToBlackListToast(number);
		}

		this.finish();
	}

	private void handleNoButton() {
		LogFacade.debug("PopupReminderActivity", "handle no button");
		NumberUtils numberUtils = new NumberUtils(this);
		String normalizedNumber = numberUtils.normalize(number);
		// Passing false inserts the normalized number into NoRemind, after which
		// RejectCallStore.needRemind returns false for it.
		RejectCallStore.getInstance(this).setNoRemind(normalizedNumber, false);
		this.finish();
	}

	private void handleNoReminder() {
		LogFacade.debug("PopupReminderActivity", "handle no reminder");
		RejectCallAction action = new RejectCallAction(this);
		// Reminders are switched off through RejectCallAction rather than for this number only.
		action.setReminderEnabled(false);
		action.showNoReminderAlert();
		this.finish();
	}
}
