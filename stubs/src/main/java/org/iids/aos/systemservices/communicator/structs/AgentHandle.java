// Stands in for AgentScape: an address of an agent's mailbox, equal only to itself.
package org.iids.aos.systemservices.communicator.structs;

public class AgentHandle {
}
