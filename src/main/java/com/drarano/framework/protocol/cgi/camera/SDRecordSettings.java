/*
 * Holds one SD-card recording configuration and turns it into query strings for the camera.
 * Trigger flags are kept as strings, the schedule and record switches as booleans, the daily
 * window as hour and minute strings, and the repeat days as a seven-slot mask. toGetStringCGI
 * sends only the trigger and switch pairs. toGetCgiString also sends one numbered item per
 * selected day plus an itemSize count. copy and equals let callers take a snapshot of edited
 * settings and compare it with the current ones.
 */
package com.drarano.framework.protocol.cgi.camera;

import android.annotation.SuppressLint;

import java.util.Arrays;

public class SDRecordSettings {
    /**
     * Key of the final pair in both serializers, so every produced string ends with it.
     */
    private final static String RECORDENABLE = "recordEnable";

    private boolean mSDRecordEnabled = false;
    /**
     * The default window covers the whole day, 00:00 to 23:59. toGetCgiString joins hour and
     * minute text before parsing, so two-digit strings are expected: "09" and "30" become 930.
     */
    private String mStartHour = "00";
    private String mStartMin = "00";
    private String mEndHour = "23";
    private String mEndMin = "59";
    /**
     * One slot per day index 0 to 6; a value of 1 marks the day as selected. setDay only ever sets
     * slots to 1, so marks build up until setDays replaces the array.
     */
    private byte[] mRepeatDays = new byte[7];

    /**
     * A null trigger flag leaves its pair out of both serializers.
     */
    private String mByMotion = "0";
    private String mBySound = "0";

    private String mContinuous = "0";
    private boolean mScheduleEnable = false;

    public String getByMotion() {
        return mByMotion;
    }

    public void setByMotion(String enable) {
        mByMotion = enable;
    }

    public String getBySound() {
        return mBySound;
    }

    public void setBySound(String enable) {
        mBySound = enable;
    }

    public String getContinuous() {
        return mContinuous;
    }

    public void setContinuous(String enable) {
        mContinuous = enable;
    }

    public boolean getScheduleEnable() {
        return mScheduleEnable;
    }

    public void setScheduleEnable(boolean enable) {
        mScheduleEnable = enable;
    }

    public void setSDRecordEnabled(boolean enable) {
        mSDRecordEnabled = enable;
    }

    public boolean isSDRecordEnabled() {
        return mSDRecordEnabled;
    }

    /**
     * Stores the given array reference as is, so later changes to it through the caller's
     * reference show here. Its length sets how many days toGetCgiString scans.
     */
    public void setDays(byte[] days) {
        mRepeatDays = days;
    }

    /**
     * "0" to "6" marks that day. Any other string, including null, changes nothing. Calls add up:
     * setDay("1") then setDay("3") leaves slots 1 and 3 marked.
     */
    public void setDay(String str) {
        if("0".equals(str)) { mRepeatDays[0] = 1; }
        else if("1".equals(str)) { mRepeatDays[1] = 1; }
        else if("2".equals(str)) { mRepeatDays[2] = 1; }
        else if("3".equals(str)) { mRepeatDays[3] = 1; }
        else if("4".equals(str)) { mRepeatDays[4] = 1; }
        else if("5".equals(str)) { mRepeatDays[5] = 1; }
        else if("6".equals(str)) { mRepeatDays[6] = 1; }
    }

    /**
     * With the defaults this gives "byMotion=0&bySound=0&continuous=0&schedule=0&recordEnable=0".
     * Any exception replaces the whole result with an empty string.
     */
    public String toGetStringCGI() {
        StringBuffer buf = new StringBuffer();
        try {
            if(mByMotion != null)
            {
                buf.append("byMotion");
                buf.append("=");
                buf.append(mByMotion);
                buf.append("&");
            }
            if(mBySound != null)
            {
                buf.append("bySound");
                buf.append("=");
                buf.append(mBySound);
                buf.append("&");
            }
            buf.append("continuous");
            buf.append("=");
            buf.append(mContinuous);
            buf.append("&");
            buf.append("schedule");
            buf.append("=");
            buf.append(mScheduleEnable ? "1" : "0");
            buf.append("&");
            buf.append(RECORDENABLE);
            buf.append("=");
            buf.append(mSDRecordEnabled ? "1" : "0");
        } catch (Exception e)
        {
            buf= new StringBuffer();
        }
        return buf.toString();
    }

    /**
     * Emits the same leading pairs as toGetStringCGI, then the schedule items. recordEnable is
     * appended after the try block, so it is still sent when the rest is discarded.
     */
    public String toGetCgiString() {
        StringBuffer buf = new StringBuffer();
        try
        {
            if(mByMotion != null)
            {
                buf.append("byMotion");
                buf.append("=");
                buf.append(mByMotion);
                buf.append("&");
            }
            if(mBySound != null)
            {
                buf.append("bySound");
                buf.append("=");
                buf.append(mBySound);
                buf.append("&");
            }
            String mSendByMotion ="";
            String mSendBySound ="";
            if(mByMotion != null && mByMotion.equals("0") && mBySound != null && mBySound.equals("0")) {
            }
            if(mByMotion != null && mByMotion.equals("0")) {
                mSendBySound = mBySound;
            }
            if(mBySound != null && mBySound.equals("0")) {
                mSendByMotion = mByMotion;
            }

            buf.append("continuous");
            buf.append("=");
            buf.append(mContinuous);
            buf.append("&");
            buf.append("schedule");
            buf.append("=");
            buf.append(mScheduleEnable ? "1" : "0");
            buf.append("&");

            int itemCnt = 0;
            // Joining hour and minute text gives an HHMM number that can be compared: "22"+"00" is
            // 2200 and "06"+"00" is 600. Non-digit text makes parseInt throw. The catch then
            // empties the buffer, and the result becomes only "recordEnable=0" or
            // "recordEnable=1".
            int startTimePoint = Integer.parseInt(mStartHour+mStartMin);
            int endTimePoint = Integer.parseInt(mEndHour+mEndMin);

            // Item numbers count selected days from 1, and the label is built as "item0" plus that
            // count, so the third selected day is "item03".
            for(int i=0; i<mRepeatDays.length; i++) {
                if(mRepeatDays[i] == 1) {
                    itemCnt++;
                    buf.append("item0" + itemCnt + "=" + i + "," + mStartHour + "," + mStartMin );
                    // A start equal to the end also counts as wrapping, because the test is >=.
                    // Example: day 2 with 22:00-06:00 gives "item01=2,22,00,3,06,00&", and day 6
                    // wraps to day 0.
                    if(startTimePoint >= endTimePoint) {
                        // the period crosses midnight, so it ends on the next day
                        int end = (i+1)%7;
                        buf.append( "," + end + "," + mEndHour + "," + mEndMin );
                    } else {
                        buf.append( "," + i + "," + mEndHour + "," + mEndMin );
                    }
                    buf.append("&");
                }
            }
            // itemSize equals the number of days marked 1, and is 0 when none are selected.
            buf.append("itemSize=" + itemCnt);
            buf.append("&");
        }catch (Exception e){
            buf= new StringBuffer();
        }

        return buf.append(RECORDENABLE).append("=").append(mSDRecordEnabled ? "1" : "0").toString();
    }

    /**
     * Returns the internal array, so writes through it change this object.
     */
    public byte[] getDay() {
        return mRepeatDays;
    }

    public void setStartHour(String hour) {
        mStartHour = hour;
    }

    public String getStartHour() {
        return mStartHour;
    }

    public void setEndHour(String hour) {
        mEndHour = hour;
    }

    public String getEndHour() {
        return mEndHour;
    }

    public void setStartMin(String min) {
        mStartMin = min;
    }

    public String getStartMin() {
        return mStartMin;
    }

    public void setEndMin(String min) {
        mEndMin = min;
    }

    public String getEndMin() {
        return mEndMin;
    }

    /**
     * Built from the stored strings without formatting, so the defaults give "00:00-23:59".
     */
    public String toTimeString() {
        return mStartHour + ":" + mStartMin + "-" + mEndHour + ":" + mEndMin;
    }

    @SuppressLint("NewApi")
    public SDRecordSettings copy() {
        SDRecordSettings item = new SDRecordSettings();
        item.setSDRecordEnabled(mSDRecordEnabled);
        item.setByMotion(mByMotion);
        item.setBySound(mBySound);
        item.setContinuous(mContinuous);
        item.setScheduleEnable(mScheduleEnable);
        item.setDays(Arrays.copyOf(mRepeatDays, mRepeatDays.length));
        item.setStartHour(mStartHour);
        item.setEndHour(mEndHour);
        item.setStartMin(mStartMin);
        item.setEndMin(mEndMin);
        return item;
    }

    /**
     * Determine whether both objects have same settings.
     * @param obj to compare to.
     * @return if obj has same settings as this object, then return true. Otherwise return false.
     */
    @Override
    public boolean equals(Object obj) {
        SDRecordSettings item = (SDRecordSettings) obj;
        if(mSDRecordEnabled != item.isSDRecordEnabled())
            return false;
        // Arrays.equals compares the masks element by element, so two separately built arrays with
        // the same marks are equal.
        if(!Arrays.equals(mRepeatDays, item.getDay()))
            return false;
        if(! mStartHour.equals(item.getStartHour()))
            return false;
        if(! mEndHour.equals(item.getEndHour()))
            return false;
        if(! mStartMin.equals(item.getStartMin()))
            return false;
        if(! mEndMin.equals(item.getEndMin()))
            return false;
        if(! mByMotion.equals(item.getByMotion()))
            return false;
        if(! mBySound.equals(item.getBySound()))
            return false;
        if(! mContinuous.equals(item.getContinuous()))
            return false;
        if(mScheduleEnable != item.getScheduleEnable())
            return false;
        return true;
    }
}
