/*
 * Subclass of URLClassLoader that makes adding a classpath entry public, so the agent's jar list
 * can grow after the loader has been built.
 */
package oracle.cloud.cpi.agent;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader of the agent runtime; CpiAgentLoader appends the agent's jars to it one by one.
 */
public class AgentURLClassLoader extends URLClassLoader {

    public AgentURLClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    /**
     * Appends the file at path to the classpath, after the entries already there.
     */
    public void addJarToClasspath(String path) throws MalformedURLException {
        // addURL is protected in URLClassLoader, and this wrapper opens it; a relative path is
        // made absolute against the working directory by File.toURI.
        addURL(new File(path).toURI().toURL());
    }
}
