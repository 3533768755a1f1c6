/*
 * A single-value enum; ACTIVE is its only constant.
 */
package app.crawler;

public enum DeployStatus {
	ACTIVE
}
