/*
 * Pairs a Policy with its app id and the text timestamp of its fetch.
 */
package com.zenrivio.csp.core.policy;

public class CachedPolicy {

    private String appId;
    private Policy policy;
    private String lastRetrievalTime;

    public CachedPolicy(String appId, Policy policy, String lastRetrievalTime){
        this.appId = appId;
        this.policy = policy;
        this.lastRetrievalTime = lastRetrievalTime;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Only mutable field; the client relabels a fallback policy with the requested app id.
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Policy getPolicy() {
        return policy;
    }

    public String getLastRetrievalTime() {
        return lastRetrievalTime;
    }
}
