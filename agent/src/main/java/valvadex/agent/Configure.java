/*
 * Loads the agent's settings from valvadex.conf in the valvadex.home directory, or the current
 * directory when that property is unset, and keeps one shared instance. getInstance creates the
 * instance and reads the file once. reload re-parses the file only when its stamp has changed.
 * After a re-parse it refreshes the public fields and runs the ConfObserver callbacks, so classes
 * such as ConfTrace pick up the new values. getValue answers from whichever table the last reload
 * installed.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import valvadex.lang.conf.ConfObserver;
import valvadex.util.FileUtil;
import valvadex.util.StringUtil;

/**
 * The settings of <valvadex.home>/valvadex.conf (Java properties); read again when the file changes.
 */
public class Configure {
	public static long PCODE;
	public static int OID;

	private static Configure instance;

	public static synchronized Configure getInstance() {
		if (instance == null) {
			instance = new Configure();
			instance.reload();
		}
		return instance;
	}

	public String accessKey;
	public String OKIND_NAME;
	public boolean VALVADEX_MICRO_ENABLED;
	public String custom_task_jarfile;

	private Properties property = new Properties();
	private String lastRead;

	/** Reads the file again when it changed since the last read, then runs the ConfObserver runnables. */
	public synchronized boolean reload() {
		File file = new File(System.getProperty("valvadex.home", "."), "valvadex.conf");
		// A missing file has lastModified and length 0, so after the first attempt, further
		// reloads of an absent file return false.
		String stamp = file + ":" + file.lastModified() + ":" + file.length();
		if (stamp.equals(lastRead)) {
			return false;
		}
		// The stamp is recorded before parsing, so a file that fails to load is not tried again
		// until it changes.
		lastRead = stamp;
		Properties p = new Properties();
		FileInputStream in = null;
		try {
			if (file.exists()) {
				in = new FileInputStream(file);
				p.load(in);
			}
		} catch (Exception e) {
			Logger.println("valvadex.conf " + e, e);
		} finally {
			FileUtil.close(in);
		}
		property = p;
		accessKey = getValue("accessKey", null);
		OKIND_NAME = getValue("okind", "AP");
		VALVADEX_MICRO_ENABLED = Boolean.parseBoolean(getValue("valvadex_micro_enabled", "false"));
		custom_task_jarfile = getValue("custom_task_jarfile", null);
		// The callbacks run after the fields are set, so each one reads the new values through
		// getValue.
		ConfObserver.run();
		return true;
	}

	public String getValue(String key, String def) {
		String value = StringUtil.trim(property.getProperty(key));
		return StringUtil.isEmpty(value) ? def : value;
	}
}
