/*
 * Builds an agent name by replacing each {key} placeholder in a pattern with the value set through
 * the setters, and makes an OID by hashing the name. Example: with ip3 "7" and port 8080,
 * "{ip3}-{port}" becomes "7-8080".
 */
package valvadex.agent.util;

import java.util.LinkedHashMap;
import java.util.Map;

import valvadex.util.HashUtil;

/** Makes the agent's name from a pattern such as {type}-{ip2}-{ip3}-{port}, and its OID. */
public class OidUtil {
	private Map<String, String> vars = new LinkedHashMap<String, String>();

	public static int mkOid(String name) {
		return HashUtil.hash(name);
	}

	public void setIp(String ip) {
		String[] parts = ip.split("\\.");
		for (int i = 0; i < 4; i++) {
			// ip0 to ip3 are always filled; with only two dotted parts, ip2 and ip3 become "0".
			vars.put("ip" + i, i < parts.length ? parts[i] : "0");
		}
	}

	public void setPort(int port) {
		vars.put("port", Integer.toString(port));
	}

	public void setPid(int pid) {
		vars.put("pid", Integer.toString(pid));
	}

	public void setHostName(String hostName) {
		vars.put("hostname", hostName);
	}

	public void setType(String type) {
		vars.put("type", type);
	}

	public void setCmd(String cmd) {
		vars.put("cmd", cmd);
	}

	public void setAttr(String key, String value) {
		vars.put(key, value);
	}

	public String mkOname(String pattern) {
		String name = pattern;
		for (Map.Entry<String, String> e : vars.entrySet()) {
			// A placeholder without a value stays as written, and a null value becomes the text
			// "null".
			name = name.replace("{" + e.getKey() + "}", String.valueOf(e.getValue()));
		}
		return name;
	}
}
