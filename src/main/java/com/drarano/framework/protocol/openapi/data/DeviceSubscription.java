/*
 * Links one mydlinkId to its list of SubscriptionInfo entries; both fields are private and start
 * as null, not empty.
 */
package com.drarano.framework.protocol.openapi.data;

import java.util.List;

public class DeviceSubscription
{
	private String mydlinkId;
	private List<SubscriptionInfo> subscripInfos;

	public String getMydlinkId() {
		return mydlinkId;
	}
	public void setMydlinkId(String mydlinkId) {
		this.mydlinkId = mydlinkId;
	}
	public List<SubscriptionInfo> getSubscripInfos() {
		return subscripInfos;
	}
	public void setSubscripInfos(List<SubscriptionInfo> subscripInfos) {
		this.subscripInfos = subscripInfos;
	}
	
}
