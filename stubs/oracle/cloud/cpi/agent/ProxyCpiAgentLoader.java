/*
 * Stand-in for the agent runtime, which can't be had here. The build compiles it into
 * agent-runtime.jar; placed in agenthome/lib, CpiAgentLoader reaches it only through that jar.
 * It keeps and prints its state, and on start the loader that loaded it and that loader's jars.
 */
package oracle.cloud.cpi.agent;

import java.net.URL;
import java.net.URLClassLoader;

public class ProxyCpiAgentLoader {
    public static String state = "new";

    public static void runAgent() {
        ClassLoader loader = ProxyCpiAgentLoader.class.getClassLoader();
        System.out.println("Agent runtime loaded by " + loader + " with jars:");
        for (URL url : ((URLClassLoader) loader).getURLs()) {
            System.out.println("  " + url.getFile());
        }
        change("running", "Agent started");
    }

    public static void quiesceInbound() {
        change("quiesced", "Inbound quiesced");
    }

    public static void unquiesceInbound() {
        change("running", "Inbound unquiesced");
    }

    public static void shutdownAgent() {
        change("stopped", "Agent stopped");
    }

    private static void change(String next, String message) {
        state = next;
        System.out.println(message);
    }
}
