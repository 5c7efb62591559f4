/*
 * Stand-in for the JMS topic of a messaging realm server, which cannot be had here.
 */
package com.pcbsys.nirvana.nJMS;

/**
 * A JMS topic naming a realm channel.
 */
public class TopicImpl {

	private final String topicName;

	public TopicImpl(String topicName) {
		this.topicName = topicName;
	}

	public String getTopicName() {
		return topicName;
	}
}
