package belviza.Run;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * An isolated URL class loader that has no parent class loader.
 */
public final class IsolatedURLClassLoader extends URLClassLoader {

    public IsolatedURLClassLoader(final URL[] urls) {
        // A null parent leaves only the bootstrap loader above, so plugin and application classes
        // stay invisible.
        super(urls, null);
    }

}
