/*
 * A JDO record of one version of a site's rules. rules is a Text stored serialized and in the
 * default fetch group, so it loads with the record and stays readable on a detached copy.
 */
package com.evsaro.crawler.model;

import com.evsaro.common.datastore.KeyedRecord;
import com.evsaro.common.datastore.Text;
import java.util.Date;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * A version of a site's extraction rules, as JSON.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION, detachable = "true")
public class Crawler_DataRulesVerTable implements KeyedRecord {
    /**
     * Generated by the data store by identity; primaryKey returns it.
     */
    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;
    /**
     * Ties the version to its site by id only, not through a JDO relation.
     */
    @Persistent
    private Long siteId;
    @Persistent(serialized = "true", defaultFetchGroup = "true")
    private Text rules;
    /**
     * Nothing in this class sets it, so it stays null unless the caller fills it.
     */
    @Persistent
    private Date createDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSiteId() {
        return siteId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public Text getRules() {
        return rules;
    }

    public void setRules(Text rules) {
        this.rules = rules;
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
