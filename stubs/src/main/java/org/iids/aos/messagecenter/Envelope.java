// Stands in for AgentScape: a message between two handles.
package org.iids.aos.messagecenter;

import org.iids.aos.systemservices.communicator.structs.AgentHandle;

public class Envelope {

	private final AgentHandle to, from;
	private final Object data;

	public Envelope(AgentHandle to, AgentHandle from, Object data) {
		this.to = to;
		this.from = from;
		this.data = data;
	}

	public AgentHandle getToHandle() {
		return to;
	}

	public AgentHandle getFromHandle() {
		return from;
	}

	public Object getData() {
		return data;
	}
}
