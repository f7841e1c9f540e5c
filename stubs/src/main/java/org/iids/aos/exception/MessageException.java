// Stands in for AgentScape: a message could not be delivered.
package org.iids.aos.exception;

public class MessageException extends Exception {

	public MessageException(String message) {
		super(message);
	}
}
