/*
 * Tests CpiAgentLoader by laying out agenthome with a copy of agent-runtime.jar and empty files
 * named like jars, calling the static agent calls, and then reading the context loader's URLs and
 * the runtime class's static state field through reflection. startAgent replaces the thread's
 * context class loader and some tests rewrite java.version, so remember and restore save and put
 * back both and delete agenthome around every test. The quiesce, unquiesce and shutdown tests call
 * startAgent first on the same thread, because those calls find the runtime through the context
 * loader it sets.
 */
package oracle.cloud.cpi.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs in Surefire's working directory, where the build put the runtime stand-in's
 * agent-runtime.jar; each test lays out agenthome there around it.
 */
public class CpiAgentLoaderTest {
    /**
     * Only ever loaded by name through the agent loader, with initialize false, so state is read
     * from the class the agent itself uses.
     */
    private static final String RUNTIME = "oracle.cloud.cpi.agent.ProxyCpiAgentLoader";
    private static final String NOTICE = "Java 8 has been deprecated";
    /**
     * layout tests for this exact instance with ==, so callers must pass LIB itself.
     */
    private static final Path LIB = Paths.get("agenthome", "lib");
    private static final Path ADAPTERS = Paths.get("agenthome", "thirdparty", "adapters");

    private ClassLoader originalLoader;
    private String originalVersion;

    @Before
    public void remember() throws IOException {
        originalLoader = Thread.currentThread().getContextClassLoader();
        originalVersion = System.getProperty("java.version");
        // Clearing agenthome up front means a run that was cut off earlier can't leave files
        // behind that would make createFile fail.
        deleteAgentHome();
    }

    @After
    public void restore() throws IOException {
        Thread.currentThread().setContextClassLoader(originalLoader);
        System.setProperty("java.version", originalVersion);
        deleteAgentHome();
    }

    @Test
    public void startAgentRunsRuntimeInAgentLoaderWithJarsInRuleOrder() throws Exception {
        layout(LIB, "regular.jar", "UPPER.JAR", "jaxb-api.jar", "wlthint3client.jar",
                "wlthint3client14.jar", "readme.txt");
        layout(ADAPTERS, "adapter.jar", "jersey-core-1.18.jar");
        System.setProperty("java.version", "17.0.2");

        String out = startAgentPrinting();

        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        assertTrue(loader instanceof AgentURLClassLoader);
        // Being the same loader shows the runtime class was defined from the agent loader's own
        // jars and not by a parent.
        assertSame(loader, Class.forName(RUNTIME, false, loader).getClassLoader());
        assertEquals("running", state());
        List<String> jars = jarNames(loader);
        // The first three are compared as a set because their order isn't asserted; UPPER.JAR
        // counts as a jar despite the case, while readme.txt and wlthint3client.jar are expected
        // to be missing on 17.
        assertEquals(new HashSet<>(Arrays.asList("agent-runtime.jar", "regular.jar", "UPPER.JAR")),
                new HashSet<>(jars.subList(0, 3)));
        // The remaining entries are expected in this fixed order: jaxb-api, then wlthint3client14,
        // then the adapter jars.
        assertEquals(Arrays.asList("jaxb-api.jar", "wlthint3client14.jar", "adapter.jar", "jersey-core-1.18.jar"),
                jars.subList(3, jars.size()));
        assertFalse(out.contains(NOTICE));
    }

    @Test
    public void onJava8NoticeIsPrintedJdk11JarsAreDroppedAndClientReplacesClient14() throws Exception {
        layout(LIB, "regular.jar", "jaxb-api.jar", "wlthint3client.jar", "wlthint3client14.jar");
        System.setProperty("java.version", "1.8.0_292");

        String out = startAgentPrinting();

        List<String> jars = jarNames(Thread.currentThread().getContextClassLoader());
        // The first two entries (agent-runtime.jar and regular.jar) are skipped; the rest must be
        // only wlthint3client.jar, so on 1.8 both jaxb-api.jar and wlthint3client14.jar are
        // expected to be dropped.
        assertEquals(Arrays.asList("wlthint3client.jar"), jars.subList(2, jars.size()));
        assertTrue(out.contains(NOTICE));
    }

    @Test
    public void jersey2JarsJoinAgentLoaderWhenParentIsUrlLoaderWithOneEntry() throws Exception {
        layout(LIB, "jersey-client-2.26.jar", "hk2-api-2.5.0.jar");
        // parent.jar doesn't have to exist; the parent only needs to be a URLClassLoader with
        // exactly one URL for the Jersey 2 jars to be expected in the agent loader.
        Thread.currentThread().setContextClassLoader(
                new URLClassLoader(new URL[] {new File("parent.jar").toURI().toURL()}, originalLoader));

        CpiAgentLoader.startAgent();

        assertEquals(new HashSet<>(Arrays.asList("agent-runtime.jar", "jersey-client-2.26.jar", "hk2-api-2.5.0.jar")),
                new HashSet<>(jarNames(Thread.currentThread().getContextClassLoader())));
    }

    @Test
    public void jersey2JarsAreLeftOutWhenParentIsNoUrlLoader() throws Exception {
        layout(LIB, "jersey-client-2.26.jar", "hk2-api-2.5.0.jar");
        // A plain ClassLoader parent has no URLs, and in that case only agent-runtime.jar is
        // expected.
        Thread.currentThread().setContextClassLoader(new ClassLoader(originalLoader) { });

        CpiAgentLoader.startAgent();

        assertEquals(Arrays.asList("agent-runtime.jar"), jarNames(Thread.currentThread().getContextClassLoader()));
    }

    @Test(expected = ClassNotFoundException.class)
    public void startAgentWithoutAgentHomeFindsNoRuntime() throws Exception {
        CpiAgentLoader.startAgent();
    }

    @Test
    public void quiesceInboundReachesRuntime() throws Exception {
        // No names given, so lib holds only agent-runtime.jar, which is enough for the runtime to
        // be found.
        layout(LIB);
        CpiAgentLoader.startAgent();

        CpiAgentLoader.quiesceInbound();

        assertEquals("quiesced", state());
    }

    @Test
    public void unquiesceInboundReachesRuntime() throws Exception {
        layout(LIB);
        CpiAgentLoader.startAgent();
        CpiAgentLoader.quiesceInbound();

        CpiAgentLoader.unquiesceInbound();

        assertEquals("running", state());
    }

    @Test
    public void shutdownAgentReachesRuntime() throws Exception {
        layout(LIB);
        CpiAgentLoader.startAgent();

        CpiAgentLoader.shutdownAgent();

        assertEquals("stopped", state());
    }

    @Test(expected = RuntimeException.class)
    public void shutdownAgentOutsideAgentLoaderFails() {
        CpiAgentLoader.shutdownAgent();
    }

    /** Creates dir with the runtime's jar, when it is lib, and empty files of the given names. */
    private static void layout(Path dir, String... names) throws IOException {
        Files.createDirectories(dir);
        if (dir == LIB) {
            Files.copy(Paths.get("agent-runtime.jar"), dir.resolve("agent-runtime.jar"));
        }
        for (String name : names) {
            // createFile throws if the file already exists, so this depends on deleteAgentHome
            // having run first.
            Files.createFile(dir.resolve(name));
        }
    }

    private static String startAgentPrinting() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on, and the finally block puts System.out back even when startAgent throws,
        // so later tests still print to the console.
        System.setOut(new PrintStream(printed, true));
        try {
            CpiAgentLoader.startAgent();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    private static String state() throws Exception {
        return (String) Class.forName(RUNTIME, false, Thread.currentThread().getContextClassLoader())
                .getField("state").get(null);
    }

    private static List<String> jarNames(ClassLoader loader) {
        List<String> names = new ArrayList<>();
        for (URL url : ((URLClassLoader) loader).getURLs()) {
            // Only the last path segment is kept, so the assertions compare bare file names
            // whatever the absolute directory is.
            names.add(new File(url.getFile()).getName());
        }
        return names;
    }

    private static void deleteAgentHome() throws IOException {
        if (Files.exists(Paths.get("agenthome"))) {
            try (Stream<Path> paths = Files.walk(Paths.get("agenthome"))) {
                // Reverse order sorts every child ahead of its parent, so each directory is
                // already empty when Files.delete reaches it.
                for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(path);
                }
            }
        }
    }
}
