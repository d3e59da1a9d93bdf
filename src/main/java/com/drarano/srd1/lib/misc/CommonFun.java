/*
 * Static helpers for an Android app that cover string encoding, hashing, symmetric ciphering, hex
 * conversion, file-name parsing, bitmap decoding and downsampling, network-state checks and
 * probing devices over HTTP. Most methods stand alone, but several build on one another: AESDecode
 * reads its input through hex2byte, AESEncode and getHexStr produce hex output, getLocalThumb
 * relies on calculateInSampleSize and fixImgSize, computeSampleSize rounds what
 * computeInitialSampleSize returns, getFileType reads getExtName, and getUTF8FilePath strips the
 * name with getFilePath. getRemoteThumb and getRemoteBitmap both write the same temporary file, so
 * each holds the class lock and the shared mutex while it downloads and decodes. The static
 * wifiManager is reassigned on every isWifiAvailable call, and no other shared state is kept.
 */
package com.drarano.srd1.lib.misc;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.drarano.srd1.lib.net.DLinkDeviceInfo;
import com.drarano.srd1.lib.net.HttpConn;
import com.drarano.srd1.lib.protocol.drws.IDrwsListener;
import com.drarano.srd1.lib.protocol.drws.SimpleConnAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Almost every member is static, and each call passes its own Context or data; the constructor
 * only keeps a Context reference.
 */
public class CommonFun {
	/**
	 * Type tags that getFileType returns for some of the extensions it recognises.
	 */
	public static final String fmtTxt = "txt";
	public static final String fmtDocument = "doc";
	public static final String fmtMovie = "";
	public static final String fmtPhoto = "img";
	public static final String fmtMusic = "";;
	public static final String fmtDirectory = "dir";	
	public static final String fmtPdf = "pdf";
	public static final String fmtExcel = "excel";
	public static final String fmtPpt = "";
	public static final String fmtWord = "word";
	
	/**
	 * Fetched again from the passed Context on every isWifiAvailable call, so any value left over
	 * from an earlier Context is replaced before it is read.
	 */
	private static WifiManager wifiManager;
	/**
	 * Size suffixes that getFileSize indexes by the number of times it divided the value by 1024.
	 */
	static final CharSequence unit[] = {"","","",""};
	public enum CMDTYPE{
		START, STOP
	}
	
	/**
	 * 判断是否是平板电脑
	 * */
	public static boolean isTabletDevice(Context ctx) {
	    // Only an extra-large screen layout can qualify; smaller layouts return false without
	    // touching the display.
	    boolean device_large = ((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	    if (device_large) {
	        // The cast means ctx must be an Activity whenever the screen is extra-large, otherwise
	        // a ClassCastException is thrown.
	        Activity activity=(Activity)ctx;
	        DisplayMetrics metrics = new DisplayMetrics();
	        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    	// The device counts as a tablet only if its density is one of these listed buckets, so
	    	// an extra-large screen at any other density returns false.
	    	if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
	    			|| metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
	    			|| metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
	    			|| metrics.densityDpi==DisplayMetrics.DENSITY_XHIGH) {
	    		return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * 生成标准的UTF-8字符串（有些device在URL字符串中出现包含+的情况需要转义）
	 */
	public static String getUTF8String(String rname) {
		try {
			// Literal '+' and '%' are escaped before the decode step, so the decode cannot turn
			// '+' into a space or treat '%' as the start of an escape. For example, "50%" becomes
			// "50%25", decodes back to "50%" and is encoded again as "50%25".
			String plusCode = URLEncoder.encode("+", "utf-8");
			String percentCode = URLEncoder.encode("%", "utf-8");
			rname = rname.replace("+", plusCode);
        	rname = rname.replace("%", percentCode);
		} catch (UnsupportedEncodingException ee) {
			ee.printStackTrace();			
		}
		try {
			// A space decodes unchanged and is then encoded as '+', so "a b" returns "a+b". If
			// this step fails, the method returns an empty string and the result of the first step
			// is discarded.
			rname = URLEncoder.encode(URLDecoder.decode(rname, "utf-8"), "utf-8");//语言编码转换
		} catch (UnsupportedEncodingException ee) {
			ee.printStackTrace();
			rname = "";
		}
		return rname;
	}

	/**
	 *生成普通字符串
	 */
	public static String getNormalString(String rname) {
		try {
			// The encode followed by the decode normally gives back the input unchanged; the only
			// visible result is an empty string when UTF-8 is unavailable.
			rname = URLDecoder.decode(URLEncoder.encode(rname, "utf-8"), "utf-8");
		} catch (UnsupportedEncodingException ee) {
			ee.printStackTrace();
			rname = "";
		}
		return rname;
	}

	/**
	 *生成md5
	 *@param _str
	 *@return _md5
	 */
	public static String getMD5Code(String _str){
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}

		String md5 = "";

		try {
			// The fixed suffix "become" is appended before hashing, so the result is not the plain
			// digest of _str and callers comparing hashes must use this same method.
			messageDigest.update((_str+"become").getBytes());
			final byte[] resultByte = messageDigest.digest();

			final StringBuffer sb = new StringBuffer();
			for (int i =0; i < resultByte.length; ++i) {
				// Masking with 0xFF turns signed bytes into 0..255, and a leading '0' is added
				// below 0x10, so each byte gives exactly two lowercase hex digits (for example,
				// 0x0A gives "0a").
				final int b = resultByte[i] & 0xFF;
				if (b < 0x10) {
					sb.append('0');
				}
				sb.append(Integer.toHexString(b));
			}
			md5 = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return md5;
	}

	/**
	 * Hmac MD5 加密
	 * @param enString
	 * @param key
	 * @return
	 */
	public static String getHmacMD5Code(String enString, String key) {
		String md5_1 = "";
		try {
			System.out.println("-->" + enString);
			byte[] byteK = new byte[32];
			if (key != null && key.length() > 0) {
				// The key is taken with the platform default charset, while the message below is
				// encoded as ISO-8859-1.
				byteK = key.getBytes();
			}
			Mac mac = Mac.getInstance("HmacMD5");
			SecretKeySpec sk = new SecretKeySpec(byteK, 0, byteK.length, "HmacMD5");
			mac.init(sk);
			byte[] md5 = mac.doFinal(enString.getBytes("ISO-8859-1"));
			// getHexStr makes the tag lowercase hex, two characters per byte, so a 16-byte
			// HMAC-MD5 tag becomes 32 characters. On any exception the method returns the initial
			// empty string.
			md5_1 = getHexStr(md5);
			System.out.println("-->" + md5_1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return md5_1;
	}

	/**
	 * 将hex字符串转换成2进制
	 */
	public static byte[] hex2byte(String _hex) {
		byte[] ret = null;

		if(_hex == null) return ret;
		int len = _hex.length();

		// An odd-length string returns null instead of throwing. A non-hex pair still throws
		// NumberFormatException from parseInt, for example "zz".
		if(len % 2 == 1) return ret;


		ret = new byte[len/2];

		for(int i=0; i!=len / 2; i++){
			// Each pair of characters becomes one byte, so "0AFF" gives {0x0A, (byte)0xFF}.
			ret[i] = (byte) Integer.parseInt(_hex.substring(i*2, i*2+2), 16);
		}
		return ret;
	}

	/**
	 * 将2进制转换成hex字符串
	 */
	public static String byte2hex(byte[] _b) {
		String hs = "";
		String temp = "";

		for(int i=0; i<_b.length; i++) {
			// Bytes below 0x10 get a leading '0' so every byte takes two characters; the whole
			// string is uppercased at the end, for example {0x0A, 0xFF} gives "0AFF".
			temp = (java.lang.Integer.toHexString(_b[i] & 0XFF));
			if(temp.length() == 1) {
				hs = hs + "0" + temp;
			}
			else {
				hs = hs + temp;
			}
		}
		return hs.toUpperCase();
	}

	/**
	 * Reverses AESEncode: the key must be exactly 16 characters, the ciphertext is lowercase or
	 * uppercase hex, and null is returned for a null or wrong-length key or for any failure during
	 * decoding.
	 */
	public static String AESDecode(String _encrypt, String _sKey) throws Exception {
		if(_sKey == null) 
			return null;
		try {
			if(_sKey.length() != 16) 
				return null;
		
		byte[] raw = _sKey.getBytes("ASCII");
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);

		// Odd-length input makes hex2byte return null, and the resulting failure in doFinal is
		// caught below and gives null.
		byte[] encrypted1 = hex2byte(_encrypt);
		
		try {
			byte[] original = cipher.doFinal(encrypted1);
			// The plaintext bytes are turned into a String with the platform default charset,
			// matching how AESEncode turns its input into bytes.
			String originalString = new String(original);
			return originalString;
		} catch (Exception e) {
			System.out.println(e.toString());
			return null;
		}
		
	}catch (Exception ex) {
		System.out.println(ex.toString());
		return null;
	}
	}

	/**
	 * A key that is null or not exactly 16 characters gives null rather than an exception. The 16
	 * ASCII bytes form a 128-bit key, and the ciphertext is returned as lowercase hex that
	 * AESDecode can read back.
	 */
	public static String AESEncode(String _oriData, String _sKey)
			throws Exception {
		if(_sKey == null) 
			return null;
		if(_sKey.length() != 16) 
			return null;
		byte[] raw = _sKey.getBytes("ASCII");
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		byte[] encrypted = cipher.doFinal(_oriData.getBytes());
		return byte2hex(encrypted).toLowerCase();
	}

	public static String HloveyRC4Encode(String name, String key) {
		try {
			// The input is URL-encoded before the transform, so the cipher only ever sees ASCII
			// characters; HloveyRC4Decode reverses these steps in the opposite order.
			name = URLEncoder.encode(name, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return HloveyRC4(name, key);
	}

	public static String HloveyRC4Decode(String name, String key) {
		try {
			// The URL-decode runs first, and the character transform then XORs back to the
			// URL-encoded text, in which '@' still appears as "%40" and is restored by the replace
			// below.
			name = URLDecoder.decode(name, "utf-8");
			name = HloveyRC4(name, key);
			name = name.replace("%40", "@");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return name;
	}

	/**
	 * Builds a 256-entry permutation from the key, then XORs each input char with a value drawn
	 * from that permutation as it keeps swapping entries. Because XOR undoes itself, running the
	 * output through again with the same key returns the input. An empty key throws an
	 * ArithmeticException from the modulo.
	 */
	public static String HloveyRC4(String aInput, String aKey) {
		int[] s = new int[256];
		byte[] k = new byte[256];
		char[] data;
		char[] cipher;
		int temp;
		for (short i = 0; i < 256; i++) {
			s[i] = i;
		}
		for (short i = 0; i < 256; i++) {
			// The key characters are repeated cyclically to fill 256 bytes, so the key "ab" fills
			// k with a, b, a, b, and so on.
			k[i] = (byte) aKey.charAt((i % aKey.length()));
		}
		int j = 0;
		for (short i = 0; i < 255; i++) {
			j = (j + s[i] + k[i]) % 256;
			temp = s[i];
			s[i] = s[j];
			s[j] = temp;
		}
		data = aInput.toCharArray();
		cipher = new char[data.length];
		int x = 0, y = 0;
		// x and y stay within 0..255 through the modulo, and the permutation keeps changing as the
		// loop runs, so equal input chars at different positions encrypt to different output
		// chars.
		for (short i = 0; i < data.length; i++) {
			x = (x + 1) % 256;
			y = (y + s[x]) % 256;
			temp = s[x];
			s[x] = s[y];
			s[y] = temp;
			int t = (s[x] + s[y] % 256) % 256;
			cipher[i] = (char) ((char) s[t] ^ (char) data[i]);
		}
		return new String(cipher);
	}

	/**
	 * Keeps every other character of _key, and which half is kept depends on the digit at index
	 * 19. For example, with "ABCDEFGHIJKLMNOPQRS4" the digit 4 is even, so the characters at odd
	 * indexes give "BDFHJLNPR4".
	 */
	public static String genKey(String _key) {
		String key = "";
		String oddKey = ""; //奇数位
		String evenKey = "";//偶数位

		if(_key == null || _key.isEmpty()) 
			return key;

		// This read happens before the try block, so a non-empty key shorter than 20 characters
		// throws StringIndexOutOfBoundsException to the caller.
		String nb = String.valueOf(_key.charAt(19));
		boolean bOdd = false;

		try {
			// If the character at index 19 is not a digit, Integer.valueOf throws, the exception
			// is caught below and an empty key is returned.
			if(Integer.valueOf(nb) % 2 == 0) 
				bOdd = true;  


			for(int i=0; i<_key.length(); i++) {
				if(i%2 == 0) 
					evenKey += _key.charAt(i);
				else 
					oddKey += _key.charAt(i);
			}

			if(bOdd) {
				key =  oddKey; //奇数生成方法
			}
			else {
				key =  evenKey; //偶数生成方法
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return key;
	}

	public static boolean isHex(String _content) {
		boolean bRet = false;
		try {
			// Only strings that fit in a signed int count: "7FFFFFFF" is true but "80000000"
			// overflows and is false. A leading sign such as "-1A" is accepted, and null or empty
			// input is false.
			Integer.parseInt(_content, 16);
			bRet = true;
		} catch (NumberFormatException nfe) {
			bRet = false;
		}
		return bRet;
	}



	public static boolean isASCII(String _content) {
		boolean bRet = true;
		
		// Null and empty strings both count as ASCII; the loop stops at the first char above 127.
		if(_content == null) return true;
		
		for(int i=0; i<_content.length(); i++) {
			char achar = _content.charAt(i);
			if(achar >= 0 && achar <= 127) {
				bRet = true;
			}
			else {
				bRet = false;
				break;
			}
		}		
		return bRet;
	}

	public static String hex2ASCII(String _hex) {
		StringBuilder sb = new StringBuilder();

		// The string is read two characters at a time, so "4142" gives "AB". An odd length throws
		// StringIndexOutOfBoundsException on the last substring.
		for(int i=0; i<_hex.length(); i+=2) {
			String hex = _hex.substring(i, i+2);
			int ascii = Integer.parseInt(hex, 16);
			sb.append((char)ascii);
		}	
		return sb.toString();
	}

	public static String asciiToHex(String _asciiStr) {
		StringBuilder sb = new StringBuilder();

		for (int i=0; i<_asciiStr.length(); i++) {
			// Digits are not zero-padded, so 'A' gives "41" but a tab gives "9". Output from input
			// holding chars below 0x10 cannot be read back by hex2ASCII.
			sb.append(Integer.toHexString(_asciiStr.charAt(i)));
		} 
		return sb.toString();
	}


	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting also counts as online.
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	public static boolean isWifiAvailable(Context context) {
		boolean rs = false;
		
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		if(!wifiManager.isWifiEnabled()) 
			return false;
		
		WifiInfo wInfo = wifiManager.getConnectionInfo();
		if(wInfo != null) 
			if(wInfo.getIpAddress() != 0) rs = true;
		
		return rs;
	}

	public static boolean isAirplaneModeOn(Context context) {
		boolean bRet = false;
		// The setting defaults to 0 when it is missing, so a missing setting reads as airplane
		// mode off.
		int airM = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
		bRet = airM != 0;
		return bRet;
	}

	/**
	 * Same conversion as byte2hex, but the digits stay lowercase; getHmacMD5Code and other callers
	 * rely on this format.
	 */
	public static String getHexStr(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < b.length; ++i ) {
			final int bi = b[i] & 0xFF;
			if (bi < 0x10) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(bi));
		}
		return sb.toString();		
	}

	public static String getVersionName(Context context, Class clazz) {
		try {
			// The package name is taken from the component built from context and clazz, and the
			// version of that package is returned; null is returned if the package is not
			// installed.
			ComponentName comp = new ComponentName(context, clazz);
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			return pinfo.versionName;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getExtName(String _fileName) {
		String eName = "";
		// Only the text after the last dot is returned, so "a.tar.gz" gives "gz" and a name with
		// no dot gives "".
		int ppos = _fileName.lastIndexOf(".");
		if(ppos >= 0){
			eName = _fileName.substring(ppos + 1);
		}
		return eName;
	}
	
	public static String getFileType(String _fileName) {
		String type = "";
		// An empty name or a name with no extension is treated as a document rather than as
		// unknown.
		if(_fileName.length() <= 0) {
			return fmtDocument;
		}
		String eName = getExtName(_fileName).toLowerCase();
		if(eName.isEmpty()) {
			return fmtDocument;
		}
		
		// The extension is already lowercased, so "JPG" goes through the same branch as "jpg". The
		// switch uses the first letter to narrow the comparisons, and any extension not matched
		// inside its branch returns the empty initial type.
		switch(eName.charAt(0)) {
		case '3':
			if((eName.equals("")) || (eName.equals(""))) {
				type = fmtMovie;			
			}
			break;

		case 'a':
			if(eName.equals("")) {
				type = fmtMusic;
			}
			else if(eName.equals("avi") || eName.equals("") || eName.equals("")) {
				type = fmtMovie;
			}
			break;
			
		case 'b':
			if(eName.equals("bmp")) {
				type = "";
			}
			break;

		case 'c':
			if(eName.equals("")) {
				type = "";
			}
			break;

		case 'd':
			if((eName.equals("doc")) || (eName.equals(""))) {
				type = "";
			}
			break;
			
		case 'f':
			if(eName.equals("")) {
				type = fmtMovie;
			}
			else if(eName.equals("flac")) {
				type = fmtMusic;
			}
			else if(eName.equals("folder")) {
				type = "";
			}
			break;
			
		case 'g':
			if(eName.equals("gif")) {
				type = "";
			}	
			break;
			
		case 'i':
			if(eName.equals("ico")) {
				type = "";
			}
			break;

		case 'j':
			if(eName.equals("jpg") || eName.equals("jpeg")) {
				type = "";
			}
			break;

		case 'm':
			if(eName.equals("") || eName.equals("")
					|| eName.equals("mid") || eName.equals("")) {
				type = fmtMusic;
			}
			else if(eName.equals("") || eName.equals("")
					|| eName.equals("") || eName.equals("mkv")
					|| eName.equals("")) {
				type = fmtMovie;
			}
			break;
			
		case 'o':
			if(eName.equals("ogg")) {
				type = fmtMusic;			
			}
			break;

		case 'p':
			if((eName.equals("")) || (eName.equals("png"))) {
				type = "";
			}
			else if(eName.equals("pdf")) {
				type = "";
			}
			else if((eName.equals("")) || (eName.equals("")) || (eName.equals(""))) {
				type = fmtPpt;
			}
			break;

		case 'r':
			if(eName.equals("")) {
				type = "";
			}
			else if((eName.equals("")) || (eName.equals(""))) {
				type = "";
			}
			break;

		case 't':
			if(eName.equals("")) {
				type = "";
			}
			else if(eName.equals("txt")) {
				type = "";
			}
			break;

		case 'v':
			if(eName.equals("")) {
				type = fmtMovie;
			}
			break;
			
		case 'w':
			if(eName.equals("wav") 
					|| eName.equals("")) {
				type = fmtMusic;			
			}
			else if(eName.equals("")) {
				type = "";
			}
			break;

		case 'x':
			if((eName.equals("")) || (eName.equals(""))) {
				type = "";
			}
			else if(eName.equals("xml")) {
				type = "";
			}
			break;

		default:
			break;	
		}
		return type;
	}
	
	public static String getFileSize(String _strFileSize) {
		String nFileSize = "";
		// The input must be a decimal number string, otherwise Double.valueOf throws
		// NumberFormatException to the caller.
		double inB = Double.valueOf(_strFileSize);
		double nUnit = Double.valueOf(_strFileSize);
		int i=1;
		boolean bFlg = false;
		
		// The loop always divides at least once and counts each further division in i starting
		// from 1. For example, "5242880" becomes 5120 and then 5.0, so i ends at 2.
		do {
			inB = inB/1024;
			if(inB < 1024) {
				bFlg = true;
			}
			else {
				i++;
			}		
		} while(!bFlg);

		try {
			nFileSize = Double.toString(inB);
			int ppos = nFileSize.indexOf(".");
			// The decimal text is cut to at most two digits after the point by truncation, not
			// rounding, so 1.23456 becomes "1.23" while 5.0 stays "5.0".
			if((nFileSize.length() - ppos) >= 3) {
				nFileSize = nFileSize.substring(0, ppos + 3);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
			
		return (nFileSize + unit[i]);
	}

	/**
	 * 生成从0开始的随机数（_nRange位）
	 */
	public static int getRandomNum(int _nRange) {
		Calendar cal = Calendar.getInstance();
		Random rand = new Random();
		// The seed is the current time in milliseconds, so two calls made in the same millisecond
		// return the same number.
		rand.setSeed(cal.getTimeInMillis());
		if(_nRange > 5) 
			_nRange = 10;
		
		// x becomes 10 to the power _nRange, and the result lies in 0..x-1; for example, _nRange 3
		// gives a value from 0 to 999.
		int x = 1;
		for(int i=0; i<_nRange; i++) {
			x = x * 10;
		}
		float f = rand.nextFloat();

		return Integer.valueOf((int)(x * f));
	}

	/***************************************************
	 * 生成随机字符串
	 */
	public static String getRandom(int _nLen) {
		String str = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String uuid = "";			
		Random rand = new Random();

		for(int i=0; i<_nLen; i++){
			// Each character is drawn evenly from the 36 digits and uppercase letters; a zero or
			// negative length returns an empty string.
			uuid += str.charAt(rand.nextInt(str.length()));
		}
		return uuid;
	}

	/**
	 * 获取子目录名称
	 */
	public static String getSubName(String _path, String _slash){
		String serviceLink = _path;
		String slash = _slash;
		// The whole length of the separator is skipped, so ("a::b::c", "::") gives "c"; if the
		// separator is not found, the whole path is returned.
		int count = slash.length();
		int lastSlash = serviceLink.lastIndexOf(slash);

		if(lastSlash >= 0)
			serviceLink = serviceLink.substring(lastSlash + count, serviceLink.length());
		return serviceLink;
	}

	/**
	 * 获取文件名
	 */
	public static String getFileName(String _filePath){
		String fn = _filePath;
		// Text after the last '/' is returned, so "/x/y.txt" gives "y.txt" and a path with no
		// slash is returned whole.
		int ppos = fn.lastIndexOf("/");
		if(ppos >= 0){
			fn = fn.substring(ppos + 1, fn.length());
		}
		return fn;
	}

	/**
	 * 获取标准UTF-8目录
	 */
	public static String getUTF8FilePath(String _path){
		try {
			// The path is decoded first and its last segment is removed, then what remains is
			// encoded again, so "/a b/c.txt" gives "%2Fa%20b". Slashes are encoded as well.
			String encPath = getFilePath(URLDecoder.decode(_path, "utf-8"));
			encPath = URLEncoder.encode(encPath, "utf-8");
			// URLEncoder turns spaces into '+', and the replace turns them into "%20" as used in
			// URL paths.
			_path = encPath.replace("+", "%20");
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}catch(Exception e){
			// If decoding fails, for example on a malformed '%' escape, the same steps run on the
			// raw path instead of the decoded one.
			String ss = getFilePath(_path);
			try {
				ss = URLEncoder.encode(ss, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				ss = _path;
			}
			ss = ss.replace("+", "%20");
			_path = ss;
		}
		return _path;
	}

	/**
	 * 获取目录
	 */
	public static String getFilePath(String _filePath){
		String fn = _filePath;
		// Text before the last '/' is returned, so "/a/b.txt" gives "/a", "/x" gives "" and a path
		// with no slash is returned unchanged.
		int ppos = fn.lastIndexOf("/");
		if(ppos >= 0){
			fn = fn.substring(0, ppos);
		}
		return fn;
	}

	public static Bitmap getBitMap(Context context, int resId){
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores each pixel in 2 bytes instead of 4 and has no alpha channel, so
		// transparent resources lose their transparency.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		// 获取资源图片
		InputStream is = context.getResources().openRawResource(resId);
		return BitmapFactory.decodeStream(is, null, opt);
	}

	/**
	 * Shared lock for getRemoteThumb and getRemoteBitmap, which both write and then delete the
	 * same temporary file.
	 */
	protected static Object mutex = new Object();

	public static String getRemoteFileContent(String _url) {
		String rStr = "";
		InputStream input = null;
		try {
			URL url = null;
			URLConnection conn = null;
			url = new URL(_url);
			conn = url.openConnection();
			conn.setDoInput(true);
			conn.setConnectTimeout(5 * 1000);
			conn.connect();
			input = conn.getInputStream();
			// the bytes are decoded once at the end, so a character split between reads stays whole
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len = -1;
			while ((len = input.read(buf)) != -1) {
				bytes.write(buf, 0, len);
			}
			rStr = bytes.toString("UTF-8");
		} catch(Exception ex) {
			// On any failure, including a timeout after the 5-second connect limit, the method
			// logs the error and returns an empty string.
			Log.i("tag", ex.getMessage());
		}finally{
			 if(input!=null)
			 {
				   try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			 }
		 }
		return rStr;
	}
	
	/**
	 * Needs options filled by a bounds-only decode. For example, 4000x3000 with a 400x300 target:
	 * halving steps reach 8 because 1500/8 is not more than 300; the pixel-cap loop then raises
	 * the size to 64 (187,500 pixels against a cap of 240,000), and the method returns the ceiling
	 * of 10.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// 原始图片的宽高
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {
	        // 宽高的一半
	        final int heightRatio = height / 2;
	        final int widthRatio = width / 2;

	        // Doubling stops once either half-dimension divided by the sample size is no longer
	        // above its target, so neither side drops below the target through this loop.
	        while(heightRatio / inSampleSize > reqHeight && widthRatio / inSampleSize > reqWidth) {
	        	inSampleSize *= 2;
	        }
	        
	        long totalPixels = width * height / inSampleSize;
	        // Anything more than 2x the requested pixels we'll sample down further
	        final long totalReqPixelsCap = reqWidth * reqHeight * 2;
	        while (totalPixels > totalReqPixelsCap) {
	            inSampleSize *= 2;
	            totalPixels /= 2;
	        }
	    }
	    // The result never goes above 10, however large the source image is.
	    return inSampleSize <= 10 ? inSampleSize : 10;
	}
	
	/**图片尺寸压缩*/
	public static Bitmap fixImgSize(Bitmap bitmap, double w, double h) {			
		float width = bitmap.getWidth();
		float height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		// The two scales are set separately, so the aspect ratio changes unless w/h equals
		// width/height.
		float scaleWidht = ((float) w / width);
		float scaleHeight = ((float) h / height);
		matrix.postScale(scaleWidht, scaleHeight);
		
		return Bitmap.createBitmap(bitmap, 0, 0, (int)width, (int)height, matrix,true);
	}
	
	/**获取本地图片缩略图*/
	public static Bitmap getLocalThumb(String _BitmapPath, int width, double LengthRate){			
		FileInputStream is=null;
		Bitmap bit = null;
		try{
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode reads only the dimensions into options, so the sample size can be
			// chosen before any pixels are allocated.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(_BitmapPath, options);
			// The same width is used as the target for both sides.
			options.inSampleSize = calculateInSampleSize(options, width, width);
			options.inJustDecodeBounds = false;
			options.inDither = false;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inTempStorage = new byte[64*1024];
			Log.i("inSampleSize",_BitmapPath+"="+options.inSampleSize);
			
			is = new FileInputStream(_BitmapPath);
			bit=BitmapFactory.decodeFileDescriptor(is.getFD(),null, options);
			// A LengthRate of 0 or below skips the size check. Otherwise the image is
			// PNG-compressed only to measure its size in KB.
			if(bit != null && LengthRate>0){
				/**计算图片压缩的高和宽*/  
				ByteArrayOutputStream baos = new ByteArrayOutputStream();;
				bit.compress(Bitmap.CompressFormat.PNG, 100, baos);
				int ILengthRate = baos.toByteArray().length/1024;
				if(ILengthRate > LengthRate){
					double tmpLengthRate = (double)ILengthRate/(double)LengthRate;	
					// Each side is divided by the square root of the ratio, so the pixel count
					// falls by that ratio. For example, 400 KB against a limit of 100 gives a
					// ratio of 4, and 800x600 is scaled to 400x300.
					bit = fixImgSize(bit, bit.getWidth()/Math.sqrt(tmpLengthRate), bit.getHeight()/Math.sqrt(tmpLengthRate));
				}
			}
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(is!=null)
			{
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		  // If the file cannot be opened or decoded, null is returned.
		  return bit;
	}
	
	public static BitmapFactory.Options getBitmapOptions(int inSampleSize){
		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		// The purgeable flags and sample size are the only settings made; everything else keeps
		// the BitmapFactory defaults.
		options.inSampleSize=inSampleSize;
		return options;
	}
	
	/**获取本地视频缩略图*/
	public static Bitmap getLocalVideoThumb(Context context, String _videoName, double LengthRate){			
        // A micro-size video frame is cut to exactly 64x64, and OPTIONS_RECYCLE_INPUT releases the
        // intermediate frame. context and LengthRate do not affect the result.
        Bitmap bit = ThumbnailUtils.extractThumbnail(ThumbnailUtils.createVideoThumbnail(_videoName, MediaStore.Images.Thumbnails.MICRO_KIND),64,64, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        SoftReference<Bitmap> bitRef = new SoftReference<Bitmap>(bit);
        // 如果你需要进行图像缓存，缓存的是这个bitRef
        bit = bitRef.get();
	    return bit;
	}
	
	/**
	 * 获取网络图片
	 * @param _pageURL
	 * @param _listener
	 * @param IsScaled
	 * @param _timeout
	 * @return
	 */
	public static synchronized Bitmap getRemoteThumb(String _pageURL, IDrwsListener _listener, boolean IsScaled, int _timeout) {
		// Holding both the class lock and mutex stops this method and getRemoteBitmap from writing
		// the shared temporary file at the same time.
		synchronized(mutex) {
			if(_pageURL == null || _pageURL.length() == 0) 
					return null;
			Bitmap bt = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The _tmp folder under Downloads must already exist; if it does not, FileOutputStream
			// throws FileNotFoundException and the listener receives error 9004.
			String savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()+"/_tmp/tmp.png";
			URLConnection conn = null;
			OutputStream os = null;
	
			try {
				File fileName = new File(savePath);
				os = new FileOutputStream(fileName);	
				URL url = new URL(_pageURL);
				conn = url.openConnection();
				conn.setDoInput(true);
				conn.setConnectTimeout(_timeout);
				conn.connect();
				// An HTTP 404 also surfaces here as FileNotFoundException from getInputStream and
				// is reported to the listener as error 9004.
				InputStream tmpInput = conn.getInputStream();
				byte[] buf = new byte[1024];
				int c = 0;
				while((c = tmpInput.read(buf)) > 0){
					os.write(buf, 0, c);
				}
				if(tmpInput != null)
					tmpInput.close();

				File f = new File(savePath);
				if(f.exists()){
					if(IsScaled){
						options.inTempStorage = new byte[16 * 1024];				
						options.inJustDecodeBounds = true;
						FileInputStream tmpFis = new FileInputStream(f);
						BitmapFactory.decodeStream(tmpFis, null, options);			
						tmpFis.close();
						// The variable names are swapped: srcWidth holds the height and srcHeight
						// holds the width. The code only compares them, so the chosen size is
						// unaffected.
						float srcWidth = (float)options.outHeight;
						float srcHeight = (float)options.outWidth;				
						// Each side becomes ceil(side/300). The larger count is halved, so an
						// image 1200 wide and 900 high gives 4 and 3, and the sample size is 4/2 =
						// 2; sides up to 300 give 1.
						int inZoomHeight = (int)Math.ceil(srcWidth / (float)300);
						int inZoomWidth = (int)Math.ceil(srcHeight / (float)300);				
						if (inZoomHeight <= 1 && inZoomWidth <= 1) {
							options.inSampleSize = 1;					
						}
						else if (inZoomHeight > inZoomWidth) {
							options.inSampleSize = inZoomHeight/2;
						} else {
							options.inSampleSize = inZoomWidth/2;
						}
					}
					f = new File(savePath);
	
					options.inJustDecodeBounds = false;
					options.inTempStorage = new byte[16 * 1024];
					FileInputStream is = new FileInputStream(f);
					if(IsScaled){
						bt = BitmapFactory.decodeStream(is, null, options);	//进行尺寸压缩
					}else {
						// Without scaling, the image is decoded at full resolution and the
						// computed options are ignored.
						bt = BitmapFactory.decodeStream(is, null, null);
					}
				
					is.close();
					// The temporary file is deleted only after a successful decode; if an
					// exception is thrown earlier, the file stays until the next download
					// overwrites it.
					fileName.delete();
				}
							
			} catch (FileNotFoundException e) {
				if(_listener != null)
					_listener.error(9004, e.getMessage());
			}catch(Exception e) {
				e.printStackTrace();
			}finally{
				if(os != null)
				{
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return bt;
		}
	}

	/**获取网络图片*/
	public static synchronized Bitmap getRemoteBitmap(String _pageURL, IDrwsListener _listener, boolean IsScaled) {
		// Same flow as getRemoteThumb, but with a fixed 20-second connect timeout, and the options
		// are always passed to the decoder.
		synchronized(mutex) {
			if(_pageURL == null || _pageURL.length() == 0) return null;
	
			Bitmap bt = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			String savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()+"/_tmp/tmp"+".png";
		
			File fileName;
			OutputStream os = null;
			try {
				fileName = new File(savePath);
				os = new FileOutputStream(fileName);	
				URL url = new URL(_pageURL);
				URLConnection conn = url.openConnection();
				conn.setDoInput(true);
				conn.setConnectTimeout(20000);
				conn.connect();
				InputStream tmpInput = conn.getInputStream();
				byte[] buf = new byte[1024];
				int c = 0;
				while((c = tmpInput.read(buf)) > 0){
					os.write(buf, 0, c);
				}
				if(tmpInput != null)
					tmpInput.close();

				File f = new File(savePath);
					// Returning here still runs the finally block, so the output stream is closed.
					if(!f.exists())
						return null;
				
				if(IsScaled){
						options.inTempStorage = new byte[16 * 1024];				
						options.inJustDecodeBounds = true;
						FileInputStream tmpFis = new FileInputStream(f);
						BitmapFactory.decodeStream(tmpFis, null, options);			
						tmpFis.close();
						float srcWidth = (float)options.outHeight;
						float srcHeight = (float)options.outWidth;				
						int inZoomHeight = (int)Math.ceil(srcWidth / (float)300);
						int inZoomWidth = (int)Math.ceil(srcHeight / (float)300);				
						if (inZoomHeight <= 1 && inZoomWidth <= 1) {
							options.inSampleSize = 1;					
						} else if (inZoomHeight > inZoomWidth) {
							options.inSampleSize = inZoomHeight/2;
						} else {
							options.inSampleSize = inZoomWidth/2;
						}
					}
				f = new File(savePath);

				options.inJustDecodeBounds = false;
				options.inTempStorage = new byte[16 * 1024];
				FileInputStream is = new FileInputStream(f);
					bt = BitmapFactory.decodeStream(is, null, options);
					is.close();
					fileName.delete();								
			} catch (FileNotFoundException e) {
				if(_listener != null)
					_listener.error(9004, e.getMessage());
			}catch(Exception e) {
				e.printStackTrace();
			}finally{
				if(os != null)
				{
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return bt;
		}
	}

	public static int computeSampleSize(BitmapFactory.Options _options,
	      int minSideLength, int maxNumOfPixels) {
		  // Rounds up the size from computeInitialSampleSize: values up to 8 go to the next power
		  // of two (3 becomes 4, 5 becomes 8), and larger values go to the next multiple of 8 (9
		  // becomes 16, 17 becomes 24).
		  int initialSize = computeInitialSampleSize(_options, minSideLength,
	        maxNumOfPixels);

		  int roundedSize;
		  if (initialSize <= 8) {
			  roundedSize = 1;
			  while (roundedSize < initialSize) {
				  roundedSize <<= 1;
			  }
		  } else {
			  roundedSize = (initialSize + 7) / 8 * 8;
		  }
		  return roundedSize;		  
	}

	private static int computeInitialSampleSize(BitmapFactory.Options _options,
	      int minSideLength, int maxNumOfPixels) {
		  double w = _options.outWidth;
		  double h = _options.outHeight;

		  // A value of -1 turns off either limit. lowerBound is the smallest size that keeps the
		  // pixel count under maxNumOfPixels, and upperBound is the largest size that keeps the
		  // shorter side at least minSideLength (128 when that limit is off).
		  int lowerBound = (maxNumOfPixels == -1) ? 1 : (int)Math.ceil(Math
	      .sqrt(w * h / maxNumOfPixels));
		  int upperBound = (minSideLength == -1) ? 128 : (int)Math.min(
	      Math.floor(w / minSideLength), Math.floor(h / minSideLength));

		  if (upperBound < lowerBound) {
			  // return the larger one when there is no overlapping zone.
			  return lowerBound;
		  }

		  if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			  return 1;
		  } else if (minSideLength == -1) {
			  // Example: 4000x3000 with a limit of 1,000,000 pixels gives ceil(sqrt(12)) = 4. With
			  // minSideLength 500 as well, upperBound is min(8, 6) = 6 and is returned;
			  // computeSampleSize then rounds it to 8.
			  return lowerBound;
		  } else {
			  return upperBound;
		  }
	}
	
	public static void trimCache(Context context) {
		try {
			File dir = context.getCacheDir();
			if (dir != null && dir.isDirectory()) {
				// The cache directory itself is deleted along with its contents, and any failure
				// is ignored.
				deleteDir(dir);
			}
		} catch (Exception e) {
		}
	}
  
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			// Deletion goes depth-first and stops at the first child that fails, so a partly
			// deleted tree may be left behind and false is returned. A plain file skips this block
			// and is just deleted.
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// 目录此时为空，可以删除
		return dir.delete();
	}
	
	
	public static boolean isCamAlive(String _ip, int _port, String _checkKey) {
		boolean bRet = false;
		try {
			SimpleConnAdapter conn = new SimpleConnAdapter("", "", _ip, String.valueOf(_port));
			conn.setSymbol("common");
			conn.setCmd("");
			conn.setTimeOutForRead(5000);
			conn.setTimeOutForConnect(5000);
			HttpConn hc = new HttpConn(1, conn);
			// The response is lowercased with the default locale, and the check key is lowercased
			// the same way, so the match ignores case.
			String tmp = hc.execute().getResponseData().toLowerCase(Locale.getDefault());
			
			if (tmp.contains(_checkKey.toLowerCase(Locale.getDefault()))) {
				bRet = true;
			}
		}
		catch (Exception ex) {
			// A connection error, a timeout or a missing response all give false rather than an
			// exception.
			bRet = false;
		}
		return bRet;
	}

	public static DLinkDeviceInfo getDLinkDeviceInfo(String _ip, int _port) {
		DLinkDeviceInfo rDI = null;

		SimpleConnAdapter conn = new SimpleConnAdapter("", "", _ip, String.valueOf(_port));
		conn.setSymbol("common");
		conn.setCmd("");
		conn.setTimeOutForRead(5000);
		HttpConn hc = new HttpConn(1, conn);					
		String info = hc.execute().getResponseData();
		String[] strArray;
		String sTmp;
		rDI = new DLinkDeviceInfo();
	
		// A response that is empty or holds these failure texts leads to a single retry on port
		// 80, and null is returned if port 80 has already failed. No connect timeout is set here,
		// unlike in isCamAlive.
		if(info == null || info.isEmpty() 
				|| info.contains("failed") 
				|| info.contains("Connection refused")) {
			//尝试其它端口
			if(_port == 80) {
				return null;
			}
			return getDLinkDeviceInfo(_ip, 80);
		}else {
			// Each line is read as key=value with any carriage return stripped. Only the part
			// right after a known key is kept, so "macaddr=00:11" sets mac and any further
			// '='-separated part is ignored.
			strArray = info.split("\n");	
			for(String s: strArray) {
				String[] strItem = s.split("=");
				int i = 0;
				boolean isBModel = false;
				boolean isBMac = false;
				boolean isBVer = false;
				for(String tmp: strItem) {
					sTmp = tmp.replace("\r", "");
					if(sTmp.equals("model")) {
						isBModel = true;
					}
					else if(sTmp.equals("macaddr")) {
						isBMac = true;
					}
					else if(sTmp.equals("version")) {
						isBVer = true;
					}
					
					if(isBModel && i == 1) {
						rDI.model  = sTmp;
					}
					else if(isBMac && i == 1) {
						rDI.mac  = sTmp;
					}				
					else if(isBVer && i == 1) {
						rDI.ver  = sTmp;
					}
					i++;
				}
			}
		}
		// A result with no MAC address is dropped, so the caller receives either null or a device
		// that has a mac.
		if (rDI.mac.isEmpty()) {
			rDI = null;
		}
		return rDI;
	}
	
	public static boolean isAppOnForeground(Context context) {
		// Returns a list of application processes that are running on the device  
		ActivityManager activityManager = (ActivityManager)  
				context.getApplicationContext().getSystemService(  
				Context.ACTIVITY_SERVICE);  
	
		String packageName = context.getApplicationContext().getPackageName();    
	List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager  
	        .getRunningAppProcesses();  
		if (appProcesses == null)  
			return false;  
		
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {  
			// The name of the process that this object is associated with.  
						if (appProcess.processName.equals(packageName)  
			            && appProcess.importance ==  
			            ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {  
			        return true;  
			    }  
			} 
			return false;  
		}
	
	public static boolean isEmailValid(String email) {
		boolean isValid = false;
		String regex = "";
		CharSequence inputStr = email;
		// The pattern ignores case, and matches() requires the whole input to fit the pattern, not
		// just a substring.
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if(matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}
	
	public static Bitmap getRotatedBmp(String filePath){
		Matrix matrix = new Matrix();
		Bitmap rotatedBitmap = null;
		Bitmap bmp = null;
		BitmapFactory.Options opts;
		try {
			opts=new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// The full image is decoded at 4 bytes per pixel with no sampling; a file that cannot
			// be decoded returns null before EXIF is read.
			bmp = BitmapFactory.decodeFile(filePath,opts);
			if(bmp == null){
				return null;
			}
			ExifInterface exifInterface = new ExifInterface(filePath);
			String tagOri = exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
			int degree = tagOri == null ? ExifInterface.ORIENTATION_NORMAL : Integer.valueOf(tagOri);
			// The four plain-rotation codes are mapped to angles, and every other code, including
			// the mirrored ones, gives no rotation.
			switch (degree) {
				case ExifInterface.ORIENTATION_NORMAL:
					degree = 0;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
				default:
					degree = 0;
					break;
			}
			matrix.postRotate(degree);
			Bitmap tempBitmap = Bitmap.createScaledBitmap(bmp, bmp.getWidth(), bmp.getHeight(), true);
			// The rotation matrix also swaps width and height for 90 and 270 degrees; an
			// IOException while reading EXIF makes the method return null.
			rotatedBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return rotatedBitmap;
	}

	public CommonFun(Context ctx) {
		// Keeps the Context passed in; none of the static methods in this class read it.
		mContext = ctx;
	}
	
	Context mContext;
}
