/*
 * Reads and writes a properties file that maps platform numbers to system ids, found through the
 * sysid.conf property or under valvadex.home. read loads the file once into the static map and
 * answers later calls from memory; reset updates the map and rewrites the whole file; clear
 * deletes the file but leaves the cached map in place.
 */
package valvadex.agent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;

import valvadex.util.CastUtil;
import valvadex.util.FileUtil;

public class WsSysConf {

	static Properties map;

	public static short read(short platform) {
		// Once the map is loaded, the file is never read again.
		if (map != null) {
			return (short) CastUtil.cint(map.getProperty(Short.toString(platform)));
		}
		String sysid_conf = System.getProperty("sysid.conf");

		File sysidConf;
		if (sysid_conf == null || sysid_conf.length() == 0) {
			String home = System.getProperty("valvadex.home", ".");
			sysidConf = new File(home, "sysid.conf");
		} else {
			sysidConf = new File(sysid_conf);
		}
		// A missing, empty or unparsable file returns 0 and leaves map null, so a later call reads
		// the file again.
		if (sysidConf.exists() == false) {
			return 0;
		}
		byte[] b = FileUtil.readAll(sysidConf);
		if (b == null || b.length == 0) {
			return 0;
		}
		StringReader reader = null;
		try {
			reader = new StringReader(new String(b));
			Properties tmp = new Properties();
			tmp.load(reader);
			// map is assigned only after a successful load, so a failed parse leaves it null.
			map = tmp;
			return (short) CastUtil.cint(map.getProperty(Short.toString(platform)));
		} catch (Exception t) {
			Logger.println(t.toString(), t);
		} finally {
			FileUtil.close(reader);
		}
		return 0;
	}

	/**
	 * reset always writes under valvadex.home, even when read used the sysid.conf property path.
	 */
	public static void reset(short platform, short sysid) {
		if (sysid <= 0) {
            return;
        }
		try {

			// If read never loaded the file, the map holds only this entry, and the rewritten file
			// then contains just that one line.
			if (map == null) {
				map = new Properties();
			}
			map.setProperty(Short.toString(platform), Short.toString(sysid));
			String home = System.getProperty("valvadex.home", ".");
			File sysidConf = new File(home, "sysid.conf");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Enumeration en = map.keys();
			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				String value = map.getProperty(key);
				out.write((key + "=" + value + "\n").getBytes());
			}

			FileUtil.save(sysidConf, out.toByteArray());
		} catch (Throwable t) {
			Logger.println(t.toString(), t);
		}
	}

	/**
	 * The cached map is untouched, so read keeps returning the earlier value.
	 */
	public static void clear() {
		String home = System.getProperty("valvadex.home", ".");
		File sysidConf = new File(home, "sysid.conf");
		sysidConf.delete();
	}
}
