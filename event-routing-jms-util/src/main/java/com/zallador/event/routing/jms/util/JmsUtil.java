/*
 * A command-line tool that binds an event type to a JMS topic. `main` checks the arguments, then
 * `doBind` derives a JNDI name from the type's qualified name and turns it into a UM channel name.
 * `doBind` then opens a UM session to look up the channel and closes it, and binds a topic object
 * under the JNDI name. The session step always runs before the JNDI step.
 */
package com.zallador.event.routing.jms.util;

import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.nJMS.TopicImpl;
import com.zallador.event.routing.service.um.UMConfiguration;
import com.zallador.event.routing.service.um.util.UMEndpointUtils;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.xml.namespace.QName;

public class JmsUtil {

	/**
	 * Needs exactly the arguments `bind <rname> <typename>`; any other shape prints an error and
	 * usage, then exits with -1.
	 */
	public static void main(String[] args) throws Exception {

		if(args.length == 0) {
			error("no command provided");
			usage();
			System.exit(-1);
		}

		String command = args[0];

		// The command word is compared case-insensitively, so `BIND` is accepted too.
		if(!"bind".equalsIgnoreCase(command)) {
			error("invalid command provided: " + command);
			usage();
			System.exit(-1);
		}

		if(args.length != 3) {
			error("invalid number of arguments for 'bind' command");
			usage();
			System.exit(-1);
		}

		String rname = args[1];
		String typeName = args[2];

		int exitCode = 0;

		// Any failure, including errors, is printed with its stack trace and turns the exit code
		// into -1.
		try {
			doBind(rname, typeName);
		} 
		catch(Throwable e) {
			exitCode = -1;
			e.printStackTrace();
		}
		finally {
			// The process always ends here, with 0 on success.
			System.exit(exitCode);
		}
	}

	private static void doBind(String rname, String typeName) throws Exception {

		System.out.println();
		System.out.println("Executing: bind " + rname + " " + typeName);

		// The same `rname` is used both as the JNDI provider URL and as the UM server for the
		// session.
		Properties env = new Properties();
		env.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.pcbsys.nirvana.nSpace.NirvanaContextFactory");
		env.setProperty(Context.PROVIDER_URL, rname);

		//determine JNDI name
		String jndiName = mapToJndi(typeName);

		//determine UM topic name
		String topicName = UMEndpointUtils.convertChannelUriToUmChannelName(jndiName);

		System.out.println();
		System.out.println("JNDI entry: " + jndiName);
		System.out.println("Topic name: " + topicName);

		//maybe create UM topic
		nSession umSession = null;
		// The session is closed in `finally`, so it is released even if the channel lookup throws.
		try {
			UMConfiguration umConfiguration = new UMConfiguration(null, rname, null, null);

			umSession = UMEndpointUtils.createSession(umConfiguration);

			UMEndpointUtils.getUmChannel(umSession, topicName, 3);
		}
		finally {

			if(umSession != null) {
				umSession.close();
			}
		}

		//bind topic via JMS 
		InitialContext jndiContext = null;
		try {

			jndiContext = new InitialContext(env);

			TopicImpl topic = new TopicImpl(topicName);

			// Uses `rebind`, so an existing entry under this name is replaced rather than causing
			// a failure.
			jndiContext.rebind(jndiName, topic);
		} 
		finally {

			if(jndiContext != null) {
				jndiContext.close();
			}
		}

		System.out.println();
		System.out.println("Done.");
	}

	/**
	 * For a namespace ending in `/WebM/Process/2.0` and local part `X`, the result is
	 * `Event::WebM::Process::2.0::X`.
	 */
	private static String mapToJndi(String eventType) {

		QName typeQName = QName.valueOf(eventType);

		String namespace = typeQName.getNamespaceURI();
		String name = typeQName.getLocalPart();

		String namespaceAsPath = extractPathFromNamespace(namespace).replaceAll("/", "::");

		return "Event" + namespaceAsPath + "::" + name;
	}

	private static String extractPathFromNamespace(String namespace) {

		if(!namespace.trim().isEmpty() && namespace.startsWith("http://namespaces.zallador.com/EDA")) {
			return namespace.substring("http://namespaces.zallador.com/EDA".length());
		}
		else {
			// An empty or unrecognised namespace yields `Event::WebM::External::<name>`.
			return "::WebM::External";
		}
	}

	private static void usage() {

		System.out.println();
		System.out.println("Usage:");
		System.out.println("  java -jar event-routing-jms-util.jar bind <rname> <typename>");
		System.out.println();
		System.out.println("Where:");
		System.out.println("  rname     (mandatory):   an active UniversalMessaging server");
		System.out.println("  typename  (mandatory):   the fully qualified event type name to be bound");
		System.out.println();
		System.out.println("For example:");
		System.out.println("  java -jar event-routing-jms-util.jar bind nsp://localhost:9000 {http://namespaces.zallador.com/EDA/WebM/Process/2.0}ProcessStepInstanceChange");
		System.out.println();
	}

	private static void error(String message) {

		System.out.println();
		System.out.println("Error: " + message);
	}
}
