/*
 * Sends JSON requests to a board and returns its reply text, either over a raw TCP socket (local
 * mode) or as HTTP POSTs to a server (remote mode). The single shared instance holds the socket,
 * the mode flag and setDeviceUrl, so every caller sees the same connection and mode. In local mode
 * a connect call must succeed before login or any request, or invoke returns null. In remote mode
 * login must run first, since it builds the URL that logout, command and uart post to. Connect
 * details for a uid come from the table that a DeviceQuery scan fills, and modbus builds a byte
 * frame that it sends through uart.
 */
package com.veldara.iot;

import android.util.Base64;

import com.veldara.iot.util.CRC16Util;
import com.veldara.iot.util.Config;
import com.veldara.iot.util.HexUtil;
import com.veldara.iot.util.Md5Util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;

import javax.net.SocketFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class Device {

	private static final String TAG = "Device";
	/**
	 * Created on the first getInstance call and then shared by every caller.
	 */
	private static Device instance = null;
	private Socket socket = null;
	/**
	 * Built by a remote-mode login from serverIp, serverPort and uid; logout, command and uart
	 * post to it, so it stays null until such a login has run.
	 */
	private String setDeviceUrl = null;
	// For remote mode
	private String serverIp = Config.SERVER_IP;
	private int serverPort = Config.SERVER_PORT;
	// Default is local mode
	private boolean isLocal = true;

	public static Device getInstance() {
		if (instance == null) {
			synchronized (Device.class) {
				if (instance == null) {
					instance = new Device();
				}
			}
		}
		return instance;
	}

	private Device() {

	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public boolean isLocal() {
		return isLocal;
	}

	public void setLocal(boolean isLocal) {
		this.isLocal = isLocal;
	}

	/**
	 * Replaces any current socket with a new one that must connect within Config.SOCKET_TIMEOUT;
	 * any failure (unknown host, refusal, timeout) prints the trace and returns false instead of
	 * throwing.
	 */
	public boolean connect(String ip, Integer port) {
		boolean result = false;

		try {
			// If the socket exists, it must be closed.
			if (socket != null) {
				socket.close();
			}

			InetAddress address = InetAddress.getByName(ip);
			SocketAddress remoteAddr = new InetSocketAddress(address, port);
			socket = SocketFactory.getDefault().createSocket();
			socket.connect(remoteAddr, Config.SOCKET_TIMEOUT);
			result = true;

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Uses the url and port that the last DeviceQuery.execute scan stored for uid; returns false
	 * when the uid was not seen or the stored values are not a String and an Integer, since the
	 * failed cast is caught.
	 */
	public boolean connect(String uid) {

		boolean result = false;
		try {
			DeviceQuery deviceQuery = DeviceQuery.getInstance();
			HashMap<String, Object> connectInfo = deviceQuery
					.getConnectInfo(uid);
			if (connectInfo != null) {
				String url = (String) connectInfo.get("url");
				Integer port = (Integer) connectInfo.get("port");
				result = connect(url, port);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns an empty string, not null, when the uid is unknown or has no url.
	 */
	public String getConnectIp(String uid) {

		String result = "";
		Object value = getValueByKey(uid, "url");
		if (value != null) {
			result = String.valueOf(value);
		}

		return result;
	}

	/**
	 * A type is stored only when the board's query reply carried one, so this is often an empty
	 * string.
	 */
	public String getBoardType(String uid) {
		String result = "";
		Object value = getValueByKey(uid, "type");
		if (value != null) {
			result = String.valueOf(value);
		}
		return result;
	}

	private Object getValueByKey(String uid, String key) {
		Object result = null;
		try {
			DeviceQuery deviceQuery = DeviceQuery.getInstance();
			HashMap<String, Object> connectInfo = deviceQuery
					.getConnectInfo(uid);
			if (connectInfo != null) {
				result = connectInfo.get(key);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Writes the request in the platform default charset, then reads up to 1024 chars at a time
	 * until the text gathered so far parses as a JSON object. For example, a reply that arrives as
	 * {"a": and then 1} takes two reads: the first parse fails and the second succeeds. The
	 * timeout applies to each read, and a SocketTimeoutException reaches the public caller, which
	 * catches it. If the stream ends first, the partial text is returned. The result is null when
	 * there is no socket or nothing was read.
	 */
	private String invoke(String jsonStr, int timeout) throws IOException {

		String result = null;

		if (socket != null) {
			socket.setSoTimeout(timeout);
			DataOutputStream dos = new DataOutputStream(
					socket.getOutputStream());
			dos.write(jsonStr.getBytes());
			dos.flush();

			char[] data = new char[1024];
			BufferedReader br = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
			// Read on until the reply is a whole JSON object.
			StringBuilder sb = new StringBuilder();
			int len;
			while ((len = br.read(data)) > 0) {
				sb.append(data, 0, len);
				try {
					new JSONObject(sb.toString());
					break;
				} catch (JSONException e) {
					// Not whole yet.
				}
			}
			if (sb.length() > 0) {
				result = sb.toString();
			}
			if (result != null) {
				result = result.trim();
			}
		}

		return result;
	}

	/**
	 * Uses a new client per call, shut down in finally. The JSON body is attached only when
	 * non-null. The body is returned only for status 200, and null is returned for any other
	 * status or exception. Only a connection timeout is set here.
	 */
	private String invokeByRemote(String remoteUrl, String jsonstr) {

		String result = null;
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, Config.HTTP_CLIENT_TIMEOUT);
		HttpClient client = new DefaultHttpClient(params);

		try {
			HttpPost post = new HttpPost(remoteUrl);
			post.setHeader("Content-type", "application/json");

			if (jsonstr != null) {
				StringEntity stringEntity = new StringEntity(jsonstr);
				post.setEntity(stringEntity);
			}

			HttpResponse response = client.execute(post);
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				result = out.toString();
				out.close();
			} else {
				response.getEntity().getContent().close();
			}

		} catch (Exception ex) {
			ex.printStackTrace();

		} finally {
			client.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * Sets the mode for every later call, even if this request fails. tcn1 is Md5Util.encrypt of
	 * the concatenated text of uid, password and rn: uid A1, password pw and rn 42 give the input
	 * A1pw42. The password itself is never sent; only username, RN and tcn1 are. lang is left out
	 * when blank.
	 */
	public String login(String uid, String username, String password,
			String lang, boolean local) {

		String result = null;
		isLocal = local;

		try {
			int rn = Config.getRn();
			String tcn1 = Md5Util.encrypt(uid + password + rn);

			JSONObject jsonObj = new JSONObject();
			jsonObj.put("seq", Config.getSeq());
			jsonObj.put("cmd", "login");

			if (lang != null && lang.trim().length() > 0) {
				jsonObj.put("lang", lang);
			}
			jsonObj.put("uid", uid);
			jsonObj.put("username", username);
			jsonObj.put("RN", rn);
			jsonObj.put("tcn1", tcn1);

			String jsonStr = jsonObj.toString();

			if (local) {
				result = invoke(jsonStr, Config.SOCKET_TIMEOUT);
			} else {
				// For example, port 8080 and uid A1 give a path ending in
				// :8080/iotAPI/setDevice/A1.
				setDeviceUrl = String.format("http://%s:%s/iotAPI/setDevice/%s",
						serverIp, serverPort, uid);
				result = invokeByRemote(setDeviceUrl, jsonStr);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * cid and seq stay at the top level and the command goes in the nested crypto object. cmd is
	 * set after cryptoObj is put into jsonObj, and it still reaches the output because toString
	 * runs later on that same object.
	 */
	public String logout(int cid) {

		String result = null;

		try {
			JSONObject jsonObj = new JSONObject();
			JSONObject cryptoObj = new JSONObject();

			jsonObj.put("cid", cid);
			jsonObj.put("seq", Config.getSeq());
			jsonObj.put("crypto", cryptoObj);
			cryptoObj.put("cmd", "logout");

			String jsonStr = jsonObj.toString();

			if (isLocal) {
				result = invoke(jsonStr, Config.SOCKET_TIMEOUT);
			} else {
				result = invokeByRemote(setDeviceUrl, jsonStr);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns null without sending anything when cmd is blank; param is left out when blank.
	 */
	public String command(int cid, String cmd, String param) {

		String result = null;
		if (cmd != null && cmd.trim().length() > 0) {
			try {
				JSONObject jsonObj = new JSONObject();
				JSONObject cryptoObj = new JSONObject();

				jsonObj.put("cid", cid);
				jsonObj.put("seq", Config.getSeq());
				jsonObj.put("crypto", cryptoObj);
				cryptoObj.put("cmd", cmd);
				if (param != null && param.trim().length() > 0) {
					cryptoObj.put("param", param);
				}

				String jsonStr = jsonObj.toString();

				if (isLocal) {
					result = invoke(jsonStr, Config.SOCKET_TIMEOUT);
				} else {
					result = invokeByRemote(setDeviceUrl, jsonStr);
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * trim drops the trailing newline that Base64.DEFAULT appends, but input over 57 bytes still
	 * carries inner line breaks.
	 */
	public String uart(int cid, int wait, byte[] data, int dev) {

		String result = null;

		try {

			String encodeData = Base64.encodeToString(data, Base64.DEFAULT)
					.trim();

			JSONObject jsonObj = new JSONObject();
			JSONObject cryptoObj = new JSONObject();

			jsonObj.put("cid", cid);
			jsonObj.put("seq", Config.getSeq());
			jsonObj.put("crypto", cryptoObj);
			cryptoObj.put("cmd", "uart");
			cryptoObj.put("wait", wait);
			cryptoObj.put("data", encodeData);
			cryptoObj.put("dev", dev);

			String jsonStr = jsonObj.toString();

			if (isLocal) {
				result = invoke(jsonStr, Config.SOCKET_TIMEOUT);
			} else {
				result = invokeByRemote(setDeviceUrl, jsonStr);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Sent as a POST with no body.
	 */
	public String getUartByRemote(String uid) {

		String uartUrl = String.format("http://%s:%s/iotAPI/getStatus/%s/uart",
				serverIp, serverPort, uid);
		return invokeByRemote(uartUrl, null);
	}

	public String getServerByRemote(String uid) {
		String getServerUrl = String.format("http://%s:%s/iotAPI/getServer/%s",
				serverIp, serverPort, uid);
		return invokeByRemote(getServerUrl, null);
	}

	/**
	 * address must have at least 8 hex characters. Its first 8 are split into four byte pairs that
	 * overwrite frame[2] to frame[5], so only 0x05 and 0x03 survive from the preset values. For
	 * example, 00010002 gives 05 03 00 01 00 02. A shorter or non-hex address throws inside the
	 * try, and the method returns null.
	 */
	public String modbus(int cid, int wait, String address, int dev) {

		String result = null;

		try {
			int[] frame = new int[6];
			frame[0] = 0x05;
			frame[1] = 0x03;
			frame[2] = 0xF0;
			frame[3] = 0x4C;
			frame[5] = 0x02;

			String[] addressData = new String[4];
			for (int i = 1; i <= 4; i++) {
				addressData[i - 1] = address.substring(2 * (i - 1), 2 * i);
			}

			for (int i = 0; i < addressData.length; i++) {
				frame[i + 2] = Integer.parseInt(addressData[i], 16);
			}

			int crc = CRC16Util.checkSum(frame);

			int[] newArr = new int[frame.length + 2];

			System.arraycopy(frame, 0, newArr, 0, frame.length);
			// The CRC is appended low byte first, then high byte.
			newArr[newArr.length - 2] = crc & 0xff;
			newArr[newArr.length - 1] = crc >> 8;

			StringBuffer sb = new StringBuffer();

			// Each value becomes two hex digits, with 5 padded to 05, and HexUtil turns the joined
			// string back into bytes for uart.
			for (int i = 0; i < newArr.length; i++) {
				String str = Integer.toHexString(newArr[i]);
				if (str.length() == 1) {
					str = "0" + str;
				}
				sb.append(str);
			}

			String hexStr = sb.toString();

			byte[] data = HexUtil.hexToByteArray(hexStr);

			result = uart(cid, wait, data, dev);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}
}
