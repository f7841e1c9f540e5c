// Stands in for AgentScape: a location name, equal by name.
package org.iids.aos.systemservices.communicator.structs;

public class AgentScapeID {

	private final String name;

	public AgentScapeID(String name) {
		this.name = name;
	}

	public boolean equals(Object o) {
		return o instanceof AgentScapeID && ((AgentScapeID) o).name.equals(name);
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return name;
	}
}
