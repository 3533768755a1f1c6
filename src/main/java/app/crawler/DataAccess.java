/*
 * Gives access to the DataStore; AppContext implements it with its single store.
 */
package app.crawler;

public interface DataAccess {
	DataStore getJdo();
}
