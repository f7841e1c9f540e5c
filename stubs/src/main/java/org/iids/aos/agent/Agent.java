// Stands in for AgentScape: an agent that the host runs on a thread of its own.
package org.iids.aos.agent;

import org.iids.aos.api.AgentScapeApi;
import org.iids.aos.systemservices.communicator.structs.AgentHandle;
import org.iids.aos.systemservices.communicator.structs.AgentScapeID;

public abstract class Agent implements Runnable {

	protected AgentHandle handle;
	protected AgentScapeID location;
	protected String[] args;
	protected AgentScapeApi api;

	/** Called by the host before run(). */
	public void init(AgentHandle handle, AgentScapeID location, String[] args, AgentScapeApi api) {
		this.handle = handle;
		this.location = location;
		this.args = args;
		this.api = api;
	}
}
