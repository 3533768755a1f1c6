/*
 * A JDO record of one deploy rule of a site: where and how its extracted rows are sent, with the
 * settings for every kind of target held side by side in one row. Each field is a persistent
 * column with a getter and a setter. Only deployUrl, deployParams, message and conditionRules are
 * declared as VARCHAR columns with a given length, of 1000 or 3000 characters; the other fields
 * take the store's default mapping.
 */
package com.evsaro.crawler.model;

import com.evsaro.common.datastore.KeyedRecord;
import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * A deploy rule of a site: where (1 HTTP, 2 Database plugin, 3 e-mail, 4 URLs to a site) its rows go.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION, detachable = "true")
public class Crawler_DeployTable implements KeyedRecord {
    /**
     * Generated by the data store by identity; primaryKey returns it.
     */
    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;
    /**
     * Links the rule to its site by id only, with no JDO relation, so deleting the site does not
     * touch this row.
     */
    @Persistent
    private Long siteId;
    @Persistent
    private String name;
    @Persistent
    @Column(jdbcType = "VARCHAR", length = 1000)
    private String deployUrl;
    /**
     * The widest column in the record, at 3000 characters.
     */
    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String deployParams;
    /**
     * This field, emailNoticeId, fileSavePluginId, siteIdByURL, rulesVerId and httpRequestId hold
     * other records' ids as plain Longs, so nothing here checks that those records exist.
     */
    @Persistent
    private Long deployPluginId;
    @Persistent
    private Long emailNoticeId;
    @Persistent
    private String where;
    @Persistent
    private String when;
    @Persistent
    private Long fileSavePluginId;
    @Persistent
    private String imageLabels;
    /**
     * Capped at 1000 characters, like deployUrl and conditionRules.
     */
    @Persistent
    @Column(jdbcType = "VARCHAR", length = 1000)
    private String message;
    @Persistent
    private Long siteIdByURL;
    @Persistent
    private String labelByURL;
    @Persistent
    private String fileSaveSubDir;
    @Persistent
    private String fileSavePluginRegex;
    @Persistent
    private String updateStatus;
    @Persistent
    private Long rulesVerId;
    @Persistent
    private Long httpRequestId;
    @Persistent
    @Column(jdbcType = "VARCHAR", length = 1000)
    private String conditionRules;
    /**
     * A boxed Boolean that is null when the row was stored without it, so unboxing it directly
     * would throw.
     */
    @Persistent
    private Boolean isUpdateUrlStatus;
    /**
     * A boxed Integer that is null when unset, like the other Long and Integer fields.
     */
    @Persistent
    private Integer urlStatus;
    @Persistent
    private String status;
    /**
     * This field and isUrlImportInter are Strings, not Booleans, so their meaning rests on
     * whatever text callers store and compare.
     */
    @Persistent
    private String isUploadImage;
    @Persistent
    private String isUrlImportInter;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeployUrl() {
        return deployUrl;
    }

    public void setDeployUrl(String deployUrl) {
        this.deployUrl = deployUrl;
    }

    public String getDeployParams() {
        return deployParams;
    }

    public void setDeployParams(String deployParams) {
        this.deployParams = deployParams;
    }

    public Long getDeployPluginId() {
        return deployPluginId;
    }

    public void setDeployPluginId(Long deployPluginId) {
        this.deployPluginId = deployPluginId;
    }

    public Long getEmailNoticeId() {
        return emailNoticeId;
    }

    public void setEmailNoticeId(Long emailNoticeId) {
        this.emailNoticeId = emailNoticeId;
    }

    public String getWhere() {
        return where;
    }

    public void setWhere(String where) {
        this.where = where;
    }

    public String getWhen() {
        return when;
    }

    public void setWhen(String when) {
        this.when = when;
    }

    public Long getFileSavePluginId() {
        return fileSavePluginId;
    }

    public void setFileSavePluginId(Long fileSavePluginId) {
        this.fileSavePluginId = fileSavePluginId;
    }

    public String getImageLabels() {
        return imageLabels;
    }

    public void setImageLabels(String imageLabels) {
        this.imageLabels = imageLabels;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Long getSiteIdByURL() {
        return siteIdByURL;
    }

    public void setSiteIdByURL(Long siteIdByURL) {
        this.siteIdByURL = siteIdByURL;
    }

    public String getLabelByURL() {
        return labelByURL;
    }

    public void setLabelByURL(String labelByURL) {
        this.labelByURL = labelByURL;
    }

    public String getFileSaveSubDir() {
        return fileSaveSubDir;
    }

    public void setFileSaveSubDir(String fileSaveSubDir) {
        this.fileSaveSubDir = fileSaveSubDir;
    }

    public String getFileSavePluginRegex() {
        return fileSavePluginRegex;
    }

    public void setFileSavePluginRegex(String fileSavePluginRegex) {
        this.fileSavePluginRegex = fileSavePluginRegex;
    }

    public String getUpdateStatus() {
        return updateStatus;
    }

    public void setUpdateStatus(String updateStatus) {
        this.updateStatus = updateStatus;
    }

    public Long getRulesVerId() {
        return rulesVerId;
    }

    public void setRulesVerId(Long rulesVerId) {
        this.rulesVerId = rulesVerId;
    }

    public Long getHttpRequestId() {
        return httpRequestId;
    }

    public void setHttpRequestId(Long httpRequestId) {
        this.httpRequestId = httpRequestId;
    }

    public String getConditionRules() {
        return conditionRules;
    }

    public void setConditionRules(String conditionRules) {
        this.conditionRules = conditionRules;
    }

    /**
     * Returns the boxed value as stored, which may be null.
     */
    public Boolean getIsUpdateUrlStatus() {
        return isUpdateUrlStatus;
    }

    public void setIsUpdateUrlStatus(Boolean isUpdateUrlStatus) {
        this.isUpdateUrlStatus = isUpdateUrlStatus;
    }

    public Integer getUrlStatus() {
        return urlStatus;
    }

    public void setUrlStatus(Integer urlStatus) {
        this.urlStatus = urlStatus;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIsUploadImage() {
        return isUploadImage;
    }

    public void setIsUploadImage(String isUploadImage) {
        this.isUploadImage = isUploadImage;
    }

    public String getIsUrlImportInter() {
        return isUrlImportInter;
    }

    public void setIsUrlImportInter(String isUrlImportInter) {
        this.isUrlImportInter = isUrlImportInter;
    }

    /**
     * Returns the id, which is null until the store assigns one, unless setId has set it.
     */
    @Override
    public Object primaryKey() {
        return id;
    }
}
