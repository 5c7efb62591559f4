/*
 * Runs JmsUtil as a child JVM that has the test's class path, and points the realm base folder
 * property at a temporary folder so each test starts with an empty realm state. The run method
 * starts the tool with the given arguments and collects its exit code and merged output. The
 * lookUp method then resolves JNDI names against the same folder in this JVM, so the tests can
 * check what the bind left behind. The tests cover a repeated bind, the mapping of a foreign
 * namespace, bad arguments, and a realm URL that cannot be reached.
 */
package com.zallador.event.routing.jms.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pcbsys.nirvana.client.Realm;
import com.pcbsys.nirvana.nJMS.TopicImpl;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import javax.naming.Context;
import javax.naming.InitialContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JMS bind tool, run as a separate process against the stand-in realm.
 */
class JmsUtilTest {

    /**
     * Realm URL given to the tool and used as the JNDI provider URL, so both sides open the same
     * realm folder.
     */
    private static final String REALM = "nsp://localhost:9000";
    /**
     * Event type in brace form, namespace in braces followed by the local name; the tool maps it
     * to the two names below.
     */
    private static final String TYPE = "{http://namespaces.zallador.com/EDA/WebM/Process/2.0}ProcessStepInstanceChange";
    /**
     * Expected JNDI name and channel name; they hold the same segments joined by "::" and "/", the
     * mapping that convertChannelUriToUmChannelName performs.
     */
    private static final String JNDI_NAME = "Event::WebM::Process::2.0::ProcessStepInstanceChange";
    private static final String TOPIC = "Event/WebM/Process/2.0/ProcessStepInstanceChange";

    @TempDir
    Path realms;

    /**
     * Result of one tool run: the process exit value and the text it printed on stdout and stderr
     * together.
     */
    private static class Run {
        int exitCode;
        String output;
    }

    /**
     * Starts the java binary of the running JDK, so the child uses the same runtime and classes,
     * and passes the temporary folder as the realm base folder.
     */
    private Run run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-D" + Realm.BASE_FOLDER_PROPERTY + "=" + realms,
                JmsUtil.class.getName()));
        command.addAll(List.of(args));
        // Stderr is merged into stdout, so error messages and the usage text both appear in
        // output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Run run = new Run();
        // Reads the output to end of stream before waiting, so the child cannot block on a full
        // pipe; the read returns once the child closes its output.
        run.output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A false result from the timed wait fails the test after 60 seconds, so a hung tool
        // cannot stall the run.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the tool did not end");
        run.exitCode = process.exitValue();
        return run;
    }

    private Object lookUp(String name) throws Exception {
        // The realm client in this JVM reads the base folder from this property, so it is set only
        // for the lookup and cleared in finally for later lookups.
        System.setProperty(Realm.BASE_FOLDER_PROPERTY, realms.toString());
        try {
            Properties environment = new Properties();
            environment.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.pcbsys.nirvana.nSpace.NirvanaContextFactory");
            environment.setProperty(Context.PROVIDER_URL, REALM);
            InitialContext context = new InitialContext(environment);
            return context.lookup(name);
        } finally {
            System.clearProperty(Realm.BASE_FOLDER_PROPERTY);
        }
    }

    @Test
    void bindCreatesTheChannelAndBindsTheTopic() throws Exception {
        Run run = run("bind", REALM, TYPE);
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("JNDI entry: " + JNDI_NAME + "\n"), run.output);
        assertTrue(run.output.contains("Topic name: " + TOPIC + "\n"), run.output);
        assertTrue(run.output.contains("Done."), run.output);
        // The binding must resolve to a topic whose name is the channel path, not the JNDI form.
        assertEquals(TOPIC, ((TopicImpl) lookUp(JNDI_NAME)).getTopicName());

        // An upper-case command is accepted, and binding the same type a second time still exits
        // with 0.
        Run again = run("BIND", REALM, TYPE);
        assertEquals(0, again.exitCode, again.output);
        // The realm's channel list holds the topic exactly once after two binds, so the second
        // bind reuses the channel it found.
        assertEquals(List.of(TOPIC), Files.readAllLines(realms.resolve("nsp_localhost_9000/channels.txt")));
        assertEquals(TOPIC, ((TopicImpl) lookUp(JNDI_NAME)).getTopicName());
    }

    @Test
    void namespaceOutsideThePlatformMapsUnderExternal() throws Exception {
        // A namespace that does not belong to the platform maps to the External segment followed
        // by the local name only.
        Run run = run("bind", REALM, "{urn:partner}Shipment");
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("JNDI entry: Event::WebM::External::Shipment\n"), run.output);
        assertEquals("Event/WebM/External/Shipment", ((TopicImpl) lookUp("Event::WebM::External::Shipment")).getTopicName());
    }

    @Test
    void wrongArgumentsPrintTheErrorAndTheUsage() throws Exception {
        // Parallel arrays: the call at index i must print errors[i]. The cases are no arguments,
        // an unknown command, and bind without the event type.
        String[][] calls = { {}, { "unbind", REALM, TYPE }, { "bind", REALM } };
        String[] errors = { "Error: no command provided", "Error: invalid command provided: unbind",
                "Error: invalid number of arguments for 'bind' command" };
        for (int i = 0; i < calls.length; i++) {
            Run run = run(calls[i]);
            assertNotEquals(0, run.exitCode, run.output);
            assertTrue(run.output.contains(errors[i]), run.output);
            assertTrue(run.output.contains("Usage:"), run.output);
        }
    }

    @Test
    void realmThatCannotBeReachedFailsTheBind() throws Exception {
        // A string that is not a realm URL must give a non-zero exit and must not print the
        // success line.
        Run run = run("bind", "not a realm url", TYPE);
        assertNotEquals(0, run.exitCode, run.output);
        assertFalse(run.output.contains("Done."), run.output);
    }
}
