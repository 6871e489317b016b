/*
 * Turns an AppStatus into display values: text color, rating text, kind, notable and action codes,
 * and descriptions. buildParams gathers them into a Parcelable OutParams. Each helper reads only
 * AppStatus fields and string or color resources, and results follow the flag precedence each
 * method applies.
 */
package com.zenrivio.ap.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zenrivio.resources.ResourceIds;

/**
 * Utility class help for view
 * 
 */
public class AppUIhelper
{

	public static class AppStatus
	{
		public int riskRating;
		public String category;
		public String customDesc;
		public boolean hasCategory;
		public boolean kept;
		public boolean flagged;
		public boolean whitelisted;
		public boolean systemApp;
	}

	public static class OutParams implements Parcelable
	{
		public boolean dangerous;
		public boolean highRisk;
		public int textColor;
		public int kind;
		public String description;
		public int notableType;
		public String notableDesc;
		public String detail;
		public int actionType;
		public boolean clean;

		public OutParams()
		{
		}

		/**
		 * Must read the fields in exactly the order writeToParcel writes them, with highRisk last
		 * in both.
		 */
		private OutParams(Parcel in)
		{
			dangerous = in.readInt() != 0;
			textColor = in.readInt();
			kind = in.readInt();
			description = in.readString();
			notableType = in.readInt();
			notableDesc = in.readString();
			detail = in.readString();
			actionType = in.readInt();
			clean = in.readInt() != 0;
			highRisk = in.readInt() != 0;
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		public static final Parcelable.Creator<OutParams> CREATOR = new Parcelable.Creator<OutParams>()
		{
			public OutParams createFromParcel(Parcel in)
			{
				return new OutParams(in);
			}

			public OutParams[] newArray(int size)
			{
				return new OutParams[size];
			}
		};

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			out.writeInt(dangerous ? 1 : 0);
			out.writeInt(textColor);
			out.writeInt(kind);
			out.writeString(description);
			out.writeInt(notableType);
			out.writeString(notableDesc);
			out.writeString(detail);
			out.writeInt(actionType);
			out.writeInt(clean ? 1 : 0);
			out.writeInt(highRisk ? 1 : 0);
		}
	}

	/**
	 * Flagged (orange) takes priority over high-risk without a category (grey); an unflagged app
	 * with rating 4 and no category is grey, all others black.
	 */
	public static int textColor(Context context, AppStatus appStatus)
	{
		int textColor = context.getResources().getColor(
				ResourceIds.color.text_black);
		if (isFlagged(appStatus)) {
			textColor = context.getResources().getColor(
					ResourceIds.color.text_orange);
		} else if (!appStatus.hasCategory && appStatus.riskRating == 4) {
			textColor = context.getResources().getColor(
					ResourceIds.color.text_grey);
		}
		return textColor;
	}

	/**
	 * Ratings 1 to 4 map to safe, low, medium and high; 0 and any other value give the not-rated
	 * text.
	 */
	public static String riskRatingText(Context context, int riskRating)
	{
		int resId = -1;
		switch (riskRating) {
		case 1:
			resId = ResourceIds.string.ap_risk_rating_safe;
			break;
		case 2:
			resId = ResourceIds.string.ap_risk_rating_low;
			break;
		case 3:
			resId = ResourceIds.string.ap_risk_rating_medium;
			break;
		case 4:
			resId = ResourceIds.string.ap_risk_rating_high;
			break;
		default:
			resId = ResourceIds.string.ap_risk_rating_not_rated;
		}

		return context.getResources().getString(resId);
	}

	public static boolean isFlagged(AppStatus appStatus)
	{
		// Whitelisting or keeping an app cancels its flag.
		return !appStatus.whitelisted && appStatus.flagged && !appStatus.kept;
	}

	public static boolean isHighRisk(AppStatus appStatus)
	{
		// Ratings 3 and 4, and any larger value, count as high risk.
		return appStatus.riskRating > 2;
	}
	
	/**
	 * 1 = default, 2 = custom description, 3 = rated, 4 = not flagged with
	 * category, 5 = flagged with category.
	 */
	public static int getKind(AppStatus appStatus) {
		// A custom description counts only for flagged apps. A flagged app with no description, no
		// category and rating 0 stays kind 1; an unflagged app rated 2 with a category is kind 4.
		int kind = 1;
		if (appStatus.flagged) {
			if (TextUtils.isEmpty(appStatus.customDesc)) {
				if (appStatus.hasCategory) {
					kind = 5;
				} else if (appStatus.riskRating != 0) {
					kind = 3;
				}
			} else {
				kind = 2;
			}
		} else if (appStatus.riskRating != 0) {
			kind = appStatus.hasCategory ? 4 : 3;
		}
		
		return kind;
	}

	public static String getCategory(AppStatus appStatus) {
		return appStatus.hasCategory ? appStatus.category : null;
	}
	
	/**
	 * Kind 1 arises only when riskRating is 0.
	 */
	public static boolean isClean(AppStatus appStatus) {
		return getKind(appStatus) == 1;
	}
	
	/**
	 * 0 = none, 1 = system app, 2 = kept, 3 = whitelisted.
	 */
	public static int notableType(AppStatus appStatus) {
		int notableType = 0;
		// Whitelisted wins over kept, which wins over system app.
		if (appStatus.whitelisted) {
			notableType = 3;
		} else if (appStatus.kept) {
			notableType = 2;
		} else if (appStatus.systemApp) {
			notableType = 1;
		}
		
		return notableType;
	}
	
	public static String notableDescription(Context context, AppStatus appStatus)
	{
		// Notable type 0 yields an empty string.
		String result = "";
		switch (notableType(appStatus)) {
		case 1:
			result = context.getResources().getString(
					ResourceIds.string.ap_notable_desc_system_app);
			break;
		case 2:
			result = context.getResources().getString(
					ResourceIds.string.ap_notable_desc_kept);
			break;

		case 3:
			result = context.getResources().getString(
					ResourceIds.string.ap_notable_desc_whitelist);
			break;
		}

		return result;
	}
	
	public static String description(Context context, AppStatus appStatus)
	{
		String desc = null;
		switch (getKind(appStatus)) {
		case 1:
			// Kind 1 implies rating 0, so this is the not-rated text, or null for a whitelisted
			// app.
			if (!appStatus.whitelisted){
				desc = riskRatingText(context, appStatus.riskRating);
			}
			break;
		case 2:
			desc = appStatus.customDesc;
			break;
		case 3:
			desc = riskRatingText(context, appStatus.riskRating);
			break;
		case 4:
			desc = context.getResources().getString(
					ResourceIds.string.ap_risk_rating_high_with_category);
			break;
		case 5:
			desc = context.getResources().getString(
					ResourceIds.string.ap_notable_desc_default);
			break;
		}
		
		return desc;
	}

	/**
	 * Gives 1 for whitelisted or system apps, 6 for flagged apps not kept, 4 for flagged kept apps
	 * or ratings above 2, and 1 otherwise.
	 */
	public static int actionType(AppStatus appStatus) {
		int type;
		if (appStatus.whitelisted || appStatus.systemApp) {
			type = 1;
		} else if (appStatus.flagged) {
			type = appStatus.kept ? 4 : 6;
		} else if (isHighRisk(appStatus)) {
			type = 4;
		} else {
			type = 1;
		}
		
		
		return type;
	}
	
	public static OutParams buildParams(Context context, AppStatus appStatus) {
		OutParams outParams = new OutParams();
		// dangerous uses isFlagged, while kind reads the raw flagged field; a whitelisted flagged
		// app is therefore not dangerous, yet its kind can still be 2, 3 or 5.
		outParams.dangerous = isFlagged(appStatus);
		outParams.textColor = textColor(context, appStatus);
		outParams.description = description(context, appStatus);
		outParams.notableDesc = notableDescription(context, appStatus);
		outParams.detail = getCategory(appStatus);
		outParams.actionType = actionType(appStatus);
		outParams.clean = isClean(appStatus);		
		outParams.kind = getKind(appStatus);
		outParams.notableType = notableType(appStatus);
		outParams.highRisk = isHighRisk(appStatus);
		
		return outParams;
	}
}
