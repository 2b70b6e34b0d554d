package com.veldara.iot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.veldara.iot.util.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.BoardStandIn;

public class DeviceTest {

	private static final String UID = Config.DEFAULT_UID;
	private static final String TYPE = "MT7681";
	private final DeviceQuery deviceQuery = DeviceQuery.getInstance();
	private final Device device = Device.getInstance();
	private BoardStandIn board;

	@Before
	public void startBoard() throws Exception {
		board = new BoardStandIn(UID, Config.DEFAULT_PASSWORD, TYPE, 0, 0);
		deviceQuery.setBroadcastIp("127.0.0.1");
		deviceQuery.setBroadcastPort(0);
		deviceQuery.setBroadcastTimeout(300);
		device.setServerIp("127.0.0.1");
		device.setServerPort(board.getHttpPort());
	}

	@After
	public void stopBoard() throws Exception {
		board.stop();
	}

	@Test
	public void findsBoards() throws Exception {
		JSONArray devs = new JSONObject(deviceQuery.execute()).getJSONArray("devs");
		assertEquals(1, devs.length());
		assertEquals(UID, devs.getJSONObject(0).getString("uid"));
		assertEquals(board.getTcpPort(), deviceQuery.getConnectInfo(UID).get("port"));

		// A reply that is no board's JSON is passed over.
		int port;
		try (DatagramSocket free = new DatagramSocket()) {
			port = free.getLocalPort();
		}
		deviceQuery.setBroadcastPort(port);
		new Thread(() -> sayHello(port)).start();
		assertEquals(1, new JSONObject(deviceQuery.execute()).getJSONArray("devs").length());
	}

	@Test
	public void looksBoardUp() {
		deviceQuery.execute();
		assertEquals("127.0.0.1", device.getConnectIp(UID));
		assertEquals(TYPE, device.getBoardType(UID));
		assertEquals("", device.getConnectIp("unknown"));
	}

	@Test
	public void forgetsBoardAfterFiveQueriesWithoutIt() throws Exception {
		deviceQuery.execute();
		board.stop();
		for (int i = 0; i < 4; i++) {
			deviceQuery.execute();
			assertNotNull(deviceQuery.getConnectInfo(UID));
		}
		deviceQuery.execute();
		assertNull(deviceQuery.getConnectInfo(UID));
	}

	@Test
	public void connects() {
		assertTrue(device.connect("127.0.0.1", board.getTcpPort()));
		deviceQuery.execute();
		assertTrue(device.connect(UID));
		assertFalse(device.connect("unknown"));
	}

	@Test
	public void logsInLocally() throws Exception {
		assertTrue(device.connect("127.0.0.1", board.getTcpPort()));
		JSONObject reply = new JSONObject(device.login(UID, Config.DEFAULT_USERNAME, Config.DEFAULT_PASSWORD, "en", true));
		assertEquals(0, reply.getInt("status"));
		assertTrue(reply.has("cid"));
		reply = new JSONObject(device.login(UID, Config.DEFAULT_USERNAME, "wrong", "en", true));
		assertNotEquals(0, reply.getInt("status"));
		assertFalse(reply.has("cid"));
	}

	@Test(timeout = 20000)
	public void sendsCommand() throws Exception {
		int cid = login(true);
		JSONObject reply = new JSONObject(device.command(cid, Config.PWM_CMD, "50"));
		assertEquals(0, reply.getInt("status"));
		assertEquals(Config.PWM_CMD, reply.getString("cmd"));
		assertEquals("50", reply.getString("param"));
		assertNull(device.command(cid, " ", "50"));

		// A board that doesn't answer gives no reply in time.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			assertTrue(device.connect("127.0.0.1", silent.getLocalPort()));
			assertNull(device.command(cid, Config.PWM_CMD, "50"));
		}
	}

	@Test
	public void sendsUart() throws Exception {
		byte[] data = { 0x01, (byte) 0xFF, 0x7E };
		int cid = login(true);
		assertArrayEquals(data, echoed(device.uart(cid, 100, data, 0)));
		// A reply longer than one read
		byte[] burst = new byte[1000];
		assertArrayEquals(burst, echoed(device.uart(cid, 100, burst, 0)));
	}

	@Test
	public void readsModbusWithCrcLowByteFirst() throws Exception {
		byte[] frame = { 0x05, 0x03, (byte) 0xF0, 0x4C, 0x00, 0x02, 0x37, 0x58 };
		assertArrayEquals(frame, echoed(device.modbus(login(true), 100, "F04C0002", 0)));
	}

	@Test
	public void logsOut() throws Exception {
		int cid = login(true);
		assertEquals(0, new JSONObject(device.logout(cid)).getInt("status"));
		assertNotEquals(0, new JSONObject(device.command(cid, Config.PWM_CMD, "50")).getInt("status"));
	}

	@Test
	public void drivesBoardThroughServer() throws Exception {
		int cid = login(false);
		assertEquals(0, new JSONObject(device.command(cid, Config.PWM_CMD, "50")).getInt("status"));
		assertEquals(0, new JSONObject(device.logout(cid)).getInt("status"));
		assertNotEquals(0, new JSONObject(device.command(cid, Config.PWM_CMD, "50")).getInt("status"));
	}

	@Test
	public void readsLastUartFromServer() throws Exception {
		byte[] data = { 0x10, 0x20 };
		device.uart(login(false), 100, data, 0);
		assertArrayEquals(data, echoed(device.getUartByRemote(UID)));
	}

	@Test
	public void asksWhichServerHoldsBoard() throws Exception {
		assertEquals(board.getHttpPort(), new JSONObject(device.getServerByRemote(UID)).getInt("port"));
	}

	@Test
	public void remoteLoginForUnknownUidIsNull() {
		assertNull(device.login("unknown", Config.DEFAULT_USERNAME, Config.DEFAULT_PASSWORD, "en", false));
	}

	private int login(boolean local) throws Exception {
		if (local) {
			assertTrue(device.connect("127.0.0.1", board.getTcpPort()));
		}
		String reply = device.login(UID, Config.DEFAULT_USERNAME, Config.DEFAULT_PASSWORD, "en", local);
		return new JSONObject(reply).getInt("cid");
	}

	private static void sayHello(int port) {
		byte[] hello = "hello".getBytes();
		try (DatagramSocket socket = new DatagramSocket()) {
			for (int i = 0; i < 10; i++) {
				socket.send(new DatagramPacket(hello, hello.length, InetAddress.getByName("127.0.0.1"), port));
				Thread.sleep(20);
			}
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static byte[] echoed(String reply) throws Exception {
		return Base64.decode(new JSONObject(reply).getString("data"), Base64.DEFAULT);
	}
}
