package testmas;

import jason.asSyntax.Literal;
import jason.asSyntax.Structure;
import jason.environment.Environment;

/**
 * The test MAS's environment: a percept for all and one for a alone; action bad fails, and some
 * time after nap the agent that napped perceives a change.
 */
public class Env extends Environment {

	public void init(String[] args) {
		addPercept(Literal.parseLiteral("all"));
		addPercept("a", Literal.parseLiteral("only_a"));
	}

	public boolean executeAction(final String agName, Structure action) {
		if (action.getFunctor().equals("nap")) {
			// nap returns at once. The change comes 500 ms later on a thread of its own, so the
			// napping agent can sleep first and then be woken.
			new Thread() {
				public void run() {
					try {
						sleep(500);
					} catch (InterruptedException ignore) {
					}
					addPercept(agName, Literal.parseLiteral("changed"));
					informAgsEnvironmentChanged(agName);
				}
			}.start();
		}
		// Every action but bad succeeds, nap included.
		return !action.getFunctor().equals("bad");
	}
}
