/*
 * Runs one Jason agent in this tier. setUp builds an AgArch whose perceive, act and sendMsg become
 * envelopes, creates the agent and starts a reasoner thread. The tier's run thread calls handle
 * for each envelope and passes the data to the reasoner through the queues and the woken flag, so
 * perceive can block on percepts while handle, on the other thread, fills it. In sync mode the
 * reasoner waits for each cycle number from the controller; otherwise it sleeps until a message
 * wakes it.
 */
package jason.infra.agentscape;

import jason.ReceiverNotFoundException;
import jason.architecture.AgArch;
import jason.asSemantics.ActionExec;
import jason.asSemantics.Agent;
import jason.asSemantics.Message;
import jason.asSemantics.Option;
import jason.asSemantics.TransitionSystem;
import jason.asSyntax.Literal;
import jason.mas2j.AgentParameters;
import jason.mas2j.ClassParameters;
import jason.runtime.RuntimeServicesInfraTier;
import jason.runtime.Settings;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.iids.aos.messagecenter.Envelope;
import org.iids.aos.systemservices.communicator.structs.AgentHandle;

/**
 * Hosts one Jason agent: its architecture perceives, acts and talks through this tier, and its
 * reasoning runs on a thread of its own.
 */
public class AosAgArch extends AosAg {

	/**
	 * Filled by handle on the run thread and drained by checkMail on the reasoner thread, hence a
	 * concurrent queue.
	 */
	private final Queue<Message> mbox = new ConcurrentLinkedQueue<Message>();
	/**
	 * Holds each environment answer, a List or NOTHING_NEW, until perceive takes it: one answer
	 * for each GET_PERCEPTS sent.
	 */
	private final BlockingQueue<Object> percepts = new LinkedBlockingQueue<Object>();
	private final BlockingQueue<Integer> cycles = new LinkedBlockingQueue<Integer>();
	private AgArch arch;
	private Thread reasoner;
	/**
	 * Set by handle and cleared by reason, both under this object's lock, so a message that comes
	 * while a cycle runs makes the next wait be skipped.
	 */
	private boolean woken;

	public AosAgArch() {
		super(null);
	}

	protected void setUp() throws Exception {
		// Without a project, args[0] is the .asl path, and only its file name is looked up in the
		// archive.
		String agClass = Agent.class.getName(), source = args[0], resource = new File(source).getName();
		ClassParameters bbPars = null;
		Settings stts = new Settings();
		// Sync mode is read from args[4] only in runner mode; an agent started by createAgent
		// always runs freely.
		final boolean forceSync = project != null && Boolean.parseBoolean(args[4]);
		if (project != null) {
			AgentParameters ap = project.getAg(args[2]);
			agClass = ap.agClass.getClassName();
			bbPars = ap.getBBClass();
			source = resource = ap.asSource.getPath();
			stts = ap.getAsSetts(Boolean.parseBoolean(args[5]), forceSync);
		}
		// The .asl comes from this agent's archive when it is there, else from the path given.
		URL url = getClass().getResource("/" + resource);
		arch = new AgArch() {
			@SuppressWarnings("unchecked")
			public List<Literal> perceive() {
				try {
					// Blocks the reasoner until handle queues the environment's reply; a failed
					// send gives null without waiting, and NOTHING_NEW also ends as null.
					Object p = send(handleOf(RunAosMAS.ENVIRONMENT), RunAosMAS.GET_PERCEPTS) ? percepts.take() : null;
					return p instanceof List ? (List<Literal>) p : null;
				} catch (InterruptedException e) {
					return null;
				}
			}

			public void act(ActionExec action, List<ActionExec> feedback) {
				send(handleOf(RunAosMAS.ENVIRONMENT), action);
			}

			public void sendMsg(Message m) throws Exception {
				AgentHandle to = handleOf(m.getReceiver());
				// Both a name with no registered handle and a failed send throw; sending a clone
				// keeps broadcast's later setReceiver calls from changing a message already sent.
				if (to == null || !send(to, m.clone())) {
					throw new ReceiverNotFoundException("Receiver " + m.getReceiver() + " not found");
				}
			}

			// Skips this agent and the environment and controller tiers; the first receiver that
			// fails stops the rest.
			public void broadcast(Message m) throws Exception {
				for (String agName : getJasonAgentNames()) {
					if (!agName.equals(name)) {
						m.setReceiver(agName);
						sendMsg(m);
					}
				}
			}

			public void checkMail() {
				for (Message m = mbox.poll(); m != null; m = mbox.poll()) {
					getTS().getC().addMsg(m);
				}
			}

			public String getAgName() {
				return name;
			}

			public boolean isRunning() {
				return agentRunning();
			}

			// Goes through the mailbox, so that handle, on the run thread, sets woken.
			public void wake() {
				send(handle, RunAosMAS.ENV_CHANGED);
			}

			public RuntimeServicesInfraTier getRuntimeServices() {
				return AosAgArch.this.getRuntimeServices();
			}
		};
		Agent.create(arch, agClass, bbPars, url != null ? url.toString() : source, stts);
		reasoner = new Thread(new Runnable() {
			public void run() {
				reason(forceSync);
			}
		}, name);
		reasoner.start();
	}

	/**
	 * With forceSync, runs one reasoning cycle for each cycle that the controller asks for and
	 * answers it; else runs cycles, waiting for a message whenever the agent can sleep.
	 */
	private void reason(boolean forceSync) {
		TransitionSystem ts = arch.getTS();
		try {
			while (agentRunning()) {
				if (forceSync) {
					// Blocks until the controller orders the next cycle: PERFORM_CYCLE followed by
					// 3 sets cycle 3.
					arch.setCycleNumber(cycles.take());
				} else {
					arch.incCycleNumber();
				}
				ts.reasoningCycle();
				if (forceSync) {
					Option option = ts.getC().getSelectedOption();
					// The Boolean tells the controller whether the selected plan has a breakpoint;
					// AosExecutionControl takes any Boolean as a finished cycle.
					send(handleOf(RunAosMAS.CONTROLLER), option != null && option.getPlan().hasBreakpoint());
				} else {
					synchronized (this) {
						while (!woken && ts.canSleep()) wait();
						woken = false;
					}
				}
			}
		} catch (InterruptedException stopped) {
		}
	}

	protected void handle(Envelope e) {
		Object data = e.getData();
		if (data instanceof Message) {
			mbox.add((Message) data);
		} else if (data instanceof ActionExec) {
			arch.getTS().getC().addFeedbackAction((ActionExec) data);
		} else if (data instanceof List || RunAosMAS.NOTHING_NEW.equals(data)) {
			// Percepts answer the current cycle's request: no reason to wake.
			percepts.add(data);
			return;
		} else if (RunAosMAS.AGENT_STATE.equals(data)) {
			send(e.getFromHandle(), arch.getTS().getAg().getAgState());
		} else if (data.toString().startsWith(RunAosMAS.PERFORM_CYCLE)) {
			cycles.add(Integer.valueOf(data.toString().substring(RunAosMAS.PERFORM_CYCLE.length())));
		}
		// Any other message may give the agent something to do: ENV_CHANGED only wakes it.
		synchronized (this) {
			woken = true;
			notifyAll();
		}
	}

	protected void stop() {
		if (reasoner != null) reasoner.interrupt();
	}
}
