/*
 * Provides Jason's runtime-services tier by delegating each request to one wrapped AosAg. Agent
 * creation rebuilds an AosAgArch jar and starts the agent at once, which is why startAgent has
 * nothing to do. The kill, name, count and stop operations first check agentRunning() and, when
 * the agent is not running, log and return a neutral value. Cloning is rejected.
 */
package jason.infra.agentscape;

import jason.JasonException;
import jason.architecture.AgArch;
import jason.asSemantics.Agent;
import jason.mas2j.ClassParameters;
import jason.runtime.RuntimeServicesInfraTier;
import jason.runtime.Settings;

import java.util.List;
import java.util.Set;

import org.iids.aos.agent.AgentArchive;

public class AosRuntimeServices implements RuntimeServicesInfraTier {
	
	private final AosAg agent;

	public AosRuntimeServices(AosAg agent) {
		this.agent = agent;
	}

	/**
	 * Returns agName on success. On any exception it logs and returns null. The new agent starts
	 * at the wrapped agent's current location under the same MAS name.
	 */
	public String createAgent(String agName, String agSource, String agClass, List<String> archClasses, ClassParameters bbPars, Settings stts) {
		try {
			// TODO: Check archClasses and bbPars against current values
			AgentArchive aa = AgentArchive.fromJar(RunAosMAS.rebuildJar(AosAgArch.class, agent.getMASName()));
			// A new agent is started from a freshly rebuilt AosAgArch jar, so archClasses and bbPars
			// are ignored here.
			agent.startAgent(agent.getCurrentLocation(), aa, agSource, agName, agent.getMASName());
		} catch (Exception e) {
			agent.log("Create agent failed " + agName + "/" + agSource, e);
			return null;
		}
		return agName;
	}

	public void startAgent(String agName) {
		// createAgent has already started it.
	}

	public boolean killAgent(String agName, String byAg) {
		if (! agent.agentRunning()) {
			agent.log("Problem killing agent " + agName + " while dead.");
			return false;
		}
		return agent.kill(agName);
	}

	public Set<String> getAgentsNames() {
		if (! agent.agentRunning()) {
			agent.log("Problem getting agent names while dead.");
			return null;
		}
		return agent.getJasonAgentNames();
	}

	/**
	 * Returns 0 when the agent is not running, the same result an empty MAS gives.
	 */
	public int getAgentsQty() {
		if (! agent.agentRunning()) {
			agent.log("Problem getting agent quantity while dead.");
			return 0;
		}
		return agent.getJasonAgentNames().size();
	}

	public void stopMAS() throws Exception {
		if (! agent.agentRunning()) {
			agent.log("Problem stopping MAS while dead.");
			return;
		}
		// Kills each Jason agent through killAgent, so the running check is repeated for every
		// name and byAg is passed as null.
		for (String agName : agent.getJasonAgentNames()) {
			killAgent(agName, null);
		}
	}

	public AgArch clone(Agent source, List<String> archClasses, String agName) throws JasonException {
		throw new UnsupportedOperationException("clone() cannot be supported in AgentScape!");
	}
	
}
