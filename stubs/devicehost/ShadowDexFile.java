/*
 * Stand-in for the native part of Android's dex reader, which Robolectric lacks. A Robolectric
 * shadow of dalvik.system.DexFile: the "dex file" is a folder of compiled classes or a jar, and
 * DexFile.entries lists the class names in it, dotted.
 */
package devicehost;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DexFile.class)
public class ShadowDexFile {

    /** The cookie that DexFile keeps is the path it opened. */
    @Implementation
    protected static Object openDexFileNative(String sourceName, String outputName, int flags, ClassLoader loader,
            @ClassName("[Ldalvik.system.DexPathList$Element;") Object elements) {
        // Any path opens here, even one that is missing or not dex, and the other arguments are
        // ignored.
        return sourceName;
    }

    @Implementation
    protected static String[] getClassNameList(Object cookie) throws IOException {
        File file = new File((String) cookie);
        List<String> paths = new ArrayList<String>();
        if (file.isDirectory()) {
            addClassFiles(file, "", paths);
        } else {
            try (JarFile jar = new JarFile(file)) {
                for (Enumeration<? extends ZipEntry> e = jar.entries(); e.hasMoreElements(); ) {
                    paths.add(e.nextElement().getName());
                }
            }
        }
        List<String> names = new ArrayList<String>();
        for (String path : paths) {
            if (path.endsWith(".class")) {
                names.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
            }
        }
        return names.toArray(new String[0]);
    }

    private static void addClassFiles(File dir, String prefix, List<String> paths) {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                addClassFiles(f, prefix + f.getName() + "/", paths);
            } else {
                paths.add(prefix + f.getName());
            }
        }
    }
}
