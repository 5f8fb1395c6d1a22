/*
 * Parses an InstructionSet object into its id and its steps, kept in the order of the
 * InstructionSetStep children; with none, the list is empty.
 */
package t5.sdk;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The steps the SDK runs, in order, once the user accepts a bill option.
 */
final class InstructionSet {
	int ISID;
	ArrayList<InstructionSetStep> instructionSetSteps = new ArrayList<InstructionSetStep>();

	InstructionSet(JSONObject json) {
		ISID = json.optInt("@ISID");
		for (JSONObject step : JSONHelper.getChildren(json, "InstructionSetStep")) {
			instructionSetSteps.add(new InstructionSetStep(step));
		}
	}
}
