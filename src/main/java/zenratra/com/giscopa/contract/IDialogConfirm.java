package zenratra.com.giscopa.contract;

/**
 * Called by DialogForm when a dialog is confirmed.
 */
public interface IDialogConfirm {

	void OnYes(String key);
}
