/*
 * Parses one step's attributes, with 0 for a missing processing time or interval and null for
 * missing texts. The raw JSON is kept so InstructionSetStepHandler can write the step to a Parcel
 * and rebuild it by parsing that text again.
 */
package t5.sdk;

import org.json.JSONObject;

/**
 * One step of an instruction set: the method and function the SDK runs, and what it shows meanwhile.
 */
final class InstructionSetStep {
	String method;
	String function;
	String displayText;
	Display display = null;
	long processingTime;
	long processingTimeInterval;
	final String json; // the step as the server sent it, to carry it in a Parcel

	InstructionSetStep(JSONObject json) {
		this.json = json.toString();
		method = json.optString("@Method", null);
		function = json.optString("@Function", null);
		displayText = json.optString("@DisplayText", null);
		processingTime = json.optLong("@ProcessingTime");
		processingTimeInterval = json.optLong("@ProcessingTimeInterval");
		if (json.optJSONObject("Display") != null) display = new Display(json.optJSONObject("Display"));
	}

	Display getDisplay() {
		return display;
	}
}
