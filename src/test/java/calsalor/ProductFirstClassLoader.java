/*
 * Sorts the parent loader's resource list so that file: URLs, the class-path folders, come before
 * jar and other URLs; the sort is stable, so each group keeps its order.
 */
package calsalor;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

/**
 * System class loader of the tests: lists the class-path folders before the jars, as the start
 * command's class path does, so that the program finds its product folder.
 */
public class ProductFirstClassLoader extends ClassLoader {

    public ProductFirstClassLoader(ClassLoader pParent) {
        super(pParent);
    }

    @Override
    public Enumeration<URL> getResources(String pName) throws IOException {
        List<URL> urls = Collections.list(super.getResources(pName));
        // The key is true for non-file URLs, and false sorts before true.
        urls.sort(Comparator.comparing(url -> !"file".equals(url.getProtocol())));
        return Collections.enumeration(urls);
    }
}
