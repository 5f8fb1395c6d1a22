/*
 * Parses the server's Display object, whose attribute keys start with @, into fields that the
 * dialogs and web screens read; missing keys leave the defaults below (false, 0, null). Buttons
 * come from the Button child, one object or an array, in the order sent. When BannerImageID is 1,
 * the constructor downloads the banner over the network at once, so building a Display blocks on
 * that call, and any failure falls back to the application icon.
 */
package t5.sdk;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.webkit.URLUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * What the server asks the SDK to show: texts, banner, buttons, or a web page to load.
 */
final class Display {
	boolean autoExecute = false;
	String title = null;
	String displayText1 = null;
	String displayText2 = null;
	int bannerImageID = 0;
	String bannerImageURL = null;
	Drawable bannerImageDrawable = null;
	String loadURL = null;
	BillingDisplayButton[] buttons = null;

	Display() {
	}

	Display(JSONObject json) {
		autoExecute = json.optBoolean("@AutoExecute");
		title = json.optString("@Title", null);
		displayText1 = json.optString("@DisplayText1", null);
		displayText2 = json.optString("@DisplayText2", null);
		bannerImageID = json.optInt("@BannerImageID");
		bannerImageURL = json.optString("@BannerImageURL", null);
		loadURL = json.optString("@LoadURL", null);

		ArrayList<JSONObject> buttonsJson = JSONHelper.getChildren(json, "Button");
		// With no Button children, buttons stays null rather than an empty array, which DialogBase
		// relies on when it reads buttons[0].
		if (buttonsJson.size() > 0) {
			buttons = new BillingDisplayButton[buttonsJson.size()];
			for (int i = 0; i < buttons.length; i++) {
				JSONObject b = buttonsJson.get(i);
				buttons[i] = new BillingDisplayButton(b.optInt("@ID"), b.optString("@Type", ""), b.optString("@Text", null), b.optString("@Href", null), b.optInt("@Order"));
			}
		}

		// the display wants its banner image as its icon
		if (bannerImageID == 1) {
			bannerImageDrawable = loadBannerDrawable();
		}
	}

	/**
	 * @return true when the display asks for a web page at a valid http(s) address
	 */
	boolean checkLoadUrl() {
		// Example: null, or an address starting with ftp, gives false, so no page is loaded.
		return loadURL != null && (URLUtil.isHttpUrl(loadURL) || URLUtil.isHttpsUrl(loadURL));
	}

	private Drawable loadBannerDrawable() {
		try {
			if (bannerImageURL != null) {
				HttpURLConnection connection = (HttpURLConnection) new URL(bannerImageURL).openConnection();
				try {
					connection.connect();
					return new BitmapDrawable(Resources.getSystem(), BitmapFactory.decodeStream(connection.getInputStream()));
				} finally {
					connection.disconnect(); // closes the stream too
				}
			}
		} catch (Exception e) {
			LogHelper.error(Display.class.getSimpleName(), T5Buyer.decodeString(""), e);
		}
		return IconManager.getIcon(); // default icon
	}
}
