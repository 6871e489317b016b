package com.zenrivio.csp.common.http;

/**
 * Fields are package-private and read directly by CspHttpClient. The defaults "" and 0 remain when
 * a call fails before they are set.
 */
public class HttpResponse2 {
	String body = "";
	int statusCode = 0;

	/**
	 * gives the Body of Http Response.
	 * 
	 * @return body
	 */
	public String getBody() {
		return body;
	}
	
	

	/**
	 * sets the status code of the HttpResponse.
	 * 
	 * @param statusCode
	 */
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * sets the body of the HttpResponse.
	 * 
	 * @param body
	 */
	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * gives status code of the HttpResponse.
	 * 
	 * @return status code
	 */
	public int getStatusCode() {
		return statusCode;
	}
}
