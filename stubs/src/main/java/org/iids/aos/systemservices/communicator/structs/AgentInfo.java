// Stands in for AgentScape: the handles of a started agent.
package org.iids.aos.systemservices.communicator.structs;

public class AgentInfo {

	private final AgentHandle primary = new AgentHandle(), owner = new AgentHandle();

	/** The agent's own address. */
	public AgentHandle getPrimaryHandle() {
		return primary;
	}

	/** The address of the starter's side, which lives as long as the agent. */
	public AgentHandle getOwnerHandle() {
		return owner;
	}
}
