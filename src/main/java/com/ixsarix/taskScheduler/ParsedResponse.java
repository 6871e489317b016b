package com.ixsarix.taskScheduler;

/**
 * The values ResponseXmlHandler takes from an XML reply of the silent-activation handlers.
 */
public class ParsedResponse {
	private String userId;
	private String userToken;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserToken() {
		return userToken;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}
}
