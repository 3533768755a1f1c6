package app.crawler;

/** Names of the task queues a site's crawl and deploy run on. */
public enum QueueName {
	R3
}
