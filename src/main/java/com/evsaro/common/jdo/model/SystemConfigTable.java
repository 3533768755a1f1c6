/*
 * Stores one named setting per project as a detachable JDO record with application identity;
 * because the id declares no value strategy, the caller assigns it before the record is saved.
 * primaryKey hands back that same id so generic KeyedRecord code can address the row.
 */
package com.evsaro.common.jdo.model;

import com.evsaro.common.datastore.KeyedRecord;
import com.evsaro.common.datastore.Text;
import java.util.Date;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * A system setting saved for a project.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION, detachable = "true")
public class SystemConfigTable implements KeyedRecord {
    @PrimaryKey
    @Persistent
    private Long id;
    @Persistent
    private String name;
    /**
     * Serialized and in the default fetch group, so the setting's text is loaded with the record
     * and is still readable on a detached copy.
     */
    @Persistent(serialized = "true", defaultFetchGroup = "true")
    private Text value;
    @Persistent
    private String project;
    @Persistent
    private Date createDate;
    @Persistent
    private Date updateDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Text getValue() {
        return value;
    }

    public void setValue(Text value) {
        this.value = value;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    /**
     * Returns null until an id has been set.
     */
    @Override
    public Object primaryKey() {
        return id;
    }
}
