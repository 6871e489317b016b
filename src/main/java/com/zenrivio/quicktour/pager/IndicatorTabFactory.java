/*
 * Builds the indicator buttons for the quick tour pager and shows or hides the page arrows.
 * indicatorStates holds one drawable id per page. Each createTabView call marks its index as
 * selected, takes the button's top drawable from the entry at drawResourceId, and then resets
 * every other entry to normal. The arrow views are static, so all instances share and overwrite
 * them.
 */
package com.zenrivio.quicktour.pager;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.zenrivio.quicktour.extensions.TabViewFactory;
import com.zenrivio.quicktour.extensions.ViewPagerTabButton;

public class IndicatorTabFactory implements TabViewFactory {
	/**
	 * One drawable resource id per page, indexed by page position.
	 */
	private int[] indicatorStates;
	private Activity activity;
	/**
	 * Static, so the most recently constructed factory's arrows are the ones every instance
	 * toggles.
	 */
	public static ImageView leftArrow;
	public static ImageView rightArrow;

	public IndicatorTabFactory(Activity activity, int pagerCount,
			ImageView leftArrow2, ImageView rightArrow2) {
		this.activity = activity;
		leftArrow = leftArrow2;
		rightArrow = rightArrow2;
		// Every page starts with the large unselected drawable.
		indicatorStates = new int[pagerCount];
		for (int i = 0; i < pagerCount; i++) {
			indicatorStates[i] = com.zenrivio.resources.ResourceIds.drawable.quicktour_unselected_large_radio;
		}
	}

	@Override
	public View createTabView(int drawResourceId, int index) {

		ViewPagerTabButton pagerTabButton = (ViewPagerTabButton) activity
				.getLayoutInflater().inflate(
						com.zenrivio.resources.ResourceIds.layout.quicktour_radio_button_holder,
						null);

		// drawResourceId is used as an index into indicatorStates; the drawable and padding are
		// applied only when it is below the page count.
		if (drawResourceId < indicatorStates.length) {
			indicatorStates[index] = com.zenrivio.resources.ResourceIds.drawable.quick_tour_circle_indicator_selected;
			if ((index - 1 >= 0) && (index - 1 <= indicatorStates.length)) {
				indicatorStates[index - 1] = com.zenrivio.resources.ResourceIds.drawable.quick_tour_circle_indicator_normal;
				if (index != 0) {
					indicatorStates[0] = com.zenrivio.resources.ResourceIds.drawable.quick_tour_circle_indicator_normal;
				}

			}

			pagerTabButton.setCompoundDrawablesWithIntrinsicBounds(null,
					(activity.getResources()).getDrawable(indicatorStates[drawResourceId]),
					null, null);
			int spacing = activity.getResources().getDimensionPixelSize(
					com.zenrivio.resources.ResourceIds.dimen.qt_radio_button_spacing);
			int top = activity.getResources().getDimensionPixelSize(
					com.zenrivio.resources.ResourceIds.dimen.qt_radio_button_pading_top);
			pagerTabButton.setPadding(0, top, spacing, 0);
		}

		/* Hide the arrow that points past the first or last page */
		if (index == 0) {
			leftArrow.setVisibility(View.INVISIBLE);
			rightArrow.setVisibility(View.VISIBLE);
		} else if (index == indicatorStates.length - 1) {
			leftArrow.setVisibility(View.VISIBLE);
			rightArrow.setVisibility(View.INVISIBLE);
		} else {
			leftArrow.setVisibility(View.VISIBLE);
			rightArrow.setVisibility(View.VISIBLE);
		}

		// Leaves only index marked selected, so the next call starts from a single selected entry.
		for (int i = 0; i < indicatorStates.length; i++) {
			if (i != index) {
				indicatorStates[i] = com.zenrivio.resources.ResourceIds.drawable.quick_tour_circle_indicator_normal;
			}
		}

		return pagerTabButton;
	}
}
