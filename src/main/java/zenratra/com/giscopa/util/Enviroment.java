package zenratra.com.giscopa.util;

public class Enviroment {

	/**
	 * A random int from min to max, both included.
	 */
	public static int Random(int min, int max) {
		return min + (int) (Math.random() * (max - min + 1));
	}
}
