/*
 * Shows the device's media files as a checkable, sortable list and starts, tracks and cancels
 * their uploads through a shared FileUploadManager. Scanning state arrives through onStateChanged:
 * state 1 hides the list behind a progress panel, and state 2 reloads fileIds, rebuilds the sorted
 * order and shows the list again. Per-file updates arrive through onItemUpdated and onItemProgress
 * and are applied on the UI thread to whichever row currently shows that file. fileIds holds the
 * manager's order, sortedFileIds holds the display order, and checkedStates holds the selection,
 * keyed by file id rather than list position. Upload buttons and menu items pass through a
 * Wi-Fi-only check, and then UploadActionRunner marks the files on the UI thread and queues the
 * backups on a background executor.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.concurrent.UIThreadHandler;
import com.intel.android.logging.LogFacade;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.resources.ResourceIds;
import com.zenrivio.network.NetworkRestriction;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.activities.BackupCallback;
import com.ixsarix.backup.DataTypes;
import com.ixsarix.backup.FileUploadManager;
import com.ixsarix.dataStorage.AppConfigStore;
import com.ixsarix.managers.StateListener;
import com.ixsarix.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;

public class UploadMediaMenuFragment extends SubPaneFragment implements AdapterView.OnItemClickListener, BackupCallback,
		StateListener {

	private static final String TAG = "UploadMediaMenuFragment";

	/**
	 * Static, so it outlives this fragment instance. It holds the request code passed to the
	 * connectivity popup, and onActivityResult sets it back to -1 once the matching upload has
	 * been resumed.
	 */
	private static int pendingActionCode = -1;

	/**
	 * Bundle keys written by onSaveInstanceState and read back by restoreState.
	 */
	private final String selectedIdsKey = "save_file_select_ids";
	private final String listPositionKey = "save_file_list_pos";
	private final String sortTypeKey = "save_file_list_sort_type";
	
	/**
	 * Request codes for the connectivity popup; onActivityResult uses them to decide which upload
	 * to resume.
	 */
	private final int allNewRequestCode = 15;
	private final int selectedRequestCode = 16;
	
	private MediaListAdapter listAdapter;

	// list of all files ids	
	private int[] fileIds = new int[0];

	// ordered list of files ids
	private Integer[] sortedFileIds = new Integer[0];
    
	private boolean isMultiPane = false;
	
	/**
	 * Holds the spinner labels in spinner order. Each string resource id doubles as a sort key, so
	 * currentSortType stores a resource id rather than a spinner index.
	 */
	private final int[] sortLabelIds = { ResourceIds.string.ws_uploadmedia_sort_by_type,
			ResourceIds.string.ws_uploadmedia_sort_by_size, ResourceIds.string.ws_uploadmedia_sort_by_date,
			ResourceIds.string.ws_uploadmedia_sort_by_a_z, ResourceIds.string.ws_uploadmedia_sort_by_z_a
	};

	private int currentSortType = sortLabelIds[0];
	
	private AppConfigStore dataStore;

	private FileUploadManager backupManager;

	/**
	 * Maps a file id to the row holder that last displayed it. Recycled rows leave stale entries
	 * behind, which is why the callbacks compare the thumbnail tag before touching a holder.
	 */
	private Hashtable<Integer, ViewHolder> viewHolders = new Hashtable<Integer, ViewHolder>(15);

	/**
	 * Time of the last onStateChanged call with a state other than 2. A later state 2 waits until
	 * at least 2000 ms have passed since then.
	 */
	private long lastCallbackTime;
	
	/**
	 * Selection keyed by file id. A missing key reads as unchecked because every lookup passes
	 * false as the default.
	 */
	private SparseBooleanArray checkedStates = new SparseBooleanArray();

	private Context appContext;
	
	/**
	 * Modes understood by UploadActionRunner; setMode ignores modeNone and any unknown value.
	 */
	private final int modeNone = 0;
	private final int modeUploadNew = 1;
	protected final int modeUploadAll = 2;
	private final int modeUploadSelected = 3;

	private UploadActionRunner uploadRunner = new UploadActionRunner();

	/**
	 * Orders file ids for Arrays.sort by the attribute chosen through currentSortType, reading
	 * each value from backupManager at every comparison.
	 */
	private class MediaComparator implements Comparator {
		/**
		 * Sorts by file type, smallest type value first.
		 */
		private int compareByKeyOne(int first, int second) {
			int firstType = backupManager.getFileType(first);
			int secondType = backupManager.getFileType(second);

			if (firstType > secondType) {
				return 1;
			} else if (firstType < secondType) {
				return -1;
			}

			return 0;
		}

		/**
		 * Sorts by file size, smallest first. The values are compared explicitly rather than
		 * subtracted, so long sizes cannot overflow an int result.
		 */
		private int compareByKeyTwo(int first, int second) {
			long firstSize = backupManager.getFileSize(first);
			long secondSize = backupManager.getFileSize(second);

			if (firstSize > secondSize) {
				return 1;
			} else if (firstSize < secondSize) {
				return -1;
			}

			return 0;
		}

		/**
		 * Sorts by date taken, oldest first.
		 */
		private int compareByKeyThree(int first, int second) {
			long firstDate = backupManager.getDateTaken(first);
			long secondDate = backupManager.getDateTaken(second);

			if (firstDate > secondDate) {
				return 1;
			} else if (firstDate < secondDate) {
				return -1;
			}

			return 0;
		}

		/**
		 * Compares file names A to Z. A null first name gives -1; otherwise 1, 0 or -1 follows
		 * from String.compareTo.
		 */
		private int compareByNameAscending(int first, int second) {
			int result = -1;
			if (backupManager.getFileName(first) != null) {
				if (backupManager.getFileName(first).compareTo(backupManager.getFileName(second)) > 0) {
					result = 1;
				} else if (backupManager.getFileName(first).compareTo(backupManager.getFileName(second)) >= 0) {
					result = 0;
				}
			}

			return result;
		}

		/**
		 * Compares file names Z to A by inverting the ascending result. A null first name gives 1.
		 */
		private int compareByNameDescending(int first, int second) {
			int result = 1;
			if (backupManager.getFileName(first) != null) {
				if (backupManager.getFileName(first).compareTo(backupManager.getFileName(second)) > 0) {
					result = -1;
				} else if (backupManager.getFileName(first).compareTo(backupManager.getFileName(second)) >= 0) {
					result = 0;
				}
			}

			return result;
		}

		
		/**
		 * Chooses the key by matching currentSortType against sortLabelIds in order. Any value
		 * that matches none of the first four entries falls through to the descending name sort.
		 */
		public int compareByCurrentSort(Integer firstInt, Integer secondInt) {
			final int first = firstInt;
			final int second = secondInt;
			if (currentSortType == sortLabelIds[0]) {
				return compareByKeyOne(first, second);
			} else if (currentSortType == sortLabelIds[1]) {
				return compareByKeyTwo(first, second);
			}
			else if (currentSortType == sortLabelIds[2]) {
				return compareByKeyThree(first, second);
			}
			else if (currentSortType == sortLabelIds[3]) {
				return compareByNameAscending(first, second);
			}
			else {
				return compareByNameDescending(first, second);
			}

		}
        
        @Override
        public int compare(Object firstObject, Object secondObject){
        	return compareByCurrentSort((Integer)firstObject, (Integer)secondObject);
        }


	}

	/**
	 * Re-sorts the list when the user picks a different sort label. Selecting the current label
	 * again only logs.
	 */
	private class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

			if (currentSortType != sortLabelIds[pos]) {
				currentSortType = sortLabelIds[pos];
				// Passes false so that the current selection and row holders are kept and only the
				// order changes.
				rebuildSortedIds(false);
				listAdapter.notifyDataSetChanged();
			}
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, "spinnerItemSelectListner onItemSelected()  position: " + pos + " id: " + id);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Supplies the sort labels to the spinner. Labels are resolved from sortLabelIds at each
	 * request, so the count always equals the number of sort keys.
	 */
	private class SortTypeAdapter extends ArrayAdapter {
		private Context context;

		public SortTypeAdapter(Context context, int resource, CharSequence[] objects) {
			super(context, resource, objects);
			this.context = context;
		}

		public CharSequence getSortLabel(int position) {
			return context.getText(sortLabelIds[position]);
		}

		@Override
		public int getCount() {
			return sortLabelIds.length;
		}

		@Override
		public Object getItem(int position) {
			return getSortLabel(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	}

	/**
	 * Runs one upload mode. run is called directly on the UI thread, so the marking step executes
	 * there and updates the checkboxes at once, while the backup calls are handed to
	 * BackgroundExecutor.
	 */
	private class UploadActionRunner implements Runnable {
		private int mode = modeUploadNew;

		/**
		 * modeNone and unknown codes leave the previous mode in place, so the next run repeats it.
		 */
		public void setMode(int newMode) {
			switch (newMode) {
			case modeUploadNew:
			case modeUploadAll:
			case modeUploadSelected:
				mode = newMode;
				break;
			case modeNone:
				break;
			default:
				return;
			}
		}

		@Override
		public void run() {
			switch (mode) {
			case modeNone:
				break;
			case modeUploadNew:
				// Marks every file that is not done, then backs up each file that is not done.
				checkAllFiles2(true);
				BackgroundExecutor.execute(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < fileIds.length; i++) {
							// if not backuped yet
							if (!backupManager.isDone(fileIds[i])) {
								// start new backup
								backupManager.startBackup(fileIds[i]);
							}
						}
					}
				});
				break;

			case modeUploadAll:
				// Marks only photos that are not done, then backs each of them up with
				// backupPhoto.
				checkAllPhotos2();
				BackgroundExecutor.execute(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < fileIds.length; i++) {
							// skip if it is video
							if (backupManager.isVideo(fileIds[i])) {
								continue;
							}
							// skip if it is uploaded
							if (backupManager.isDone(fileIds[i])) {
								continue;
							}

							backupManager.backupPhoto(fileIds[i]);
						}
					}
				});
				break;
			case modeUploadSelected:
				// Uploads exactly the files whose checkbox state is true, without changing the
				// marks first.
				BackgroundExecutor.execute(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < fileIds.length; i++) {
							// if checked
							if (checkedStates.get(fileIds[i], false)) {
								if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
									LogFacade.debug(TAG,
											" uploadSelectedFiles : " + backupManager.getFileName(fileIds[i]));
								}
								// start new backup
								backupManager.startBackup(fileIds[i]);
							}
						}
					}
				});
				break;
			}
		}
	}

	private class ViewHolder {
		CheckBox checkBox;
		ImageView thumbnail;
		TextView titleView;
		TextView subtitleView;
		ProgressBar progressBar;
		ImageButton cancelButton;
	}

	/**
	 * Returns false when the manager is not yet set or when the list holds only videos;
	 * onPrepareOptionsMenu uses it to enable the all-media item.
	 */
	private boolean hasNonVideoItems() {
		if (backupManager != null) {
			for (int i = 0; i < fileIds.length; i++) {
				// found an item that is not a video
				if (!backupManager.isVideo(fileIds[i])) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Checks every photo that is not yet done and leaves videos and finished files as they were.
	 * The list is then invalidated so visible rows reread checkedStates.
	 */
	private void checkAllPhotos2() {
		LogFacade.debug(TAG, "checkAllPhotos() +++");
		for (int i = 0; i < fileIds.length; i++) {
			// skip if it is video
			if (backupManager.isVideo(fileIds[i])) {
				continue;
			}
			// skip if it is uploaded
			if (backupManager.isDone(fileIds[i])) {
				continue;
			}
			checkedStates.put(fileIds[i], true);
		}
		LogFacade.debug(TAG, "checkAllPhotos() invalidate listview");
		ListView listView = getListView();
		if (listView != null) {
			listView.invalidateViews();
		}
		LogFacade.debug(TAG, "checkAllPhotos() ---");
	}	

	/**
	 * Restores the selection, scroll position and sort key after recreation.
	 * rebuildSortedIds(true) clears checkedStates, so the saved ids must be applied after it and
	 * not before.
	 */
	private void restoreState(Bundle savedInstanceState) {
		ArrayList<Integer> selectedIds = null;
		int listPosition = 0;
		if (savedInstanceState != null) {
			selectedIds = savedInstanceState.getIntegerArrayList(selectedIdsKey);
			listPosition = savedInstanceState.getInt(listPositionKey, 0);
			// Falls back to the type sort when the bundle holds no sort key.
			currentSortType = savedInstanceState.getInt(sortTypeKey, ResourceIds.string.ws_uploadmedia_sort_by_type);
		}
		fileIds = backupManager.getFileIds();
		rebuildSortedIds(true);
		if (selectedIds != null) {
			int size = selectedIds.size();
			// Any saved selection enables the upload-selected button straight away, before the
			// adapter has refreshed the buttons.
			if (size > 0) {
				((Button) getView().findViewById(ResourceIds.id.ButtonUploadSelect)).setEnabled(true);
			}
			for (int i = 0; i < size; i++) {
				checkedStates.put(selectedIds.get(i), true);
			}
		}
		showList();
		refreshAdapter();
		ListView listView = getListView();
		if (listView != null) {
			listView.setSelection(listPosition);
		}
	}

	/**
	 * Enables or disables the sort spinner. The progress text is set to the searching message
	 * whatever the value of state.
	 */
	private void setSearchingState(boolean state) {
		View view = this.getView();
		if (view == null) {
			return;
		}
		Spinner spinnerSortList = (Spinner) view.findViewById(ResourceIds.id.spinner_sorttype_list);
		spinnerSortList.setEnabled(state);
		TextView progressText = ((TextView) getView().findViewById(ResourceIds.id.tvUploadMediaProgress));

		if (progressText != null) {
			progressText.setText(getResources().getString(ResourceIds.string.ws_searching_text));
		}
	}

	/**
	 * Sets every file that is not done to checked, and skips finished files so their boxes stay as
	 * they are. Passing false clears the selection, as the cancel-all menu item does.
	 */
	private void checkAllFiles2(final boolean checked) {
		LogFacade.debug(TAG, "checkAllFiles() +++");
		for (int i = 0; i < fileIds.length; i++) {
			if (backupManager.isDone(fileIds[i])) {
				continue;
			}
			checkedStates.put(fileIds[i], checked);
		}
		LogFacade.debug(TAG, "checkAllFiles() invalidate listview ");
		ListView listView = getListView();
		if (listView != null) {
			listView.invalidateViews();
		}
		LogFacade.debug(TAG, "checkAllFiles() ---");
	}

	/**
	 * With id_rebuld true it clears selection and holders, allocates a new array and sets every id
	 * to unchecked; with false it re-sorts in place. False therefore assumes fileIds has the same
	 * length as at the last full rebuild. With zero or one file no sort runs.
	 */
	private void rebuildSortedIds(boolean id_rebuld) {
		if (id_rebuld) {
			checkedStates.clear();
			if (viewHolders != null) {
				viewHolders.clear();
			}
		}

		if (fileIds.length <= 0) {
			LogFacade.debug(TAG, "empty list!");
			sortedFileIds = new Integer[0];
			return;
		}

		if (fileIds.length == 1) {
			sortedFileIds = new Integer[1];
			sortedFileIds[0] = fileIds[0];
			if (id_rebuld) {
				checkedStates.put(fileIds[0], false);
			}
			return;
		}

		if (id_rebuld) {
			sortedFileIds = new Integer[fileIds.length];
		}

		for (int i = 0; i < fileIds.length; i++) {
			sortedFileIds[i] = fileIds[i];

			if (id_rebuld) {
				checkedStates.put(fileIds[i], false);
			}
		}

		// A comparator or manager failure is logged and leaves the ids in the manager's order, so
		// the list still shows.
		try {
			Arrays.sort(sortedFileIds, new MediaComparator());
		} catch (Exception e) {
			LogFacade.warn(TAG, "cant sort media files", e);
		}
	}

	/**
	 * Shows the progress panel and hides the list while media is being scanned; it does nothing
	 * when the view is gone.
	 */
	private void showProgress() {
		View v = getView();
		if (v == null) {
			return;
		}

		// show the progress bar
		View progressView = v.findViewById(ResourceIds.id.upload_progress_panel);
		if (progressView != null) {
			progressView.setVisibility(View.VISIBLE);
		}

		// hide the list
		ListView lv = getListView();
		if (lv != null) {
			lv.setVisibility(View.GONE);
		}
	}

	/**
	 * Reverses showProgress. It also turns on fast scrolling, which suits long media lists.
	 */
	private void showList() {
		View v = getView();
		if (v == null) {
			return;
		}

		// hide the progress bar
		View progressView = v.findViewById(ResourceIds.id.upload_progress_panel);
		if (progressView != null) {
			progressView.setVisibility(View.GONE);
		}

		// show the list
		ListView lv = getListView();
		if (lv != null) {
			lv.setVisibility(View.VISIBLE);
			lv.setFastScrollEnabled(true);
		}
	}

	/**
	 * Checks upload_progress_view, which is a different view id from the panel that showProgress
	 * toggles. isShown is true only when the view and all its ancestors are visible.
	 */
	private boolean isProgressShown() {
		View v = getView();
		boolean isShown = false;
		if (v != null) {
			View progressView = v.findViewById(ResourceIds.id.upload_progress_view);
			if (progressView != null) {
				isShown = progressView.isShown();
			}
		}
		return isShown;
	}

	private void disableUploadButtons() {
		View v = getView();
		if (v != null) {
			Button uploadSelectButton = (Button) v.findViewById(ResourceIds.id.ButtonUploadSelect);
			uploadSelectButton.setEnabled(false);
			Button uploadAllNewButton = (Button) v.findViewById(ResourceIds.id.ButtonUploadAllNew);
			uploadAllNewButton.setEnabled(false);
		}
	}

	/**
	 * Upload-all-new is always enabled here, while upload-selected follows the current selection.
	 */
	private void enableUploadButtons() {
		View v = getView();
		if (v != null) {
			Button uploadSelectButton = (Button) v.findViewById(ResourceIds.id.ButtonUploadSelect);
			if (noneSelected()) {
				uploadSelectButton.setEnabled(false);
			} else {
				uploadSelectButton.setEnabled(true);
			}
			Button uploadAllNewButton = (Button) v.findViewById(ResourceIds.id.ButtonUploadAllNew);
			uploadAllNewButton.setEnabled(true);
		}
	}

	/**
	 * Buttons stay disabled while any backup is pending and come back when the queue is empty.
	 */
	private void updateUploadButtons() {
		if (backupManager.hasPendingBackups()) {
			LogFacade.debug(TAG, " checkUploadFinish  upload in progress !!!");
			disableUploadButtons();
		} else {
			LogFacade.debug(TAG, " checkUploadFinish  upload finished or not started !!!");
			enableUploadButtons();
		}
	}

	/**
	 * Scans only ids in fileIds, so stale keys for files that were removed do not count as
	 * selected.
	 */
	private boolean noneSelected() {
		for (int i = 0; i < fileIds.length; i++) {
			if (checkedStates.get(fileIds[i], false)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Notifies the list adapter that the media data changed.
	 */
	private void refreshAdapter() {
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Uses the platform list id, so the layout must contain a ListView with android.R.id.list.
	 */
	protected ListView getListView() {
		View v = getView();
		if (v == null) {
			return null;
		}
		return (ListView) v.findViewById(android.R.id.list);
	}

	/**
	 * Row data comes from the fragment's arrays, not from the ArrayAdapter's own list, so getCount
	 * and getView are overridden.
	 */
	private class MediaListAdapter extends ArrayAdapter<Object> {
		private Context context;

		MediaListAdapter(Activity activity) {
            super(activity, ResourceIds.layout.upload_media_menu_row, ResourceIds.id.label);
            context = activity;
		}

		@Override
		public int getCount() {
			// number of media files; also updates buttons and sort spinner state
				if (fileIds.length <= 0) {
					disableUploadButtons();
					setSearchingState(false);
					return 0;
				}
				else
				{	
					if (null != backupManager) {
						if (!backupManager.hasPendingBackups()){
							enableUploadButtons();
						}
					

					}
					// Sorting is pointless with a single file, so the spinner is enabled only for
					// two or more.
					if (fileIds.length == 1){
						setSearchingState(false);
					} else {
						setSearchingState(true);
					}
					return fileIds.length;
				}

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
				LogFacade.debug(TAG, "IconicAdapter  getView: position " + position);
			}
			ViewHolder holder;
			// Inflates a new row and its holder only when no recycled view is given. The cancel
			// listener reads the file id from the button's view id, which is reset for each bind.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(ResourceIds.layout.upload_media_menu_row, null);

				holder = new ViewHolder();
				holder.checkBox = (CheckBox) convertView.findViewById(ResourceIds.id.uploadMediaCheckbox);
				holder.thumbnail = (ImageView) convertView.findViewById(ResourceIds.id.icon);
				holder.titleView = (TextView) convertView.findViewById(ResourceIds.id.label);
				holder.subtitleView = (TextView) convertView.findViewById(ResourceIds.id.subLabel);
				holder.progressBar = (ProgressBar) convertView.findViewById(ResourceIds.id.MenuProgressBar);
				holder.cancelButton = (ImageButton) convertView.findViewById(ResourceIds.id.CancelButton);
				holder.cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int id = view.getId();
						backupManager.cancelBackup(id);
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.checkBox.setVisibility(View.VISIBLE);
			// The thumbnail tag records which file this row shows now; the callbacks compare
			// against it before writing to the row.
			holder.thumbnail.setTag(Integer.valueOf(sortedFileIds[position]));
			holder.cancelButton.setId(sortedFileIds[position]);
			holder.checkBox.setChecked(checkedStates.get(sortedFileIds[position], false));
			viewHolders.put(sortedFileIds[position], holder);
			// Fills the row's thumbnail, text, progress and buttons through the same path that
			// upload callbacks use.
			onItemUpdated(sortedFileIds[position]);
			// The row's id becomes the file id, which onItemClick reads to find the file.
			convertView.setId(sortedFileIds[position]);
			return convertView;
		}
	}

	@Override
	public void onItemUpdated(final int fileId) {
		// call handler for UI update
		Activity activity = this.getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (viewHolders == null)
						return;
					ViewHolder holder = viewHolders.get(fileId);
					if (holder == null)
						return;
					// Skips the update when the holder has since been recycled to show another
					// file.
					if ((((Integer) holder.thumbnail.getTag()).intValue()) != fileId)
						return;

					Bitmap bitmap = backupManager.getThumbnail(fileId);
					if (bitmap != null) {
						holder.thumbnail.setImageBitmap(bitmap);
					} else {
						if (!backupManager.isVideo(fileId)) {
							holder.thumbnail.setImageResource(ResourceIds.drawable.ws_photos);
						} else {
							holder.thumbnail.setImageResource(ResourceIds.drawable.ws_videos);
						}
					}
					holder.titleView.setText(backupManager.getFileName(fileId));
					holder.subtitleView.setText(backupManager.getBackupStatus(fileId));
					// Files reported as uploaded show the progress bar and cancel button and are
					// forced to checked. All other files hide both views.
					if (!backupManager.isUploaded(fileId)) {
						holder.progressBar.setVisibility(View.GONE);
						holder.cancelButton.setVisibility(View.GONE);
					} else {
						if (backupManager.hasUploadedFile(fileId)) {
							holder.progressBar.setProgress(0);
						}
						if (!holder.checkBox.isChecked()) {
							holder.checkBox.setChecked(true);
							checkedStates.put(fileId, true);
						}
						holder.progressBar.setVisibility(View.VISIBLE);
						holder.cancelButton.setVisibility(View.VISIBLE);
					}

					// Finished files are unchecked, and the upload-selected button is then
					// re-evaluated against the remaining selection.
					if (backupManager.isDone(fileId)) {
						holder.checkBox.setChecked(false);
						checkedStates.put(fileId, false);
						View v = getView();
						if (v != null) {
							Button uploadSelectButton = (Button) v.findViewById(ResourceIds.id.ButtonUploadSelect);
							if (noneSelected()) {
								uploadSelectButton.setEnabled(false);
							} else {
								uploadSelectButton.setEnabled(true);
							}
						}
					}
					updateUploadButtons();
				}
			});
		}
	}

	@Override
	public void onItemProgress(final int fileId, final int progress, final int max) {
		// call handler for UI update
		Activity activity = this.getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (viewHolders == null) {
						return;
					}
					ViewHolder holder = viewHolders.get(fileId);
					if (holder == null) {
						return;
					}
					if ((((Integer) holder.thumbnail.getTag()).intValue()) != fileId) {
						return;
					}
					holder.progressBar.setMax(max);
					holder.progressBar.setProgress(progress);
					holder.subtitleView.setText(backupManager.getBackupStatus(fileId));
					// In the multi-pane layout every visible row is redrawn on each progress step.
					if (isMultiPane) {
						ListView listView = getListView();
						if (listView != null) {
							listView.invalidateViews();
						}
					}

					updateUploadButtons();
				}
			});
		}
	}

	@Override
	public void onBackupDataType(DataTypes dataType) {
	}

	@Override
	public void onBackupDataProgress(DataTypes dataType, int progress, int maxProcessed) {
	}

	/**
	 * With the Wi-Fi-only setting on and no Wi-Fi, the upload is deferred to the connectivity
	 * popup, and onActivityResult resumes it with the matching request code.
	 */
	protected void onUploadSelectedClicked() {
        	if (StateManager.getInstance(appContext).isEnableOnWiFiOnly()) {
        		if (!NetworkRestriction.WiFi.isAvailable(appContext)) {
        			pendingActionCode = selectedRequestCode;
        			PhoneUtils.showDataConnectivityPopup(this, pendingActionCode);
        		}
        		else {
        			uploadSelectedFiles();
        		}
        	}else {
        		uploadSelectedFiles();
        	}
	}

	@Override
	public void onStateChanged(final int state) {
		if (state == 2) {
			long currentTime = new Date().getTime();
			long timeSinceLastCallback = 2000 - (currentTime - lastCallbackTime);
			if (timeSinceLastCallback > 0) {
				try {
					Thread.sleep(timeSinceLastCallback);
				} catch (InterruptedException e) {
					// continue, can ignore this exception
				}
			}
		} else {
			lastCallbackTime = new Date().getTime();
		}

		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The activity is checked again because it may have gone away while the
					// runnable waited in the queue.
					if (getActivity() != null) {
						switch (state) {
						case 1:
							showProgress();
							break;
						case 2:
							fileIds = backupManager.getFileIds();
							rebuildSortedIds(true);
							showList();
							refreshAdapter();
							break;
						}
					}
				}
			});
		}
	}

	/**
	 * Does nothing while any backup is pending, so a second tap cannot start the same uploads
	 * twice.
	 */
	protected void uploadSelectedFiles() {
		if (!backupManager.hasPendingBackups()) {
			if (uploadRunner != null) {
				uploadRunner.setMode(modeUploadSelected);
				uploadRunner.run();
			}
		}
	}

	/**
	 * Follows the same Wi-Fi gate as onUploadSelectedClicked but defers with the all-new request
	 * code.
	 */
	protected void confirmUploadAllNew() {
        if (StateManager.getInstance(appContext).isEnableOnWiFiOnly()) {
        	if (!NetworkRestriction.WiFi.isAvailable(appContext)) {
        		pendingActionCode = allNewRequestCode;
        		PhoneUtils.showDataConnectivityPopup(this, pendingActionCode);
        	} else {
        		uploadAllNewFiles2();
        	}
        } else {
        	uploadAllNewFiles2();
        }
	}

	protected void uploadAllNewFiles2() {
		if (!backupManager.hasPendingBackups()) {
			LogFacade.debug(TAG, "uploadAllNewFiles() ++++++++");
			if (uploadRunner != null) {
				uploadRunner.setMode(modeUploadNew);
				uploadRunner.run();
			}
			LogFacade.debug(TAG, "uploadAllNewFiles() --------");
		}
	}

	/**
	 * Locks the buttons and spinner, then rescans on a background thread. The scan results arrive
	 * later through onStateChanged.
	 */
	public void refreshNewCount() {
		LogFacade.debug(TAG, "Finding new count");
		// stop uploading until we find all new videos and photos
		disableUploadButtons();
		setSearchingState(false);

		BackgroundExecutor.execute(new Runnable() {

			@Override
			public void run() {
				backupManager.rescanMedia();
			}

		});
	}

	/**
	 * Posts goBack to the UI thread and only logs any exception it throws. getActivity must be
	 * non-null when this is called.
	 */
	public void finishActivityForcibly() {

		LogFacade.debug(TAG, "finishForcely");

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {

					goBack();
				} catch (Exception e) {

					if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
						LogFacade.verbose(TAG, "Exception while finishing activity forcely ", e);
					}
				}

			}
		});
	}

	
	@Override
	protected void onInitialize(Context context) {
		super.onInitialize(context);
		layoutId = ResourceIds.layout.upload_media_menu;
		viewName = "ws.view.upload";

		appContext = context.getApplicationContext();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result other than RESULT_OK resumes the deferred upload. An OK result returns at
		// once and leaves pendingActionCode set.
		if (resultCode == Activity.RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case allNewRequestCode:
			LogFacade.debug(TAG,"saved action id is - continueUploadAllNewFiles ");
			uploadAllNewFiles2();
			
			pendingActionCode = -1;
			break;
			
		case selectedRequestCode:
			LogFacade.debug(TAG,"saved action id is - continueUploadSelectedFiles");
			uploadSelectedFiles();
			
			pendingActionCode = -1;
			break;
		}
	}
	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(0, 0, 0, ResourceIds.string.refresh_string);
		menu.add(0, 1, 0, ResourceIds.string.ws_delete_index_media);
		menu.add(0, 2, 0, ResourceIds.string.ws_uploadmedia_all_media);
		menu.add(0, 3, 0, ResourceIds.string.ws_uploadmedia_cancel_all);
		
		final MenuItem settingsItem = menu.findItem(ResourceIds.id.menu_settings);
		if (settingsItem != null) {
			Intent intent = IntentFactory.createIntent(getActivity(), "mcafee.intent.action.settings.backup");
			settingsItem.setIntent(intent);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!backupManager.hasPendingBackups()) {
			LogFacade.warn(TAG, "onDestroy() Backup is not running");
			FileUploadManager.releaseInstance();
		} else {
			LogFacade.warn(TAG, "onDestroy() Backup is running");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CheckBox checkBox = (CheckBox) view.findViewById(ResourceIds.id.uploadMediaCheckbox);
		if (checkBox != null) {
			if (!backupManager.hasPendingBackups() && !backupManager.isDone(view.getId())) {
				Button uploadSelectButton = (Button) this.getView().findViewById(ResourceIds.id.ButtonUploadSelect);
				if (checkBox.isChecked()) {
					checkBox.setChecked(false);
					checkedStates.put(view.getId(), false);
					if (noneSelected()) {
						uploadSelectButton.setEnabled(false);
					} else {
						uploadSelectButton.setEnabled(true);
					}
				} else {
					checkBox.setChecked(true);
					checkedStates.put(view.getId(), true);
					uploadSelectButton.setEnabled(true);
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		boolean handled = true;

		switch (item.getItemId()) {

		case 0:
			refreshNewCount();
			break;

		case 1:
			// Resets storage only if the manager reports it was idle, then rescans. Otherwise a
			// short toast reports the failure.
			if (backupManager.resetStorageIfIdle()) {
				refreshNewCount();
				TextView progressText = ((TextView) getView().findViewById(ResourceIds.id.tvUploadMediaProgress));
				if (progressText != null) {
					progressText.setText(getResources().getString(ResourceIds.string.ws_re_upload_text));
				}
			} else {
				Toast.makeText(getActivity(), ResourceIds.string.ws_delete_index_media_error,
						Toast.LENGTH_SHORT).show();
			}
			break;

		case 2:
			if (uploadRunner != null) {
				uploadRunner.setMode(modeUploadAll);
				uploadRunner.run();
			}
			break;
		case 3:
			// Cancels every file, then cancels again after 500 ms in the background and clears the
			// checks once more 500 ms later on the UI thread. This covers backups that are queued
			// between the passes.
			for (int i = 0; i < fileIds.length; i++) {
				backupManager.cancelBackup(fileIds[i]);
			}

			// uncheck all files now and again after a short delay
			checkAllFiles2(false);

			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						// skip
					}
					for (int i = 0; i < fileIds.length; i++) {
						backupManager.cancelBackup(fileIds[i]);
					}
					UIThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        	checkAllFiles2(false);
                        }
                    }, 500);
				}
			});
			break;
		default:
			handled = false;
		}

		return handled;
	}
 
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// disable buttons as default
		menu.findItem(0).setEnabled(false);
		menu.findItem(1).setEnabled(false);
		menu.findItem(3).setEnabled(false);
		menu.findItem(2).setEnabled(false);

		if (backupManager != null) {
			// "refresh", "delete index" and "upload all media" buttons should be
			// enabled when there are no active uploads, the media index is ready
			// and no progress is shown
			if (!backupManager.hasPendingBackups() && (2 == backupManager.getStatus())
					&& !this.isProgressShown()) {
				menu.findItem(0).setEnabled(true);
				menu.findItem(1).setEnabled(true);
				if (hasNonVideoItems()) {
					menu.findItem(2).setEnabled(true);
				}

			}

			// "Cancel" button should be enabled when there are active uploads
			menu.findItem(3).setEnabled(backupManager.hasPendingBackups());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		final ArrayList<Integer> selectedIds = new ArrayList<Integer>();
		for (int i = 0; i < checkedStates.size(); i++) {
			if (checkedStates.valueAt(i)) {
				selectedIds.add(checkedStates.keyAt(i));
			}
		}
		int listPosition = 0;
		ListView listView = getListView();
		if (listView != null) {
			listPosition = listView.getFirstVisiblePosition();
		}

		outState.putIntegerArrayList(selectedIdsKey, selectedIds);
		outState.putInt(listPositionKey, listPosition);
		outState.putInt(sortTypeKey, currentSortType);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
    public void onViewCreated (View view, Bundle savedInstanceState)
    {
		super.onViewCreated(view, savedInstanceState);
		
		// The multi-pane indicator view exists only in the multi-pane layout, so its presence sets
		// isMultiPane.
		isMultiPane = view.findViewById(ResourceIds.id.multi_pane_indicator) != null;
        
        setHasOptionsMenu(true);
        
        TextView titleView = (TextView) view.findViewById(ResourceIds.id.pageTitle);
        if (titleView != null)
        {
            titleView.setText(ResourceIds.string.ws_uploadmedia_fragment_title);
        }
        TextView summaryView = (TextView) view.findViewById(ResourceIds.id.pageSummary);
        summaryView.setVisibility(View.GONE);

        Button uploadSelectButton = (Button) view.findViewById(ResourceIds.id.ButtonUploadSelect);
        uploadSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	onUploadSelectedClicked();
            }
        });
        // Both upload buttons start disabled; getCount and the callbacks enable them once files
        // are known.
        uploadSelectButton.setEnabled(false);

        Button uploadAllNewButton = (Button) view.findViewById(ResourceIds.id.ButtonUploadAllNew);
        uploadAllNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	confirmUploadAllNew();
            }
        });
        uploadAllNewButton.setEnabled(false);

		CharSequence[] sortTypes = new CharSequence[sortLabelIds.length];
		for (int i = 0; i < sortLabelIds.length; i++) {
			sortTypes[i] = getString(sortLabelIds[i]);
		}

        Spinner spinnerSortList = (Spinner) view.findViewById(ResourceIds.id.spinner_sorttype_list);
        SortTypeAdapter adapter = new SortTypeAdapter(getActivity(), ResourceIds.layout.spinner_light_item, sortTypes);
        adapter.setDropDownViewResource(ResourceIds.layout.spinner_light_dropdown_item);
        spinnerSortList.setAdapter(adapter);
        SpinnerItemSelectedListener listner = new  SpinnerItemSelectedListener();
        spinnerSortList.setOnItemSelectedListener(listner);
        
        dataStore = AppConfigStore.initBuddyUri(getActivity());
        String PageTitle = dataStore.getApplicationName();   
        getActivity().setTitle(PageTitle);

		// initialize backup manager
		backupManager = FileUploadManager.getInstance(getActivity(), this, this);    

		listAdapter = new MediaListAdapter(getActivity());
		setListAdapter(listAdapter);
        
        ListView listView = this.getListView();
		if (listView != null) {
			listView.setOnItemClickListener(this);
			View emptyV = view.findViewById(android.R.id.empty);
			if (emptyV != null && emptyV instanceof TextView) {
				TextView emptyText = (TextView) emptyV;
				emptyText.setText(ResourceIds.string.ws_uploadmedia_no_media);
				listView.setEmptyView(emptyV);
			}
		}

        showProgress();

	}
    
	@Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

		if (savedInstanceState == null) {
			refreshNewCount();
		} else {
			if (backupManager.getStatus() == 0) {
				refreshNewCount();
			} else if (backupManager.getStatus() == 1) {
				onStateChanged(backupManager.getStatus());
			} else {
				restoreState(savedInstanceState);
			}
		}
	}  
    
	/**
	 * Attaches the adapter directly to the list found by getListView; nothing happens when the
	 * view does not exist yet.
	 */
	protected void setListAdapter(ListAdapter adapter) {
		ListView lv = getListView();
		if (lv != null) {
			lv.setAdapter(adapter);
		}
	}
}
