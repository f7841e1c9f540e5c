package jason.infra.agentscape;

import jason.mas2j.MAS2JProject;
import jason.mas2j.parser.mas2j;
import jason.runtime.RuntimeServicesInfraTier;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.iids.aos.agent.Agent;
import org.iids.aos.agent.AgentArchive;
import org.iids.aos.messagecenter.Envelope;
import org.iids.aos.systemservices.communicator.structs.AgentHandle;
import org.iids.aos.systemservices.communicator.structs.AgentInfo;
import org.iids.aos.systemservices.communicator.structs.AgentScapeID;

/**
 * Base of the Jason tiers hosted as AgentScape agents. Each registers as masName/name, handles
 * messages until DEAD and then reports DEAD to its owner, the runner's inbox.
 */
public abstract class AosAg extends Agent {

	protected static Logger log = Logger.getLogger(AosAg.class.getName());

	protected AgentHandle owner;
	protected MAS2JProject project;
	protected String masName, name;
	private volatile boolean running = true;

	protected AosAg(String name) {
		this.name = name;
	}

	/** Creates the Jason side of the tier, once the MAS and agent names are known. */
	protected abstract void setUp() throws Exception;

	protected abstract void handle(Envelope env) throws Exception;

	/** Stops the Jason side of the tier, also after a failed setUp. */
	protected abstract void stop();

	public void run() {
		try {
			// The first message to any tier is its owner's handle, which startAgent sends. It must
			// come before anything else, because DEAD is reported to that handle at the end.
			owner = (AgentHandle) api.receiveMessage(handle, true).getData();
			// The first argument picks the layout. JASON_PROJECT means the runner started this
			// tier; anything else means createAgent did.
			if (RunAosMAS.JASON_PROJECT.equals(args[0])) {
				// Started by the runner: arguments are [JASON_PROJECT, mas2jFile(, mas2j name, agName, ...)].
				project = new mas2j(getClass().getResourceAsStream("/" + args[1])).mas();
				masName = project.getSocName();
				// Without a fourth argument the name passed to the constructor is kept, as
				// ENVIRONMENT and CONTROLLER do.
				name = args.length > 3 ? args[3] : name;
			} else {
				// Started by createAgent: arguments are [agSource, agName, masName].
				name = args[1];
				masName = args[2];
			}
			// The key masName/name is what handleOf, nameOf and getJasonAgentNames rely on; they
			// strip masName.length() + 1 characters to get the agent name back.
			api.register(masName + "/" + name, handle);
			setUp();
			Envelope env;
			// Only DEAD ends the loop. A failing handle is logged and the loop goes on, while a
			// failing receive or setUp ends the tier.
			while (!RunAosMAS.DEAD.equals((env = api.receiveMessage(handle, true)).getData())) {
				try {
					if (!"PING".equals(env.getData())) handle(env);
				} catch (Exception e) {
					log("Problem handling " + env.getData() + " in " + name, e);
				}
			}
		} catch (Exception e) {
			log("Problem running " + name, e);
		}
		// This is reached after any exception too. running is cleared before stop so that
		// isRunning and the reasoner loop see the end before DEAD reaches the owner.
		running = false;
		stop();
		send(owner, RunAosMAS.DEAD);
	}

	protected boolean send(AgentHandle to, Object data) {
		try {
			api.sendMessage(new Envelope(to, handle, data));
			return true;
		} catch (Exception e) {
			log("Problem sending " + data + " from " + name, e);
			return false;
		}
	}

	/** The handle registered for an agent of this MAS, or null. */
	protected AgentHandle handleOf(String agName) {
		// A prefix lookup of m/a can also return m/ab, so get keeps only the exact key.
		return api.lookup(masName + "/" + agName).get(masName + "/" + agName);
	}

	/** The name of this MAS's agent behind a handle, or null. */
	protected String nameOf(AgentHandle agHandle) {
		for (Map.Entry<String, AgentHandle> entry : api.lookup(masName + "/").entrySet()) {
			// For masName m, the key m/alice gives alice.
			if (entry.getValue().equals(agHandle)) return entry.getKey().substring(masName.length() + 1);
		}
		return null;
	}

	public Set<String> getJasonAgentNames() {
		Set<String> names = new TreeSet<String>();
		for (String fullName : api.lookup(masName + "/").keySet()) {
			names.add(fullName.substring(masName.length() + 1));
		}
		// The environment and controller tiers register under the same prefix but are not Jason
		// agents.
		names.remove(RunAosMAS.ENVIRONMENT);
		names.remove(RunAosMAS.CONTROLLER);
		return names;
	}

	/** Starts an agent that reports to this agent's owner. */
	public void startAgent(AgentScapeID target, AgentArchive archive, String... agArgs) throws Exception {
		AgentInfo info = api.startAgent(target, archive, agArgs);
		// The new agent's run() waits for this owner handle as its first message.
		api.sendMessage(new Envelope(info.getPrimaryHandle(), handle, owner));
	}

	/** Asks the runner to kill an agent. */
	public boolean kill(String agName) {
		// DEAD followed by a name asks the runner to kill that agent. DEAD alone reports this
		// tier's own end.
		return send(owner, RunAosMAS.DEAD + agName);
	}

	public RuntimeServicesInfraTier getRuntimeServices() {
		return new AosRuntimeServices(this);
	}

	public boolean agentRunning() {
		return running;
	}

	public String getMASName() {
		return masName;
	}

	public AgentScapeID getCurrentLocation() {
		return location;
	}

	public void log(String msg) {
		log.warning(msg);
	}

	public void log(String msg, Exception e) {
		log.log(Level.WARNING, msg, e);
	}
}
