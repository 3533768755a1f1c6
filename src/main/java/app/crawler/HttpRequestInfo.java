/*
 * A JDO record of request settings. The headers map is not stored; HttpRequestService fills it
 * from the stored header text. The params list is not stored either.
 */
package app.crawler;

import com.evsaro.common.datastore.KeyedRecord;
import java.util.List;
import java.util.Map;
import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * Stored request settings (charset, method, user agent, timeout in seconds, headers as "Name: value" lines).
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION, detachable = "true")
public class HttpRequestInfo implements KeyedRecord {
	/**
	 * Assigned by the store when the record is first saved; null before that.
	 */
	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
	private Long id;
	@Persistent
	private String name;
	@Persistent
	private String charset;
	@Persistent
	private String method;
	@Persistent
	private String userAgent;
	/**
	 * A nullable Integer, so an unset timeout reads as null rather than 0.
	 */
	@Persistent
	private Integer timeout;
	/**
	 * Raw header lines of up to 4000 characters, which HttpRequestService.getRequestInfo parses
	 * into headers.
	 */
	@Persistent
	@Column(jdbcType = "VARCHAR", length = 4000)
	private String headerText;
	/**
	 * Not stored, so it is null after a load until getRequestInfo fills it.
	 */
	@NotPersistent
	private Map<String, String> headers;
	/**
	 * Not stored, so it is lost whenever the record is reloaded from the store.
	 */
	@NotPersistent
	private List<com.evsaro.common.bean.Parameter> params;

	public Long getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public Integer getTimeout() {
		return timeout;
	}

	public String getHeaderText() {
		return headerText;
	}

	public void setHeaderText(String headerText) {
		this.headerText = headerText;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public List<com.evsaro.common.bean.Parameter> getParams() {
		return params;
	}

	/**
	 * Returns id, which stays null until the record is saved.
	 */
	@Override
	public Object primaryKey() {
		return id;
	}
}
