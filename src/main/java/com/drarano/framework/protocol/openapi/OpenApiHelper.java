/*
 * Builds each open API request inside an ApiTask: request() runs on the background thread and
 * either returns the reply's data or throws, doInBackground wraps either outcome into a CmdRsp
 * with an HTTP status, and onPostExecute passes it to the listeners through EventMgr. Sign-in
 * stores the parsed UserData in mUserData, and the device calls read that field at the moment they
 * are called, so they need a completed sign-in first. reSendEmail takes its site and token as
 * arguments instead.
 */
package com.drarano.framework.protocol.openapi;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.drarano.framework.misc.log.L;
import com.drarano.framework.protocol.exception.NetAccessException;
import com.drarano.framework.protocol.exception.NoUserAccessTokenException;
import com.drarano.framework.protocol.exception.ResponseNot200Exception;
import com.drarano.framework.protocol.exception.SocketException;
import com.drarano.framework.protocol.openapi.data.DevInfoParam;
import com.drarano.framework.protocol.openapi.data.DeviceInfo;
import com.drarano.framework.protocol.openapi.data.DeviceListInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the cloud open API. Each call runs as an AsyncTask and returns it as its handle; the
 * answer reaches the registered listeners as onOpenApiRcv(rspId, OpenApiUtils.CmdRsp), errors
 * included.
 *
 * Sign-in: GET https://host/oauth/authorize?client_id=APP_VER&username=email&timestamp=ts
 * &sig=HmacMD5(email + ts, MD5(password)), answered by a 302 whose Location is the account's API
 * site with the user data in its query (userToken, exprise_in, emailVerified, accountExpired).
 * The other calls go to https://apiSite/me/...?userToken=token and exchange JSON whose keys are
 * the beans' field names.
 */
public class OpenApiHelper extends EventMgr {
	private static final String TAG = "OpenApiHelper";

	public enum APP_VER {
		LITE_RETAIL
	}

	/**
	 * Its enum name is sent as the client_id of the sign-in request.
	 */
	private APP_VER mAppVer;
	/** User data of the last sign-in; getDeviceList and getDeviceInfo use its site and token. */
	private UserData mUserData = null;
	private Gson mGson = new Gson();

	public OpenApiHelper(Context context, APP_VER appVer) {
		super(context);
		mAppVer = appVer;
		// Hands the app's assets to the HTTPS helper before any request is built.
		OpenApiHttpHelper.setCertAssetMgr(context.getAssets());
	}

	public AsyncTask<?, ?, ?> getUserTokenByUserPass(final String host, final String email,
			final String pwd, int rspId) {
		return new ApiTask(rspId) {
			@Override
			Object request() throws Exception {
				String ts = Utils.getCurrentTimeStamp();
				// The signature is HMAC-MD5 over the email followed by the timestamp, keyed with
				// the password's MD5, so the password itself is not put in the URL.
				mConn = OpenApiHttpHelper.getHttpURLConnection("https://" + host
						+ "/oauth/authorize?client_id=" + mAppVer.name() + "&username="
						+ Utils.URLEncode(email) + "&timestamp=" + ts + "&sig="
						+ Utils.getHmacMD5Code(email + ts, Utils.MD5(pwd)));
				// Redirects must not be followed: the user data is read from the 302's Location
				// URI, not from the page it points to.
				mConn.setInstanceFollowRedirects(false);
				Uri site = Uri.parse(OpenApiHttpHelper.getRedirectUri(mConn));
				UserData data = new UserData();
				data.setApiSite(site.getHost());
				data.setUserToken(site.getQueryParameter("userToken"));
				data.setExprise_in(Utils.StringToInt(site.getQueryParameter("exprise_in"), 0));
				// getQueryParameter gives null for a missing key, and Boolean.valueOf(null) is
				// false, so absent flags read as false.
				data.setEmailVerified(Boolean.valueOf(site.getQueryParameter("emailVerified")));
				data.setAccountExpired(Boolean.valueOf(site.getQueryParameter("accountExpired")));
				// Written only after parsing succeeded; a failed sign-in leaves the previous user
				// in place.
				mUserData = data;
				return data;
			}
		}.execute();
	}

	public AsyncTask<?, ?, ?> getDeviceList(int rspId) {
		// The user is captured when the call is made, not when the task runs: a call made before
		// sign-in finishes uses the previous user or, with none, fails with
		// NoUserAccessTokenException.
		final UserData user = mUserData;
		return new ApiTask(rspId) {
			@Override
			Object request() throws Exception {
				String reply = send(user, "/me/device/list", null);
				// The TypeToken keeps the element type so Gson builds DeviceListInfo objects
				// instead of maps.
				return mGson.fromJson(reply, new TypeToken<ArrayList<DeviceListInfo>>() {
				}.getType());
			}
		}.execute();
	}

	public AsyncTask<?, ?, ?> getDeviceInfo(final List<DevInfoParam> params, int rspId) {
		final UserData user = mUserData;
		return new ApiTask(rspId) {
			@Override
			Object request() throws Exception {
				// The parameter list is sent as a JSON array in the body.
				String reply = send(user, "/me/device/info", mGson.toJson(params));
				return mGson.fromJson(reply, new TypeToken<ArrayList<DeviceInfo>>() {
				}.getType());
			}
		}.execute();
	}

	public AsyncTask<?, ?, ?> reSendEmail(String apiSite, String userToken, int rspId) {
		final UserData user = new UserData();
		user.setApiSite(apiSite);
		user.setUserToken(userToken);
		return new ApiTask(rspId) {
			@Override
			Object request() throws Exception {
				// An empty body still enables output, so this request carries a body of zero
				// bytes, unlike a null body.
				return send(user, "/me/email/resend", "");
			}
		}.execute();
	}

	/**
	 * One request; its CmdRsp is built in the background and handed to the listeners on the main
	 * thread.
	 */
	private abstract class ApiTask extends AsyncTask<Void, Void, OpenApiUtils.CmdRsp> {
		private final int mRspId;
		/**
		 * Set by request() or send(); the error path in doInBackground reads its status, so it is
		 * assigned before the call that can fail.
		 */
		HttpURLConnection mConn;

		ApiTask(int rspId) {
			mRspId = rspId;
		}

		/** Sends the request and returns the data of a good reply; throws on any other. */
		abstract Object request() throws Exception;

		String send(UserData user, String path, String body) throws Exception {
			// Fails before any connection when there is no user or the token is empty.
			if (user == null || user.getUserToken().isEmpty())
				throw new NoUserAccessTokenException();
			mConn = OpenApiHttpHelper.getHttpURLConnection("https://" + user.getApiSite() + path
					+ "?userToken=" + Utils.URLEncode(user.getUserToken()));
			// Enabling output makes HttpURLConnection send the request as a POST rather than a
			// GET.
			if (body != null) {
				mConn.setDoOutput(true);
				mConn.setRequestProperty("Content-Type", "application/json");
				OutputStream os = mConn.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			int code = mConn.getResponseCode();
			// The reply is read before the status check so that an error status puts the server's
			// text into the exception message after the code.
			String reply = OpenApiHttpHelper.getResultRtnString(mConn, code);
			if (code != HttpURLConnection.HTTP_OK)
				throw new ResponseNot200Exception(code + " " + reply);
			return reply;
		}

		@Override
		protected OpenApiUtils.CmdRsp doInBackground(Void... params) {
			try {
				// Success is always reported with status 200 and request()'s result as the data.
				return new OpenApiUtils.CmdRsp(mRspId, this, HttpURLConnection.HTTP_OK, request());
			} catch (Exception e) {
				L.e(TAG, "doInBackground " + mRspId, e.toString());
				// -1 stays when no reply status can be known.
				int code = -1;
				// the status of the reply, unless no reply came
				if (mConn != null && !(e instanceof IOException || e instanceof NetAccessException
						|| e instanceof SocketException)) {
					// A reply came but was not usable, such as a non-200 status or JSON that
					// failed to parse, so its status is taken from the connection; if that read
					// fails too, -1 stays.
					try {
						code = mConn.getResponseCode();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
				// On error the exception itself is the data, so listeners check errCode before
				// casting it.
				return new OpenApiUtils.CmdRsp(mRspId, this, code, e);
			}
		}

		@Override
		protected void onPostExecute(OpenApiUtils.CmdRsp rsp) {
			// AsyncTask runs this on the main thread, so listeners may touch views directly.
			upateMsg(mRspId, rsp);
		}
	}
}
