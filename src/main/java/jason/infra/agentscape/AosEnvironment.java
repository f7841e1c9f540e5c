/*
 * Loads the mas2j's environment class and tells the owner LOADED once it is initialised. It then
 * serves requests from agents, which it names by their sender handle: percept requests get that
 * agent's percepts, and actions are scheduled and sent back with their result when the environment
 * reports them done.
 */
package jason.infra.agentscape;

import jason.asSemantics.ActionExec;
import jason.asSyntax.Literal;
import jason.asSyntax.Structure;
import jason.environment.Environment;
import jason.environment.EnvironmentInfraTier;
import jason.mas2j.ClassParameters;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.iids.aos.messagecenter.Envelope;

/**
 * Hosts the mas2j's environment class: answers percept requests and runs the agents' actions.
 */
public class AosEnvironment extends AosAg implements EnvironmentInfraTier {

	private Environment env;

	public AosEnvironment() {
		super(RunAosMAS.ENVIRONMENT);
	}

	protected void setUp() throws Exception {
		project.setupDefault();
		ClassParameters envClass = project.getEnvClass();
		env = (Environment) Class.forName(envClass.getClassName()).newInstance();
		env.setEnvironmentInfraTier(this);
		env.init(envClass.getParametersArray());
		send(owner, RunAosMAS.LOADED);
	}

	protected void handle(Envelope e) {
		// Found by scanning this MAS's registered names for the sender's handle, so mail from an
		// unregistered handle is dropped.
		String agName = nameOf(e.getFromHandle());
		if (agName == null) {
			// The sender has ended meanwhile.
		} else if (RunAosMAS.GET_PERCEPTS.equals(e.getData())) {
			List<Literal> percepts = env.getPercepts(agName);
			// A null list becomes NOTHING_NEW, so the agent blocked in perceive still gets a
			// reply.
			send(e.getFromHandle(), percepts == null ? RunAosMAS.NOTHING_NEW : percepts);
		} else if (e.getData() instanceof ActionExec) {
			// The envelope comes back in actionExecuted, to answer the sender.
			env.scheduleAction(agName, ((ActionExec) e.getData()).getActionTerm(), e);
		}
	}

	public void actionExecuted(String agName, Structure actTerm, boolean success, Object infraData) {
		Envelope e = (Envelope) infraData;
		((ActionExec) e.getData()).setResult(success);
		// The same ActionExec, with its result set, goes back to its sender, which adds it as
		// feedback.
		send(e.getFromHandle(), e.getData());
	}

	public void informAgsEnvironmentChanged(String... agents) {
		informAgsEnvironmentChanged(Arrays.asList(agents));
	}

	/** Wakes the agents named, or every Jason agent when none is named. */
	public void informAgsEnvironmentChanged(Collection<String> agents) {
		// Null or empty means every Jason agent, which excludes the environment and controller
		// tiers.
		for (String agName : agents == null || agents.isEmpty() ? getJasonAgentNames() : agents) {
			send(handleOf(agName), RunAosMAS.ENV_CHANGED);
		}
	}

	public boolean isRunning() {
		return agentRunning();
	}

	protected void stop() {
		if (env != null) env.stop();
	}
}
