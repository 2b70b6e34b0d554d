import android.util.Base64;

import com.veldara.iot.Device;
import com.veldara.iot.DeviceQuery;
import com.veldara.iot.util.Config;

import org.json.JSONObject;

/**
 * Finds a board, then drives it locally over TCP and remotely through its server. Run it against
 * the stand-in in stubs/; its one argument is the server's HTTP port.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		DeviceQuery deviceQuery = DeviceQuery.getInstance();
		deviceQuery.setBroadcastIp("127.0.0.1");
		// The boards' port 3479 is taken by the board on this machine: listen on any free one.
		deviceQuery.setBroadcastPort(0);
		Device device = Device.getInstance();
		device.setServerIp("127.0.0.1");
		device.setServerPort(args.length > 0 ? Integer.parseInt(args[0]) : Config.SERVER_PORT);

		String devs = deviceQuery.execute();
		System.out.println("devs: " + devs);
		String uid = new JSONObject(devs).getJSONArray("devs").getJSONObject(0).getString("uid");
		System.out.println("ip: " + device.getConnectIp(uid) + ", type: " + device.getBoardType(uid));
		System.out.println("connect: " + device.connect(uid));

		for (boolean local : new boolean[] { true, false }) {
			System.out.println(local ? "-- local, over TCP" : "-- remote, through the server");
			String login = device.login(uid, Config.DEFAULT_USERNAME, Config.DEFAULT_PASSWORD, "en", local);
			System.out.println("login: " + login);
			int cid = new JSONObject(login).getInt("cid");
			System.out.println("pwm: " + device.command(cid, Config.PWM_CMD, "50"));
			System.out.println("uart: " + echoed(device.uart(cid, 100, "hello".getBytes(), 0)));
			if (local) {
				System.out.println("modbus: " + echoed(device.modbus(cid, 100, "F04C0002", 0)));
			} else {
				System.out.println("getUartByRemote: " + echoed(device.getUartByRemote(uid)));
				System.out.println("getServerByRemote: " + device.getServerByRemote(uid));
			}
			System.out.println("logout: " + device.logout(cid));
		}
	}

	// The reply, and the bytes of its Base64 "data" in hex.
	private static String echoed(String reply) throws Exception {
		StringBuilder sb = new StringBuilder(reply).append(" ->");
		for (byte b : Base64.decode(new JSONObject(reply).getString("data"), Base64.DEFAULT)) {
			sb.append(String.format(" %02X", b));
		}
		return sb.toString();
	}
}
