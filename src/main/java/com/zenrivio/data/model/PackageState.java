package com.zenrivio.data.model;

import com.google.gson.JsonObject;

/**
 * Old and new id and name of a tracked app. Defaults are 0 and "". toString writes each pair as
 * "id,name", for example "0,".
 */
public class PackageState {
	// old application id
	public int oldId = 0;
	// old application name
	public String oldName = String.valueOf("");
	// new application id
	public int newId = 0;
	// new application name
	public String newName = String.valueOf("");

	@Override
	public String toString() {
		JsonObject jsonObj = new JsonObject();
		jsonObj.addProperty("new", newId + "," + newName);
		jsonObj.addProperty("old", oldId + "," + oldName);
		return jsonObj.toString();
	}
}
