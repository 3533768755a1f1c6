package app.crawler;

/**
 * A service that works through the program's AppContext.
 */
public abstract class ServiceBase {
	protected abstract AppContext getContext();
}
