/*
 * Reads, writes and deletes the SDK's files under StringHelper.localAPPLocation, which is
 * prepended to each name without a separator, and pulls attribute values out of answer text.
 * copyFile, readFile and deleteLocalFile report failure by return value, while writeStrToFile and
 * read throw instead. read decodes UTF-8 and closes the stream it was given, which readFile and
 * HTTPHelper rely on.
 */
package t5.sdk;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

/** The SDK's files, kept under StringHelper.localAPPLocation. */
final class FileManagerT5 {
	private static final String TAG = "FileManagerT5";

	// copies an asset into the SDK's folder; a failure is logged, never thrown
	static boolean copyFile(String assetName, Context context) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(assetName);
			File file = new File(StringHelper.localAPPLocation + assetName);
			// Missing parent folders are created first, so a name with subfolders works.
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (Exception e) {
			LogHelper.error(TAG, assetName, e);
			return false;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception e) {
			}
		}
	}

	// the file's text, or null when it can't be read
	static String readFile(String name) {
		try {
			return read(new FileInputStream(StringHelper.localAPPLocation + name));
		} catch (Exception e) {
			LogHelper.error(TAG, name, e);
			return null;
		}
	}

	static void writeStrToFile(String name, String text, Context context) throws Exception {
		File file = new File(StringHelper.localAPPLocation + name);
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			// Text is stored as UTF-8, matching what read decodes.
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	static boolean deleteLocalFile(String name) {
		return new File(StringHelper.localAPPLocation + name).delete();
	}

	// the value in quotes after name=" in an XML answer, or null when the attribute is missing
	static String getAttributeValue(String text, String name) {
		String key = name + "=\"";
		int start = text.indexOf(key);
		if (start < 0) {
			return null;
		}
		start += key.length();
		// Example: text holding ID="42" with name ID gives 42. The key is found anywhere in the
		// text, so the end of a longer name such as PurchaseID=" also matches if it comes first.
		int end = text.indexOf('"', start);
		return end < 0 ? null : text.substring(start, end);
	}

	// reads the stream to its end as UTF-8 text and closes it
	static String read(InputStream in) throws Exception {
		try {
			Reader reader = new InputStreamReader(in, "UTF-8");
			StringBuilder text = new StringBuilder();
			char[] buffer = new char[4096];
			int n;
			while ((n = reader.read(buffer)) > 0) {
				text.append(buffer, 0, n);
			}
			return text.toString();
		} finally {
			in.close();
		}
	}
}
