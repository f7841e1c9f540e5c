// Stands in for AgentScape: an agent's jar, whose manifest names the agent class.
package org.iids.aos.agent;

public class AgentArchive {

	private final byte[] jar;

	private AgentArchive(byte[] jar) {
		this.jar = jar;
	}

	public static AgentArchive fromJar(byte[] jar) {
		return new AgentArchive(jar);
	}

	public byte[] getJar() {
		return jar;
	}
}
