package app.crawler;

/** Deploy targets with a type of their own: Database is the MySQL plugin. */
public enum SiteType {
	Database
}
