package zenratra.com.giscopa.contract;

/**
 * Receives on the main thread what HttpRequestHelper fetched: the body, or err with its exception.
 */
public interface IHttpRequestHelper {

	void webPageResult(int keyReq, boolean err, Exception e, String text);
}
