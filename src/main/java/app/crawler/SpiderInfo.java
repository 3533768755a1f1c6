/*
 * A JDO persistent record of one crawler node. It is detachable, so a copy stays usable after its
 * persistence manager closes. The data store generates id by identity, and primaryKey returns that
 * same id for KeyedRecord users.
 */
package app.crawler;

import java.util.Date;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

import com.evsaro.common.datastore.KeyedRecord;

/**
 * A crawler node this node knows: its address, name, page limit, rpc token, version info and last status.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION, detachable = "true")
public class SpiderInfo implements KeyedRecord {
	@PrimaryKey
	@Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
	private Long id;
	@Persistent
	private String host;
	@Persistent
	private String name;
	@Persistent
	private Integer maxPageCount;
	/**
	 * SpiderCountService.updateSpider copies this token, but the JSON listings leave it out.
	 */
	@Persistent
	private String rpcAuth;
	@Persistent
	private String version;
	@Persistent
	private String project;
	/**
	 * updateSpider overwrites it only when the incoming key is non-null; the listings include it.
	 */
	@Persistent
	private String key;
	/**
	 * Written by SpiderCountService.getStatistic from the node's reply, and matched by
	 * countSpiders and querySpiders when they filter by status.
	 */
	@Persistent
	private String status;
	/**
	 * Set by createSpider when the node is first stored; updateSpider never changes it.
	 */
	@Persistent
	private Date createDate;

	public SpiderInfo() {
	}

	/**
	 * Leaves version, project, key, status and createDate null.
	 */
	public SpiderInfo(Long id, String host, String name, Integer maxPageCount, String rpcAuth) {
		this.id = id;
		this.host = host;
		this.name = name;
		this.maxPageCount = maxPageCount;
		this.rpcAuth = rpcAuth;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getMaxPageCount() {
		return maxPageCount;
	}

	public void setMaxPageCount(Integer maxPageCount) {
		this.maxPageCount = maxPageCount;
	}

	public String getRpcAuth() {
		return rpcAuth;
	}

	public void setRpcAuth(String rpcAuth) {
		this.rpcAuth = rpcAuth;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	@Override
	public Object primaryKey() {
		return id;
	}
}
