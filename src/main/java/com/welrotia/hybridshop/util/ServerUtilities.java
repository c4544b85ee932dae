package com.welrotia.hybridshop.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.welrotia.hybridshop.player.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;

import player.com.player.mobile.R;

/**
 * Helper class used to communicate with the app server.
 */
public final class ServerUtilities {

	/**
     * Decrypt the given String with the given key.
	 *
	 * @param key the key used for decryption.
	 * @param str the string to decrypt.
	 * @return the decrypted string, or an empty string on failure.
     */
	public static String decrypt(String key, String str) {
        if (key == null || key.isEmpty()){ return ""; }
        if (str == null || str.isEmpty()){ return ""; }

		try {
            SecretKeySpec skeySpec = createKey(key);

            final byte[] iv = new byte[16];
            Arrays.fill( iv, (byte) 0x00 );
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

            byte[] decodedValue = Base64.decode(str, Base64.DEFAULT);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);
            byte[] decryptedVal = cipher.doFinal(decodedValue);
			String decryptedString = new String(decryptedVal);
			Log.logInfo("AES", "Decrypted: " + str + " -> " +  decryptedString);
			
			return decryptedString;

		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Creates a 32 byte encryption key for AES/256bit. If the give key is longer than 32 bytes,
	 * it will be hard truncated. If it's smaller, it will be zero padded.
	 *
	 * @param key the key used for encryption.
	 * @return a SecretKeySpec which was constructed from the input key.
	 * @throws UnsupportedEncodingException
	 */
	private static SecretKeySpec createKey(String key) throws UnsupportedEncodingException {
		byte[] data = new byte[32]; // AES256 needs 32 byte keys.
		Arrays.fill(data, (byte) 0x00); // All bytes are initialized with the value 0x00

		byte[] input = key.getBytes("UTF-8");
		System.arraycopy(input, 0, data, 0, input.length < data.length ? input.length : data.length);
		SecretKeySpec skeySpec = new SecretKeySpec(data, "AES");
		return skeySpec;
	}


	/**
	 * Method to register device to server.
	 *
	 * @param context Application's context.
	 * @param regId The push registration ID used to identify the device.
	 * @return true once the request was started.
	 */
	public static boolean registerDevice(final Context context, final String regId) {
		Log.logDebug("ServerUtils", "registering device (regId = " + regId + ")");
		// Create server url from resources
		String serverUrl = context.getResources().getString(R.string.server_url) + "/register";

		Map<String, String> params = new HashMap<String, String>();
		params.put("regId", regId);
		params.put("deviceType", "android");
        params.put("pn", "0");
		params.put("uuid", getUuid(context));
		params.put("model", android.os.Build.MODEL);

		// Create registration callback
		AjaxCallback<String> cb_setreg = new AjaxCallback<String>() {
			@Override
			public void callback(String url, String responseString, AjaxStatus status) {
				Log.logInfo("ServerUtil_Register", status.getCode() + ":" + status.getMessage() + "| Result data:" + responseString);
				if (200 == status.getCode()) {
					// Store the registration id in the shared preferences (Key/Value store).
					SharedPreferences.Editor editor = context.getSharedPreferences("PUSH_STATUS", Context.MODE_PRIVATE).edit();
					editor.putString("push_key", regId);
					editor.commit();
				}
			}
		};

		// POST to server, response is handled in the callback
		new AQuery(context).ajax(serverUrl, params, String.class, cb_setreg);

		return true;
	}

	/**
	 * Method to register user id and pass.
	 *
	 * @param context Application's context.
	 * @param user_id The user's ID
	 * @param user_pass The user's password
	 * @return true once the request was started.
	 */
	public static boolean registerUser(final Context context, final String user_id,final String user_pass) {
		Log.logDebug("ServerUtils", "registering user (user_id = " + user_id + ")");
		// Create server url from resources
		String serverUrl =  context.getResources().getString(R.string.server_url) + "/regUser";

		Map<String, String> params = new HashMap<String, String>();
		params.put("deviceType", "android");
		params.put("uuid", getUuid(context));
		params.put("userid", user_id);
		params.put("userpass", user_pass);
		params.put("sex", "");
		params.put("age", "");
		params.put("zipcode", "");

		// Create callback
		AjaxCallback<String> cb_setuser = new AjaxCallback<String>() {
			@Override
			public void callback(String url, String responseString, AjaxStatus status) {
				Log.logInfo("ServerUtil_RegisterUser", status.getCode() + ":" + status.getMessage() + "| Result data:" + responseString);
			}
		};

		// POST to server, response is handled in the callback
		new AQuery(context).ajax(serverUrl, params, String.class, cb_setuser);

		return true;
	}

	/**
	 * Method to log a payment action to the server
	 *
	 * @param context Application's context.
	 * @param user_id The user's ID
	 * @param price The payment's price
	 * @param countImages The number of images in the basket
	 * @param currentPush The current push status
	 * @param currentBasketPush The current basket push status
     * @return true once the request was started.
     */
	public static boolean logPayment(final Context context, final String user_id, final String price, final String countImages, final String currentPush, final String currentBasketPush) {
		// Create server url from resources
		String serverUrl =  context.getResources().getString(R.string.server_url) + "/payment";

		Map<String, String> params = new HashMap<String, String>();
		params.put("deviceType", "android");
		params.put("uuid", getUuid(context));
		params.put("model", android.os.Build.MODEL);
		params.put("user", user_id);
		params.put("price", price);
		params.put("count", countImages);
		params.put("product", MainActivity.currentProduct);
		params.put("category", MainActivity.currentCategory);
		params.put("is_push", currentPush);
		params.put("is_basketpush", currentBasketPush);

		// Create callback
		AjaxCallback<String> cb_payment = new AjaxCallback<String>() {
			@Override
			public void callback(String url, String responseString, AjaxStatus status) {
				Log.logInfo("ServerUtil_LogPayment", status.getCode() + ":" + status.getMessage() + "| Result data:" + responseString);
			}
		};

		// POST the payment to server, response is handled in the callback
		new AQuery(context).ajax(serverUrl, params, String.class, cb_payment);

		return true;
	}

	/**
	 * Method to log a basket action to the server
	 *
	 * @param context Application's context.
	 * @param user_id The user's ID
	 * @param price The payment's price
	 * @param countImages The number of images in the basket
	 * @param currentPush The current push status
	 * @param currentBasketPush The current basket push status
	 * @param basketType The type of the basket action
     * @return true once the request was started.
     */
	public static boolean logBasket(final Context context, final String user_id, final String price, final String countImages, final String currentPush, final String currentBasketPush, final String basketType) {
		// Create server url from resources
		String serverUrl =  context.getResources().getString(R.string.server_url) + "/basket";

		Map<String, String> params = new HashMap<String, String>();
		params.put("deviceType", "android");
		params.put("uuid", getUuid(context));
		params.put("model", android.os.Build.MODEL);
		params.put("user", user_id);
		params.put("price", price);
		params.put("count", countImages);
		params.put("product", MainActivity.currentProduct);
		params.put("category", MainActivity.currentCategory);
		params.put("is_push", currentPush);
		params.put("is_basketpush", currentBasketPush);
		params.put("basket_type", basketType);

		// Create callback
		AjaxCallback<String> cb_basket = new AjaxCallback<String>() {
			@Override
			public void callback(String url, String responseString, AjaxStatus status) {
				Log.logInfo("ServerUtil_LogBasket", status.getCode() + ":" + status.getMessage() + "| Result data:" + responseString);
			}
		};

		// POST to server, response is handled in the callback
		new AQuery(context).ajax(serverUrl, params, String.class, cb_basket);

		return true;
	}

	/**
	 * Method to get the app's initialization info from the server
	 *
	 * @param context Application's context.
     * @return true once the request was started.
     */
	public static boolean fetchInitInfo(final Context context) {
		// Create server url from resources
		String serverUrl =  context.getResources().getString(R.string.server_url) + "/hsinit";

		Map<String, String> params = new HashMap<String, String>();
		params.put("deviceType", "android");
		params.put("uuid", getUuid(context));
		params.put("model", android.os.Build.MODEL);

		// Create callback
		AjaxCallback<String> cbGetInfo = new AjaxCallback<String>() {
			@Override
			public void callback(String url, String obj, AjaxStatus status) {
				try {
                    String key = String.format("hs#%s", context.getResources().getString(R.string.app_id)).toLowerCase();
                    JSONArray responseData = new JSONArray(decrypt(key, obj));
					MainActivity.initInfo = responseData.getJSONObject(0);
				} catch (Exception e) {
					MainActivity.initInfo = null;
				}
				Log.logInfo("ServerUtil_InitInfo", status.getCode() + ":" + status.getMessage() + "| Result data:" + MainActivity.initInfo);
			}
		};

		// POST to server, response is handled in the callback
		new AQuery(context).ajax(serverUrl, params, String.class, cbGetInfo);
		return true;
	}

    public static boolean logVisit(final Context context, String currentPush, String currentBasketPush) {

        // Create server url from resources
        String serverUrl =  context.getResources().getString(R.string.server_url) + "/visit";

        Map<String, String> params = new HashMap<String, String>();
        params.put("deviceType", "android");
        params.put("uuid", getUuid(context));
        params.put("model", android.os.Build.MODEL);
        params.put("is_push", currentPush);
        params.put("is_basketpush", currentBasketPush);

        // Create callback
        AjaxCallback<String> cb_visit = new AjaxCallback<String>() {
            @Override
            public void callback(String url, String responseString, AjaxStatus status) {
                Log.logInfo("ServerUtil_LogVisit", status.getCode() + ":" + status.getMessage() + "| Result data:" + responseString);
            }
        };

        // POST to server, response is handled in the callback
        new AQuery(context).ajax(serverUrl, params, String.class, cb_visit);

        return true;
    }

	/*
	 * Method to get a device id, which is created once and then kept in the shared preferences.
	 *
	 * @param context Application's context.
	 * @return the uuid (random or derived from the device)
	 */
	public static String getUuid(Context context) {
        UUID uuid;
        final String key = "HS_UUID";

        SharedPreferences prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        final String id = prefs.getString("uuid", null);

        if (id != null) {
            uuid = UUID.fromString(id);

        } else {
            final String androidId = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID
            );

            try {
                // unique devices (almost) have different Android IDs. However some devices
                // have the same "9774d56d682e549c" Id, due to a bug. For those devices we
                // use the telephony device id, or a random ID if there is none.
                if (!"9774d56d682e549c".equals(androidId)) {
                    uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));

                } else {
                    TelephonyManager tm = (TelephonyManager)
                            context.getSystemService(Context.TELEPHONY_SERVICE);
                    final String deviceId = tm.getDeviceId();

                    if (deviceId != null) {
                        uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
                    } else {
                        uuid = UUID.randomUUID();
                    }
                }
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("uuid", uuid.toString());
            editor.commit();
        }
        return uuid.toString();

	}

	/**
     * Encrypt the given String with the given key.
	 *
	 * @param key the key used for encryption.
	 * @param data the string to encrypt.
	 * @return the encrypted string, or an empty string on failure.
     */
	public static String encrypt(String key, String data){
		if(key==null || key.length()==0) throw new NullPointerException("Please give Password");
		if(data==null || data.length()==0) throw new NullPointerException("Please give text");
		try{
			SecretKeySpec skeySpec = createKey(key);
			
			byte[] clearText = data.getBytes("UTF8");

			final byte[] iv = new byte[16];
			Arrays.fill( iv, (byte) 0x00 );
			IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
			byte[] encryptedVal = cipher.doFinal(clearText);
			
			String base64EncryptedString = Base64.encodeToString(encryptedVal, Base64.DEFAULT);
			
			Log.logInfo("crypto", "Encrypted: " + data + " -> " +  base64EncryptedString);
			
			return base64EncryptedString;
		}catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Method to register user_id only, with an empty password.
	 * 
	 * @param context Application's context.
	 * @param user_id The user's ID
	 * @return true once the request was started.
	 */
	public static boolean registerUserId(final Context context, final String user_id) {
		Log.logDebug("ServerUtils", "registering user (user_id = " + user_id + ")");
		// Create server url from resources
		String serverUrl =  context.getResources().getString(R.string.server_url) + "/regUser";

		Map<String, String> params = new HashMap<String, String>();
		params.put("deviceType", "android");
		params.put("uuid", getUuid(context));
		params.put("userid", user_id);
		params.put("userpass", "");
		params.put("sex", "");
		params.put("age", "");
		params.put("zipcode", "");

		// Create callback
		AjaxCallback<String> cb_setuser = new AjaxCallback<String>() {
			@Override
			public void callback(String url, String responseString, AjaxStatus status) {
				Log.logInfo("ServerUtil_RegisterUser", status.getCode() + ":" + status.getMessage() + "| Result data:" + responseString);
			}
		};

		// POST to server, response is handled in the callback
		new AQuery(context).ajax(serverUrl, params, String.class, cb_setuser);

		return true;
	}

	public static String postForm(String address, String data) throws IOException{
			
		URL url = null;
		try {
			url = new URL(address);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(
					"invalid url: " + address);
		}

		byte[] bytes = data.getBytes();
		byte[] buf = new byte[2048];

		HttpURLConnection conn = null;
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		try {
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(true);
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			// post the request
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();

			// handle the response
			int status = conn.getResponseCode();
			
			// the whole response is read, a buffer at a time
			InputStream in = conn.getInputStream();
			int length;
			while ((length = in.read(buf)) != -1) received.write(buf, 0, length);
			in.close();

			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("Post failed with error code " + status);
			}

		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		String output = received.toString();
		
		// an SSL form in the response is posted again to its action url
		if(output.contains("sslForm")) {
			
			int st = output.indexOf("action=");
			st = output.indexOf("\"",st) + 1;				// skip the quote
			String action = output.substring(st, output.indexOf("\"",st));			// until next quote
			
			st = output.indexOf("sslEncodedString\" value=") + 24;
			st = output.indexOf("\"", st) + 1;
			String strdata = "sslEncodedString=" + output.substring(st, output.indexOf("\"",st));
			if(action != null && strdata != null && !action.isEmpty())	{
				postForm(action, strdata);
			}
		}
		
		return output;
	} 
	

	public static boolean sendAnalytics(final Context context, final String url_string) {
		// empty parameter map
		HashMap<String,String> params = new HashMap<String,String>();

		// create a new callback object
		AjaxCallback<String> cb = new AjaxCallback<String>() {
			@Override
			public void callback(String url, String responseString, AjaxStatus status) {
				Log.logInfo("ServerUtil_GoogleAnalytics", status.getCode() + ":" + status.getMessage() + "| Result data:" + responseString);
			}
		};
			
		// now make the request to the given analytics url
		new AQuery(context).ajax(url_string, params, String.class, cb);

		return true;
	}
}
