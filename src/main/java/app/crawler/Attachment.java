/*
 * Holds an attachment's MIME type, file name and bytes, all set once in the constructor.
 */
package app.crawler;

/**
 * A file sent with an e-mail.
 */
public class Attachment {
	private final String contentType;
	private final String fileName;
	/**
	 * The array is kept by reference: the constructor and getData pass the same array, so a change
	 * made by any holder shows in every holder.
	 */
	private final byte[] data;

	public Attachment(String contentType, String fileName, byte[] data) {
		this.contentType = contentType;
		this.fileName = fileName;
		this.data = data;
	}

	public String getContentType() {
		return contentType;
	}

	public String getFileName() {
		return fileName;
	}

	public byte[] getData() {
		return data;
	}
}
