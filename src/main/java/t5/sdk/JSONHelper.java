/*
 * Reads the server's JSON, where a child that can repeat may be one object or an array, into
 * Display objects and lists of children.
 */
package t5.sdk;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class JSONHelper {

	/**
	 * Reads the display of a server message.
	 * 
	 * @return the Display child of the given object, or null when it has none
	 */
	static Display getISDisplay(Context context, JSONObject json) {
		try {
			if (json != null && json.optJSONObject("Display") != null) {
				return new Display(json.optJSONObject("Display"));
			}
		} catch (Exception e) {
			LogHelper.error(JSONHelper.class.getSimpleName(), T5Buyer.decodeString(""), e);
		}
		return null;
	}

	/**
	 * A child that can repeat comes as an array, or as one object when there is only one.
	 * 
	 * @return the children of that name, in order (empty when there are none)
	 */
	static ArrayList<JSONObject> getChildren(JSONObject json, String name) {
		ArrayList<JSONObject> children = new ArrayList<JSONObject>();
		JSONArray array = json.optJSONArray(name);
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				// Example: Button as one object gives a list of one. An array holding an object, a
				// number and an object gives two, since non-objects are skipped. A missing name
				// gives an empty list, never null.
				if (array.optJSONObject(i) != null) children.add(array.optJSONObject(i));
			}
		} else if (json.optJSONObject(name) != null) {
			children.add(json.optJSONObject(name));
		}
		return children;
	}
}
