// Stand-in for the valvadex agent (the host that loads this module): its load-time weaver, a java agent
// that merges each @Weaving class of the module into the class of the same name when that class loads.
package valvadex.agent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class Weaver implements ClassFileTransformer, Opcodes {
	private final Instrumentation inst;

	private Weaver(Instrumentation inst) {
		this.inst = inst;
	}

	public static void premain(String args, Instrumentation inst) {
		inst.addTransformer(new Weaver(inst));
	}

	public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
		if (loader == null || redefined != null)
			return null;
		try {
			// The handed bytes may be the module's copy: both copies are read from the loader.
			List<URL> urls = Collections.list(loader.getResources(name + ".class"));
			if (urls.size() < 2)
				return null;
			URL moduleUrl = null;
			ClassNode module = null, target = null;
			for (URL u : urls) {
				ClassNode cn = new ClassNode();
				read(u, cn);
				boolean weaving = cn.invisibleAnnotations != null && cn.invisibleAnnotations.stream()
						.anyMatch(a -> a.desc.equals("Lvalvadex/agent/api/weaving/Weaving;"));
				if (weaving && module == null) {
					moduleUrl = u;
					module = cn;
				} else if (!weaving && target == null)
					target = cn;
			}
			if (module == null || target == null)
				return null;
			return weave(moduleUrl, module, target);
		} catch (Throwable t) {
			Logger.println("Weaver", name, t);
			return null;
		}
	}

	private byte[] weave(URL moduleUrl, ClassNode module, ClassNode target) throws Exception {
		String name = target.name;
		// The module's anonymous classes get new names beside the target's own.
		Map<String, String> names = new HashMap<String, String>();
		for (InnerClassNode ic : module.innerClasses)
			if (ic.name.startsWith(name + "$"))
				names.put(ic.name, name + "$valvadex$" + ic.name.substring(name.length() + 1));
		SimpleRemapper remapper = new SimpleRemapper(names);
		File jar = File.createTempFile("valvadex-weaving", ".jar");
		jar.deleteOnExit();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			for (Map.Entry<String, String> e : names.entrySet()) {
				ClassWriter w = new ClassWriter(0);
				String file = e.getKey().substring(e.getKey().lastIndexOf('/') + 1) + ".class";
				read(new URL(moduleUrl, file), new ClassRemapper(w, remapper));
				out.putNextEntry(new ZipEntry(e.getValue() + ".class"));
				out.write(w.toByteArray());
			}
		}
		inst.appendToSystemClassLoaderSearch(new JarFile(jar));

		ClassNode mod = new ClassNode();
		module.accept(new ClassRemapper(mod, remapper));
		target.fields.addAll(mod.fields);
		for (MethodNode m : mod.methods) {
			if (m.name.startsWith("<"))
				continue;
			// A method of the same name and descriptor replaces the original, kept under a private name.
			MethodNode origin = target.methods.stream().filter(o -> o.name.equals(m.name) && o.desc.equals(m.desc))
					.findFirst().orElse(null);
			if (origin != null) {
				m.access = origin.access;
				origin.access = origin.access & ~(ACC_PUBLIC | ACC_PROTECTED | ACC_VARARGS) | ACC_PRIVATE;
				origin.name = "valvadex$origin$" + origin.name;
			}
			// OriginMethod.call*() becomes the original's call with this and the parameters as they stand.
			for (AbstractInsnNode in : m.instructions.toArray()) {
				if (in.getOpcode() != INVOKESTATIC
						|| !((MethodInsnNode) in).owner.equals("valvadex/agent/api/weaving/OriginMethod"))
					continue;
				InsnList call = new InsnList();
				call.add(new VarInsnNode(ALOAD, 0));
				int slot = 1;
				for (Type a : Type.getArgumentTypes(m.desc)) {
					call.add(new VarInsnNode(a.getOpcode(ILOAD), slot));
					slot += a.getSize();
				}
				call.add(new MethodInsnNode(INVOKESPECIAL, name, origin.name, origin.desc, false));
				m.instructions.insert(in, call);
				m.instructions.remove(in);
			}
			target.methods.add(m);
		}
		ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		target.accept(w);
		return w.toByteArray();
	}

	private static void read(URL url, ClassVisitor v) throws Exception {
		try (InputStream in = url.openStream()) {
			new ClassReader(in).accept(v, 0);
		}
	}
}
