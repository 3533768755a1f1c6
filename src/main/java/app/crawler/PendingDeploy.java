package app.crawler;

/**
 * A crawled row waiting to be queued for deployment: a stored row's id, or the row itself.
 */
public class PendingDeploy {
	private Long targetId;
	private String content;
	private String digest;

	public Long getTargetId() {
		return targetId;
	}

	public void setTargetId(Long targetId) {
		this.targetId = targetId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDigest() {
		return digest;
	}

	public void setDigest(String digest) {
		this.digest = digest;
	}
}
