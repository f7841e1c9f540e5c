// Stands in for AgentScape: no live agent, and nothing left to receive, behind a handle.
package org.iids.aos.exception;

public class AgentUnknownException extends Exception {

	public AgentUnknownException(String message) {
		super(message);
	}
}
