/*
 * A SAX handler that fills a CameraSettingEmail from the camera's e-mail XML. It records the name
 * of the element that is currently open and routes that element's text to the matching setter. The
 * result object is created when a mail element starts, so text from setting elements is only
 * stored after that point. An enable value is taken only when it follows a snapshot element.
 */
package com.drarano.framework.protocol.cgi.camera;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EmailHandler extends DefaultHandler {
	/**
	 * Set when a snapshot element starts and cleared once the next enable text has been stored, so
	 * only the first enable after each snapshot sets the schedule flag.
	 */
	private boolean isSnapshot = false;
	private CameraSettingEmail mEmail = null;
	/**
	 * The name of the open element, cleared at each end tag so that whitespace between elements
	 * matches no setting.
	 */
	private String mCurElement = null;
	private static final String START_ELEMENT_MAIL = "mail";
	private static final String SNAPSHOT = "snapshot";

	private static final String ENABLE = "enable";
	private static final String SMTPENABLE = "smtpEnable1";
	private static final String SMTPENCRYPT = "smtpEncrypt";
	private static final String SMTPSERVER = "smtpServer1";
	private static final String SMTPPORT = "smtpPort1";
	private static final String SMTPUSER = "smtpUser1";
	private static final String SMTPPASS = "smtpPass1";
	private static final String SENDER = "sender1";
	private static final String RECEIVER = "receiver1";
	private static final String SMTPINTERVAL = "smtpInterval";
	private static final String SMTPIGNORETIME = "smtpIgnoreTime";


	public EmailHandler() {
	}

	@Override
	public void startDocument() throws SAXException {

	}

	public CameraSettingEmail getEmailHandler() {
		return mEmail;
	}

	@Override
	public void endDocument() throws SAXException {
		this.mCurElement = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if( START_ELEMENT_MAIL.equals(qName)) {
			// A second mail element replaces the object built so far, so getEmailHandler returns
			// only the last one.
			mEmail = new CameraSettingEmail();
		}
		if(SNAPSHOT.equals(qName)){
			isSnapshot = true;
		}
		this.mCurElement = qName;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		this.mCurElement = null;
	}

	@Override
	public void characters(char[] channels, int start, int length) throws SAXException {
		// The text is stored exactly as it arrives, with no trimming or conversion, so port and
		// interval values stay strings.
		String sTemp = new String(channels, start, length);
		if (SMTPENABLE.equals(mCurElement)) {
			// ignored
		} else if (SMTPSERVER.equals(mCurElement)) {
			mEmail.setEmailSMTPServerAddress(sTemp);
		} else if (SMTPPORT.equals(mCurElement)) {
			mEmail.setEmailSMTPPortNumber(sTemp);
		} else if (SMTPUSER.equals(mCurElement)) {
			mEmail.setEmailUserName(sTemp);
		} else if (SMTPPASS.equals(mCurElement)) {
			mEmail.setEmailPassword(sTemp);
		} else if (SMTPENCRYPT.equals(mCurElement)) {
			mEmail.setEmailTLSAuthentication(sTemp);
		}else if (SENDER.equals(mCurElement)) {

			mEmail.setEmailSenderAddress(sTemp);
		} else if (RECEIVER.equals(mCurElement)) {
			mEmail.setEmailReceiverAddress(sTemp);
		} else if (SMTPINTERVAL.equals(mCurElement)) {
			mEmail.setEmailScheduleInterval(sTemp);
		} else if (ENABLE.equals(mCurElement)&&isSnapshot) {
			mEmail.setEmailScheduleEnable(sTemp);
			isSnapshot = false;
		}
	}
}
