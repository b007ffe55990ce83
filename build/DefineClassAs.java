import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.jar.JarFile;

/**
 * Build step (pom.xml, generate-sources): copies one class of a library jar into the class
 * output under another name, so the project can write a class of the library's own name that
 * extends it and adds members; the library's other classes then reach the project's class.
 * java DefineClassAs.java IN.jar OUT_DIR CLASS DEFINED_AS (internal names, e.g. a/b/C)
 */
public class DefineClassAs {

    public static void main(String[] args) throws Exception {
        String self = args[2], definedAs = args[3];
        try (JarFile in = new JarFile(args[0]); InputStream clazz = in.getInputStream(in.getEntry(self + ".class"))) {
            ClassWriter writer = new ClassWriter(0);
            new ClassReader(clazz).accept(new ClassRemapper(writer, new Remapper() {
                @Override
                public String map(String internalName) {
                    return internalName.equals(self) ? definedAs : internalName;
                }
            }), 0);
            File out = new File(args[1], definedAs + ".class");
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                stream.write(writer.toByteArray());
            }
        }
    }
}
