package zenratra.com.giscopa.contract;

/**
 * Called by TimerHelper on the main thread when its time has passed.
 */
public interface ITimeHelper {

	void onInterval(int key);
}
