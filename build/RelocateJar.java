import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * Build step (pom.xml, generate-sources): copies a library jar with its packages moved, as the
 * app imports the marine library under another package name.
 * java RelocateJar.java IN.jar OUT.jar FROM/PREFIX TO/PREFIX [CLASS=DEFINED_AS ...]
 * Names and string constants starting with FROM move to TO. A CLASS=DEFINED_AS pair defines the
 * library's CLASS (after the move) under DEFINED_AS instead, so the project can write CLASS as a
 * subclass of it that adds members; every reference to CLASS stays.
 */
public class RelocateJar {

    public static void main(String[] args) throws Exception {
        String from = args[2], to = args[3];
        java.util.Map<String, String> definedAs = new java.util.HashMap<>();
        for (int i = 4; i < args.length; i++) {
            String[] kv = args[i].split("=");
            definedAs.put(kv[0], kv[1]);
        }
        try (JarFile in = new JarFile(args[0]); JarOutputStream out = new JarOutputStream(new FileOutputStream(args[1]))) {
            for (Enumeration<JarEntry> e = in.entries(); e.hasMoreElements(); ) {
                JarEntry entry = e.nextElement();
                String name = entry.getName();
                if (entry.isDirectory() || !name.endsWith(".class")) continue;
                String moved = move(name, from, to);
                String self = moved.substring(0, moved.length() - ".class".length());
                String newSelf = definedAs.getOrDefault(self, self);
                Remapper remapper = new Remapper() {
                    @Override
                    public String map(String internalName) {
                        String m = move(internalName, from, to);
                        return m.equals(self) ? newSelf : m;
                    }

                    @Override
                    public Object mapValue(Object value) {
                        if (value instanceof String) {
                            String s = move((String) value, from, to);
                            return move(s, from.replace('/', '.'), to.replace('/', '.'));
                        }
                        return super.mapValue(value);
                    }
                };
                ClassReader reader = new ClassReader(in.getInputStream(entry));
                ClassWriter writer = new ClassWriter(0);
                reader.accept(new ClassRemapper(writer, remapper), 0);
                out.putNextEntry(new JarEntry(newSelf + ".class"));
                out.write(writer.toByteArray());
                out.closeEntry();
            }
        }
    }

    static String move(String name, String from, String to) {
        return name.startsWith(from) ? to + name.substring(from.length()) : name;
    }
}
