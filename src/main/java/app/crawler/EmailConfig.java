/*
 * Stored e-mail settings, kept as a JDO record with a store-assigned id. primaryKey exposes that
 * id, and isAttachFile reads the nullable attachment flag without failing on null.
 */
package app.crawler;

import com.evsaro.common.datastore.KeyedRecord;
import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * An e-mail setting of a deploy rule: recipients (separated by ;), subject and body templates.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION, detachable = "true")
public class EmailConfig implements KeyedRecord {
    /**
     * Assigned by the store on first save, so it is null on a new object.
     */
    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;
    /**
     * The column holds at most 1000 characters, which bounds the whole ;-separated list, not each
     * address.
     */
    @Persistent
    @Column(jdbcType = "VARCHAR", length = 1000)
    private String recipients;
    @Persistent
    @Column(jdbcType = "VARCHAR", length = 1000)
    private String subject;
    /**
     * The body template may be up to 3000 characters, three times the subject's limit.
     */
    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String content;
    /**
     * A Boolean that stays null when it was never set.
     */
    @Persistent
    private Boolean attachFile;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRecipients() {
        return recipients;
    }

    public void setRecipients(String recipients) {
        this.recipients = recipients;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Boolean getAttachFile() {
        return attachFile;
    }

    public void setAttachFile(Boolean attachFile) {
        this.attachFile = attachFile;
    }

    /**
     * Treats null as false, unlike getAttachFile, which returns the null itself.
     */
    public boolean isAttachFile() {
        return Boolean.TRUE.equals(attachFile);
    }

    /**
     * Null until the record has been stored.
     */
    @Override
    public Object primaryKey() {
        return id;
    }
}
