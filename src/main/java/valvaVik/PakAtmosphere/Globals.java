/*
 * Shows a message in an Android alert dialog whose one OK button only dismisses it, with no
 * listener.
 */
package valvaVik.PakAtmosphere;

import android.app.AlertDialog;
import android.content.Context;

public class Globals {
	/** Shows the message to the user in a plain dialog with an OK button. */
	public static void ShowErrorMessage(Context context, String message) {
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton("OK", null).show();
	}
}
