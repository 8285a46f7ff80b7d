/*
 * A one-shot delay on the main looper. start posts this runnable once for ms and cancel removes
 * every pending post of it.
 */
package zenratra.com.giscopa.util;

import android.os.Handler;
import android.os.Looper;

import zenratra.com.giscopa.contract.ITimeHelper;

/**
 * Calls onInterval(key) on the main thread once ms have passed after start().
 */
public class TimerHelper implements Runnable {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ITimeHelper listener;
	private final int key;
	private final int ms;

	public TimerHelper(ITimeHelper listener, int key, int ms) {
		this.listener = listener;
		this.key = key;
		this.ms = ms;
	}

	/**
	 * Calling start again before it fires queues a second run, so onInterval would come twice.
	 */
	public void start() {
		handler.postDelayed(this, ms);
	}

	/**
	 * Has no effect once run has begun or finished.
	 */
	public void cancel() {
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		listener.onInterval(key);
	}
}
