/*
 * Holds one user's account and session data: tokens, profile fields, an error type and message,
 * flags, and two nested serializable classes for a settings photo index and for contact location.
 * Fields are package-private and start as empty strings, zeros or false, so classes in the same
 * package can read them directly as well as through the getters and setters. clearAll resets most
 * fields to these defaults, and copy fills this instance from another through its getters; both
 * hand the nested contact data to ContactInfo's own methods. Neither method touches userSetting,
 * and neither touches last_from or last_login.
 */
package com.drarano.framework.protocol.openapi;

import java.io.Serializable;

public class UserData implements Serializable {
	/**
	 * Changing this value makes Java serialization reject instances written with the old value;
	 * each nested class carries its own id.
	 */
	private static final long serialVersionUID = -3366276620447912014L;
	String apiToken = "";
	String userToken = "";
	String state = "";
	String targetSite = "";
	String apiSite = "";
	int exprise_in = 0;
	String errType = "";
	String errMsg = "";
	String email = "";
	String firstName = "";
	String lastName = "";
	String language = "";
	/**
	 * These flags use the Boolean wrapper, so setters accept null and copy carries null across;
	 * unboxing a null into boolean would throw NullPointerException.
	 */
	Boolean emailVerified = false;
	Boolean accountExpired = false;
	/**
	 * userID and userPW have no initializer, so they start null unlike the other strings, and
	 * clearAll leaves them unchanged while copy overwrites them.
	 */
	String userID;
	String userPW;
	String subscriptionSite = "";
	String country = "";
	Boolean receive_news = false;
	String nickname = "";

	String last_from = "";
	String last_login = "";

	int expired_at = 0;
	String created_via = "";

	String RegID_GCM = "";

	/**
	 * Both start at 1, and clearAll restores 1 rather than 0.
	 */
	int privacy_policy = 1;
	int tos = 1;

	/**
	 * Created once per instance and exposed only through a getter, so callers change it in place;
	 * it is not serialized separately from its owner.
	 */
	UserSetting userSetting = new UserSetting();

	public static class UserSetting implements Serializable {
		private static final long serialVersionUID = -3366276620447912015L;
		public String photoIndex = "";

		public String getPhotoIndex() {
			return photoIndex;
		}

		public void setPhotoIndex(String photoIndex) {
			this.photoIndex = photoIndex;
		}
	}

	/**
	 * copy and clearAll change this object in place instead of replacing it, so any reference
	 * handed out by getContactInfo sees those changes.
	 */
	ContactInfo contactInfo = new ContactInfo();
	boolean access_list = false;

	public static class ContactInfo implements Serializable {
		private static final long serialVersionUID = -3366276620447912016L;
		public String country = "";
		public String city = "";
		public float latitude;
		public float longitude;
		/**
		 * location starts null, while clearAll sets it to the empty string, so a cleared instance
		 * differs from a new one here.
		 */
		public String location;

		/**
		 * Copies field by field; the strings are shared references, which is harmless since
		 * strings are immutable, and a null argument throws NullPointerException.
		 */
		public void copy(ContactInfo data) {
			country = data.country;
			city = data.city;
			latitude = data.latitude;
			longitude = data.longitude;
			location = data.location;
		}

		public void clearAll() {
			country = "";
			city = "";
			latitude = 0;
			longitude = 0;
			location = "";
		}

		public String getCountry() {
			return country;
		}

		public void setCountry(String country) {
			this.country = country;
		}

		public String getCity() {
			return city;
		}

		public void setCity(String city) {
			this.city = city;
		}

		public float getLatitude() {
			return latitude;
		}

		public void setLatitude(float latitude) {
			this.latitude = latitude;
		}

		public float getLongitude() {
			return longitude;
		}

		public void setLongitude(float longitude) {
			this.longitude = longitude;
		}

		public String getLocation() {
			return location;
		}

		public void setLocation(String location) {
			this.location = location;
		}
	}

	public void clearAll() {
		apiToken = "";
		userToken = "";
		state = "";
		targetSite = "";
		apiSite = "";
		exprise_in = 0;
		errType = "";
		errMsg = "";
		email = "";
		firstName = "";
		lastName = "";
		language = "";
		emailVerified = false;
		// A new instance starts with accountExpired false, but a cleared one has it true.
		accountExpired = true;
		RegID_GCM = "";

		subscriptionSite = "";
		country = "";
		receive_news = false;
		nickname = "";

		expired_at = 0;
		created_via = "";

		privacy_policy = 1;
		tos = 1;

		contactInfo.clearAll();
		access_list = false;
	}

	/**
	 * Reads the source through its getters, so getRegID and getPrivacy feed RegID_GCM and
	 * privacy_policy; a null source throws NullPointerException on the first call.
	 */
	public void copy(UserData data) {
		apiToken = data.getApiToken();
		userToken = data.getUserToken();
		state = data.getState();
		targetSite = data.getTargetSite();
		apiSite = data.getApiSite();
		exprise_in = data.getExprise_in();
		errType = data.getErrType();
		errMsg = data.getErrMsg();
		email = data.getEmail();
		firstName = data.getFirstName();
		lastName = data.getLastName();
		language = data.getLanguage();
		emailVerified = data.getEmailVerified();
		accountExpired = data.getAccountExpired();
		userID = data.getUserID();
		userPW = data.getUserPW();
		// getRegID is the only accessor for RegID_GCM, so this pairs the two different names.
		RegID_GCM = data.getRegID();
		subscriptionSite = data.getSubscriptionSite();
		country = data.getCountry();
		receive_news = data.getReceive_news();
		nickname = data.getNickname();

		expired_at = data.getExpired_at();
		created_via = data.getCreated_via();
		privacy_policy = data.getPrivacy();
		tos = data.getTos();

		// Copying into the existing ContactInfo keeps this instance from sharing the source's
		// nested object.
		contactInfo.copy(data.getContactInfo());
		access_list = data.getAccessList();
	}

	/**
	 * Returns the live nested object rather than a copy.
	 */
	public UserSetting getUserSetting() {
		return userSetting;
	}

	public String getApiToken() {
		return apiToken;
	}

	public void setApiToken(String apiToken) {
		this.apiToken = apiToken;
	}

	public String getErrType() {
		return errType;
	}

	public void setErrType(String errType) {
		this.errType = errType;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public String getUserToken() {
		return userToken;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getTargetSite() {
		return targetSite;
	}

	public void setTargetSite(String targetSite) {
		this.targetSite = targetSite;
	}

	public String getApiSite() {
		return apiSite;
	}

	public void setApiSite(String apiSite) {
		this.apiSite = apiSite;
	}

	public int getExprise_in() {
		return exprise_in;
	}

	public void setExprise_in(int exprise_in) {
		this.exprise_in = exprise_in;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public Boolean getEmailVerified() {
		return emailVerified;
	}

	public void setEmailVerified(Boolean emailVerified) {
		this.emailVerified = emailVerified;
	}

	public Boolean getAccountExpired() {
		return accountExpired;
	}

	public void setAccountExpired(Boolean accountExpired) {
		this.accountExpired = accountExpired;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String id) {
		userID = id;
	}

	public String getUserPW() {
		return userPW;
	}

	public void setUserPW(String pw) {
		userPW = pw;
	}

	public String getRegID() {
		return RegID_GCM;
	}

	public void setRegID(String id) {
		RegID_GCM = id;
	}

	public String getLast_from() {
		return last_from;
	}

	public void setLast_from(String last_from) {
		this.last_from = last_from;
	}

	public String getLast_login() {
		return last_login;
	}

	public void setLast_login(String last_login) {
		this.last_login = last_login;
	}

	public String getSubscriptionSite() {
		return subscriptionSite;
	}

	public void setSubscriptionSite(String site) {
		subscriptionSite = site;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public int getExpired_at() {
		return expired_at;
	}

	public void setExpired_at(int expired_at) {
		this.expired_at = expired_at;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public Boolean getReceive_news() {
		return receive_news;
	}

	public void setReceive_news(Boolean news) {
		this.receive_news = news;
	}

	public String getCreated_via() {
		return created_via;
	}

	public void setCreated_via(String created_via) {
		this.created_via = created_via;
	}

	/**
	 * The accessor name differs from the field privacy_policy; copy relies on this pair.
	 */
	public int getPrivacy() {
		return privacy_policy;
	}

	public void setPrivacy(int privacy_policy) {
		this.privacy_policy = privacy_policy;
	}

	public int getTos() {
		return tos;
	}

	public void setTos(int tos) {
		this.tos = tos;
	}

	public ContactInfo getContactInfo() {
		return contactInfo;
	}

	/**
	 * Stores the given object itself, so later copy or clearAll calls on this instance modify that
	 * caller-held ContactInfo.
	 */
	public void setContactInfo(ContactInfo contactInfo) {
		this.contactInfo = contactInfo;
	}

	/**
	 * Unlike the Boolean flags above, this is a primitive boolean and can never be null.
	 */
	public boolean getAccessList() {
		return access_list;
	}

	public void setAccessList(boolean access_list) {
		this.access_list = access_list;
	}
}
