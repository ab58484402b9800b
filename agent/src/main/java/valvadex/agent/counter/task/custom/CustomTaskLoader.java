/*
 * Loads a counter task from the jar named in configuration and installs it in
 * CountCollector.customTask, which is set to null whenever the path is empty, the file is missing,
 * the manifest names no main class, or loading throws. load remembers the configured path in
 * static fields, getMain reads the jar's Main-Class attribute, and that class is instantiated
 * through a new URLClassLoader that delegates to the given parent.
 */
package valvadex.agent.counter.task.custom;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.CountCollector;
import valvadex.agent.counter.ICounterTask;
import valvadex.util.CompareUtil;
import valvadex.util.FileUtil;
import valvadex.util.StringUtil;

public class CustomTaskLoader {
	protected static String this_jarfile;
	protected static boolean check_loaded;

	public static void load(ClassLoader parent) {
		Configure conf = Configure.getInstance();
		// After the first call, an unchanged path returns early, so a failed load is not retried
		// until the configuration names a different jar.
		if (check_loaded && CompareUtil.equals(this_jarfile, conf.custom_task_jarfile))
			return;
		else
			check_loaded = true;

		this_jarfile = conf.custom_task_jarfile;
		if (StringUtil.isEmpty(this_jarfile)) {
			CountCollector.customTask = null;
			return;
		}
		try {
			File file = new File(this_jarfile);
			if (file.exists() == false) {
				CountCollector.customTask = null;
				Logger.println("CustomTask load fail: " + file + " is not exist");
				return;
			}
			String main = getMain(file);
			if (StringUtil.isEmpty(main)) {
				CountCollector.customTask = null;
				Logger.println("CustomTask load fail: no mainClass is defined");
				return;
			}

			URL[] urls = { file.toURI().toURL() };
			URLClassLoader loader = new URLClassLoader(urls, parent);
			// The named class needs a no-argument constructor and must implement ICounterTask;
			// otherwise the exception lands in the catch below and the task is cleared.
			CountCollector.customTask = (ICounterTask) Class.forName(main, true, loader).newInstance();
			Logger.println("CustomTask load success: " + this_jarfile + " " + main);
		} catch (Throwable t) {
			CountCollector.customTask = null;
			Logger.println("CustomTask load fail: " + t);
		}
	}

	private static String getMain(File jar) {
		JarFile jarFile = null;
		try {
			jarFile = new JarFile(jar);
			Attributes attr = jarFile.getManifest().getMainAttributes();
			return attr.getValue("Main-Class");
		} catch (Throwable e) {
			return null;
		} finally {
			FileUtil.close(jarFile);
		}
	}
}
