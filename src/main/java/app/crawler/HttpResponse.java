package app.crawler;

/**
 * The answer to one HTTP request: status, final URL, charset and the body decoded in it.
 */
public class HttpResponse {
	private int status;
	private String url;
	private String charset;
	private String body;

	public HttpResponse(int status, String url, String charset, String body) {
		this.status = status;
		this.url = url;
		this.charset = charset;
		this.body = body;
	}

	public int getStatus() {
		return status;
	}

	public String getUrl() {
		return url;
	}

	public String getCharset() {
		return charset;
	}

	public String getBody() {
		return body;
	}

	public String getContent() {
		return body;
	}
}
