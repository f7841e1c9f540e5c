// Stands in for AgentScape: hands out the in-process host for this machine.
package org.iids.aos.api;

import java.net.InetAddress;
import java.net.NetworkInterface;

public class AgentScapeClient {

	private static final AgentScapeApi KERNEL = new AgentScapeApi();

	/** The one in-process host when host names this machine, else null. */
	public static AgentScapeApi getAgentScapeClient(String host) {
		try {
			InetAddress address = InetAddress.getByName(host);
			return address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null ? KERNEL : null;
		} catch (Exception e) {
			return null;
		}
	}
}
