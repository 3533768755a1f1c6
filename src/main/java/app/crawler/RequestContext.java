/*
 * Keeps one request record per thread in a ThreadLocal. init replaces the current thread's record
 * with the request, service id and object id, and clear removes it.
 */
package app.crawler;

import javax.servlet.http.HttpServletRequest;

/**
 * The remote request the current thread serves.
 */
public final class RequestContext {
	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<RequestContext>();
	private final HttpServletRequest request;
	private final String serviceId;
	private final String objectId;

	private RequestContext(HttpServletRequest request, String serviceId, String objectId) {
		this.request = request;
		this.serviceId = serviceId;
		this.objectId = objectId;
	}

	public static void init(HttpServletRequest request, String serviceId, String objectId) {
		CURRENT.set(new RequestContext(request, serviceId, objectId));
	}

	/**
	 * Each init on a thread needs a matching clear there once the request ends, or the record
	 * stays bound to that thread afterwards.
	 */
	public static void clear() {
		CURRENT.remove();
	}
}
