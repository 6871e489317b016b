package com.zenrivio.csp.core.device;

import com.zenrivio.csp.common.NetworkType;

/**
 * This class contains information of a network to which the device has
 * been connected
 */

public class NetworkInfo2 {

	/** Type of network */
	NetworkType type;
	/** Id of current network */
	String networkId;

	/** Mac address of gateway router of current network. */
	String gatewayMac;

	/** Mac address of the router of current network. */
	String routerMac;
	/**
	 * SSID of the network.
	 */
	String ssid;

	/**
	 * Exact, case-sensitive match against each type's string value, and anything unmatched becomes
	 * UNKNOWN. The value must not be null, because a null throws NullPointerException.
	 */
	public static NetworkType parseType(String value) {
		if (value.compareTo(NetworkType.WIFI.getValue()) == 0) {
			return NetworkType.WIFI;
		} else if (value.compareTo(NetworkType.LAN.getValue()) == 0) {
			return NetworkType.LAN;
		} else if (value.compareTo(NetworkType.BLUETOOTH.getValue()) == 0) {
			return NetworkType.BLUETOOTH;
		} else if (value.compareTo(NetworkType.DIRECT.getValue()) == 0) {
			return NetworkType.DIRECT;
		} else {
			return NetworkType.UNKNOWN;
		}

	}

	/**
	 * Builds "<gateway or type>,<router>,<ssid>" with nulls read as "". For example, "g1", "r1",
	 * "s1" give "g1,r1,s1". For DIRECT, the type value replaces the gateway MAC.
	 */
	public String toKey() {
		StringBuilder sb = new StringBuilder();
		// This reads the field directly, so a null type is not treated as DIRECT.
		if (type == NetworkType.DIRECT) {
			sb.append(this.type.getValue());
		} else {
			sb.append(getGatewayMac());
		}
		sb.append(",").append(getRouterMac()).append(",").append(getSsid());

		return sb.toString();
	}

	/**
	 * Getter for Type
	 * 
	 * @return type of current network
	 */
	public NetworkType getType() {
		// An unset type reads as UNKNOWN.
		if (type == null) {
			return NetworkType.UNKNOWN;
		}
		return type;
	}

	/**
	 * Setter for type of network
	 * 
	 * @param type
	 *            type of network
	 */
	public void setType(NetworkType type) {
		this.type = type;
	}

	/**
	 * Getter for gatewayMac
	 * 
	 * @return gatewayMac of current network
	 */
	public String getGatewayMac() {
		if (gatewayMac == null) {
			return "";
		}
		return gatewayMac;
	}

	/**
	 * Setter for gatewayMac
	 * 
	 * @param gatewayMac
	 *            gatewayMac of network
	 */
	public void setGatewayMac(String gatewayMac) {
		this.gatewayMac = gatewayMac;
	}

	/**
	 * Setter for networkId
	 * 
	 * @param networkId
	 *            id of the network
	 */
	public void setNetworkId(String networkId) {
		this.networkId = networkId;
	}

	/**
	 * Setter for routerMac
	 * 
	 * @param routerMac
	 *            Mac Address of the Router
	 */
	public void setRouterMac(String routerMac) {
		this.routerMac = routerMac;
	}

	/**
	 * Getter for routerMac
	 * 
	 * @return Mac Address of the router of current network
	 */
	public String getRouterMac() {
		if (routerMac == null) {
			return "";
		}
		return routerMac;
	}

	/**
	 * Setter for ssid
	 * 
	 * @param ssid
	 */
	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	/**
	 * Getter for ssid
	 * 
	 * @return SSID of the Wifi Network
	 */
	public String getSsid() {
		if (ssid == null) {
			return "";
		}
		return ssid;
	}

}
