/*
 * Builds and shows AlertDialogs on the given activity: end-of-step scores, a yes/no confirm, the
 * conditions text, an ad text and an error. Each dialog with a callback routes its positive button
 * through Conferma, which hands the caller's key back to OnYes so one listener can tell the
 * dialogs apart. Negative buttons, and the error dialog's OK, only dismiss.
 */
package zenratra.com.giscopa.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import zenratra.com.giscopa.R;
import zenratra.com.giscopa.contract.IDialogConfirm;
import zenratra.com.giscopa.type.DatiApplicazione;

/**
 * The app's dialogs; a confirmed one calls listener.OnYes(key).
 */
public class DialogForm {

	/**
	 * The step's score rows of both sides. It closes only with OK, which starts what follows.
	 */
	public static void ShowEndStep(Activity activity, String key, DatiApplicazione dati, IDialogConfirm listener) {
		// The text is the player's label, its five rows, a blank line, then the computer's label
		// and its rows, each on its own line.
		String testo = dati.lblPuntiGiocatore;
		for(String riga : dati.lblPuntiGiocatoreRiga){
			testo += "\n" + riga;
		}
		testo += "\n\n" + dati.lblPuntiPC;
		for(String riga : dati.lblPuntiPCRiga){
			testo += "\n" + riga;
		}
		// Without a cancel path, back or an outside tap cannot dismiss it, so OnYes always runs
		// before the next step.
		new AlertDialog.Builder(activity)
			.setTitle("End of step")
			.setMessage(testo)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, Conferma(key, listener))
			.show();
	}

	/**
	 * No is given a null listener, so it just dismisses and OnYes is not called.
	 */
	public static void ShowConfirm(Activity activity, String title, String message, String key, IDialogConfirm listener) {
		new AlertDialog.Builder(activity)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.yes, Conferma(key, listener))
			.setNegativeButton(android.R.string.no, null)
			.show();
	}

	public static void ShowCondizioni(Activity activity, String key, boolean flag, IDialogConfirm listener) {
		new AlertDialog.Builder(activity)
			.setTitle(R.string.info)
			.setMessage(R.string.condizioni)
			.setPositiveButton(android.R.string.ok, Conferma(key, listener))
			.show();
	}

	public static void ShowAdv(Activity activity, String key, String text, IDialogConfirm listener) {
		new AlertDialog.Builder(activity)
			.setMessage(text)
			.setPositiveButton(android.R.string.ok, Conferma(key, listener))
			.show();
	}

	/**
	 * A null getMessage falls back to the exception's class name, so the dialog never shows an
	 * empty body.
	 */
	public static void ShowError(Activity activity, Exception exception) {
		String messaggio = exception.getMessage();
		new AlertDialog.Builder(activity)
			.setTitle("Error")
			.setMessage(messaggio != null ? messaggio : exception.getClass().getName())
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

	/**
	 * The returned listener ignores which button and dialog fired; it only forwards the key
	 * captured here.
	 */
	private static DialogInterface.OnClickListener Conferma(final String key, final IDialogConfirm listener) {
		return (dialog, which) -> listener.OnYes(key);
	}
}
