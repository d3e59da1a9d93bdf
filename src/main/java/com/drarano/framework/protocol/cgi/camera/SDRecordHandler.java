/*
 * SAX handler that builds an SDRecordSettings from recorder XML. A new settings object is made at
 * each <record> start, and two flags route the first <enable> inside <record> and the first inside
 * <schedule> to the record and schedule switches. mCurElement holds the element most recently
 * opened and is cleared at every end tag, so only text before a child element or end tag is read.
 * Text of item01 to item07, byMotion, bySound and continuous is copied into the object, which
 * getRecord returns after parsing, or null if no <record> was seen.
 */
package com.drarano.framework.protocol.cgi.camera;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SDRecordHandler extends DefaultHandler {
	private SDRecordSettings mRecord = null;
	private String mCurElement = null;

	private static final String START_ELEMENT_MAIL = "record";
	private static final String SCHEDULE = "schedule";
	private static final String ENABLED = "enable";
	private static final String CONTINUOUS = "continuous";
	private static final String BYMOTION = "byMotion";
	private static final String BYSOUND = "bySound";
	private static final String item01 = "item01";
	private static final String item02 = "item02";
	private static final String item03 = "item03";
	private static final String item04 = "item04";
	private static final String item05 = "item05";
	private static final String item06 = "item06";
	private static final String item07 = "item07";
	
	/**
	 * Also cleared once the first matching enable has been read, so later enable elements under
	 * record are ignored.
	 */
	private boolean isRecordEnable = false; //judge 'enable' is in the 'record' element
	private boolean isScheduleEnable = false; //judge 'enable' is in the 'schedule' element
	
	public SDRecordSettings getRecord() {
		return mRecord;
	}

	@Override
	public void startDocument() throws SAXException {}

	@Override
	public void endDocument() throws SAXException {
		mCurElement = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (START_ELEMENT_MAIL.equals(qName)) {
			// start of "record" element
			mRecord = new SDRecordSettings();
			// Text handlers below assume this has run; an item, byMotion, bySound or continuous
			// value before any <record> would hit a null mRecord.
			isRecordEnable = true;
		}
		
		if ("recordingType".equals(qName)) {
			// only need the first enable, ignore the others.
			isRecordEnable = false;
		}
		
		if (SCHEDULE.equals(qName)){
			isScheduleEnable = true;
		} 
		
		if ("profileName".equals(qName)) {
			// only need the first enable, ignore the others.
			isScheduleEnable = false;
		}
		
		mCurElement = qName;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		mCurElement = null;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {

		String str = new String(ch, start, length);
		
		// Only text that is exactly "1" or "0" changes a switch; any other text leaves it as it
		// was but still clears the flag.
		if (ENABLED.equals(mCurElement)) {
				
			if (isRecordEnable) {
				if("1".equals(str)){
					mRecord.setSDRecordEnabled(true);
				}else if("0".equals(str)){
					mRecord.setSDRecordEnabled(false);
				}
				isRecordEnable = false;
			}
			
			// If both flags are set when an enable arrives, the same value goes to both switches.
			if (isScheduleEnable) {
				if("1".equals(str)){
					mRecord.setScheduleEnable(true);
				}else if("0".equals(str)){
					mRecord.setScheduleEnable(false);
				}
				isScheduleEnable = false;
			}

		} 
		else if (item01.equals(mCurElement) || item02.equals(mCurElement)
				|| item03.equals(mCurElement) || item04.equals(mCurElement)
				|| item05.equals(mCurElement) || item06.equals(mCurElement)
				|| item07.equals(mCurElement)) {
			// Every item writes the same fields, so the last item with text decides the stored
			// schedule.
			parseScheduleTime(str);
		}  else if (BYMOTION.equals(mCurElement)) {
			mRecord.setByMotion(str);
		} else if (BYSOUND.equals(mCurElement)) {
			mRecord.setBySound(str);
		} else if (CONTINUOUS.equals(mCurElement)) {
			mRecord.setContinuous(str);
		} 
	}

	/**
	 * parse a comma separated schedule item: day,startHour,startMin,?,endHour,endMin
	 */
	private void parseScheduleTime(String string) {
		if(!TextUtils.isEmpty(string)){
			try {
				// "1,8,30,0,17,45" gives day "1", start 8:30 and end 17:45. With fewer than six
				// fields the index error is caught and printed, and fields already set stay; five
				// fields set start hour, end hour and start minute only.
				String[] values = string.split(",");
				mRecord.setStartHour(values[1]);
				mRecord.setEndHour(values[4]);
				mRecord.setStartMin(values[2]);
				mRecord.setEndMin(values[5]);
				mRecord.setDay(values[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
