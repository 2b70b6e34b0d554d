/*
 * Finds boards on the local network by broadcasting a JSON query over UDP and collecting replies
 * until the receive times out, then returns them as a JSON devs array. It also keeps a per-uid
 * table of url, port and optional type, which Device reads through getConnectInfo. Each entry
 * holds a count that is reset to 5 whenever its board answers and lowered by one on each scan that
 * misses it, so it is dropped after five misses in a row. execute is synchronized, but
 * getConnectInfo is not.
 */
package com.veldara.iot;

import com.veldara.iot.util.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceQuery {

	private static final String TAG = "DeviceQuery";
	private static DeviceQuery instance = null;
	private DatagramSocket datagramSocket = null;
	private String broadcastIp = Config.BROADCAST_IP;
	private int broadcastPort = Config.DEFAULT_PORT;
	private int broadcastTimeout = Config.BROADCAST_TIMEOUT;
	private HashMap<String, HashMap<String, Object>> connectInfoMap = new HashMap<String, HashMap<String, Object>>();

	public static DeviceQuery getInstance() {
		if (instance == null) {
			synchronized (DeviceQuery.class) {
				if (instance == null) {
					instance = new DeviceQuery();
				}
			}
		}
		return instance;
	}

	private DeviceQuery() {

	}

	public String getBroadcastIp() {
		return broadcastIp;
	}

	public void setBroadcastIp(String broadcastIp) {
		this.broadcastIp = broadcastIp;
	}

	public int getBroadcastPort() {
		return broadcastPort;
	}

	public void setBroadcastPort(int broadcastPort) {
		this.broadcastPort = broadcastPort;
	}

	public int getBroadcastTimeout() {
		return broadcastTimeout;
	}

	public void setBroadcastTimeout(int broadcastTimeout) {
		this.broadcastTimeout = broadcastTimeout;
	}

	public synchronized String execute() {
		String result = null;
		JSONArray devs = new JSONArray();
		try {
			// Binds locally to broadcastPort but sends to Config.DEFAULT_PORT; if the local port
			// is taken, the exception is caught and null is returned.
			datagramSocket = new DatagramSocket(broadcastPort);
			datagramSocket.setBroadcast(true);
			datagramSocket.setSoTimeout(broadcastTimeout);

			JSONObject jsonObj = new JSONObject();
			jsonObj.put("seq", Config.getSeq());
			jsonObj.put("cmd", "query");
			String jsonStr = jsonObj.toString();
			byte[] msg = jsonStr.getBytes();
			InetAddress group = InetAddress.getByName(broadcastIp);

			DatagramPacket datagramPacket = new DatagramPacket(msg, msg.length,
					group, Config.DEFAULT_PORT);
			datagramSocket.send(datagramPacket);

			// Keeps only the first reply per uid within one scan.
			HashSet<String> uidSet = new HashSet<String>();

			// Collect replies until the receive times out
			try{
				while (true) {
					// Datagrams over 200 bytes are cut short and usually fail the parse below.
					// trim removes the zero padding of shorter ones.
					byte[] receiveData = new byte[200];
					DatagramPacket receivedPacket = new DatagramPacket(receiveData,receiveData.length);
					datagramSocket.receive(receivedPacket);

					if (receiveData != null) {
						String devStr = new String(receiveData).trim();
						JSONObject devObj;
						try {
							devObj = new JSONObject(devStr);
						} catch (JSONException e) {
							// Not a board's reply: pass it over.
							continue;
						}
						if (devObj.has("uid")) {
							String uid = devObj.getString("uid");
							if (!uidSet.contains(uid)) {
								uidSet.add(uid);
								devs.put(devObj);
							}
						}
					}
				}
			}catch(SocketTimeoutException e){
				
				// Remove offline devices from connectInfoMap;
				Iterator<Map.Entry<String, HashMap<String, Object>>> it = connectInfoMap.entrySet().iterator();

				while(it.hasNext()){
					Map.Entry<String, HashMap<String, Object>> entry = it.next();
					String uid = entry.getKey();
					if(!uidSet.contains(uid)){
						HashMap<String, Object> connectInfo = entry.getValue();
						// Every entry holds an Integer count because each is created with 5. An
						// entry at 5 that is missed on five scans reaches 0 and is removed.
						Integer count = (Integer) connectInfo.get("count");
						count -= 1;
						connectInfo.put("count", count);
						if(count == 0){
							it.remove();
						}
					}
				}
				
				// Add new connectInfo to connectInfoMap;
				for(String uid : uidSet){
					
					// A seen uid gets a fresh entry, which resets count to 5 and drops any earlier
					// type if the new reply has none.
					for(int i = 0, n =  devs.length(); i < n; i++){
						JSONObject devObj = (JSONObject) devs.get(i);
						if(uid.equals(devObj.get("uid"))){
							HashMap<String, Object> connectInfo = new HashMap<String, Object>();
							connectInfo.put("url", devObj.get("url"));
							connectInfo.put("port", devObj.get("port"));
							if(devObj.has("type")){
								connectInfo.put("type", devObj.get("type"));
							}
							connectInfo.put("count", 5);
							connectInfoMap.put(uid, connectInfo);
						}
					}
					
				}
 
				// The result is set only on this timeout path, which is how the receive loop ends.
				// With no replies it gives an empty devs array.
				JSONObject resultObj = new JSONObject();
				resultObj.put("devs", devs);
				
				result = resultObj.toString();
			}
	
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// A new socket is opened on each call and closed here on both success and failure.
		if (datagramSocket != null && !datagramSocket.isClosed()) {
			datagramSocket.close();
		}
		return result;
	}

	/**
	 * Returns the stored map itself, so a caller's changes reach the table; returns null for an
	 * unknown uid.
	 */
	public HashMap<String, Object> getConnectInfo(String uid) {
		HashMap<String, Object> result = null;
		if (connectInfoMap.get(uid) != null) {
			result = connectInfoMap.get(uid);
		} 
		return result;
	}

}
