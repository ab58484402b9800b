/*
 * A class file transformer that merges weave classes into their targets as the targets load.
 * transform picks a weave by exact internal name, or failing that by the first registered prefix
 * that matches. weave parses the target, calls merge, and writes the class with frames recomputed.
 * merge adds new fields and replaces methods with the same signature, keeping originals as
 * name$origin when the weave calls OriginMethod.call. It also splices constructor code and wraps
 * hooked methods in TraceMain.start and end calls. Returning null keeps the class as loaded, both
 * when nothing matches and when weaving fails.
 */
package valvadex.agent.asm.weaving;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.trace.TraceMain;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.GeneratorAdapter;
import valvadex.org.objectweb.asm.commons.Method;
import valvadex.org.objectweb.asm.commons.MethodRemapper;
import valvadex.org.objectweb.asm.commons.Remapper;
import valvadex.org.objectweb.asm.tree.AbstractInsnNode;
import valvadex.org.objectweb.asm.tree.ClassNode;
import valvadex.org.objectweb.asm.tree.FieldNode;
import valvadex.org.objectweb.asm.tree.IincInsnNode;
import valvadex.org.objectweb.asm.tree.InsnList;
import valvadex.org.objectweb.asm.tree.JumpInsnNode;
import valvadex.org.objectweb.asm.tree.LabelNode;
import valvadex.org.objectweb.asm.tree.LineNumberNode;
import valvadex.org.objectweb.asm.tree.MethodInsnNode;
import valvadex.org.objectweb.asm.tree.MethodNode;
import valvadex.org.objectweb.asm.tree.VarInsnNode;

/**
 * Merges the weave classes of the weave jars into their targets as the targets load.
 */
public class Weaver implements ClassFileTransformer, Opcodes {
	/**
	 * Internal name of OriginMethod; any call to a method owned by it in weave code is replaced.
	 */
	private static final String ORIGIN = "valvadex/agent/api/weaving/OriginMethod";
	private static final Type TRACE_MAIN = Type.getType(TraceMain.class);
	/**
	 * Descriptors of the TraceMain methods that hook emits calls to.
	 */
	private static final Method START = Method.getMethod("Object start(int,String)");
	private static final Method END = Method.getMethod("void end(Object,Throwable)");

	/**
	 * Keyed by realClassName; a later package with the same name replaces the earlier entry.
	 */
	private Map<String, ClassNodeX> classes = new HashMap<String, ClassNodeX>();
	/**
	 * Checked in the order they were added, and the first match wins.
	 */
	private List<ClassNodeX> prefixes = new ArrayList<ClassNodeX>();

	public void add(WeavePackage pack) {
		for (ClassNodeX cn : pack.classes) {
			classes.put(cn.realClassName, cn);
			if (cn.hasPrefix) {
				prefixes.add(cn);
			}
		}
	}

	public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
		// className is null for some classes the JVM defines; those are never woven.
		ClassNodeX weave = className == null ? null : classes.get(className);
		// Exact names win over prefixes. Example: with com/a/ added before com/a/b/, the class
		// com/a/b/X takes the com/a/ weave.
		for (int i = 0; weave == null && className != null && i < prefixes.size(); i++) {
			weave = className.startsWith(prefixes.get(i).prefix) ? prefixes.get(i) : null;
		}
		if (weave == null) {
			return null;
		}
		try {
			byte[] out = weave(loader, weave, bytes);
			Logger.println("weaving " + className + " <- " + weave.parent.file.getName());
			return out;
		} catch (Throwable t) {
			Logger.println("weaving failed " + className + ": " + t, t);
			return null;
		}
	}

	public static byte[] weave(final ClassLoader loader, ClassNodeX weave, byte[] bytes) {
		ClassNodeX target = new ClassNodeX();
		new ClassReader(bytes).accept(target, ClassReader.SKIP_FRAMES);
		target.buildNormal();
		merge(target, weave);
		// ASM's default getCommonSuperClass loads classes with Class.forName, which inside a
		// transformer would load classes early. This one walks superclass chains read from class
		// files instead.
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
			protected String getCommonSuperClass(String a, String b) {
				List<String> supers = new ArrayList<String>();
				// Example: ArrayList's chain holds AbstractList, which LinkedList's chain reaches
				// through AbstractSequentialList, so AbstractList is returned.
				for (String s = a; s != null; s = superOf(loader, s)) {
					supers.add(s);
				}
				for (String s = b; s != null; s = superOf(loader, s)) {
					if (supers.contains(s)) {
						return s;
					}
				}
				// Reached only when a chain breaks before meeting the other, for example when a
				// class file cannot be found.
				return "java/lang/Object";
			}
		};
		target.accept(cw);
		return cw.toByteArray();
	}

	/** The superclass read from the class file, without loading it; Object for an interface. */
	private static String superOf(ClassLoader loader, String name) {
		try {
			InputStream in = loader == null ? ClassLoader.getSystemResourceAsStream(name + ".class")
					: loader.getResourceAsStream(name + ".class");
			// null ends the caller's walk, just as java/lang/Object does, since its superName is
			// null.
			if (in == null) {
				return null;
			}
			ClassReader cr = new ClassReader(in);
			in.close();
			return (cr.getAccess() & ACC_INTERFACE) != 0 ? "java/lang/Object" : cr.getSuperName();
		} catch (Exception e) {
			return null;
		}
	}

	private static void merge(final ClassNodeX target, final ClassNodeX weave) {
		// Synthetic weave methods, such as lambda bodies, get a $vdx suffix so they do not collide
		// with the target's synthetic methods of the same name.
		final Map<String, String> renamed = new HashMap<String, String>();
		for (MethodNode m : weave.methods) {
			if ((m.access & ACC_SYNTHETIC) != 0) {
				renamed.put(m.name + m.desc, m.name + "$vdx");
			}
		}
		// Turns each reference to the weave class into the target class, and each call to a
		// renamed synthetic weave method into its new name.
		Remapper remapper = new Remapper() {
			public String map(String name) {
				return name.equals(weave.name) ? target.name : name;
			}

			public String mapMethodName(String owner, String name, String desc) {
				String to = owner.equals(weave.name) ? renamed.get(name + desc) : null;
				return to == null ? name : to;
			}
		};
		for (FieldNode f : weave.fields) {
			// A field the target already declares keeps the target's declaration; only new names
			// are added.
			if (target.fieldMap.get(f.name) == null) {
				target.fields.add(new FieldNode(f.access, f.name, remapper.mapDesc(f.desc), remapper.mapSignature(f.signature, true), f.value));
			}
		}
		Enumeration<MethodNodeWrap> en = weave.methodMap.values();
		while (en.hasMoreElements()) {
			MethodNodeWrap w = en.nextElement();
			// Skipped: methods flagged skip, methods with no code, and the weave's static
			// initializer.
			if (w.skip || w.method.instructions.size() == 0 || w.method.name.equals("<clinit>")) {
				continue;
			}
			MethodNode m = new MethodNode(IASM.API, w.method.access, remapper.mapMethodName(weave.name, w.method.name, w.method.desc),
					remapper.mapMethodDesc(w.method.desc), remapper.mapSignature(w.method.signature, false),
					w.method.exceptions.toArray(new String[0]));
			// Copies the weave body with the remapper applied to every instruction.
			w.method.accept(new MethodRemapper(m, remapper));
			MethodNodeWrap t = target.methodMap.get(new Method(m.name, m.desc));
			// A weave constructor only adds code to the target constructor with the same
			// descriptor; one with no match is dropped, not added.
			if (m.name.equals("<init>")) {
				if (t != null) {
					splice(t.method, m, weave.superName, target.name);
				}
				continue;
			}
			if (t == null) {
				target.methods.add(m);
			} else {
				// The replacement keeps the target's access, generic signature and throws list, so
				// callers see the same declaration.
				m.access = t.method.access;
				m.signature = t.method.signature;
				m.exceptions = t.method.exceptions;
				// Setting the method at the original's index keeps the class's method order.
				target.methods.set(t.index, m);
				if (hasOriginCall(w)) {
					MethodNode origin = t.method;
					// The original body survives under a new name; for example, run becomes
					// run$origin.
					origin.name = origin.name + "$origin";
					// Example: public final becomes private final; every other flag is kept.
					origin.access = origin.access & ~(ACC_PUBLIC | ACC_PROTECTED) | ACC_PRIVATE;
					target.methods.add(origin);
					// Each OriginMethod call becomes a call of the $origin method with the same
					// this and arguments, followed by valueOf, which boxes a primitive result or
					// pushes null for void so the stack matches call()'s Object result.
					for (AbstractInsnNode insn : m.instructions.toArray()) {
						if (isOriginCall(insn)) {
							MethodNode code = new MethodNode();
							// The adapter uses m's descriptor, so loadArgs reads m's parameter
							// slots; these match origin's because the two methods share the
							// descriptor.
							GeneratorAdapter g = new GeneratorAdapter(code, m.access, m.name, m.desc);
							invoke(g, target, origin);
							g.valueOf(Type.getReturnType(origin.desc));
							m.instructions.insert(insn, code.instructions);
							m.instructions.remove(insn);
						}
					}
				}
			}
			// The lookup uses the weave's own class and method names, before any renaming.
			Integer hook = WeavingHookSet.get(weave.name, w.method.name, w.method.desc);
			if (hook != null) {
				// hook renames m in place, so the method already in the target becomes name$trace
				// and the added wrapper takes its original name.
				target.methods.add(hook(target, m, hook));
			}
		}
	}

	/**
	 * The scan runs once and its answer is cached on the wrapper, since a prefix weave can be
	 * merged into many targets.
	 */
	private static boolean hasOriginCall(MethodNodeWrap w) {
		if (!w.hasChecked) {
			for (AbstractInsnNode insn : w.method.instructions.toArray()) {
				w.isOriginMethodCall |= isOriginCall(insn);
			}
			w.hasChecked = true;
		}
		return w.isOriginMethodCall;
	}

	private static boolean isOriginCall(AbstractInsnNode insn) {
		return insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals(ORIGIN);
	}

	/** Calls the private method callee of the class with this method's own this and arguments. */
	private static void invoke(GeneratorAdapter g, ClassNode cn, MethodNode callee) {
		// A static callee is called with INVOKESTATIC and any other with INVOKESPECIAL; the
		// interface flag must match the owner's kind.
		boolean isStatic = (callee.access & ACC_STATIC) != 0;
		if (!isStatic) {
			g.loadThis();
		}
		g.loadArgs();
		g.visitMethodInsn(isStatic ? INVOKESTATIC : INVOKESPECIAL, cn.name, callee.name, callee.desc, (cn.access & ACC_INTERFACE) != 0);
	}

	/** Renames m to a private method and returns one of its name that runs it between TraceMain.start and end. */
	private static MethodNode hook(ClassNode cn, MethodNode m, int kind) {
		MethodNode outer = new MethodNode(m.access, m.name, m.desc, m.signature, m.exceptions.toArray(new String[0]));
		m.name = m.name + "$trace";
		m.access = m.access & ~(ACC_PUBLIC | ACC_PROTECTED) | ACC_PRIVATE;
		GeneratorAdapter g = new GeneratorAdapter(outer, outer.access, outer.name, outer.desc);
		// Example: kind 1 on com/x/Svc.run pushes 1 and "com.x.Svc.run", then stores start's
		// result in a new local.
		g.push(kind);
		g.push(cn.name.replace('/', '.') + "." + outer.name);
		g.invokeStatic(TRACE_MAIN, START);
		int stat = g.newLocal(Type.getType(Object.class));
		g.storeLocal(stat);
		// The protected range covers only the inner call, so an exception thrown by start itself
		// never reaches end.
		Label start = g.mark();
		invoke(g, cn, m);
		Label end = g.mark();
		g.loadLocal(stat);
		// On normal return, end(stat, null) runs while the inner call's result stays on the stack
		// below, and that result is then returned.
		g.visitInsn(ACONST_NULL);
		g.invokeStatic(TRACE_MAIN, END);
		g.returnValue();
		// A null type catches every throwable; end receives it, and it is then rethrown unchanged.
		g.catchException(start, end, null);
		int thrown = g.newLocal(Type.getType(Throwable.class));
		g.storeLocal(thrown);
		g.loadLocal(stat);
		g.loadLocal(thrown);
		g.invokeStatic(TRACE_MAIN, END);
		g.loadLocal(thrown);
		g.throwException();
		g.endMethod();
		return outer;
	}

	/**
	 * Puts the weave constructor's code after its super()/this() call before each return of the target constructor.
	 */
	private static void splice(MethodNode target, MethodNode init, String weaveSuper, String self) {
		// Finds the first super() or this() call in the weave constructor; nothing before it is
		// copied.
		AbstractInsnNode call = init.instructions.getFirst();
		while (!(call instanceof MethodInsnNode && call.getOpcode() == INVOKESPECIAL && ((MethodInsnNode) call).name.equals("<init>")
				&& (((MethodInsnNode) call).owner.equals(weaveSuper) || ((MethodInsnNode) call).owner.equals(self)))) {
			call = call.getNext();
		}
		// The packed size holds the argument slots, including this, shifted left by 2. Example:
		// (ILjava/lang/String;)V gives 3 slots: this, the int and the String.
		int args = Type.getArgumentsAndReturnSizes(init.desc) >> 2;
		for (AbstractInsnNode ret : target.instructions.toArray()) {
			// Only plain void returns are matched, the only kind a constructor has.
			if (ret.getOpcode() != RETURN) {
				continue;
			}
			// Fresh labels for each copy keep the code inserted at different returns from sharing
			// jump targets.
			Map<LabelNode, LabelNode> labels = new HashMap<LabelNode, LabelNode>();
			for (AbstractInsnNode i = init.instructions.getFirst(); i != null; i = i.getNext()) {
				if (i instanceof LabelNode) {
					labels.put((LabelNode) i, new LabelNode());
				}
			}
			LabelNode done = new LabelNode();
			InsnList code = new InsnList();
			for (AbstractInsnNode i = call.getNext(); i != null; i = i.getNext()) {
				if (i.getOpcode() == RETURN) {
					// A return in the weave constructor becomes a jump past the copied code, so
					// execution goes on to the target's own return.
					code.add(new JumpInsnNode(GOTO, done));
				} else if (!(i instanceof LineNumberNode)) {
					AbstractInsnNode c = i.clone(labels);
					// Locals above the arguments are moved past the target's locals so the two
					// constructors' temporaries do not overlap. Example: with args 2 and maxLocals
					// 5, weave local 3 becomes 8.
					if (c instanceof VarInsnNode && ((VarInsnNode) c).var >= args) {
						((VarInsnNode) c).var += target.maxLocals;
					} else if (c instanceof IincInsnNode && ((IincInsnNode) c).var >= args) {
						((IincInsnNode) c).var += target.maxLocals;
					}
					code.add(c);
				}
			}
			code.add(done);
			target.instructions.insertBefore(ret, code);
		}
	}
}
