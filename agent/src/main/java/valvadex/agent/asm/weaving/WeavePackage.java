/*
 * Reads one weave jar. Each .class entry is parsed without frames, and buildWeave works out its
 * match. Only classes whose match is set and is not "ignore" are kept, each linked back to this
 * package so Weaver can log the jar's name. The jar is closed even when parsing throws, and the
 * exception reaches the caller.
 */
package valvadex.agent.asm.weaving;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import valvadex.org.objectweb.asm.ClassReader;

/** One weave jar: its file and its weave classes (those with @Weaving). */
public class WeavePackage {
	public File file;
	public List<ClassNodeX> classes = new ArrayList<ClassNodeX>();

	public static WeavePackage read(File file) throws IOException {
		WeavePackage pack = new WeavePackage();
		pack.file = file;
		JarFile jar = new JarFile(file);
		try {
			for (JarEntry e : Collections.list(jar.entries())) {
				if (!e.getName().endsWith(".class")) {
					continue;
				}
				ClassNodeX cn = new ClassNodeX();
				InputStream in = jar.getInputStream(e);
				// Frames can be skipped because Weaver's writer recomputes them after merging.
				new ClassReader(in).accept(cn, ClassReader.SKIP_FRAMES);
				in.close();
				cn.buildWeave();
				if (cn.match != null && !"ignore".equals(cn.match)) {
					cn.parent = pack;
					pack.classes.add(cn);
				}
			}
		} finally {
			jar.close();
		}
		return pack;
	}
}
