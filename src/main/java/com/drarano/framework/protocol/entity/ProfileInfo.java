/*
 * Describes one stream profile by type, URL and resolution text, and orders profiles for sorting.
 * compareTo reads the resolution as "WxH" and ranks by height, then width, then by type when the
 * resolutions match.
 */
package com.drarano.framework.protocol.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ProfileInfo implements Comparable<ProfileInfo>, Parcelable {
	public static final String MJPEG = "MJPEG";
	public static final String H264 = "H264";

	private String profileType;
	private String profileUrl;
	private String profileRes;
	public String getProfileType() {
		return profileType;
	}
	public void setProfileType(String profileType) {
		this.profileType = profileType;
	}
	public String getProfileUrl() {
		return profileUrl;
	}
	public void setProfileUrl(String profileUrl) {
		this.profileUrl = profileUrl;
	}
	public String getProfileRes() {
		return profileRes;
	}
	public void setProfileRes(String profileRes) {
		this.profileRes = profileRes;
	}
	public String toString() {
		return "ProfileInfo [profileType=" + this.profileType + ", profileUrl="
				+ this.profileUrl + ", profileRes=" + this.profileRes + "]";
	}
	//sort by profile resolution, increasing
	@Override
	public int compareTo(ProfileInfo another) {
		// Defaults to -1, so two profiles with different resolutions compare as less unless this
		// one is taller, or as tall and wider.
		int result = -1;
		// At the same resolution, equal types give 0. Otherwise MJPEG ranks higher above 720 rows
		// and H264 ranks higher at 720 or below. For example, with two 1280x720 profiles, MJPEG
		// sorts before H264, while at 1920x1080 H264 sorts first.
		if(this.profileRes.equals(another.profileRes)){
			int sameType = this.profileType.equals(another.profileType)? 0 : -2;
			// profileRes must be "WxH" with integer parts. Text without an "x" throws
			// ArrayIndexOutOfBoundsException, non-digits throw NumberFormatException, and null
			// fields throw NullPointerException.
			int height = Integer.valueOf(this.profileRes.split("x")[1]);
			if(sameType == 0){
				result = sameType;
			}
			else if(height > 720){
				if(profileType.equals(MJPEG))
					result = 1;
			}
			else if(profileType.equals(H264))
				result = 1;
		}else if(Integer.valueOf(this.profileRes.split("x")[1]) > Integer.valueOf(another.profileRes.split("x")[1]))
			result = 1;
		else if(Integer.parseInt(this.profileRes.split("x")[1]) == Integer.parseInt(another.profileRes.split("x")[1])
				&& Integer.parseInt(this.profileRes.split("x")[0]) > Integer.parseInt(another.profileRes.split("x")[0]))
			result = 1;
		return result;
	}
	@Override
	public int describeContents() {
		// No file descriptors or other special objects are marshalled, so the content bitmask is
		// 0.
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}
}
