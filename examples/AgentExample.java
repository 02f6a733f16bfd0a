/*
 * Runs the whole agent lifecycle on a separate thread named agent, and main waits for that thread
 * to end with join.
 */
import oracle.cloud.cpi.agent.CpiAgentLoader;

/**
 * Starts the agent from the agenthome in the working directory, quiesces and unquiesces its
 * inbound side, then shuts it down. All four calls run on one thread, since the later three
 * find the runtime through the context loader that startAgent sets on it.
 */
public class AgentExample {
    public static void main(String[] args) throws Exception {
        Thread agent = new Thread(() -> {
            try {
                CpiAgentLoader.startAgent();
            } catch (Exception e) {
                // Runnable.run can't throw checked exceptions, so a failed start is wrapped and
                // ends the thread before the other three calls; main's join still returns
                // normally.
                throw new RuntimeException(e);
            }
            CpiAgentLoader.quiesceInbound();
            CpiAgentLoader.unquiesceInbound();
            CpiAgentLoader.shutdownAgent();
        }, "agent");
        agent.start();
        agent.join();
    }
}
