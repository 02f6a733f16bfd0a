/*
 * Builds a class loader from the jars under agenthome/lib and agenthome/thirdparty/adapters in the
 * current working directory, makes it the calling thread's context class loader, and starts the
 * agent by reflectively calling the static runAgent method of ProxyCpiAgentLoader loaded through
 * it. In each directory, ordinary jars are added first, then the JDK 11 jars (only on versions not
 * starting with "1."), then the load-last jars, keeping one of the two appserver client jars by
 * Java version. Listed Jersey 2 and HK2 jars go to the agent loader, the system loader or nowhere,
 * depending on the parent loader's URLs. Shutdown and the quiesce calls look the class up through
 * the current context class loader, so they reach the agent's copy only when that loader is the
 * one startAgent set.
 */
package oracle.cloud.cpi.agent;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CpiAgentLoader {
    private static final Logger LOGGER = Logger.getLogger(CpiAgentLoader.class.getName());
    /**
     * The context loader is switched before the class is loaded so that runAgent and anything it
     * starts on this thread see the agent loader as context loader; runAgent must be static
     * because it is invoked with a null target.
     */
    public static void startAgent() throws Exception {
        printJDK8DeprecationMessage();
        /*
         * Create ClassLoader and start the agent
         */
        ClassLoader agentModuleLoader = createAgentModuleLoader();
        /*
         * set the current thread's context class loader to this ClassLoader
         */
        
        Thread.currentThread().setContextClassLoader(agentModuleLoader);
        LOGGER.log(Level.INFO, "Switched ClassLoader instance - "+Thread.currentThread().getContextClassLoader());
        // Passing true runs the class's static initializers now, inside the agent loader, before
        // runAgent is looked up.
        Class agentRuntimeLoader = Class.forName("oracle.cloud.cpi.agent.ProxyCpiAgentLoader", true, agentModuleLoader);
        Method m = agentRuntimeLoader.getDeclaredMethod("runAgent");
        m.invoke(null);
    }
    
    /**
     * A prefix match on "1.8" catches version strings such as "1.8.0_292"; the warning goes both
     * to standard output and to the log.
     */
    private static void printJDK8DeprecationMessage() {
        String version = System.getProperty("java.version");
        String deprecationMsg = "Java 8 has been deprecated for use with Connectivity Agent and we recommend using Java 11. Please see Agent installation guide for known issues with Java 11.";
        if (version.startsWith("1.8")) {
            System.out.println(deprecationMsg);
            LOGGER.log(Level.WARNING, deprecationMsg);
        }
    }
    /**
     * Creates AgentURLClassLoader
     * 
     * @throws Exception
     */
    private static ClassLoader createAgentModuleLoader() throws Exception {
          LOGGER.log(Level.INFO, "ClassLoader instance - "+ AgentURLClassLoader.class.getClassLoader());
          LOGGER.log(Level.INFO, "Setting parent as Thread-Context ClassLoader instance - "+Thread.currentThread().getContextClassLoader());
          // The loader starts with no URLs and gets jars only through the two directory scans
          // below, lib first and adapters second; its parent is the caller's context loader, whose
          // URLs later decide where excluded jars go.
          AgentURLClassLoader acl = new AgentURLClassLoader(new URL[0],  Thread.currentThread().getContextClassLoader());
          addLibJarsToClasspath(acl);
          addCustomAdaptersToClasspath(acl);
          return acl;
    }
    
    private static void addLibJarsToClasspath(AgentURLClassLoader acl) throws Exception {
        // The path is resolved from the process's working directory, so a working directory of
        // /opt/agent gives /opt/agent/agenthome/lib.
        String agentLibDir = Paths.get(getCurrentWorkingDirectory() , "agenthome" , "lib").
                                        toAbsolutePath().normalize().toString();
        addJarsToClasspath(acl,agentLibDir);
    }
    
    private static void addCustomAdaptersToClasspath(AgentURLClassLoader acl) throws Exception {
        String customAdaptersDir = Paths.get(getCurrentWorkingDirectory() , "agenthome" , "thirdparty","adapters").
                                        toAbsolutePath().normalize().toString();
        addJarsToClasspath(acl,customAdaptersDir);
    }
    
    private static void addJarsToClasspath(AgentURLClassLoader acl,String location) throws Exception {
        File     dir = new File(location);
        
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // The test is case-insensitive and checks only the name's ending, so "a.JAR"
                // matches, and so does any name ending in "jar" even without a dot.
                if (pathname.getName().toUpperCase().endsWith("JAR")) {
                    return true;
                }
                return false;
            }          
        };
        
        // listFiles returns null when the directory is missing or unreadable, which
        // doClassPathFiltering treats as nothing to add; the listing order is whatever the file
        // system returns, and ordinary jars are added in that order.
        File[]    allFiles = dir.listFiles(filter);
        
        /*
         * Jersey 2 / HK2 jars handled separately from the regular classpath.
         */
        
        final List<String> excludeJars = new ArrayList<String>() {{
            add("hk2-api-2.5.0.jar");
            add("hk2-utils-2.5.0.jar");
            add("javax.inject-1.jar");
            add("jersey-client-2.26.jar");
            add("jersey-hk2-2.26.jar");
            add("hk2-locator-2.5.0.jar");
            add("javax.annotation-api-1.3.1.jar");
            add("javax.ws.rs-api-2.1.jar");
            add("jersey-common-2.26.jar");
            add("jersey-media-multipart-2.26.jar");
        }};
        
        
        // Exclusion matches exact file names including versions, so a jar with another version
        // number falls through to the ordinary classpath.
        doClassPathFiltering(acl, allFiles, excludeJars);
    }
    /**
     *  
     * filtering the jars while appending to classpath
     * 
     * @param acl
     * @param allFiles
     * @param excludeJars
     * @throws Exception
     */
    private static void doClassPathFiltering(AgentURLClassLoader acl, File[] allFiles,
                    List<String> excludeJars) throws Exception {
        if (allFiles == null || allFiles.length == 0)
            return;
        // Computed once per directory; it holds only file names, not paths.
        List<String> entries = getAgentURLClassloaderParentEntries(acl);
        final List<String> loadLastly = new ArrayList<String>() {{
            add("jersey-core-1.18.jar");
            add("staxon-jackson.jar");
            add("com.oracle.webservices.fmw.client.jar");
            add("wlthint3client.jar");
            add("wlthint3client14.jar");
        }};
        
        /*
         * Jars which should be loaded only in JDK 11 and later env.
         */
        final List<String> jdk11Jars = new ArrayList<String>() {{
            add("activation.jar");
            add("javax.jws.jar");
            add("jaxws-api.jar");
            add("jaxb-api.jar");
            add("javax.xml.soap-api.jar");
            add("javax.annotation-api.jar");
            add("javax.activation-api.jar");
            add("org.eclipse.persistence.core.jar");
        }};
        List<String> loadLast = new ArrayList<String>();
        List<String> loadJdk11Jars = new ArrayList<String>();
        String version = System.getProperty("java.version");
                
        // The lists are checked in order, so a name appearing in more than one list is handled
        // only by the first match: load-last, then excluded, then JDK 11, otherwise the jar is
        // added at once.
        for (File file : allFiles) {
            if (loadLastly!=null && loadLastly.contains(file.getName())) {
                loadLast.add(file.getAbsolutePath());
            } else if (excludeJars.contains(file.getName())) {
                processJersey2ExclusionEntries(acl, file, entries);
            } else if(jdk11Jars!=null && jdk11Jars.contains(file.getName())){
                // JDK 11 jars are dropped entirely on versions starting with "1.", such as
                // "1.8.0_292", and loaded on "11", "17" and other later versions.
                if(!version.startsWith("1.")){
                   loadJdk11Jars.add(file.getAbsolutePath()); 
                }
            }else {
                acl.addJarToClasspath(file.getAbsolutePath());
            }
        }
        // JDK 11 jars are appended after every ordinary jar of this directory has been added.
        if(!loadJdk11Jars.isEmpty()){
            for (String str : loadJdk11Jars) {
                if(str.length()>0)
                acl.addJarToClasspath(str);
            }
        }
        if (!loadLast.isEmpty()) {
            /*
             * loading only single appserver client version based on java version.
             */
            if(!version.startsWith("1.")){
                removeFromList(loadLast,"wlthint3client.jar");
            }else{
                removeFromList(loadLast,"wlthint3client14.jar");
            }
            for (String str : loadLast) {
                if(str.length()>0)
                acl.addJarToClasspath(str);
            }
        }

    }
    /**
     * removing wrong client jar as per java version
     * from loadlast list
     * @param loadLast
     * @param jarName
     */
    private static void removeFromList(List<String> loadLast, String jarName) {
        String jar_Abs_Location = null;
        for (String jarEntry : loadLast) {
            // The case-insensitive suffix match cannot confuse the two client jars, since
            // "…wlthint3client14.jar" does not end with "wlthint3client.jar".
            if(jarEntry.toLowerCase().endsWith(jarName.toLowerCase())){
                jar_Abs_Location = jarEntry;
                break;
            }
        }
        // When no entry matched, the location stays null and remove(null) changes nothing, because
        // the list holds only absolute paths.
        loadLast.remove(jar_Abs_Location);
    }
    /*
     * Adds an excluded jar to the agent loader when the parent has a single entry,
     * otherwise to the system class loader unless the parent already lists it.
     */
    private static void processJersey2ExclusionEntries(AgentURLClassLoader acl, File file, List<String> entries) throws Exception {
        // An empty list, as when the parent is not a URLClassLoader, means excluded jars are not
        // added to any loader.
        if (entries == null || entries.isEmpty())
            return;
        // A single parent entry sends the jar to the agent loader; with two or more, a name
        // already in the parent is skipped and any other goes to the system loader.
        if (entries.size() == 1) {
            acl.addJarToClasspath(file.getAbsolutePath());
        } else if (entries.contains(file.getName())) {
            /*
             * Do nothing since jar is already in system classloader
             */
        } else {
            addJersey2ToSystemClassLoader(file);
        }
    }
    
    private static void addJersey2ToSystemClassLoader(File file) throws Exception {
        // addURL is protected, so it is made accessible by reflection; the cast requires a system
        // class loader that is a URLClassLoader, otherwise a ClassCastException is thrown.
        URLClassLoader sysLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
        Method addURLMethod = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
        addURLMethod.setAccessible(true);
        addURLMethod.invoke(sysLoader, (file.toURI().toURL()));
    }

    private static List<String> getAgentURLClassloaderParentEntries(AgentURLClassLoader acl) {
        List<String> entries = new ArrayList<String>();
        if (acl.getParent() != null && 
              acl.getParent() instanceof URLClassLoader) {
            URL[] urls = ((URLClassLoader) acl.getParent()).getURLs();
            for (URL url : urls) {
                // Only the last path element is kept, so file:/a/b/x.jar becomes x.jar for
                // comparison with the excluded names.
                entries.add(new File(url.getFile()).getName());
            }
        }
        return entries;
    }
    
    private static String getCurrentWorkingDirectory() {
        return  Paths.get(".").toAbsolutePath().normalize().toString();
    }
    
    public static void shutdownAgent() {
        Class agentRuntimeLoader = null;
        try {
            // Passing false skips static initialization here; any lookup or invocation failure,
            // including one thrown by shutdownAgent itself, is rethrown wrapped in a
            // RuntimeException.
            agentRuntimeLoader = Class.forName("oracle.cloud.cpi.agent.ProxyCpiAgentLoader", false, Thread.currentThread().getContextClassLoader());
            Method m = agentRuntimeLoader.getDeclaredMethod("shutdownAgent");
            m.invoke(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    public static void quiesceInbound() {
        Class agentRuntimeLoader = null;
        try {
            // Uses the same lookup and error wrapping as shutdownAgent, so it needs the context
            // loader startAgent installed.
            agentRuntimeLoader = Class.forName("oracle.cloud.cpi.agent.ProxyCpiAgentLoader", false, Thread.currentThread().getContextClassLoader());
            Method m = agentRuntimeLoader.getDeclaredMethod("quiesceInbound");
            m.invoke(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    public static void unquiesceInbound() {
        Class agentRuntimeLoader = null;
        try {
            // Same pattern again; a failure inside unquiesceInbound arrives wrapped once by
            // reflection and once more in the RuntimeException.
            agentRuntimeLoader = Class.forName("oracle.cloud.cpi.agent.ProxyCpiAgentLoader", false, Thread.currentThread().getContextClassLoader());
            Method m = agentRuntimeLoader.getDeclaredMethod("unquiesceInbound");
            m.invoke(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
