/*
 * Holds one plugin's configuration for a site as a JDO record that can be detached. The datastore
 * assigns the id on first persist, so id and primaryKey() are null before that. properties and
 * schema are each serialized into a single stored value. Both are in the default fetch group, so a
 * detached copy still carries them.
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
 * A plugin's settings (properties) and, for the Database plugin, its table's columns (schema).
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION, detachable = "true")
public class Crawler_PluginConfigTable implements KeyedRecord {
    /**
     * The IDENTITY strategy leaves this null on a new object until it is persisted.
     */
    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;
    /**
     * Holds a plain id, not a JDO relation, so JDO neither loads nor deletes the site along with
     * this record.
     */
    @Persistent
    private Long siteId;
    @Persistent
    private String name;
    @Persistent
    private String type;
    /**
     * Serialized as a whole, so a change is saved only by setting a new Text through
     * setProperties.
     */
    @Persistent(serialized = "true", defaultFetchGroup = "true")
    private Text properties;
    @Persistent(serialized = "true", defaultFetchGroup = "true")
    private Text schema;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Text getProperties() {
        return properties;
    }

    public void setProperties(Text properties) {
        this.properties = properties;
    }

    public Text getSchema() {
        return schema;
    }

    public void setSchema(Text schema) {
        this.schema = schema;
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
