/*
 * Static helpers for an Android client. They cover hashing and hex output, URL and escape-sequence
 * text conversion, choosing a regional API host from a country code, bitmap masking, ListView
 * height fitting, Wi-Fi profiles and connecting, and small parsing and conversion jobs. Most
 * methods stand alone and hold no shared state. getApiSiteFromCountryCode is the main shared path:
 * getLocationCountryCode feeds it a geocoded code, and it falls back on its own to the telephony
 * code from getCountryCode. getHashWifiKey builds on getColonMac, and getDate builds on
 * getCurrentTimeStamp.
 */
package com.drarano.framework.protocol.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

    /**
     * Constants are grouped the same way as the cases in getApiSiteFromCountryCode, so adding a
     * constant here without a matching case sends that code to the default branch. Both UK and GB
     * are present, so either spelling resolves.
     */
    public enum CountryCode {
        CN, MN,
        // Tw
        TW, HK, MO, JP, KP, KR,
        // Sg
        ZA, AS, AU, CK, CX, FJ, HM, KI, MH, NF, NU, NZ, PG, SB, TK, TO, TV, VU, WS, BD, BT, IN, LK, NR, AE, AF, AO, AQ, BF, BH, BI, BJ, BN, BW, CD, CF, CG, CI, CM, CV, CY, DJ, DZ, EG, EH, ER, ET, GA, GG, GH, GM, GN, GQ, GW, IQ, IR, JE, JO, KE, KM, KW, LB, LR, LS, LY, MA, MC, MG, ML, MR, MU, MV, MW, MZ, NA, NE, NG, NP, OM, PK, PS, QA, RE, RW, SA, SC, SD, SL, SN, SO, ST, SY, SZ, TD, TG, TJ, TM, TN, TZ, UG, YE, ZM, ZW, FM, ID, KH, LA, MM, MY, PH, PW, SG, TH, TL, VN,
        // Eu
        AD, AL, AM, AN, AT, AX, AZ, BA, BE, BG, BM, BY, CH, CZ, DE, DK, EE, ES, FI, FO, FR, GE, GI, GL, GR, HR, HU, IE, IM, IO, IS, IT, LI, LU, LV, MD, ME, MK, MT, NC, NL, NO, PF, PL, PM, PT, RO, RS, SE, SH, SI, SJ, SK, SM, TF, UK, VA, VG, WF, YT, IL, KG, KZ, LT, RU, TR, UA, UZ, GB,
        // Us
        BR, AG, AI, AR, AW, BB, BO, BS, BV, BZ, CC, CL, CO, CR, CU, DM, DO, EC, FK, GD, GF, GP, GS, GT, GY, HN, HT, JM, KN, KY, LC, MF, MP, MQ, MS, MX, NI, PA, PE, PR, PY, SR, SV, TC, TT, UY, VC, VE, VI, CA, GU, UM, US
    }

    /**
     * Returns the HMAC-MD5 of data as lowercase hex through getHexStr, for example 32 hex
     * characters for the 16-byte MAC. Any failure is caught and leaves the empty string as the
     * result.
     */
    public static String getHmacMD5Code(String data, String key) {

        String returnValue = "";
        try {
            System.out.println("-->" + data);
            byte[] byteKey = new byte[32];
            // A null or empty key keeps the preallocated 32-byte array as the key. A non-empty key
            // uses the platform default charset, while the data below is encoded as ISO-8859-1.
            if (key != null && key.length() > 0)
                byteKey = key.getBytes();
            Mac mac = Mac.getInstance("HmacMD5");
            SecretKeySpec secretKey = new SecretKeySpec(byteKey, 0, byteKey.length, "HmacMD5");
            mac.init(secretKey);
            byte[] macBytes = mac.doFinal(data.getBytes("ISO-8859-1"));

            returnValue = getHexStr(macBytes);
            System.out.println("-->" + returnValue);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnValue;
    }

    /**
     * Returns the MD5 of the UTF-8 bytes of s as exactly 32 lowercase hex characters.
     */
    public static final String MD5(final String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            System.out.println("Exception while encrypting to md5");
            e.printStackTrace();
            digest = null;
        }
        digest.update(s.getBytes(Charset.forName("UTF-8")));
        // Signum 1 makes BigInteger read the digest as non-negative, but toString(16) drops
        // leading zeros. A digest starting with byte 0x0A gives only 31 characters, and the loop
        // then restores the missing zero.
        String md5 = new BigInteger(1, digest.digest()).toString(16);
        while (md5.length() < 32) {
            md5 = "0" + md5;
        }
        return md5;
    }

    /**
     * Same digest as MD5 but returned as the raw 16 bytes, without hex formatting.
     */
    public static final byte[] byteMD5(final String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            System.out.println("Exception while encrypting to md5");
            e.printStackTrace();
            digest = null;
        }
        digest.update(s.getBytes(Charset.forName("UTF-8")));
        return digest.digest();
    }

    /**
     * Each byte is masked to 0..255 and written as two lowercase hex digits. For example, byte -1
     * becomes ff and byte 10 becomes 0a, so the output length is always twice the input length.
     */
    public static String getHexStr(byte[] macBytes) {
        // 将 byte数组 用 16进制 封装在string里面
        StringBuffer strBuffer = new StringBuffer();
        for (int i = 0; i < macBytes.length; i++) {
            int value = macBytes[i] & 0xff;
            if (value < 16) {
                strBuffer.append('0');
            }
            strBuffer.append(Integer.toHexString(value));
        }

        return strBuffer.toString();
    }

    public static String URLEncode(String text) {
        String reString = "";
        if (text != null) {
            try {
                reString = URLEncoder.encode(text, "UTF-8");
            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();
            }
        }
        return reString;
    }

    public static String StringToUnicode(String s) {

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < s.length(); i++) {

            sb.append("\\u");

            sb.append(Integer.toHexString(s.charAt(i)));

        }

        return sb.toString();

    }

    /**
     * Decodes only escapes with exactly four hex digits. For each match it replaces every
     * occurrence of that escape in the working string. The matcher keeps scanning the original
     * input, so the replacements do not shift its positions.
     */
    public static String UnicodeToString(String s) {
        String out = s;
        Pattern pattern = Pattern.compile("(\\\\u(\\p{XDigit}{4}))");
        Matcher matcher = pattern.matcher(out);
        char ch;
        while (matcher.find()) {
            ch = (char) Integer.parseInt(matcher.group(2), 16);
            out = out.replace(matcher.group(1), ch + "");
        }
        return out;
    }

    /**
     * Whole seconds since the epoch as a decimal string, truncated by integer division. For
     * example, 1700000000999 ms becomes "1700000000".
     */
    public static String getCurrentTimeStamp() {
        return String.valueOf(System.currentTimeMillis() / (1000));
    }

    /**
     * True when either the GPS or the network location provider is enabled, so a device with only
     * network location still counts.
     */
    public static boolean isGpsProviderEnabled(Context context) {
        LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return (mLocationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) || mLocationManager
                .isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Resolves the device's country from its last known position by reverse geocoding. It returns
     * the empty string when no position is known or the geocoder throws an IOException.
     */
    public static String getLocationCountryCode(Context context) {
        String reString = "";

        LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsLocation = mLocationManager
                .isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        boolean networkLocation = mLocationManager
                .isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);

        // GPS is preferred when enabled. Otherwise the network provider is used whether or not it
        // is enabled.
        String provider = gpsLocation ? android.location.LocationManager.GPS_PROVIDER
                : android.location.LocationManager.NETWORK_PROVIDER;

        Criteria c = new Criteria();

        // last known location; falls back to the network provider when GPS has none
        Location location = mLocationManager.getLastKnownLocation(provider);
        // The second lookup runs only when GPS was the chosen provider. A null result from the
        // network provider stays null and skips geocoding.
        if (location == null)
            if (provider.equals(android.location.LocationManager.GPS_PROVIDER)) {
                Criteria c2 = new Criteria();

                location = mLocationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
            }
        if (location != null) {
            // 取得經緯度

            Double longitude = location.getLongitude();
            Double latitude = location.getLatitude();

            Geocoder gc = new Geocoder(context, Locale.getDefault());
            try {
                // Asks for at most one address. The loop keeps the last address's country code,
                // and an empty list leaves countryCode as the empty string.
                List<android.location.Address> locationList = gc.getFromLocation(
                        latitude.doubleValue(), longitude.doubleValue(), 1);
                String countryCode = "";
                for (Address address : locationList) {
                    address.getCountryName();
                    countryCode = address.getCountryCode();
                    address.getAddressLine(0);
                }

                // The site returned here is not kept; only the country code is returned.
                getApiSiteFromCountryCode(context, countryCode);

                Log.i("tag", "gps getCountryCode=" + countryCode);
                reString = countryCode;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return reString;
    }

    /**
     * Country ISO code of the registered mobile network, as reported by TelephonyManager. It is
     * typically lowercase and can be empty when there is no network.
     */
    public static String getCountryCode(Context context) {
        String countryCode = "";

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCodeValue = tm.getNetworkCountryIso();

        countryCode = countryCodeValue;

        return countryCode;
    }

    /**
     * Maps a two-letter country code to one of five regional API hosts. The input is
     * case-insensitive, so "de" becomes DE and resolves to the Europe host.
     */
    public static String getApiSiteFromCountryCode(Context context, String countryCode) {
        String apiSite = "";

        // A null or empty argument is replaced by the telephony network country from
        // getCountryCode.
        if (countryCode != null && !countryCode.equals(""))
            countryCode = countryCode.toUpperCase();
        else
            countryCode = getCountryCode(context).toUpperCase();
        CountryCode code;
        try {
            // valueOf throws for any string that is not a constant name, such as an empty code or
            // an unlisted region. The catch sends those to the US host.
            code = CountryCode.valueOf(countryCode);
        } catch (IllegalArgumentException e) {
            // unknown or empty code uses the default site
            return "usapi.cloudsite.example";
        }
        // Every enum constant appears in a case, so the default branch matches nothing until a
        // constant is added without a case.
        switch (code) {
            case CN:
            case MN:
                apiSite = "cnapi.cloudsite.example";
                break;
            case TW:
            case HK:
            case MO:
            case JP:
            case KP:
            case KR:
                apiSite = "twapi.cloudsite.example";
                break;
            case ZA:
            case AS:
            case AU:
            case CK:
            case CX:
            case FJ:
            case HM:
            case KI:
            case MH:
            case NF:
            case NU:
            case NZ:
            case PG:
            case SB:
            case TK:
            case TO:
            case TV:
            case VU:
            case WS:
            case BD:
            case BT:
            case IN:
            case LK:
            case NR:
            case AE:
            case AF:
            case AO:
            case AQ:
            case BF:
            case BH:
            case BI:
            case BJ:
            case BN:
            case BW:
            case CD:
            case CF:
            case CG:
            case CI:
            case CM:
            case CV:
            case CY:
            case DJ:
            case DZ:
            case EG:
            case EH:
            case ER:
            case ET:
            case GA:
            case GG:
            case GH:
            case GM:
            case GN:
            case GQ:
            case GW:
            case IQ:
            case IR:
            case JE:
            case JO:
            case KE:
            case KM:
            case KW:
            case LB:
            case LR:
            case LS:
            case LY:
            case MA:
            case MC:
            case MG:
            case ML:
            case MR:
            case MU:
            case MV:
            case MW:
            case MZ:
            case NA:
            case NE:
            case NG:
            case NP:
            case OM:
            case PK:
            case PS:
            case QA:
            case RE:
            case RW:
            case SA:
            case SC:
            case SD:
            case SL:
            case SN:
            case SO:
            case ST:
            case SY:
            case SZ:
            case TD:
            case TG:
            case TJ:
            case TM:
            case TN:
            case TZ:
            case UG:
            case YE:
            case ZM:
            case ZW:
            case FM:
            case ID:
            case KH:
            case LA:
            case MM:
            case MY:
            case PH:
            case PW:
            case SG:
            case TH:
            case TL:
            case VN:

                apiSite = "sgapi.cloudsite.example";
                break;
            case AD:
            case AL:
            case AM:
            case AN:
            case AT:
            case AX:
            case AZ:
            case BA:
            case BE:
            case BG:
            case BM:
            case BY:
            case CH:
            case CZ:
            case DE:
            case DK:
            case EE:
            case ES:
            case FI:
            case FO:
            case FR:
            case GE:
            case GI:
            case GL:
            case GR:
            case HR:
            case HU:
            case IE:
            case IM:
            case IO:
            case IS:
            case IT:
            case LI:
            case LU:
            case LV:
            case MD:
            case ME:
            case MK:
            case MT:
            case NC:
            case NL:
            case NO:
            case PF:
            case PL:
            case PM:
            case PT:
            case RO:
            case RS:
            case SE:
            case SH:
            case SI:
            case SJ:
            case SK:
            case SM:
            case TF:
            case UK:
            case VA:
            case VG:
            case WF:
            case YT:
            case IL:
            case KG:
            case KZ:
            case LT:
            case RU:
            case TR:
            case UA:
            case UZ:
            case GB:

                apiSite = "euapi.cloudsite.example";
                break;
            case BR:
            case AG:
            case AI:
            case AR:
            case AW:
            case BB:
            case BO:
            case BS:
            case BV:
            case BZ:
            case CC:
            case CL:
            case CO:
            case CR:
            case CU:
            case DM:
            case DO:
            case EC:
            case FK:
            case GD:
            case GF:
            case GP:
            case GS:
            case GT:
            case GY:
            case HN:
            case HT:
            case JM:
            case KN:
            case KY:
            case LC:
            case MF:
            case MP:
            case MQ:
            case MS:
            case MX:
            case NI:
            case PA:
            case PE:
            case PR:
            case PY:
            case SR:
            case SV:
            case TC:
            case TT:
            case UY:
            case VC:
            case VE:
            case VI:
            case CA:
            case GU:
            case UM:
            case US:

                apiSite = "usapi.cloudsite.example";
                break;

            default:
                apiSite = "usapi.cloudsite.example";
                break;
        }
        return apiSite;
    }

    /**
     * Language of the JVM default locale, such as "en". The context argument is not used.
     */
    public static String getLanguageCode(Context context) {
        String languageCode = "";

        Locale locale = Locale.getDefault();

        languageCode = locale.getLanguage();

        return languageCode;
    }

    /**
     * Cuts the mask's shape out of source. DST_OUT clears destination pixels wherever the mask is
     * opaque and keeps them where it is transparent. The result is always mask-sized and ARGB_8888
     * so the cut-out stays transparent.
     */
    public static Bitmap maskImage(Bitmap source, Bitmap mask) { // 摭罩图片
        int maskWidth = mask.getWidth();
        int maskHeight = mask.getHeight();
        int bitmapWidth = source.getWidth();
        int bitmapHeight = source.getHeight();
        // Scaling happens only when both width and height differ. A source that matches the mask
        // in just one dimension is drawn unscaled from the top-left corner.
        if (bitmapWidth != maskWidth && bitmapHeight != maskHeight) {
            Matrix matrix = new Matrix();
            // Scale factors map the source onto the mask size. A 200x100 source with a 100x50 mask
            // gives 0.5 on each axis.
            float scaleWidht = ((float) maskWidth / bitmapWidth);

            float scaleHeight = ((float) maskHeight / bitmapHeight);
            matrix.postScale(scaleWidht, scaleHeight);
            source = Bitmap.createBitmap(source, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
        }
        Bitmap bitmap = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // dst_out圖形混合模式
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        c.drawBitmap(source, 0, 0, null);
        c.drawBitmap(mask, 0, 0, paint);
        paint.setXfermode(null);
        return bitmap;
    }

    /**
     * Draws mask on top of source with normal SRC_OVER blending into a mask-sized bitmap. RGB_565
     * has no alpha channel, so transparent areas of the result become opaque.
     */
    public static Bitmap combineImage(Bitmap source, Bitmap mask) {
        Bitmap newSource = null;
        int maskWidth = mask.getWidth();
        int maskHeight = mask.getHeight();
        int bitmapWidth = source.getWidth();
        int bitmapHeight = source.getHeight();
        // Uses the same both-dimensions-differ rule as maskImage, but keeps the caller's bitmap
        // untouched by writing the scaled copy to newSource.
        if (bitmapWidth != maskWidth && bitmapHeight != maskHeight) {
            Matrix matrix = new Matrix();
            float scaleWidht = ((float) maskWidth / bitmapWidth);

            float scaleHeight = ((float) maskHeight / bitmapHeight);
            matrix.postScale(scaleWidht, scaleHeight);
            newSource = Bitmap.createBitmap(source, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
        } else {
            newSource = source;
        }
        Bitmap bitmap = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(),
                Bitmap.Config.RGB_565);

        Canvas c = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        c.drawBitmap(newSource, 0, 0, null);
        c.drawBitmap(mask, 0, 0, paint);
        paint.setXfermode(null);

        return bitmap;
    }

    /**
     * Sets the list's layout height to the sum of all item heights plus the dividers between
     * items. This lets a ListView inside a scrolling parent show every row without scrolling
     * itself.
     */
    public static void reNewListViewSize(ListView myListView) {
        ListAdapter myListAdapter = myListView.getAdapter();
        if (myListAdapter == null) {
            return;
        }
        // get listview height
        int totalHeight = 0;
        for (int i = 0; i < myListAdapter.getCount(); i++) {
            View listItem = myListAdapter.getView(i, null, myListView);
            // measure(0, 0) passes UNSPECIFIED for both dimensions, so rows are measured at their
            // natural width. Text that would wrap at the real width counts as a single line.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        // Change Height of ListView
        ViewGroup.LayoutParams params = myListView.getLayoutParams();
        // Dividers sit only between rows. Four rows with a 2 px divider add 3 * 2 = 6 px.
        params.height = totalHeight + (myListView.getDividerHeight() * (myListAdapter.getCount() - 1));
        myListView.setLayoutParams(params);
    }

    /**
     * Like the other overload, but measures each row at an exact width of screen width minus
     * padding, so wrapped text is counted at that width. The adapter must be non-null here.
     */
    public static void reNewListViewSize(ListView listView, int padding) {
        int totalHeight = 0;
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        ListAdapter adapter = listView.getAdapter();
        int listViewWidth = listView.getMeasuredWidth();
        // The measured width read just above is replaced. Only the screen width minus padding is
        // used, for example 1080 - 32 = 1048 px.
        listViewWidth = screenWidth-padding;
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(MeasureSpec.makeMeasureSpec(listViewWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Profile for an open network with no key management. The SSID is wrapped in double quotes, as
     * WifiConfiguration expects for a plain-text SSID.
     */
    public static WifiConfiguration getOpenWifiConfiguration(String SSID) {
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = "\"" + SSID + "\"";
        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        return configuration;
    }

    /**
     * Chooses key quoting and cipher from the password length alone. Length 5 gives a quoted key
     * with WEP40. Length 13 gives a quoted key with WEP104. Length 10 gives an unquoted hex key
     * with WEP40. Any other length, such as 26, gives an unquoted key with WEP104.
     */
    public static WifiConfiguration getWepWifiConfiguration(String SSID, String password) {
        WifiConfiguration configuration = new WifiConfiguration();
        boolean ishex = false;
        boolean b64key = false;

        if (password.length() == 5 || password.length() == 13)
            b64key = true;
        if (password.length() == 5 || password.length() == 10)
            ishex = true;

        configuration.SSID = "\"" + SSID + "\"";
        // Quoted keys are read as ASCII text, and unquoted keys as hex digits. This follows the
        // WifiConfiguration key rules.
        if (b64key)
            configuration.wepKeys[0] = "\"" + password + "\"";
        else
            configuration.wepKeys[0] = password;

        configuration.wepTxKeyIndex = 0;
        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        if (ishex)
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        else
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        return configuration;
    }

    /**
     * WPA-PSK profile. Quoting the key marks it as a passphrase rather than a raw 64-hex PSK, and
     * key management is left at the object's default.
     */
    public static WifiConfiguration getWpapskWifiConfiguration(String SSID, String password) {
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = "\"" + SSID + "\"";
        configuration.preSharedKey = "\"" + password + "\"";
        return configuration;
    }

    /**
     * Returns false as soon as disconnect or enableNetwork fails. Otherwise it returns the result
     * of reconnect.
     */
    public static boolean connectWiFi(WifiManager wifiManager, WifiConfiguration configuration) {
        int id = -1;
        if (!wifiManager.disconnect())
            return false;
        List<WifiConfiguration> wifiList = wifiManager.getConfiguredNetworks();
        // Matching compares the quoted SSID built by the profile helpers with the stored one.
        // Copying networkId lets updateNetwork overwrite the existing entry instead of creating a
        // duplicate.
        for (int idx = 0; idx < wifiList.size(); idx++) {
            WifiConfiguration currConfig = wifiList.get(idx);
            if (configuration.SSID.equals(currConfig.SSID)) {
                id = currConfig.networkId;
                configuration.networkId = currConfig.networkId;
                break;
            }
        }
        if (id != -1) {
            wifiManager.updateNetwork(configuration);
        } else {
            // addNetwork returns -1 on failure, and enableNetwork then fails with that id.
            id = wifiManager.addNetwork(configuration);
        }
        // Passing true disables all other saved networks so the device joins this one.
        if (!wifiManager.enableNetwork(id, true))
            return false;
        return wifiManager.reconnect();
    }

    /**
     * Counts as connected only when both the network id and the link speed differ from -1, the
     * values WifiInfo reports with no association.
     */
    public static boolean isAnyWiFiConnect(WifiManager wifiManager) {
        WifiInfo info;
        boolean isAnyWiFiConnect = false;
        info = wifiManager.getConnectionInfo();
        int networkid = info.getNetworkId();
        int linkSpeed = info.getLinkSpeed();
        if (info != null && networkid != -1 && linkSpeed != -1)
            isAnyWiFiConnect = true;
        return isAnyWiFiConnect;
    }

    /**
     * Asks the media scanner to index the file so it shows up in galleries and media providers.
     * Failures are printed and otherwise ignored.
     */
    public static void mediaScan(String filePath, Context context) {
        try {
            Intent mediaScanIntent = new Intent();
            mediaScanIntent.setAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.addCategory(Intent.CATEGORY_DEFAULT);
            mediaScanIntent.setData(Uri.fromFile(new File(filePath)));
            mediaScanIntent.putExtra("path", filePath);
            context.sendBroadcast(mediaScanIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the whole asset one byte at a time. toString decodes the bytes with the platform
     * default charset.
     */
    public static String getStringFromAsset(String filePath, Context context) throws IOException { // 讀取asset資料夾文字檔
        InputStream is = context.getAssets().open(filePath);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
        int i = -1;
        while ((i = is.read()) != -1) {
            byteArrayOutputStream.write(i);
        }
        String reString = byteArrayOutputStream.toString();
        is.close();
        return reString;
    }

    /**
     * Normalises a MAC to colon-separated pairs. Both "AABBCCDDEEFF" and "AA:BB:CC:DD:EE:FF"
     * become "AA:BB:CC:DD:EE:FF".
     */
    public static String getColonMac(String macAddress) {
        macAddress = macAddress.replace(":", "");
        String outputMac = macAddress.substring(0, 2);
        // Each step takes two characters. After the colons are removed the input must have an even
        // length of at least 2, or substring throws.
        for (int i = 2; i < macAddress.length(); i = i + 2) {
            String twoChar = macAddress.substring(i, i + 2);
            outputMac = outputMac + ":" + twoChar;
        }
        return outputMac;
    }

    /**
     * Derives an 8-character key from a MAC. It uppercases and colon-formats the MAC, appends a
     * fixed suffix, hashes the result with SHA-256, shifts every hex digit, and keeps the last 8
     * characters.
     */
    public static String getHashWifiKey(String macAddress) {
        macAddress = macAddress.toUpperCase();
        macAddress = getColonMac(macAddress);
        String appendSN = macAddress + "<WIFI_KEY_SALT>";
        byte[] bytes = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(appendSN.getBytes("UTF-8"));
            bytes = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The 32-byte digest becomes 64 uppercase hex characters, high nibble first.
        final char[] hex = "0123456789ABCDEF".toCharArray();
        byte[] separatedMac = bytes;
        char[] hexChars = new char[separatedMac.length * 2];
        for (int j = 0; j < separatedMac.length; j++) {
            int v = separatedMac[j] & 0xFF;
            hexChars[j * 2] = hex[v >>> 4];
            hexChars[j * 2 + 1] = hex[v & 0x0F];
        }
        // shift every hex digit by 2
        for (int i = 0; i < (separatedMac.length * 2); i++) {
            String s = String.valueOf(hexChars[i]);
            try {
                hexChars[i] = (Integer.toHexString(Integer.parseInt(s) + 2)).charAt(0);
            } catch (Exception e) {
                hexChars[i] += 2;
            }
        }
        String afterSOD = new String(hexChars);
        // After lowercasing, the output can contain 'g' and 'h', so it is not a hex string.
        afterSOD = afterSOD.toLowerCase();
        int afterSODLength = afterSOD.length();
        // Keeps only the tail. For a 64-character string that is characters 56 through 63.
        String outputSOD = afterSOD.substring(afterSODLength - 8);

        return outputSOD;
    }

    /**
     * A timeStamp of 0 means now, built from whole seconds times 1000. Any other value is read as
     * milliseconds, so passing seconds by mistake gives a date in January 1970.
     */
    public static String getDate(long timeStamp) {
        long timestamp = Long.valueOf(getCurrentTimeStamp());

        Calendar c = Calendar.getInstance(Locale.ENGLISH);
        if (timeStamp == 0)
            c.setTimeInMillis(timestamp * 1000L);
        else
            c.setTimeInMillis(timeStamp);
        // The result is always day-month-year with a four-digit year, for example "05-03-2024".
        return DateFormat.format("dd-MM-yyyy", c).toString();
    }

    /**
     * Any parse failure returns default_return, including null input and values outside the int
     * range. StringToInt("12a", -1) gives -1.
     */
    public static int StringToInt(String string, int default_return) {
        int result = default_return;
        try {
            result = Integer.parseInt(string);
        } catch (Exception e) {
            result = default_return;
        }
        return result;
    }

    /**
     * Same fallback rule as StringToInt, applied to long values.
     */
    public static long StringToLong(String string, long default_return) {
        long result = default_return;
        try {
            result = Long.parseLong(string);
        } catch (Exception e) {
            result = default_return;
        }
        return result;
    }

    /**
     * Same fallback rule as StringToInt, applied to float values. Float.parseFloat also accepts
     * forms such as "1e3" and "NaN".
     */
    public static float StringToFloat(String string, float default_return) {
        float result = default_return;
        try {
            result = Float.parseFloat(string);
        } catch (Exception e) {
            result = default_return;
        }
        return result;
    }

    /**
     * Scans the full installed-package list for an exact, case-sensitive name match. The scan does
     * not stop after the first match.
     */
    public static boolean isInsPackage(Context context, String packageName) {

        boolean reBoolean = false;

        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        for (PackageInfo app : packages) {

            if (app.packageName.equals(packageName)) {
                reBoolean = true;
            }
        }

        return reBoolean;
    }

    /**
     * Celsius to Fahrenheit, so 100 becomes 212 and -40 stays -40.
     */
    public static float doCtodoF(float tempC) {
        return tempC * 1.8F + 32.0F;
    }

    /**
     * Inverse of doCtodoF, so 212 becomes 100. Float rounding can leave a small error on round
     * trips.
     */
    public static float doFtodoC(float tempF) {
        return (tempF - 32.0F) / 1.8F;
    }
}
