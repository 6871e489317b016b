/*
 * Gets a policy for each app id by asking service discovery for the policy server's primary and
 * secondary URLs. For each usable URL it checks the local PolicyStore before posting a request to
 * the server. A fetched policy is stored with the current time so that later calls reuse it. When
 * an app id yields nothing, the policy resolved for the empty app id is copied under the requested
 * id. Server requests are serialized by a shared static lock.
 */
package com.zenrivio.csp.core.policy;

import android.content.Context;

import com.zenrivio.csp.common.ServerNames;
import com.zenrivio.csp.common.http.CspHttpClient;
import com.zenrivio.csp.common.log.LogRouter;
import com.zenrivio.csp.core.McCSPClientImpl;
import com.zenrivio.csp.core.discovery.ServerInfo;
import com.zenrivio.csp.core.discovery.ServiceDiscoveryClient;
import com.zenrivio.csp.sdk.CspHttpException;
import com.zenrivio.csp.util.AppUtils;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Handles handshake with server to retrieve and store policies
 *
 */
public class PolicyClient {
    /**
     * Static and fair, so requests from every PolicyClient instance run one at a time and waiting
     * threads acquire the lock in arrival order.
     */
    private static final ReentrantLock lock = new ReentrantLock(true);

    private Context context;


    public PolicyClient(Context context){
        this.context = context;
    }

    /**
     * Checks local DB to see if policy for the app-id is available there.
     * If not, retrieves Policy from server and stores to DB
     */
    private CachedPolicy resolvePolicy(String appId, String policyUrl){
        CachedPolicy cachedPolicy = null;

        PolicyStore policyStore = new PolicyStore(context);
        cachedPolicy = policyStore.getPolicy(appId);

        // A stored policy is returned as is, with no server call and no check of its age. Only a
        // miss reaches the server, with empty aff id, policy id and version.
        if (cachedPolicy == null) {
            //Policy has to be retrieved from server
            Policy policy = requestPolicy(policyUrl, appId, "", "", "");

            if (policy != null) {
                String lastRetrievalTime = String.valueOf(AppUtils.getCurrentTime());

                //store on DB for reuse
                policyStore.storePolicy(appId, policy.toJson(), lastRetrievalTime);
                cachedPolicy = new CachedPolicy(appId, policy, lastRetrievalTime);
            }
        }

        return cachedPolicy;
    }

    /**
     * A null or empty appId is logged and yields null without contacting the server. Only
     * CspHttpException is caught; other exceptions propagate, though the finally block still
     * releases the lock.
     */
    private Policy requestPolicy(String serverUrl, String appId, String affId, String policyID, String policyVersion) {
        long startTime = System.currentTimeMillis();
        Policy policy = null;

        // validate appId
        if (appId == null || appId.isEmpty()) {
            LogRouter.error("CspPolicyClient","AppID passed to GetPolicy is empty");
        } else {
            // acquire lock
            lock.lock();
            try {
                // serverUrl is joined with no separator, so it must end with a slash: a base of X/
                // gives X/Policy/GetConfig.
                String urlStr = serverUrl + "Policy/GetConfig";
                String reqBodyObj = buildPolicyRequestBody(appId, affId, policyID, policyVersion);

                CspHttpClient client = new CspHttpClient(context);
                String respObj = client.postRequest(urlStr, reqBodyObj, "application/json", "");

                if (respObj != null && respObj.isEmpty()) {
                    LogRouter.error("CspPolicyClient","Failed to retrieve HTTP body for policy file request");
                } else {
                    policy = new Policy();
                    // A response that fails to parse yields null. The elapsed time, measured from
                    // method entry and so including any wait for the lock, is reported only on
                    // success.
                    if (!policy.load(respObj)) {
                        policy = null;
                        LogRouter.error("CspPolicyClient","Failed to deserialize the received policy from server");
                    }else {
                        McCSPClientImpl.LogApiInstru("getPolicy_android",""+ (System.currentTimeMillis() - startTime));
                    }
                }
            } catch (CspHttpException ex) {
                policy = null;
                LogRouter.error("CspPolicyClient",String.format("REST call failed, %s", ex.getMessage()));
            } finally {
                // release lock
                lock.unlock();
            }
        }

        return policy;
    }

    private String buildPolicyRequestBody(String appId, String affid, String policyId, String policyVersion) {
        PolicyRequest pRequest = new PolicyRequest();

        pRequest.setAppId(appId);
        pRequest.setDeviceType(AppUtils.getDeviceType(context));
        pRequest.setDeviceOs(AppUtils.getDeviceOs());
        pRequest.setLocation(AppUtils.getLocation());
        pRequest.setPolicyId(policyId);
        pRequest.setPolicyVersion(policyVersion);
        pRequest.setAffid(affid);

        return pRequest.toJson();
    }

    /**
     * Wraps the id in a one-element list and returns null when discovery fails or nothing
     * resolves.
     */
    public CachedPolicy getPolicy(String appId){
        CachedPolicy cachedPolicy = null;

        ArrayList<String> appIdList = new ArrayList<>();
        appIdList.add(appId);

        ArrayList<CachedPolicy> cachedPolicies = getPolicies(appIdList);

        if(cachedPolicies != null && !cachedPolicies.isEmpty()){
            cachedPolicy = cachedPolicies.get(0);
        }

        return cachedPolicy;
    }

    public ArrayList<CachedPolicy> getPolicies(ArrayList<String> appIds){
        ArrayList<CachedPolicy> cachedPolicies = new ArrayList<>();

        // query server-info to get the urls
        ServiceDiscoveryClient sdClient = new ServiceDiscoveryClient(context);
        ServerInfo serverInfo = sdClient.getServerInfo(ServerNames.SERVER_POLICY.toString());
        // The whole call returns null here, whereas an app id that resolves nowhere is simply left
        // out of the list.
        if(serverInfo == null) {
            LogRouter.error("CspPolicyClient","Policy server names not available as part of service discovery");
            return null;
        }

        String[] policyServerUrls = new String[]{serverInfo.getPrimaryUrl(), serverInfo.getSecondaryUrl()};

        for(String appId : appIds){
            for(String serverUrl : policyServerUrls) {

                // Skips null, empty and literal "null" URLs in any case. If both URLs are
                // unusable, no policy is returned for the id, not even one already stored.
                if (serverUrl != null && !serverUrl.isEmpty() && serverUrl.compareToIgnoreCase("null") != 0) {
                    //URL is good to proceed

                    CachedPolicy cachedPolicy = resolvePolicy(appId, serverUrl);

                    // For an unresolved id the empty-id policy is tried. storePolicy refuses an
                    // empty id, so this fallback is persisted only under the requested id.
                    if (cachedPolicy == null) {
                        //Policy for app-id could not be retrieved from local DB or from server. Try falling back to the policy for an empty app-id
                        cachedPolicy = resolvePolicy("", serverUrl);

                        if(cachedPolicy != null){
                            //Store the fallback policy against requested app-id

                            PolicyStore policyStore = new PolicyStore(context);
                            policyStore.storePolicy(appId, cachedPolicy.getPolicy().toJson(), cachedPolicy.getLastRetrievalTime());

                            //Change the app-id of the cached policy object
                            cachedPolicy.setAppId(appId);
                        }
                    }

                    if(cachedPolicy != null){
                        cachedPolicies.add(cachedPolicy);
                        // Stops after the first URL that yields a policy, so the secondary is
                        // consulted only when the primary gives none. Results keep the order of
                        // appIds.
                        break;
                    }
                }
            }

        }

        return cachedPolicies;
    }

}
