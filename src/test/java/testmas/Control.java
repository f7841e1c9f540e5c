package testmas;

import jason.control.ExecutionControl;

import org.w3c.dom.Document;

/**
 * The test MAS's execution control: logs the state that agent a reports after its third cycle.
 */
public class Control extends ExecutionControl {

	protected void allAgsFinished() {
		// getAgState blocks until a answers. The test expects the logged cycle attribute to be 3.
		if (getCycleNumber() == 3) {
			Document state = infraControl.getAgState("a");
			logger.info("state of a at cycle 3: " + state.getDocumentElement().getAttribute("cycle"));
		}
		super.allAgsFinished();
	}
}
