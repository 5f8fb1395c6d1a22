/*
 * Built from one BillOption JSON object; the instruction set, when present, is parsed once and
 * only its id and steps are kept.
 */
package t5.sdk;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A way to pay that the server offers: its display, and the instruction set that carries it out.
 */
final class BillOption {
	int billOptionID;
	int ISID;
	Display display = null;
	ArrayList<InstructionSetStep> instructionSetSteps = null;

	BillOption(JSONObject json) {
		// optInt gives 0 when the attribute is missing or not numeric.
		billOptionID = json.optInt("@BillOptionID");
		if (json.optJSONObject("Display") != null) display = new Display(json.optJSONObject("Display"));
		JSONObject instructionSetJson = json.optJSONObject("InstructionSet");
		if (instructionSetJson != null) {
			InstructionSet instructionSet = new InstructionSet(instructionSetJson);
			ISID = instructionSet.ISID;
			instructionSetSteps = instructionSet.instructionSetSteps;
		}
	}

	boolean hasInstructionSetSteps() {
		// False both when the option had no InstructionSet and when its instruction set had no
		// steps.
		return instructionSetSteps != null && instructionSetSteps.size() > 0;
	}
}
