/*
 * Registers itself for state changes when built and, on initialize, installs a new MMS share link
 * builder as the share manager's listener; reset and the state callback do nothing.
 */
package com.zenrivio.share;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.component.ComponentAction;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.state.StateListener;
import com.zenrivio.state.StateManagerDelegate;

public class ShareComponent implements ComponentAction, StateListener{
	private Context context;
	
	public ShareComponent(Context context, AttributeSet set) {
		this.context = context.getApplicationContext();
		new StateManagerDelegate(this.context).addListener(this);
	}

	@Override
	public void initialize() {
		MmsShareLinkBuilder shareLinkBuilder = new MmsShareLinkBuilder(context);
		ShareManager.getInstance(context).setListener(shareLinkBuilder);
	}

	@Override
	public void reset() {
	}

	@Override
	public void onStateChanged() {
	}
}
