/*
 * Static helpers that call three signalling pages for a Device. Each call builds a plain query,
 * signs it with getSignature where the page needs it, and passes it to request(), which encodes
 * the whole query with Encryption, sends it as a GET with a timeout and decodes the reply.
 * getPageUrl picks the page's location from the device's site. queryDeviceInfo fills the Device in
 * place, getRelayParams returns the parsed relay fields or throws per error code, and connectKey
 * reports on a SystemConfig's reservation.
 */
package com.drarano.mydlink.util;

import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.entity.Device;
import com.drarano.mydlink.exception.DeviceNotReadyException;
import com.drarano.mydlink.exception.FailConnectRelayServerException;
import com.drarano.mydlink.exception.InvalidRelayIpException;
import com.drarano.mydlink.exception.MaxConnException;
import com.drarano.mydlink.exception.NetAccessException;
import com.drarano.mydlink.exception.ResponseIsEmptyException;
import com.drarano.mydlink.exception.ResponseNot200Exception;
import com.drarano.mydlink.exception.SocketException;
import com.drarano.signal.Encryption;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Calls to the signalling site other than the relay request and the key release that TunnelWorker
 * makes itself. Queries and replies are encoded with Encryption, as for tssmw.php.
 */
public class SignalingApiHelper {

	public static final String TAG = "SignalingApiHelper";

	/** device info: "no=..&s=.." gives "caps=..&info=..&shareport=..&liveview=..&spc=..&upview=..&upplay=.." */
	private static final String DEVICE_INFO_PAGE = "tssmi.php";
	/** relay parameters: the same query and reply as TunnelWorker's router request */
	private static final String RELAY_PAGE = "tssmw.php";
	/** keeps a reservation: "bid=..&did=.." gives "SUCCESS" */
	private static final String KEEP_KEY_PAGE = "tssmk.php";

	/**
	 * The same rule as TunnelWorker's tssmw.php and tssmc.php: cloud sites are asked directly,
	 * any other site under sevAddress with the /8D/tssm prefix.
	 */
	private static String getPageUrl(String sevAddress, Device device, String page) {
		// Devices on either cloud domain are asked at their own site over plain http; any other
		// site uses the caller's server address, which must therefore carry its own scheme.
		if (device.get_site().contains("mydlink.com")
				|| device.get_site().contains("mydlink.net.cn")) {
			return "http://" + device.get_site() + "/" + page;
		}
		return sevAddress + "/8D/tssm/" + page;
	}

	private static String request(String url, String content, int timeout)
			throws NetAccessException, ResponseNot200Exception, SocketException,
			ResponseIsEmptyException {
		Encryption encryption = new Encryption();
		// The encoded message replaces the whole query, so the page receives no readable key=value
		// pairs.
		url = url + "?" + encryption.encodeMessage(content);
		LogUtil.d(TAG, "request " + url);
		// A new client for each call; the finally below shuts its connection manager down even
		// when the read or decode throws.
		DefaultHttpClient httpClient = HttpClientHelper.getClient(url);
		// The same value, in milliseconds, limits both connecting and each wait for data.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeout);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeout);
		try {
			return encryption.decodeMessage(HttpClientHelper.getString(httpClient, new HttpGet(url)));
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Parses every value, so {"1","2"} gives {1,2}; a non-numeric value throws
	 * NumberFormatException, which in queryDeviceInfo ends parsing through its catch.
	 */
	private static int[] toInts(String[] values) {
		int[] ints = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			ints[i] = Integer.parseInt(values[i]);
		}
		return ints;
	}

	/**
	 * Fills the device's capabilities and service ports from the site. Errors are only logged;
	 * port arrays the site did not give keep the worker's default ports.
	 */
	public static void queryDeviceInfo(String sevAddress, Device device) {
		try {
			// The signature covers the query as it stands before "&s=" is added: for device number
			// 7 the signed text is "no=7", and the query sent is "no=7&s=" followed by 32 hex
			// digits.
			String content = String.format("no=%s", device.get_mydlinkno());
			content = String.format("%s&s=%s", content,
					getSignature(device.get_interface(), content));
			String ret = request(getPageUrl(sevAddress, device, DEVICE_INFO_PAGE), content, 15000);
			LogUtil.d(TAG, "device info = " + ret);

			// The reply is key=value pairs joined by '&', and a value may be a comma list:
			// "caps=3&shareport=1,2" sets cap 3 and share ports {1,2}.
			String[] pairs = ret.split("&");
			for (int i = 0; i < pairs.length; i++) {
				int index = pairs[i].indexOf('=');
				// Pairs without '=' or with an empty key are skipped, and unknown keys are
				// ignored.
				if (index <= 0) {
					continue;
				}
				String key = pairs[i].substring(0, index);
				String[] values = pairs[i].substring(index + 1).split(",");
				if ("caps".equals(key)) {
					// Single-number keys use only the first value.
					device.set_cap(Integer.parseInt(values[0]));
				} else if ("info".equals(key)) {
					device.setDeviceInfo(values);
				} else if ("shareport".equals(key)) {
					device.setSharePort(toInts(values));
				} else if ("liveview".equals(key)) {
					device.setLiveView(toInts(values));
				} else if ("spc".equals(key)) {
					device.setSpc(toInts(values));
				} else if ("upview".equals(key)) {
					device.setUpview(Integer.parseInt(values[0]));
				} else if ("upplay".equals(key)) {
					device.setUpplay(Integer.parseInt(values[0]));
				}
			}
		} catch (Exception e) {
			// Any failure, including a bad number partway through, only stops parsing: keys
			// handled before it stay set on the device.
			e.printStackTrace();
		}

		// These defaults also apply when the request failed, so no port array is null on return;
		// each four-entry array repeats the HTTP and HTTPS pair twice.
		if (device.getSharePort() == null) {
			device.setSharePort(new int[] { TunnelWorker.DEFAULT_SHAREPORT_HTTP_PORT,
					TunnelWorker.DEFAULT_SHAREPORT_HTTPS_PORT,
					TunnelWorker.DEFAULT_SHAREPORT_HTTP_PORT,
					TunnelWorker.DEFAULT_SHAREPORT_HTTPS_PORT });
		}
		if (device.getLiveView() == null) {
			device.setLiveView(new int[] { TunnelWorker.DEFAULT_LIVEVIEW_HTTP_PORT,
					TunnelWorker.DEFAULT_LIVEVIEW_HTTPS_PORT,
					TunnelWorker.DEFAULT_LIVEVIEW_HTTP_PORT,
					TunnelWorker.DEFAULT_LIVEVIEW_HTTPS_PORT });
		}
		if (device.getSpc() == null) {
			device.setSpc(new int[] { TunnelWorker.DEFAULT_SHAREPORT_CHECK_HTTP_PORT,
					TunnelWorker.DEFAULT_SHAREPORT_CHECK_HTTP_PORT });
		}
	}

	/**
	 * Lowercase hex HMAC-MD5 of content, keyed with the device's access key (a zero key of 32
	 * bytes when it has none).
	 */
	public static String getSignature(String key, String content) {
		try {
			byte[] keyBytes = new byte[32];
			if (key != null && key.length() > 0) {
				keyBytes = key.getBytes("UTF-8");
			}
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(keyBytes, "HmacMD5"));
			// HMAC-MD5 yields 16 bytes, printed as 32 lowercase hex digits; any failure is only
			// logged and gives an empty string.
			byte[] sig = mac.doFinal(content.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < sig.length; i++) {
				sb.append(String.format("%02x", sig[i]));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Asks tssmw.php for a relay. Returns stun1, stun2, relay host, peer id and my bid, followed by
	 * the relay's ctrl and data ports when the site gives them (an 8-field reply).
	 */
	public static String[] getRelayParams(String sevAddress, Device device)
			throws NetAccessException, ResponseNot200Exception, SocketException,
			ResponseIsEmptyException, MaxConnException, InvalidRelayIpException,
			DeviceNotReadyException, FailConnectRelayServerException {
		// policy is always 2; caps is read from the device as it stands, for example as
		// queryDeviceInfo set it.
		String content = String.format("no=%s&policy=2&caps=%d", device.get_mydlinkno(),
				device.get_cap());
		content = String.format("%s&s=%s", content, getSignature(device.get_interface(), content));
		String ret = request(getPageUrl(sevAddress, device, RELAY_PAGE), content, 15000);
		LogUtil.d(TAG, "relay params = " + ret);

		// Error replies are recognised by their leading code before any parsing, and each of the
		// three codes has its own exception.
		if (ret.startsWith("-1")) {
			throw new MaxConnException();
		} else if (ret.startsWith("-2")) {
			throw new InvalidRelayIpException("-2");
		} else if (ret.startsWith("-3")) {
			throw new DeviceNotReadyException("-3");
		}

		// A good reply is a bracketed list of quoted fields: substring(1, endIndex) drops the
		// opening character and everything from ']' on, so ["a","b","c","d","e"] becomes five
		// quoted items.
		int endIndex = ret.indexOf("]");
		if (endIndex == -1) {
			throw new FailConnectRelayServerException(ret);
		}
		String[] fields = ret.substring(1, endIndex).split(",");
		if (fields.length < 5) {
			throw new FailConnectRelayServerException(ret);
		}
		// An 8-field reply yields 7 results, which include the two ports; any other count of 5 or
		// more yields only the first 5.
		String[] results = new String[(fields.length == 8) ? 7 : 5];
		for (int i = 0; i < results.length; i++) {
			// Drops each field's first and last character, the quotes, so a quoted a becomes a.
			results[i] = fields[i].substring(1, fields[i].length() - 1);
		}
		return results;
	}

	/**
	 * Tells the site that the tunnel of config still uses its relay key. Errors are only logged.
	 */
	public static void connectKey(SystemConfig config) {
		try {
			// Unlike the other two queries this one carries no s= signature, and it waits at most
			// 5 seconds.
			String content = String.format("bid=%s&did=%s", config.getMyBid(), config.getPeerId());
			String ret = request(getPageUrl(config.getServAddr(), config.getDevice(), KEEP_KEY_PAGE),
					content, 5000);
			LogUtil.d(TAG, "connectKey " + config.getMyBid() + " = " + ret);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
