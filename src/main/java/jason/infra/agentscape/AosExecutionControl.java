/*
 * Loads the mas2j's execution control class, or Jason's plain ExecutionControl when none is named,
 * and relays its orders to agents as PERFORM_CYCLE followed by the cycle number. Each agent's
 * Boolean reply reports a finished cycle, and state Documents are queued for getAgState.
 */
package jason.infra.agentscape;

import jason.control.ExecutionControl;
import jason.control.ExecutionControlInfraTier;
import jason.mas2j.ClassParameters;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.iids.aos.messagecenter.Envelope;
import org.w3c.dom.Document;

/**
 * Hosts the mas2j's execution control class, which drives the agents' reasoning cycles in sync
 * mode.
 */
public class AosExecutionControl extends AosAg implements ExecutionControlInfraTier {

	private ExecutionControl control;
	/**
	 * Filled only by handle on the run thread, so getAgState must not be called on that thread, or
	 * it waits forever.
	 */
	private final BlockingQueue<Document> states = new LinkedBlockingQueue<Document>();

	public AosExecutionControl() {
		super(RunAosMAS.CONTROLLER);
	}

	protected void setUp() throws Exception {
		ClassParameters ctrlClass = project.getControlClass();
		control = (ExecutionControl) Class.forName(ctrlClass == null ? ExecutionControl.class.getName()
				: ctrlClass.getClassName()).newInstance();
		control.setExecutionControlInfraTier(this);
		control.init(ctrlClass == null ? new String[0] : ctrlClass.getParametersArray());
	}

	protected void handle(Envelope e) {
		if (e.getData() instanceof Boolean) {
			// The cycle number comes from the control, not from the reply, which only says whether
			// a plan with a breakpoint was selected.
			control.receiveFinishedCycle(nameOf(e.getFromHandle()), (Boolean) e.getData(), control.getCycleNumber());
		} else if (e.getData() instanceof Document) {
			states.add((Document) e.getData());
		}
	}

	public void informAgToPerformCycle(String agName, int cycle) {
		send(handleOf(agName), RunAosMAS.PERFORM_CYCLE + cycle);
	}

	public void informAllAgsToPerformCycle(int cycle) {
		for (String agName : getJasonAgentNames()) {
			informAgToPerformCycle(agName, cycle);
		}
	}

	/** Asks the agent for its state and waits for the answer. */
	public Document getAgState(String agName) {
		try {
			// A failed send returns null instead of waiting.
			return send(handleOf(agName), RunAosMAS.AGENT_STATE) ? states.take() : null;
		} catch (InterruptedException e) {
			return null;
		}
	}

	protected void stop() {
		if (control != null) control.stop();
	}
}
