/*
 * Stand-in for the maker's utility framework (solrafen.frameworks.util), which no registry serves:
 * only the members this program calls.
 */
package solrafen.frameworks.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Adds jar files to the class path at run time. Since Java 9 the system class loader cannot grow,
 * so the jars go into a class loader over it, which becomes the context class loader of the calling
 * thread; resources are then found through that loader.
 */
public final class ClasspathEnhancer {

    private static Loader sLoader;

    private ClasspathEnhancer() {
    }

    /** Adds pFile (a jar or a folder) to the class path. */
    public static synchronized void addFile(File pFile) throws MalformedURLException {
        if (sLoader == null) {
            sLoader = new Loader(Thread.currentThread().getContextClassLoader());
        }
        sLoader.addURL(pFile.toURI().toURL());
        Thread.currentThread().setContextClassLoader(sLoader);
    }

    /** A class loader that takes more URLs after it is made. */
    private static final class Loader extends URLClassLoader {
        Loader(ClassLoader pParent) {
            super(new URL[0], pParent);
        }

        @Override
        protected void addURL(URL pUrl) {
            super.addURL(pUrl);
        }
    }
}
