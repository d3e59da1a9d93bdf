/*
 * Mutable holder for a camera's email settings. It holds the SMTP server, port, sender, receiver,
 * login and TLS flag, a schedule group and motion settings, and a parallel group of video schedule
 * fields with size and time limits. Every value is a String that starts empty, and the getters and
 * setters pass values through unchanged. equals compares all twenty-three fields and copy builds a
 * field-by-field duplicate, which lets an edited copy be checked against the original.
 */
package com.drarano.framework.protocol.cgi.camera;

public class CameraSettingEmail {

	/**
	 * Each field starts as an empty string rather than null, so equals on a freshly built or
	 * copied instance can call equals on these fields directly.
	 */
	private String EmailSMTPServerAddress = "";
	/**
	 * The port is kept as text; nothing in this class parses it or checks its range.
	 */
	private String EmailSMTPPortNumber = "";
	private String EmailSenderAddress = "";
	private String EmailReceiverAddress = "";
	private String EmailUserName = "";
	private String EmailPassword = "";
	/**
	 * Kept as text like every other flag here; no boolean conversion is done.
	 */
	private String EmailTLSAuthentication = "";
	/**
	 * Schedule settings: day, start, stop and interval are stored exactly as given, with no format
	 * or order check between start and stop.
	 */
	private String EmailScheduleEnable = "";
	private String EmailScheduleMode = "";
	private String EmailScheduleDay = "";
	private String EmailScheduleTimeStart = "";
	private String EmailScheduleTimeStop = "";
	private String EmailScheduleInterval = "";
	/**
	 * Motion settings, compared and copied like the rest.
	 */
	private String EmailMotionMode = "";
	private String EmailMotionFrameInterval = "";
	
	/**
	 * Video counterparts of the schedule fields above, plus the two limit values; equals and copy
	 * handle them the same way as the first group.
	 */
	private String EmailScheduleEnableVideo = "";
	private String EmailScheduleModeVideo = "";
	private String EmailScheduleDayVideo = "";
	private String EmailScheduleTimeStartVideo = "";
	private String EmailScheduleTimeStopVideo = "";
	private String EmailScheduleIntervalVideo = "";
	private String EmailScheduleVideoLimitSize = "";
	private String EmailScheduleVideoLimitTime = "";
	
	/**
	 * Every accessor below stores or returns its field without conversion, trimming or validation.
	 */
	public String getEmailSMTPServerAddress() {
		return EmailSMTPServerAddress;
	}
	public void setEmailSMTPServerAddress(String emailSMTPServerAddress) {
		EmailSMTPServerAddress = emailSMTPServerAddress;
	}
	public String getEmailSMTPPortNumber() {
		return EmailSMTPPortNumber;
	}
	public void setEmailSMTPPortNumber(String emailSMTPPortNumber) {
		EmailSMTPPortNumber = emailSMTPPortNumber;
	}
	public String getEmailSenderAddress() {
		return EmailSenderAddress;
	}
	public void setEmailSenderAddress(String emailSenderAddress) {
		EmailSenderAddress = emailSenderAddress;
	}
	public String getEmailReceiverAddress() {
		return EmailReceiverAddress;
	}
	public void setEmailReceiverAddress(String emailReceiverAddress) {
		EmailReceiverAddress = emailReceiverAddress;
	}
	public String getEmailUserName() {
		return EmailUserName;
	}
	public void setEmailUserName(String emailUserName) {
		EmailUserName = emailUserName;
	}
	public String getEmailPassword() {
		return EmailPassword;
	}
	public void setEmailPassword(String emailPassword) {
		EmailPassword = emailPassword;
	}
	public String getEmailTLSAuthentication() {
		return EmailTLSAuthentication;
	}
	public void setEmailTLSAuthentication(String emailTLSAuthentication) {
		EmailTLSAuthentication = emailTLSAuthentication;
	}
	public String getEmailScheduleEnable() {
		return EmailScheduleEnable;
	}
	public void setEmailScheduleEnable(String emailScheduleEnable) {
		EmailScheduleEnable = emailScheduleEnable;
	}
	public String getEmailScheduleMode() {
		return EmailScheduleMode;
	}
	public void setEmailScheduleMode(String emailScheduleMode) {
		EmailScheduleMode = emailScheduleMode;
	}
	public String getEmailScheduleDay() {
		return EmailScheduleDay;
	}
	public void setEmailScheduleDay(String emailScheduleDay) {
		EmailScheduleDay = emailScheduleDay;
	}
	public String getEmailScheduleTimeStart() {
		return EmailScheduleTimeStart;
	}
	public void setEmailScheduleTimeStart(String emailScheduleTimeStart) {
		EmailScheduleTimeStart = emailScheduleTimeStart;
	}
	public String getEmailScheduleTimeStop() {
		return EmailScheduleTimeStop;
	}
	public void setEmailScheduleTimeStop(String emailScheduleTimeStop) {
		EmailScheduleTimeStop = emailScheduleTimeStop;
	}
	public String getEmailScheduleInterval() {
		return EmailScheduleInterval;
	}
	public void setEmailScheduleInterval(String emailScheduleInterval) {
		EmailScheduleInterval = emailScheduleInterval;
	}
	public String getEmailMotionMode() {
		return EmailMotionMode;
	}
	public void setEmailMotionMode(String emailMotionMode) {
		EmailMotionMode = emailMotionMode;
	}
	public String getEmailMotionFrameInterval() {
		return EmailMotionFrameInterval;
	}
	public void setEmailMotionFrameInterval(String emailMotionFrameInterval) {
		EmailMotionFrameInterval = emailMotionFrameInterval;
	}
	public String getEmailScheduleEnableVideo() {
		return EmailScheduleEnableVideo;
	}
	public void setEmailScheduleEnableVideo(String emailScheduleEnableVideo) {
		EmailScheduleEnableVideo = emailScheduleEnableVideo;
	}
	public String getEmailScheduleModeVideo() {
		return EmailScheduleModeVideo;
	}
	public void setEmailScheduleModeVideo(String emailScheduleModeVideo) {
		EmailScheduleModeVideo = emailScheduleModeVideo;
	}
	public String getEmailScheduleDayVideo() {
		return EmailScheduleDayVideo;
	}
	public void setEmailScheduleDayVideo(String emailScheduleDayVideo) {
		EmailScheduleDayVideo = emailScheduleDayVideo;
	}
	public String getEmailScheduleTimeStartVideo() {
		return EmailScheduleTimeStartVideo;
	}
	public void setEmailScheduleTimeStartVideo(String emailScheduleTimeStartVideo) {
		EmailScheduleTimeStartVideo = emailScheduleTimeStartVideo;
	}
	public String getEmailScheduleTimeStopVideo() {
		return EmailScheduleTimeStopVideo;
	}
	public void setEmailScheduleTimeStopVideo(String emailScheduleTimeStopVideo) {
		EmailScheduleTimeStopVideo = emailScheduleTimeStopVideo;
	}
	public String getEmailScheduleIntervalVideo() {
		return EmailScheduleIntervalVideo;
	}
	public void setEmailScheduleIntervalVideo(String emailScheduleIntervalVideo) {
		EmailScheduleIntervalVideo = emailScheduleIntervalVideo;
	}
	public String getEmailScheduleVideoLimitSize() {
		return EmailScheduleVideoLimitSize;
	}
	public void setEmailScheduleVideoLimitSize(String emailScheduleVideoLimitSize) {
		EmailScheduleVideoLimitSize = emailScheduleVideoLimitSize;
	}
	public String getEmailScheduleVideoLimitTime() {
		return EmailScheduleVideoLimitTime;
	}
	public void setEmailScheduleVideoLimitTime(String emailScheduleVideoLimitTime) {
		EmailScheduleVideoLimitTime = emailScheduleVideoLimitTime;
	}
	
	/**
	 * Compares all fields with String.equals in declaration order and stops at the first
	 * difference. For example, two instances that differ only in EmailScheduleVideoLimitTime pass
	 * every comparison until the last one and return false. The argument must be a non-null
	 * CameraSettingEmail, since it is cast directly and read through its getters.
	 */
	@Override
	public boolean equals(Object o){
		CameraSettingEmail settingEmail = (CameraSettingEmail)o;
		return 
				this.EmailSMTPServerAddress.equals(settingEmail.getEmailSMTPServerAddress())&&
				this.EmailSMTPPortNumber.equals(settingEmail.getEmailSMTPPortNumber())&&
				this.EmailSenderAddress.equals(settingEmail.getEmailSenderAddress())&&
				this.EmailReceiverAddress.equals(settingEmail.getEmailReceiverAddress())&&
				this.EmailUserName.equals(settingEmail.getEmailUserName())&&
				this.EmailPassword.equals(settingEmail.getEmailPassword())&&
				this.EmailTLSAuthentication.equals(settingEmail.getEmailTLSAuthentication())&&
				this.EmailScheduleEnable.equals(settingEmail.getEmailScheduleEnable())&&
				this.EmailScheduleMode.equals(settingEmail.getEmailScheduleMode())&&
				this.EmailScheduleDay.equals(settingEmail.getEmailScheduleDay())&&
				this.EmailScheduleTimeStart.equals(settingEmail.getEmailScheduleTimeStart())&&
				this.EmailScheduleTimeStop.equals(settingEmail.getEmailScheduleTimeStop())&&
				this.EmailScheduleInterval.equals(settingEmail.getEmailScheduleInterval())&&
				this.EmailMotionMode.equals(settingEmail.getEmailMotionMode())&&
				this.EmailMotionFrameInterval.equals(settingEmail.getEmailMotionFrameInterval())&&
				this.EmailScheduleEnableVideo.equals(settingEmail.getEmailScheduleEnableVideo())&&
				this.EmailScheduleModeVideo.equals(settingEmail.getEmailScheduleModeVideo())&&
				this.EmailScheduleDayVideo.equals(settingEmail.getEmailScheduleDayVideo())&&
				this.EmailScheduleTimeStartVideo.equals(settingEmail.getEmailScheduleTimeStartVideo())&&
				this.EmailScheduleTimeStopVideo.equals(settingEmail.getEmailScheduleTimeStopVideo())&&
				this.EmailScheduleIntervalVideo.equals(settingEmail.getEmailScheduleIntervalVideo())&&
				this.EmailScheduleVideoLimitSize.equals(settingEmail.getEmailScheduleVideoLimitSize())&&
				this.EmailScheduleVideoLimitTime.equals(settingEmail.getEmailScheduleVideoLimitTime());
	}
	
	/**
	 * Builds a new instance and copies every field through getter and setter pairs. The String
	 * values are shared but immutable, so a later setter call on either object leaves the other
	 * unchanged. A field added to the class must be added here and in equals too, or copies will
	 * lose it and comparisons will ignore it.
	 */
	public CameraSettingEmail copy(){
		CameraSettingEmail object = new CameraSettingEmail();
		object.setEmailSMTPServerAddress(this.getEmailSMTPServerAddress());
		object.setEmailSMTPPortNumber(this.getEmailSMTPPortNumber());
		object.setEmailSenderAddress(this.getEmailSenderAddress());
		object.setEmailReceiverAddress(this.getEmailReceiverAddress());
		object.setEmailUserName(this.getEmailUserName());
		object.setEmailPassword(this.getEmailPassword());
		object.setEmailTLSAuthentication(this.getEmailTLSAuthentication());
		object.setEmailScheduleEnable(this.getEmailScheduleEnable());
		object.setEmailScheduleMode(this.getEmailScheduleMode());
		object.setEmailScheduleDay(this.getEmailScheduleDay());
		object.setEmailScheduleTimeStart(this.getEmailScheduleTimeStart());
		object.setEmailScheduleTimeStop(this.getEmailScheduleTimeStop());
		object.setEmailScheduleInterval(this.getEmailScheduleInterval());
		object.setEmailMotionMode(this.getEmailMotionMode());
		object.setEmailMotionFrameInterval(this.getEmailMotionFrameInterval());
		object.setEmailScheduleEnableVideo(this.getEmailScheduleEnableVideo());
		object.setEmailScheduleModeVideo(this.getEmailScheduleModeVideo());
		object.setEmailScheduleDayVideo(this.getEmailScheduleDayVideo());
		object.setEmailScheduleTimeStartVideo(this.getEmailScheduleTimeStartVideo());
		object.setEmailScheduleTimeStopVideo(this.getEmailScheduleTimeStopVideo());
		object.setEmailScheduleIntervalVideo(this.getEmailScheduleIntervalVideo());
		object.setEmailScheduleVideoLimitSize(this.getEmailScheduleVideoLimitSize());
		object.setEmailScheduleVideoLimitTime(this.getEmailScheduleVideoLimitTime());
		return object;
	}
	
}
