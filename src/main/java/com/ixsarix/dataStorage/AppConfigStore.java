/*
 * Keeps the app's settings and its buddy list in one shared store built on StateManager. Typed
 * getters and setters map each setting to a fixed preference key, and the buddy methods work on
 * the StateManager.storage database. initBuddyUri must run first: it creates the single instance,
 * loads the device key, installs a DBAdapter and writes any missing defaults, while peekInstance2
 * only returns whatever already exists. Buddy changes open and close the database under
 * DBAdapter.lock, and adding, removing or re-flagging a buddy then broadcasts the buddy names.
 * Auto-backup options are read from the default shared preferences rather than through
 * StateManager.
 */
package com.ixsarix.dataStorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.intel.android.logging.LogFacade;
import com.zenrivio.command.Command;
import com.zenrivio.wsstorage.DBAdapter;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.commands.UserUpdateCommand;
import com.ixsarix.notification.EventBasedNotification;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.StringTokenizer;

public final class AppConfigStore extends StateManager {
  /**
   * Shared by every instance and built on first use by initContentUri, so it stays fixed once set
   * even if the instance is replaced.
   */
  private static Uri buddyContentUri;

    /**
     * Private, so instances only come from initBuddyUri or reinitialize.
     */
    private AppConfigStore(Context paramContext) {
        super.getInstance(paramContext.getApplicationContext());
    }

    /**
     * Null until initBuddyUri or reinitialize runs; peekInstance2 hands it out as it is.
     */
    private static AppConfigStore instance = null;


    /**
     * On the first call the order matters: the context is set before the key is loaded, and the
     * key and the new DBAdapter are in place before initDefaults writes its values. Later calls
     * keep the same instance and only retry a missing key or fill in a missing context.
     */
    public synchronized static AppConfigStore initBuddyUri(Context paramContext) {
        if(instance==null) {
            instance = new AppConfigStore(paramContext);
            instance.context = paramContext.getApplicationContext();
            instance.initEncryptionKey();
            StateManager.storage = new DBAdapter(paramContext);
            instance.initDefaults();
        }else{
            // retry key initialisation if no key was loaded
            if(StateManager.deviceKey==null||StateManager.deviceKey.length()==0){
                instance.initEncryptionKey();
                // Defaults are written here only once a key has been loaded, matching the first
                // branch, where the key is always initialised before initDefaults.
                if(StateManager.deviceKey!=null&&StateManager.deviceKey.length()>0){
                    instance.initDefaults();
                }
            }
          // A context set earlier is kept; only a null one is filled in.
          if (instance.context == null) {
              instance.context = paramContext.getApplicationContext();
          }
        }
        return instance;
    }

    /**
     * Writes a default only for keys absent from the "QuaveVexAppConfig" file, so existing values
     * are never overwritten and repeat calls change nothing.
     */
    private void initDefaults() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("QuaveVexAppConfig", Context.MODE_PRIVATE);
        if (!sharedPreferences.contains("CurrentSIM")) {
            setEncryptedPref("CurrentSIM", "");
        }
        if (!sharedPreferences.contains("TrackLocationLastTime")) {
            setLongPref("TrackLocationLastTime", 0);
        }
        if (!sharedPreferences.contains("PtCmdLastTimeDisable")) {
            setLongPref("PtCmdLastTimeDisable", 0);
        }
        if (!sharedPreferences.contains("PtcmdWrongAttempt")) {
            setLongPref("PtcmdWrongAttempt", 0);
        }
        if (!sharedPreferences.contains("ResponsePendingFromMMSServer")) {
            setBoolPref("ResponsePendingFromMMSServer", false);
        }
        if (!sharedPreferences.contains("IsEmailUsername")) {
            setBoolPref("IsEmailUsername", false);
        }
        if (!sharedPreferences.contains("subscription_types")) {
            setEncryptedPref("subscription_types", "");
        }
    }

    /**
     * Replaces the instance with a new one without reloading the key or creating a new DBAdapter,
     * and without the lock initBuddyUri holds. If anything throws, the exception is dropped and
     * the previous instance stays in place.
     */
    public static void reinitialize(Context context) {
        try {
            AppConfigStore appConfigStore = new AppConfigStore(context);
            appConfigStore.context = context.getApplicationContext();
            appConfigStore.initDefaults();
            instance =appConfigStore;
        } catch (Exception ex){
        }
    }

    /**
     * Creates nothing, so this returns null until initBuddyUri or reinitialize has run.
     */
    public static AppConfigStore peekInstance2(Context paramContext) {
        if((instance != null) && (instance.context == null)){
            instance.context = paramContext.getApplicationContext();
        }
        return instance;
    }

    private static synchronized void initContentUri(Context paramContext)
    {
        if (buddyContentUri==null)
            buddyContentUri = Uri.parse("content://"+paramContext.getApplicationInfo().packageName+"/buddy");
    }


    @Override
    public void setProductKey(String paramString)
    {
        // A null key is stored as "", so getProductKey returns "" both when nothing was set and
        // when null was set.
        if (paramString == null)
            paramString = "";
        setEncryptedPref("encrypted_product_key", paramString);
    }

  /**
   * Returns the counter under "RegReminderBootCount", which encryptStoredPrefs raises by one on
   * each call; it starts at 0.
   */
  public long initPreferences() {
      return getLongPref("RegReminderBootCount", 0);
  }

  /**
   * Writes the "PtcmdWrongAttempt" counter, the same value that getPtcmdWrongAttempt reads and
   * initDefaults seeds with 0.
   */
  public void licenseTypeLabel(int paramInt) {
      setLongPref("PtcmdWrongAttempt", paramInt);
  }

  /**
   * restoreStreamVolume reads these two values back, and -1 in either one means nothing is saved.
   */
  public void saveVolumeState(int volume, int streamType) {
    setLongPref("VOLUME_LEVEL", volume);
    setLongPref("STREAM_TYPE", streamType);
  }

  /**
   * Removes the buddy row, then broadcasts the refreshed buddy names and notifies observers of the
   * buddy URI.
   */
  public void updateBlacklistEntry(long id){
    synchronized (DBAdapter.lock) {
        StateManager.storage.open();
        StateManager.storage.deleteBuddy(id);
        StateManager.storage.close();
    }
    Bundle localBundle = new Bundle();
    localBundle.putString("BL", getBuddyNames(false, false));
    CommonPhoneUtils.sendUpaBroadcastBundle(this.context, "bl:", localBundle);
    notifyBuddyChanged();
  }

  /**
   * Sends the same broadcast as the other buddy changes, but it does not call notifyBuddyChanged,
   * so content observers are not told about this change.
   */
  public void updateBlacklistEntryFlag(long id, boolean flag){
      synchronized (DBAdapter.lock) {
          StateManager.storage.open();
          StateManager.storage.updateBuddyNotified(id, flag);
          StateManager.storage.close();
        }
      Bundle localBundle = new Bundle();
      localBundle.putString("BL", getBuddyNames(false, false));
      CommonPhoneUtils.sendUpaBroadcastBundle(this.context, "bl:", localBundle);
  }

  public void restoreStreamVolume(Context context2, int streamType) {
    int _streamType;
    int _volumeLevel  = -1;
    _volumeLevel = (int) getLongPref("VOLUME_LEVEL", _volumeLevel);
    _streamType = (int) getLongPref("STREAM_TYPE", -1);
    // The saved volume is only applied for the stream it was saved for. For example, with the
    // saved state (5, STREAM_RING), a call for STREAM_RING sets volume 5 and clears the state,
    // while a call for another stream leaves it unchanged.
    if(_streamType == streamType) {
        if (_volumeLevel!=-1) {
            ((AudioManager) context2.getSystemService(Context.AUDIO_SERVICE)).
                    setStreamVolume(streamType, _volumeLevel, 0);
        }
        // The saved state is cleared even when no volume was stored, so a matching restore happens
        // at most once.
        saveVolumeState(-1,-1);
    }
  }

  public void setIncomingWipeDirection(Command.Direction wipeDirection)     {
    // Stored as the enum ordinal, so reordering Command.Direction would change the meaning of
    // values already stored.
    setLongPref("IS_INCOMING_WIPE", Integer.valueOf(wipeDirection.ordinal()));
  }

  public void setUserEmailError(UserUpdateCommand.UserUpdateError error)
  {
    setEncryptedPref("UserEmailError", error.toString());
  }

  public void setEventTime(EventBasedNotification.EventTypes eventType)
  {
    // Each event type gets its own timestamp, keyed by its getKey().
    setLongPref(eventType.getKey(), System.currentTimeMillis());
  }

  public void setIsDC(boolean paramBoolean)
  {
    setBoolPref("IsDC", paramBoolean);
  }

  @Override
  public String getProductKey()
  {
    return getPref("encrypted_product_key", "");
  }

  public void setBackUpVideosEnabled(boolean paramBoolean)
  {
    setBoolPref("BackUpVideosEnabled", paramBoolean);
  }

  public void setBackUpStorageEnabled(boolean paramBoolean)
  {
    setBoolPref("BackUpStorageEnabled", paramBoolean);
  }

  public void setHasPendingAuthSim(boolean paramBoolean)
  {
    setBoolPref("HAS_PENDING_AUTHSIM", paramBoolean);
  }

  public void setHasPendingTrackSimState(boolean paramBoolean)
  {
    setBoolPref("HAS_PENDING_TRACK_SIM_STATE", paramBoolean);
  }

  public void setIsPendingAuthSimWithFaParam(boolean paramBoolean)
  {
    setBoolPref("IS_PENDING_AUTHSIM_WITH_FA_PARAM", paramBoolean);
  }

  public void setIsTrackActivatedChangedFromServer(boolean paramBoolean)
  {
    setBoolPref("IS_TRACK_ACTIVATED_CHANGED_FROM_SERVER", paramBoolean);
  }

  /**
   * Returns 0 when the event has never been recorded.
   */
  public long getEventTime (EventBasedNotification.EventTypes eventType) {
      return getLongPref(eventType.getKey(), 0);
  }

  /**
   * Read-then-write with no lock, so two threads calling this at once can lose one increment.
   */
  public void encryptStoredPrefs(){
    setLongPref("RegReminderBootCount", initPreferences()+1);
  }

  // entries are comma separated "name:number"; names escape ',' and ':' as %2C and %3A
  public void importBuddies(String paramString){
    // Example: "Mom%3A1:555,777" gives name "Mom:1" with number "555", then name "Buddy1" with
    // number "777". An empty string adds nothing.
    StringTokenizer localStringTokenizer = new StringTokenizer(paramString, ",");
    int i=0;
    while (localStringTokenizer.hasMoreTokens()){
      String name;
      String number;
      String buddy = localStringTokenizer.nextToken();
      int j = buddy.lastIndexOf(':');
      if (j == -1){
        // Counts only entries that have no colon, so generated names are Buddy1, Buddy2 and so on,
        // in input order.
        i++;
        name = "Buddy" + i;
        number = buddy;
      }else{
        // The split uses the last colon, so the number part never contains ':' and any earlier
        // colons stay in the name.
        String fix1 = buddy.substring(0, j);
        // "%2C" is decoded before "%3A". Since neither replacement creates the other pattern, the
        // order does not change the result.
        String fix2 = fix1.replace("%2C", ",");
        name = fix2.replace("%3A", ":");
        number = buddy.substring(j + 1);
      }
      // addBuddy broadcasts and notifies once per entry, so a list of n buddies sends n
      // broadcasts.
      addBuddy(name, number, true);
    }
  }

  public void setResponsePendingFromMMSServer(boolean paramBoolean)
  {
    setBoolPref("ResponsePendingFromMMSServer", paramBoolean);
  }

  /**
   * Takes the name first and the number second, but insertBuddy takes them in the reverse order.
   * Returns the id that insertBuddy gives back.
   */
  public long addBuddy(String paramString1, String paramString2, boolean paramBoolean)
  {
    long l;
    synchronized (DBAdapter.lock) {
        storage.open();
        l = storage.insertBuddy(paramString2, paramString1, paramBoolean);
        storage.close();
    }
    Bundle localBundle = new Bundle();
    localBundle.putString("BL", getBuddyNames(false, false));
    CommonPhoneUtils.sendUpaBroadcastBundle(this.context, "bl:", localBundle);
    notifyBuddyChanged();
    return l;
  }

  public void setPurchaseASP(String paramString)
  {
    setEncryptedPref("PurchaseASP", paramString);
  }

  public void setBackUpBeforeWipeEnabled(boolean paramBoolean)
  {
    setBoolPref("BackUpbeforeWipeEnabled", paramBoolean);
  }

  public boolean isDC()
  {
    return getBoolPref("IsDC", false);
  }

  public String getAutoBackupTime(){
    // Returns "00:00" when no time has been chosen.
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    String str = sharedPreferences.getString("pref_auto_backup_time_key", "00:00");
    return str;
  }

  public long getTrackLocationLastTime()  {
    return getLongPref("TrackLocationLastTime", 0);
  }

  public long getPtCmdLastTimeDisable() {
    return getLongPref("PtCmdLastTimeDisable", 0);
  }

  public int getPtcmdWrongAttempt() {
    return (int)getLongPref("PtcmdWrongAttempt", 0);
  }

  public boolean isResponsePendingFromMMSServer()
  {
    return getBoolPref("ResponsePendingFromMMSServer", false);
  }

  /**
   * The value is stored as a string by setInitialBackupDate. A missing value gives 0, and text
   * that does not parse as an integer also gives 0.
   */
  public int getInitialBackupDate()
  {
    int i = 0;
    String initialBackupDate = getPref("InitialBackupDate", Integer.toString(0));

    try {
      i = Integer.valueOf(initialBackupDate).intValue();
      return i;
    }
    catch (Exception localException) {
    }
    return i;
  }

  public boolean isBackUpBeforeWipeEnabled()
  {
    return getBoolPref("BackUpbeforeWipeEnabled", false);
  }

  public boolean isForceWipe()
  {
    return getBoolPref("ForceWipe", false);
  }

  public long getIncomingWipeDirection(){
    // When nothing is stored, returns the ordinal of LOCAL.
    return getLongPref("IS_INCOMING_WIPE", Command.Direction.LOCAL.ordinal());
  }

  public boolean isFactoryReset()
  {
    return getBoolPref("IS_FACTORY_RESET", false);
  }

  public boolean isBackUpCallLogsBeforeWipeEnabled()
  {
    return getBoolPref("BackUpCallLogsBeforeWipeEnabled", false);
  }

  public boolean isBackUpSmsBeforeWipeEnabled()
  {
    return getBoolPref("BackUpSMSBeforeWipeEnabled", false);
  }

  public boolean isBackUpContactsBeforeWipeEnabled()
  {
    return getBoolPref("BackUpContactsBeforeWipeEnabled", false);
  }

  public boolean isBackUpPhotosEnabled()
  {
    return getBoolPref("BackUpPhotosEnabled", false);
  }

  public boolean isBackUpVideosEnabled()
  {
    return getBoolPref("BackUpVideosEnabled", false);
  }

  public void setSubscriptionTypes(String paramString)
  {
    setEncryptedPref("subscription_types", paramString);
  }

  public void setForceWipe(boolean paramBoolean)
  {
    setBoolPref("ForceWipe", paramBoolean);
  }

  public boolean isBackUpStorageEnabled()
  {
      return getBoolPref("BackUpStorageEnabled", false);
  }

  public String getPurchaseASP()
  {
    // Returns "-1" rather than an empty string when nothing has been set.
    return getPref("PurchaseASP", "-1");
  }

  public String getSubscriptionTypes()
  {
      return getPref("subscription_types", "");
  }

  public int getRingerMode() {
      // Returns -1 when no ringer mode is saved, which restoreRingerMode takes to mean there is
      // nothing to restore.
      return (int)getLongPref("RINGER_MODE", -1);
  }

  public long getRegistrationReminderNotiTriggerTime() {
      return getLongPref("RegistrationReminderNotiTriggerTime", 0);
  }

  /**
   * Read-then-write with no lock, so increments made at the same moment can be lost.
   */
  public void incrementTotalRegistrationReminderNotiCount() {
      setLongPref("TotalRegistrationReminderNotiCount", getTotalRegistrationReminderNotiCount()+1);
  }

  public long getTotalRegistrationReminderNotiCount () {
      return getLongPref("TotalRegistrationReminderNotiCount", 0);
  }

  public void setEventBasedNotificationMasterInterval()
  {
    setLongPref("EventBasedNotificationMasterInterval", System.currentTimeMillis());
  }

  public long getEventBasedNotificationMasterInterval()
  {
    return getLongPref("EventBasedNotificationMasterInterval", 0);
  }

  public int getAccountSubscription()
  {
      return getIntPref("account_subscription", 0);
  }

  public boolean isHasPendingAuthSim()
  {
    // Unlike the other pending flags this one defaults to true, so it reads as pending until it is
    // explicitly set to false.
    return getBoolPref("HAS_PENDING_AUTHSIM", true);
  }

  public boolean isHasPendingTrackSimState()
  {
      return getBoolPref("HAS_PENDING_TRACK_SIM_STATE", false);
  }

  public boolean isPendingAuthSimWithFaParam()
  {
      return getBoolPref("IS_PENDING_AUTHSIM_WITH_FA_PARAM", false);
  }

  public boolean isTrackActivatedChangedFromServer()
  {
      return getBoolPref("IS_TRACK_ACTIVATED_CHANGED_FROM_SERVER", false);
  }

  /**
   * Builds the URI on first use from this instance's context, which must be non-null at that
   * point.
   */
  public Uri getContentUri() {
      initContentUri(context);
      return buddyContentUri;
  }

  public void setFactoryReset(boolean paramBoolean)
  {
    setBoolPref("IS_FACTORY_RESET", paramBoolean);
  }

  protected void notifyBuddyChanged() {
      initContentUri(context);
      // A null observer means no observer is skipped when the change is sent.
      context.getContentResolver().notifyChange(buddyContentUri, null);
  }

  public void setWrLocation(String paramString)
  {
    setEncryptedPref("wr_location", paramString);
  }

  public void setBackUpCallLogsBeforeWipeEnabled(boolean paramBoolean)
  {
    setBoolPref("BackUpCallLogsBeforeWipeEnabled", paramBoolean);
  }

  /**
   * Returns 0 when getBuddies yields null. The cursor is closed before the database is closed, and
   * both happen inside the lock.
   */
  public int getBuddyCount()
  {
      int i = 0;
      synchronized (DBAdapter.lock) {
        storage.open();
        Cursor localCursor = null;
        try {
            localCursor = storage.getBuddies();
            if (localCursor != null)
                i = localCursor.getCount();
        }finally {
            if (localCursor != null)
                localCursor.close();
        }
        storage.close();
      }
      return i;
  }

  public void setWrState(String paramString)
  {
    setEncryptedPref("wr_state", paramString);
  }

  public void setBackUpSmsBeforeWipeEnabled(boolean paramBoolean)
  {
    setBoolPref("BackUpSMSBeforeWipeEnabled", paramBoolean);
  }

  /**
   * Sends no broadcast and calls notifyBuddyChanged nowhere, unlike the methods that add or remove
   * single buddies.
   */
  public void clearBuddies(){
      synchronized (DBAdapter.lock) {
          storage.open();
          storage.deleteBuddies();
          storage.close();
      }
  }

  public void restoreRingerMode(Context context) {
      int _ringerMode = getRingerMode();
      if(LogFacade.isLoggable("PolicyManager", 3)) {
          LogFacade.debug("PolicyManager", "RingerMode from Policy =" + _ringerMode);
      }
      // The saved mode is applied only if one exists, and it is then reset to -1 so the restore
      // happens once.
      if(_ringerMode!=-1) {
          ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(_ringerMode);
          setRingerMode2(-1);
      }
  }

  public void setBackUpContactsBeforeWipeEnabled(boolean paramBoolean)
  {
    setBoolPref("BackUpContactsBeforeWipeEnabled", paramBoolean);
  }

  public void setBackUpPhotosEnabled(boolean paramBoolean)
  {
    setBoolPref("BackUpPhotosEnabled", paramBoolean);
  }

  public boolean isAutoBackupEnabled()
  {
      // When the EWS component is disabled this returns false whatever the stored preference says.
      if(!MSSComponentConfig.EWS.isEnabled(this.context))return false;
      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
      boolean result = sharedPreferences.getBoolean("pref_auto_backup_enabled_key", false);
      return result;
  }

  public boolean isAutoBackupReminderEnabled()
  {
      if(!MSSComponentConfig.EWS.isEnabled(this.context))return false;
      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
      // Defaults to true, so the reminder counts as on until disableAutoBackupReminder turns it
      // off.
      boolean result = sharedPreferences.getBoolean("pref_auto_backup_reminder_key", true);
      return result;
  }

  public void disableAutoBackupReminder(){
      // Does nothing while EWS is disabled. commit() writes synchronously before the method
      // returns.
      if(MSSComponentConfig.EWS.isEnabled(this.context)){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pref_auto_backup_reminder_key", false);
        editor.commit();
      }

  }

  public boolean isAutoBackupSmsEnabled()
  {
    // Not gated on EWS, unlike isAutoBackupEnabled and isAutoBackupReminderEnabled.
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    boolean result = sharedPreferences.getBoolean("pref_auto_backup_sms_key", false);
    return result;
  }

  public boolean isAutoBackupCallLogsEnabled()
  {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    boolean result = sharedPreferences.getBoolean("pref_auto_backup_call_logs_key", false);
    return result;
  }

  public boolean isAutoBackupContactsEnabled()
  {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    boolean result = sharedPreferences.getBoolean("pref_auto_backup_contacts_key", false);
    return result;
  }

  public void setInitialBackupDate(int paramInt)
  {
    // Stored as decimal text, which getInitialBackupDate parses back into an int.
    setEncryptedPref("InitialBackupDate", Integer.toString(paramInt));
  }

  public boolean isAutoBackupNotificationEnabled()
  {
      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
      boolean result = sharedPreferences.getBoolean("pref_auto_backup_notification_key", true);
      return result;
  }

  public void setRingerMode2(int ringerMode) {
      setLongPref("RINGER_MODE", ringerMode);
  }

  public void setAccountSubscription(int paramInt)
  {
    setIntPref("account_subscription", paramInt);
  }

  public void setTrackLocationLastTime(long paramLong) {
      setLongPref("TrackLocationLastTime", paramLong);
  }

  public void setPtCmdLastTimeDisable(long paramLong) {
      setLongPref("PtCmdLastTimeDisable", paramLong);
  }

  public void setRegistrationReminderNotiTriggerTime(long triggerTime) {
      setLongPref("RegistrationReminderNotiTriggerTime", triggerTime);
  }

  // Generic access by key, used by the legacy policy storage (fw.ws.LegacyPolicyProvider) and the
  // receivers. Values go through the same device-key encryption as the typed setters.

  public String getPhoneNumber() {
      // Returns "" when no phone number is stored.
      return getPref("PhoneNumber", "");
  }

  public String getUserId() {
      return getPref("UserId", "");
  }

  public String getString(String key, String defValue) {
      return getPref(key, defValue);
  }

  public void setString(String key, String value) {
      setEncryptedPref(key, value);
  }

  public long getLong(String key, long defValue) {
      return getLongPref(key, defValue);
  }

  /**
   * The Long is unboxed, so passing null throws a NullPointerException.
   */
  public void setLong(String key, Long value) {
      setLongPref(key, value.longValue());
  }

  public boolean getBoolean(String key, boolean defValue) {
      return getBoolPref(key, defValue);
  }

  /**
   * The Boolean is unboxed, so passing null throws a NullPointerException.
   */
  public void setBoolean(String key, Boolean value) {
      setBoolPref(key, value.booleanValue());
  }

  /**
   * For the keys StateManager keeps outside the device-key encryption ("PTImei",
   * "ApplicationName"): read and written as stored, without AES.
   */
  public String getEncryptedString(String key, String defValue) {
      return getDecryptedPref(key, defValue, false);
  }

  public void setEncryptedString(String key, String value) {
      setPrefEncryptedFlag(key, value, false);
  }

  /**
   * Reports only whether the key exists, so a key holding an empty or default value still returns
   * true.
   */
  public boolean contains(String key) {
      return hasPref(key);
  }
}
