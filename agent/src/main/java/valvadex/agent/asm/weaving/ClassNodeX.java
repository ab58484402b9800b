/*
 * Extends the ASM class tree so that fields are indexed by name and methods by name plus
 * descriptor, then reads the weaving annotations. buildNormal fills both maps; buildWeave calls it
 * first, then reads class-level Weaving or SkipLoad annotations into match, realClassName and
 * prefix. It also reads Tracing or SkipMethod on each method, turning them into WeavingHookSet
 * registrations or skip flags. Annotations are recognised by comparing descriptor strings.
 */
package valvadex.agent.asm.weaving;

import java.util.Enumeration;
import java.util.List;

import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.api.weaving.SkipMethod;
import valvadex.agent.api.weaving.Tracing;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.asm.IASM;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.Method;
import valvadex.org.objectweb.asm.tree.AnnotationNode;
import valvadex.org.objectweb.asm.tree.ClassNode;
import valvadex.org.objectweb.asm.tree.FieldNode;
import valvadex.org.objectweb.asm.tree.MethodNode;
import valvadex.util.LinkedMap;
import valvadex.util.StringUtil;

public class ClassNodeX extends ClassNode {
	private static final String WEAVING = Type.getType(Weaving.class).getDescriptor();
	private static final String SKIP_LOAD = Type.getType(SkipLoad.class).getDescriptor();
	private static final String TRACING = Type.getType(Tracing.class).getDescriptor();
	private static final String SKIP_METHOD = Type.getType(SkipMethod.class).getDescriptor();

	public ClassNodeX() {
		super(IASM.API);
	}

	/**
	 * Null with no class annotation, "ignore" for SkipLoad, "class" for Weaving unless its match
	 * element gives a lowercased value.
	 */
	public String match = null;
	public String realClassName;
	public byte[] realBody;
	public String prefix;
	public boolean hasPrefix = false;

	/**
	 * Keyed by name and descriptor so overloads stay apart; each wrap keeps its index in methods.
	 */
	public LinkedMap<Method, MethodNodeWrap> methodMap = new LinkedMap<Method, MethodNodeWrap>();
	public LinkedMap<String, FieldNode> fieldMap = new LinkedMap<String, FieldNode>();
	public WeavePackage parent;

	public void buildNormal() {
		for (FieldNode f : fields) {
			fieldMap.put(f.name, f);
		}

		for (int i = 0; i < methods.size(); i++) {
			MethodNode m = methods.get(i);
			methodMap.put(new Method(m.name, m.desc), new MethodNodeWrap(i, m));
		}
		this.realClassName = this.name;

	}

	public void buildWeave() {
		buildNormal();
		if (visibleAnnotations != null) {
			for (AnnotationNode annotationNode : visibleAnnotations) {
				// When both class annotations are present, whichever comes later in the list sets
				// match.
				if (annotationNode.desc.equals(WEAVING)) {
					match = "class";
					realClassName = this.name;
					parse(annotationNode);
				} else if (annotationNode.desc.equals(SKIP_LOAD)) {
					match = "ignore";
					realClassName = this.name;
				}
			}
		}
		Enumeration<MethodNodeWrap> en = methodMap.values();
		while (en.hasMoreElements()) {
			MethodNodeWrap m = en.nextElement();
			List<AnnotationNode> annoList = m.method.visibleAnnotations;

			if (annoList != null) {
				for (AnnotationNode annotationNode : annoList) {
					if (annotationNode.desc.equals(TRACING)) {
						String txmode = parseTrace(annotationNode);
						if (txmode == null) {
							// A missing or unrecognised tx falls back to a plain profile hook.
							WeavingHookSet.addProfile(this.name, m.method.name, m.method.desc);
						} else if ("http".equals(txmode)) {
							WeavingHookSet.addHttpTx(this.name, m.method.name, m.method.desc);
						} else if ("service".equals(txmode)) {
							WeavingHookSet.addServiceTx(this.name, m.method.name, m.method.desc);
						} else {
							WeavingHookSet.addProfile(this.name, m.method.name, m.method.desc);
						}
						// Only the first Tracing or SkipMethod annotation on a method takes
						// effect.
						break;
					} else if (annotationNode.desc.equals(SKIP_METHOD)) {
						m.skip = true;
						break;
					}
				}
			}
		}
	}

	private void parse(AnnotationNode annotationNode) {
		if (null != annotationNode.values) {
			// ASM stores annotation values as alternating name and value entries, hence the step
			// of 2.
			for (int i = 0; i < annotationNode.values.size(); i += 2) {
				if("match".equals(annotationNode.values.get(i))) {
					match = StringUtil.toLower(String.valueOf(annotationNode.values.get(i + 1)));
				}else if("name".equals(annotationNode.values.get(i))) {
					// Example: "com.foo.Bar" becomes the internal name "com/foo/Bar".
					realClassName = String.valueOf(annotationNode.values.get(i + 1)).replace('.', '/');
				}else if("prefix".equals(annotationNode.values.get(i))) {
					prefix = String.valueOf(annotationNode.values.get(i + 1)).replace('.', '/');
				}
			}
		}
		hasPrefix = StringUtil.isNotEmpty(prefix);
	}

	private String parseTrace(AnnotationNode annotationNode) {
		if (null != annotationNode.values) {
			for (int i = 0; i < annotationNode.values.size(); i += 2) {
				// Returns the first tx value in lower case, so "HTTP" matches "http" above.
				if ("tx".equals(annotationNode.values.get(i)))
					return StringUtil.toLower(String.valueOf(annotationNode.values.get(i + 1)));
			}
		}
		return null;
	}
}
