/*
 * Watches the combined SMS/MMS provider and submits scans for new messages, for messages that left
 * the draft or sending boxes, and for edited drafts. enable checks READ_SMS, then on the main
 * thread records baselines: the max ids, the latest draft and the id sets of the draft, queued and
 * outbox boxes. Only after that does it register the observer. Each provider change bumps a
 * counter and schedules onDelayedChange after 2 seconds, and only the last change of a burst runs
 * a pass. A pass, under scanLock, submits rows above the stored max id, then compares the box
 * snapshots with the stored ones and replaces them.
 */
package com.zenrivio.vsm.core.scan;

import android.Manifest;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.intel.android.concurrent.BackgroundExecutor;
import com.intel.android.concurrent.MainThreadHandler;
import com.intel.android.logging.LogFacade;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.impl.MessageBaseEnumerator;
import com.zenrivio.dsf.scan.impl.MessageScanObj;
import com.zenrivio.dsf.scan.impl.MmsMessageEnumerator;
import com.zenrivio.dsf.scan.impl.SmsScanTask;
import com.zenrivio.utils.PermissionCallback;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.vsm.sdk.RealtimeScanManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class OasMessageScan extends BaseScanner {
    class MessageObserver extends ContentObserver {

        public MessageObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            LogFacade.debug(TAG, "MessageObserver.onChange()");

            // Example of the debounce: three changes within 2 s post tokens 1, 2 and 3. Callbacks
            // 1 and 2 find changeCount at 3 and return, and callback 3 resets it to 0 and scans
            // once.
            final int tokenCount;
            synchronized (counterLock) {
                tokenCount = ++changeCount;
                BackgroundExecutor.getHandler().postDelayed(new Runnable() {
                    public void run() {
                        onDelayedChange(tokenCount);
                    }
                }, DELAY_scan);
            }

        }

    }

    private enum MessageType {
        SMS, MMS
    }

    private static final String TAG = "OasMessageScan";

    private MessageObserver messageObserver = null;
    private Object counterLock = new Object();
    private Object scanLock = new Object();
    private Object observerLock = new Object();
    private int changeCount = 0;
    private int smsLastId = 0;
    private int mmsLastId = 0;
    private ScanObj smsDraft = null;
    private ScanObj mmsDraft = null;
    private Set<String> smsDraftIds = new HashSet<String>();
    private Set<String> mmsDraftIds = new HashSet<String>();
    private Set<String> smsQueuedIds = new HashSet<String>();
    private Set<String> mmsQueuedIds = new HashSet<String>();

    public OasMessageScan(Context context, RealtimeScanManager scanMgr) {
        super(context, scanMgr);
    }

    @SuppressWarnings("deprecation")
    private int queryMaxId(String str, String key) {
        Uri uri = Uri.parse(str);
        Cursor cursor = null;
        if (context != null) {
            String sql = "max(" + key + ")";
            cursor = context.getContentResolver().query(uri, new String[] {sql}, null, null, null);
        }
        int max = 0;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // The column name must match the projection text exactly, for example
                    // "max(_id)".
                    max = cursor.getInt(cursor.getColumnIndex("max(" + key + ")"));
                }
            } catch (Exception e) {
                LogFacade.warn(TAG, "getMaxId()", e);
            } finally {
                cursor.close();
            }
        }
        return max;
    }

    /**
     * Returns the first message the enumerator yields for the box, or null when the box is empty
     * or the type is not handled. The enumerator is opened and closed within the call.
     */
    private ScanObj getLatestMessage(String boxUri, MessageType msgType) {
        ScanObj message = null;

        MessageBaseEnumerator scanTask = null;
        if (MessageType.SMS == msgType) {
            scanTask = new SmsScanTask(context, boxUri, -1000L);
        } else if (MessageType.MMS == msgType) {
            scanTask = new MmsMessageEnumerator(context, boxUri, -1000L);
        }

        if (scanTask != null) {
            scanTask.open();
            if (scanTask.hasNext()) {
                message = scanTask.next();
            }
            scanTask.close();
        }

        return message;
    }

    /**
     * Collects the ids of every message the enumerator yields from startDate, as strings, so they
     * can be compared with other id sets.
     */
    private Set<String> queryMessageIds(String boxUri, long startDate, MessageType msgType) {
        Set<String> messageIds = new HashSet<String>();

        MessageBaseEnumerator scanTask = null;
        if (MessageType.SMS == msgType) {
            scanTask = new SmsScanTask(context, boxUri, startDate);
        } else if (MessageType.MMS == msgType) {
            scanTask = new MmsMessageEnumerator(context, boxUri, startDate);
        }

        if (scanTask != null) {
            scanTask.open();
            while (scanTask.hasNext()) {
                MessageScanObj scanObj = (MessageScanObj) scanTask.next();
                messageIds.add(String.valueOf(scanObj.getMsgId()));
            }
            scanTask.close();
        }

        return messageIds;
    }

    /**
     * Returns the ids in source that are missing from deduction, for example {1,2,3} minus {2}
     * gives {1,3}. When either set is null or empty, source itself is returned rather than a copy,
     * so an empty current box reports every old id.
     */
    private Set<String> subtractIds(Set<String> source, Set<String> deduction) {
        if (source == null || source.size() == 0 || deduction == null || deduction.size() == 0) {
            return source;
        }

        Set<String> ids = new HashSet<String>();
        for (String id : source) {
            if (!deduction.contains(id)) {
                ids.add(id);
            }
        }

        return ids;
    }

    @Override
    public String getScanName() {
        return "OasScanMsg";
    }

    @Override
    public void enable() {
        synchronized (observerLock) {
            // A second enable before disable does nothing. Missing READ_SMS returns early with
            // started still false.
            if (messageObserver == null && started == false) {
                if (!hasSmsPermission()) {
                    return;
                }
                started = true;
                // Baselines are read before the observer exists, so the first change is compared
                // against them. The observer is added only if still started and not yet
                // registered, so a disable that runs in between cancels the registration.
                new MainThreadHandler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        smsLastId = queryMaxId("content://sms/", "_id");
                        mmsLastId = queryMaxId("content://mms/", "_id");
                        smsDraft = getLatestMessage("content://sms/draft", MessageType.SMS);
                        mmsDraft = getLatestMessage("content://mms/drafts", MessageType.MMS);
                        smsDraftIds = queryAllIds("content://sms/draft", MessageType.SMS);
                        mmsDraftIds = queryAllIds("content://mms/drafts", MessageType.MMS);
                        smsQueuedIds = queryAllIds("content://sms/queued", MessageType.SMS);
                        smsQueuedIds.addAll(queryAllIds("content://sms/outbox", MessageType.SMS));
                        mmsQueuedIds = queryAllIds("content://mms/outbox", MessageType.MMS);

                        synchronized (observerLock) {
                            if (messageObserver == null && started == true) {
                                messageObserver = new MessageObserver(null);
                                context.getContentResolver().registerContentObserver(
                                        Uri.parse("content://mms-sms/"), true,
                                        messageObserver);
                            }
                        }

                        LogFacade.debug(TAG, "Message OAS enabled");
                    }
                });
            }
        }
    }

    @Override
    public void disable() {
        synchronized (observerLock) {
            // started is reset even when the observer was never registered, which stops the
            // registration still pending in enable.
            if (started == true && messageObserver != null) {
                context.getContentResolver().unregisterContentObserver(messageObserver);
                messageObserver = null;
            }
            started = false;
        }
        LogFacade.debug(TAG, "Message OAS disabled");
    }

    private boolean hasSmsPermission() {
        return PermissionUtils.checkPermission(context, new PermissionCallback() {
            @Override
            public String[] getPermissions() {
                List<String> list = new LinkedList<String>();
                list.add(Manifest.permission.READ_SMS);
                return list.toArray(new String[0]);
            }
        });
    }

    private static final long DELAY_scan = 2000;

    private void onDelayedChange(int tokenCount) {
        synchronized (counterLock) {
            // Only the newest token passes. Resetting to 0 starts the next burst's tokens again at
            // 1.
            if (tokenCount >= changeCount) {
                changeCount = 0;
            } else {
                return;
            }
        }

        // scanLock keeps two passes from running at once, since both read and replace the same
        // baseline fields.
        synchronized (scanLock) {
            scanSmsMessages();
            scanMmsMessages();
        }
    }

    /**
     * Finds messages that a plain id-range scan would miss. Ids that left the draft box since the
     * last pass, ids that left the queued or outbox boxes, and drafts dated from the previous
     * latest draft onward are gathered. Only ids not above the previous max id are kept, and they
     * go out as one enumerator limited to 100. The new box snapshots then replace the stored ones
     * for the next comparison.
     */
    private void scanNewMessages(MessageType msgType) {
        Set<String> scanIds = new HashSet<String>();

        int lastId = 0;
        Set<String> oldDraftIds = null;
        Set<String> oldQueuedIds = null;
        ScanObj oldDraft = null;
        String draftUri = null;
        Set<String> needScanMessageIds = null;

        String tag = null;
        if (MessageType.SMS == msgType) {
            lastId = smsLastId;
            oldDraftIds = smsDraftIds;
            oldQueuedIds = smsQueuedIds;
            oldDraft = smsDraft;
            Set<String> queuedSmsIds = queryAllIds("content://sms/queued", MessageType.SMS);
            queuedSmsIds.addAll(queryAllIds("content://sms/outbox", MessageType.SMS));
            needScanMessageIds = queuedSmsIds;
            draftUri = "content://sms/draft";
            tag = "SMS";
        } else if (MessageType.MMS == msgType) {
            lastId = mmsLastId;
            oldDraftIds = mmsDraftIds;
            oldQueuedIds = mmsQueuedIds;
            oldDraft = mmsDraft;
            needScanMessageIds = queryAllIds("content://mms/outbox", MessageType.MMS);
            draftUri = "content://mms/drafts";
            tag = "MMS";
        } else {
            return;
        }

        Set<String> editedMessageIds = null;
        Set<String> newDraftMessageIds = null;
        Set<String> newQueuedMessageIds = null;

        ScanObj draft = getLatestMessage(draftUri, msgType);
        // Old snapshot minus current gives ids that left a box. For example draft ids {5,7} before
        // and {7} now give {5}, and queued ids work the same way against the current queued and
        // outbox sets.
        Set<String> currentDraftIds = queryAllIds(draftUri, msgType);

        // get new draft ids
        newDraftMessageIds = subtractIds(oldDraftIds, currentDraftIds);

        // get new queued ids
        newQueuedMessageIds = subtractIds(oldQueuedIds, needScanMessageIds);

        // get edited MessageIds;
        if (draft != null && !draft.equals(oldDraft)) {
            // The start date is the previous draft's date, or the new draft's date minus 1 when
            // there was none, so a first draft dated 1000 is queried from 999 and includes itself.
            long startDate = 0;
            if (oldDraft != null) {
                startDate = ((MessageScanObj) oldDraft).getDate();
            } else {
                startDate = ((MessageScanObj) draft).getDate() - 1;
            }

            editedMessageIds = queryMessageIds(draftUri, startDate, msgType);
        } else {
            if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
                LogFacade.debug(TAG, "No " + tag + " editted draft message");
            }
            editedMessageIds = null;
        }

        if (newDraftMessageIds != null && newDraftMessageIds.size() > 0) {
            for (String id : newDraftMessageIds) {
                try {
                    // Ids above lastId, the max id stored before this pass, are skipped, and
                    // non-numeric ids are ignored. With lastId 40, "12" is kept and "41" is not.
                    if (Integer.valueOf(id) <= lastId) {
                        scanIds.add(id);
                    }
                } catch (Exception e) {
                }
            }
        } else if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, "No " + tag + " new sent message from draft box.");
        }

        if (newQueuedMessageIds != null && newQueuedMessageIds.size() > 0) {
            for (String id : newQueuedMessageIds) {
                try {
                    if (Integer.valueOf(id) <= lastId) {
                        scanIds.add(id);
                    }
                } catch (Exception e) {
                }
            }
        } else if (LogFacade.isLoggable(TAG, Log.DEBUG)) {
            LogFacade.debug(TAG, "No " + tag + " new sent message from sending box.");
        }

        if (editedMessageIds != null && editedMessageIds.size() > 0) {
            for (String id : editedMessageIds) {
                try {
                    if (Integer.valueOf(id) <= lastId) {
                        scanIds.add(id);
                    }
                } catch (Exception e) {
                }
            }
        }

        if (scanIds.size() > 0) {

            MessageBaseEnumerator scanTask = null;
            if (MessageType.SMS == msgType) {
                scanTask = new SmsScanTask(context, null, new ArrayList<String>(scanIds));
            } else if (MessageType.MMS == msgType) {
                scanTask = new MmsMessageEnumerator(context, null, new ArrayList<String>(scanIds));
            }

            if (scanTask != null) {
                // One submission covers every collected id, read at most 100 at a time by the
                // enumerator limit.
                scanTask.setLimit(100);
                sdkScanner.submit(getScanName(), scanTask);
            }
        }

        // The SMS branch keeps the previous latest draft when no draft exists now, while the MMS
        // branch overwrites it even with null.
        if (MessageType.SMS == msgType) {
            smsDraftIds = currentDraftIds;
            smsQueuedIds = needScanMessageIds;
            if (draft != null) {
                smsDraft = draft;
            }
        } else if (MessageType.MMS == msgType) {
            mmsDraftIds = currentDraftIds;
            mmsQueuedIds = needScanMessageIds;
            mmsDraft = draft;
        }
    }

    /**
     * Retrieve all message ids in a certain box
     */
    private Set<String> queryAllIds(String boxUri, MessageType msgType) {
        // Start date 0 makes the enumerator return every message in the box.
        return queryMessageIds(boxUri, 0, msgType);
    }

    private void scanMmsMessages() {
        // Example: stored id 40 and provider max 45 submit a scan starting from 40.
        // scanNewMessages then still sees 40 as lastId, and only after that does the stored id
        // become 45.
        final int maxId = queryMaxId("content://mms/", "_id");
        if (maxId > mmsLastId) {
            MmsMessageEnumerator scanTask = new MmsMessageEnumerator(context, mmsLastId);
            scanTask.setLimit(100);
            sdkScanner.submit(getScanName(), scanTask);
        }
        scanNewMessages(MessageType.MMS);
        // Updated after scanNewMessages because that method reads the old value as lastId. If the
        // provider max drops, the lower value is stored and no range scan is sent.
        mmsLastId = maxId;
    }

    private void scanSmsMessages() {
        final int maxId = queryMaxId("content://sms/", "_id");
        if (maxId > smsLastId) {
            SmsScanTask scanTask = new SmsScanTask(context, smsLastId);
            scanTask.setLimit(100);
            sdkScanner.submit(getScanName(), scanTask);
        }
        scanNewMessages(MessageType.SMS);
        smsLastId = maxId;
    }
}
