/*
 * Reads and writes policies in the tb_policy table keyed by app id, using a new CspDatabase on
 * each call and releasing it in finally. The stored config is the JSON text from Policy.toJson,
 * which is parsed back through Policy.load on read. The retrieval time is kept as text beside it.
 */
package com.zenrivio.csp.core.policy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.common.database.CspDatabase;
import com.zenrivio.csp.common.log.LogRouter;

public class PolicyStore {

    private Context context;

    public PolicyStore(Context context){
        this.context = context;
    }

    /**
     * Returns null when the database cannot be opened, no row matches or any exception occurs.
     * Only the first matching row is used.
     */
    public CachedPolicy getPolicy(String appId){
        CachedPolicy cachedPolicy = null;

        CspDatabase database = new CspDatabase();
        Cursor cursor = null;
        try {
            if (!database.openDb(context)) {
                LogRouter.error("CspPolicyStore","Failed to open database for retrieving policy");
                return cachedPolicy;
            }
            cursor = database.rawQuery("SELECT config, lastRetrievalTime FROM tb_policy WHERE appid = ?", new String[]{appId});
            if (cursor.moveToFirst()){
                String policyJsonStr = cursor.getString(0);

                Policy policy = new Policy();
                policy.load(policyJsonStr);

                String retrievalTime = cursor.getString(1);

                // The CachedPolicy takes the requested appId, not a value read from the row.
                cachedPolicy = new CachedPolicy(appId, policy, retrievalTime);
            }
        }catch(Exception ex){
            LogRouter.error("CspPolicyStore","Exception in get : " + ex.getMessage());
        }finally{
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            database.releaseConnection();
        }

        return cachedPolicy;
    }

    /**
     * Upserts: an update matched on appId is tried first, and an insert follows only when the
     * update returns 0 or less. Returns true when either call yields a positive count or row id. A
     * null or empty appId is refused after the database has been opened.
     */
    public boolean storePolicy(String appId, String config, String lastRetrievalTime){
        boolean isStored = false;

        CspDatabase database = new CspDatabase();

        try{
            if(!database.openDb(context)) {
                LogRouter.error("CspPolicyStore","Failed to open database while storing policy");
                return isStored;
            }

            if(appId == null || appId.isEmpty()){
                LogRouter.error("CspPolicyStore","AppID passed to policy store is empty");
                return isStored;
            }


            ContentValues values = new ContentValues();
            values.put("appId", appId);
            values.put("config", config);
            values.put("lastRetrievalTime", lastRetrievalTime);

            long rowId = database.updateRows("tb_policy", values, "appId = ?", new String[]{appId});

            //Probably the row with appId isn't available. Try inserting instead
            if(rowId <= 0){
                rowId = database.insertRow("tb_policy", values);
            }

            isStored = (rowId > 0 );

        }catch(Exception ex){
            LogRouter.error("CspPolicyStore","Exception in Store : " + ex.getMessage());
        }finally{
            database.releaseConnection();
        }

        return isStored;
    }
}
