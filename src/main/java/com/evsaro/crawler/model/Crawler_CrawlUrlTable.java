/*
 * Holds one crawl URL row as a JDO persistent object with application identity, a
 * datastore-generated Long key, and indexes on the URL hash and on site id, status and id. The
 * public getters and setters never touch fields directly. They call static jdoGet/jdoSet helpers
 * that consult the attached StateManager, which may load an unloaded field on read and record each
 * write. A StateManager attaches through jdoReplaceStateManager or jdoNewInstance, then pushes
 * values in with jdoReplaceField and pulls them out with jdoProvideField. Every field is addressed
 * by its position in the alphabetically ordered jdoFieldNames array. With no StateManager
 * attached, the object behaves like a plain bean and all state queries report null or false.
 */
package com.evsaro.crawler.model;

import com.evsaro.common.datastore.KeyedRecord;

import java.util.Date;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.PersistenceManager;
import javax.jdo.annotations.Cacheable;
import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.Index;
import javax.jdo.annotations.Indices;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;
import javax.jdo.identity.LongIdentity;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable.ObjectIdFieldConsumer;
import javax.jdo.spi.PersistenceCapable.ObjectIdFieldSupplier;
import javax.jdo.spi.StateManager;

/**
 * Application identity means the key comes from the id field itself. Cacheable false keeps
 * instances out of the level-2 cache. The composite index lists siteId, then status, then id, in
 * that column order.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION)
@Cacheable(value = "false")
@Indices({@Index(name = "idx_urlhash", members = {"urlHash"}),
        @Index(name = "idx_siteid_status_id", members = {"siteId", "status", "id"})
})
public class Crawler_CrawlUrlTable implements KeyedRecord, javax.jdo.spi.PersistenceCapable {
    // The IDENTITY strategy lets the database assign the key on insert, so a new instance holds
    // whatever id was set, usually null, until it is stored.
    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;
    // The database column is capped at 3000 characters, so any code that builds URLs must respect
    // that limit.
    @Persistent
    @Column(jdbcType = "VARCHAR", length = 3000)
    private String url;
    // Indexed by idx_urlhash, giving a narrow Long column to search on instead of the
    // 3000-character url column.
    @Persistent
    private Long urlHash;
    @Persistent
    private Long siteId;
    @Persistent
    private Date createDate;
    @Persistent
    private Date updateDate;
    @Persistent
    private Integer status;
    // CHAR(32) is fixed width, which matches the 32-character hexadecimal form of an MD5 digest.
    @Persistent
    @Column(jdbcType = "CHAR", length = 32)
    private String oldMd5Digest;
    @Persistent
    @Column(jdbcType = "CHAR", length = 32)
    private String newMd5Digest;
    @Persistent
    private Integer md5DigestUpdateCount;
    @Persistent
    private Date md5DigestUpdateDate;
    @Persistent
    private Boolean isInvalid;
    @Persistent
    private Integer errorTimes;
    @Persistent
    private String checkDigest;
    @Persistent
    private Long originId;

    // Like every public accessor here, this routes through a static helper so reads honour the
    // StateManager's loading rules; reading this.status directly could return an unloaded default.
    public Integer getStatus() {
        return jdoGetstatus(this);
    }

    // Writes must go through jdoSetstatus so a managed instance reports the old and new value to
    // its StateManager; assigning the field directly would leave the change unrecorded and it
    // would not be stored.
    public void setStatus(Integer status) {
        jdoSetstatus(this, status);
    }

    public Long getSiteId() {
        return jdoGetsiteId(this);
    }

    public void setSiteId(Long siteId) {
        jdoSetsiteId(this, siteId);
    }

    public String getUrl() {
        return jdoGeturl(this);
    }

    public void setUrl(String url) {
        jdoSeturl(this, url);
    }

    // Unlike the other getters, jdoGetid returns the raw field with no load check, because the key
    // is always present once identity is known.
    public Long getId() {
        return jdoGetid(this);
    }

    // jdoSetid ignores jdoFlags and checks only whether a StateManager is attached, so key changes
    // on a managed object are always routed through it.
    public void setId(Long id) {
        jdoSetid(this, id);
    }

    public Date getCreateDate() {
        return jdoGetcreateDate(this);
    }

    public void setCreateDate(Date createDate) {
        jdoSetcreateDate(this, createDate);
    }

    public Date getUpdateDate() {
        return jdoGetupdateDate(this);
    }

    public void setUpdateDate(Date updateDate) {
        jdoSetupdateDate(this, updateDate);
    }

    public Long getUrlHash() {
        return jdoGeturlHash(this);
    }

    public void setUrlHash(Long urlHash) {
        jdoSeturlHash(this, urlHash);
    }

    public Integer getErrorTimes() {
        return jdoGeterrorTimes(this);
    }

    public void setErrorTimes(Integer errorTimes) {
        jdoSeterrorTimes(this, errorTimes);
    }

    public Integer getMd5DigestUpdateCount() {
        return jdoGetmd5DigestUpdateCount(this);
    }

    public void setMd5DigestUpdateCount(Integer md5DigestUpdateCount) {
        jdoSetmd5DigestUpdateCount(this, md5DigestUpdateCount);
    }

    public Date getMd5DigestUpdateDate() {
        return jdoGetmd5DigestUpdateDate(this);
    }

    public void setMd5DigestUpdateDate(Date md5DigestUpdateDate) {
        jdoSetmd5DigestUpdateDate(this, md5DigestUpdateDate);
    }

    public String getOldMd5Digest() {
        return jdoGetoldMd5Digest(this);
    }

    public void setOldMd5Digest(String oldMd5Digest) {
        jdoSetoldMd5Digest(this, oldMd5Digest);
    }

    public String getNewMd5Digest() {
        return jdoGetnewMd5Digest(this);
    }

    public void setNewMd5Digest(String newMd5Digest) {
        jdoSetnewMd5Digest(this, newMd5Digest);
    }

    public Boolean getIsInvalid() {
        return jdoGetisInvalid(this);
    }

    public void setIsInvalid(Boolean isInvalid) {
        jdoSetisInvalid(this, isInvalid);
    }

    public String getCheckDigest() {
        return jdoGetcheckDigest(this);
    }

    public void setCheckDigest(String checkDigest) {
        jdoSetcheckDigest(this, checkDigest);
    }

    public Long getOriginId() {
        return jdoGetoriginId(this);
    }

    public void setOriginId(Long originId) {
        jdoSetoriginId(this, originId);
    }

    // Null while the object is transient. The transient keyword keeps it out of Java
    // serialization, so a deserialized copy starts unmanaged.
    protected transient StateManager jdoStateManager;
    // In the JDO flag convention, 0 allows direct reads and writes, 1 requires a StateManager
    // check, and negative values allow direct reads only. The getters test <= 0 and the setters
    // test == 0 to implement that split.
    protected transient byte jdoFlags;

    // Satisfies KeyedRecord using the same unchecked read as getId, so it returns null for an
    // instance whose id was never set or assigned.
    @Override
    public Object primaryKey() {
        return jdoGetid(this);
    }

    // Pushes the key from a LongIdentity into the consumer under field number 3, the index of "id"
    // in jdoFieldNames. A null consumer or any other identity type throws.
    @SuppressWarnings("unchecked")
    public void jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fc, Object oid) {
        if (fc == null) throw new IllegalArgumentException("ObjectIdFieldConsumer is null");
        if (!(oid instanceof LongIdentity)) throw new ClassCastException("oid is not instanceof javax.jdo.identity.LongIdentity");
        LongIdentity o = (LongIdentity) oid;
        fc.storeObjectField(3, o.getKey());
    }

    // Writes the raw field without involving the StateManager. It is called by jdoNewInstance(sm,
    // oid) before the instance is used. A null oid fails the instanceof test and throws
    // ClassCastException.
    @SuppressWarnings("unchecked")
    protected void jdoCopyKeyFieldsFromObjectId(Object oid) {
        if (oid instanceof LongIdentity) this.id = (Long) ((LongIdentity) oid).getKey();
        else throw new ClassCastException("key class is not javax.jdo.identity.LongIdentity or null");
    }

    // A LongIdentity carries the key value itself, so there is nothing to copy into. Both
    // overloads of this method always throw.
    public void jdoCopyKeyFieldsToObjectId(Object oid) {
        throw new JDOFatalInternalException("It's illegal to call jdoCopyKeyFieldsToObjectId for a class with SingleFieldIdentity.");
    }

    public void jdoCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fs, Object oid) {
        throw new JDOFatalInternalException("It's illegal to call jdoCopyKeyFieldsToObjectId for a class with SingleFieldIdentity.");
    }

    // This and the following state queries all delegate to the StateManager. They fall back to
    // null or false when none is attached, which is how a transient instance reports itself.
    public final Object jdoGetObjectId() {
        return (jdoStateManager != null) ? jdoStateManager.getObjectId(this) : null;
    }

    public final Object jdoGetVersion() {
        return (jdoStateManager != null) ? jdoStateManager.getVersion(this) : null;
    }

    // Gives the StateManager a chance to prepare the fields before serialization. It does nothing
    // on a transient instance.
    protected final void jdoPreSerialize() {
        if (jdoStateManager != null) jdoStateManager.preSerialize(this);
    }

    public final PersistenceManager jdoGetPersistenceManager() {
        return (jdoStateManager != null) ? jdoStateManager.getPersistenceManager(this) : null;
    }

    public final Object jdoGetTransactionalObjectId() {
        return (jdoStateManager != null) ? jdoStateManager.getTransactionalObjectId(this) : null;
    }

    // A transient instance reports not deleted, not dirty, not new, not persistent and not
    // transactional, whatever its field values are.
    public final boolean jdoIsDeleted() {
        return (jdoStateManager != null) ? jdoStateManager.isDeleted(this) : false;
    }

    public final boolean jdoIsDirty() {
        return (jdoStateManager != null) ? jdoStateManager.isDirty(this) : false;
    }

    public final boolean jdoIsNew() {
        return (jdoStateManager != null) ? jdoStateManager.isNew(this) : false;
    }

    public final boolean jdoIsPersistent() {
        return (jdoStateManager != null) ? jdoStateManager.isPersistent(this) : false;
    }

    public final boolean jdoIsTransactional() {
        return (jdoStateManager != null) ? jdoStateManager.isTransactional(this) : false;
    }

    // Silently ignored when no StateManager is attached, so marking a field dirty on a transient
    // object has no effect.
    public void jdoMakeDirty(String fieldName) {
        if (jdoStateManager != null) jdoStateManager.makeDirty(this, fieldName);
    }

    // Wraps the current id field in a LongIdentity bound to this class, giving the identity this
    // object would have under its present key.
    @SuppressWarnings("unchecked")
    public Object jdoNewObjectIdInstance() {
        return new LongIdentity(this.getClass(), (Long) id);
    }

    // A String key is parsed by the LongIdentity String constructor, so "42" and 42L yield equal
    // identities for this class. A key of any other type fails the Long cast with
    // ClassCastException.
    @SuppressWarnings("unchecked")
    public Object jdoNewObjectIdInstance(Object key) {
        if (key == null) throw new IllegalArgumentException("key is null");
        if (key instanceof String) return new LongIdentity(this.getClass(), (String) key);
        return new LongIdentity(this.getClass(), (Long) key);
    }

    // Walks the array from last to first. Each index goes through jdoProvideField, so a missing
    // StateManager or an index outside 0..14 throws partway through. An empty array does nothing.
    public final void jdoProvideFields(int[] fieldNumbers) {
        if (fieldNumbers == null) throw new IllegalArgumentException("argment is null");
        for (int i = fieldNumbers.length - 1; i >= 0; --i) jdoProvideField(fieldNumbers[i]);
    }

    // Replaces fields in forward order, for example {13, 14} sets url and then urlHash. The n > 0
    // guard keeps the do-while loop from reading index 0 of an empty array.
    public final void jdoReplaceFields(int[] fieldNumbers) {
        if (fieldNumbers == null) throw new IllegalArgumentException("argument is null");
        final int n = fieldNumbers.length;
        if (n > 0) {
            int i = 0;
            do {
                jdoReplaceField(fieldNumbers[i]);
            }
            while (++i < n);
        }
    }

    // Refreshes jdoFlags from the StateManager, which changes whether the getters and setters
    // below bypass it. It is a no-op when the object is transient.
    public final void jdoReplaceFlags() {
        if (jdoStateManager != null) jdoFlags = jdoStateManager.replacingFlags(this);
    }

    // Synchronized so two threads cannot attach StateManagers at once. If one is already attached,
    // that StateManager decides what replaces it. Otherwise JDOImplHelper checks that the caller
    // is authorised, and flags become 1 so the next read asks the StateManager.
    public final synchronized void jdoReplaceStateManager(StateManager sm) {
        if (jdoStateManager != null) {
            jdoStateManager = jdoStateManager.replacingStateManager(this, sm);
        } else {
            JDOImplHelper.checkAuthorizedStateManager(sm);
            jdoStateManager = sm;
            jdoFlags = 1;
        }
    }


    // Always false: this class keeps no detached state, so an object with no StateManager counts
    // as transient rather than detached.
    public boolean jdoIsDetached() {
        return false;
    }

    // Called on the prototype registered in the static block to make managed instances. Setting
    // flags to 1 sends the first getter call to the StateManager instead of returning unloaded
    // defaults.
    public javax.jdo.spi.PersistenceCapable jdoNewInstance(StateManager sm) {
        Crawler_CrawlUrlTable result = new Crawler_CrawlUrlTable();
        result.jdoFlags = 1;
        result.jdoStateManager = sm;
        return result;
    }

    // Like the single-argument version, but it also fills id from the identity. An oid that is not
    // a LongIdentity throws ClassCastException, and no instance is returned.
    public javax.jdo.spi.PersistenceCapable jdoNewInstance(StateManager sm, Object oid) {
        Crawler_CrawlUrlTable result = new Crawler_CrawlUrlTable();
        result.jdoFlags = 1;
        result.jdoStateManager = sm;
        result.jdoCopyKeyFieldsFromObjectId(oid);
        return result;
    }


    // The array index is the field number used by every switch and accessor in this class. The
    // order must match jdoFieldTypes, jdoFieldFlags and all the case labels, so adding or renaming
    // a field means renumbering all of them.
    private static final String jdoFieldNames[] = __jdoFieldNamesInit();
    // Zero inherited fields and no persistent superclass mean this class's field numbers start at
    // 0 with no offset.
    private static final int jdoInheritedFieldCount;
    private static final Class jdoPersistenceCapableSuperclass;

    // Must equal the length of jdoFieldNames (15); a mismatch would leave fields unmanaged or
    // indexed out of range.
    protected static int jdoGetManagedFieldCount() {
        return 15;
    }

    protected static int __jdoGetInheritedFieldCount() {
        return 0;
    }

    // Static initializers run in source order. This array, the names and the flags are all
    // declared above the static block that registers them, so moving that block higher would pass
    // nulls to registerClass.
    private static final Class jdoFieldTypes[] = __jdoFieldTypesInit();

    private static final String[] __jdoFieldNamesInit() {
        return new String[]{"checkDigest", "createDate", "errorTimes", "id", "isInvalid", "md5DigestUpdateCount", "md5DigestUpdateDate", "newMd5Digest", "oldMd5Digest", "originId", "siteId", "status", "updateDate", "url", "urlHash"};
    }

    private static final Class[] __jdoFieldTypesInit() {
        // Matched by position to jdoFieldNames. For example, index 3 is Long for id, index 11 is
        // Integer for status, and index 13 is String for url.
        return new Class[]{___jdo$loadClass("java.lang.String"), ___jdo$loadClass("java.util.Date"), ___jdo$loadClass("java.lang.Integer"), ___jdo$loadClass("java.lang.Long"), ___jdo$loadClass("java.lang.Boolean"), ___jdo$loadClass("java.lang.Integer"), ___jdo$loadClass("java.util.Date"), ___jdo$loadClass("java.lang.String"), ___jdo$loadClass("java.lang.String"), ___jdo$loadClass("java.lang.Long"), ___jdo$loadClass("java.lang.Long"), ___jdo$loadClass("java.lang.Integer"), ___jdo$loadClass("java.util.Date"), ___jdo$loadClass("java.lang.String"), ___jdo$loadClass("java.lang.Long")};
    }

    private static final byte[] jdoFieldFlags = __jdoFieldFlagsInit();

    private static final byte[] __jdoFieldFlagsInit() {
        // One entry per field in name order. The only entry that differs is at index 3, the id
        // field, whose accessors also follow their own rules.
        return new byte[]{21, 21, 21, 24, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21};
    }

    // Null signals that no persistence-capable superclass exists, consistent with an inherited
    // field count of 0.
    private static Class __jdoPersistenceCapableSuperclassInit() {
        return null;
    }

    static {
        // Registers the field names, types, flags and a prototype instance with JDOImplHelper when
        // the class is first loaded. The prototype has no StateManager and flags 0.
        jdoInheritedFieldCount = __jdoGetInheritedFieldCount();
        jdoPersistenceCapableSuperclass = __jdoPersistenceCapableSuperclassInit();
        JDOImplHelper.registerClass(___jdo$loadClass("com.evsaro.crawler.model.Crawler_CrawlUrlTable"), jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, new Crawler_CrawlUrlTable());
    }

    // Turns a checked ClassNotFoundException into NoClassDefFoundError. A missing class therefore
    // aborts this class's static initialization instead of returning null.
    public static Class ___jdo$loadClass(String name) {
        try {
            Class cls = Class.forName(name);
            return cls;
        } catch (java.lang.ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }

    // Lets the StateManager supply a value for one numbered field and assigns it straight to the
    // field, bypassing the setters so no change is recorded. String fields use
    // replacingStringField, and the rest are cast from replacingObjectField. An index such as 15
    // throws IllegalArgumentException.
    public void jdoReplaceField(int index) {
        if (jdoStateManager == null)
            throw new IllegalStateException("state manager is null");
        switch (index) {
            case 0:
                this.checkDigest = jdoStateManager.replacingStringField(this, index);
                break;
            case 1:
                this.createDate = (Date) jdoStateManager.replacingObjectField(this, index);
                break;
            case 2:
                this.errorTimes = (Integer) jdoStateManager.replacingObjectField(this, index);
                break;
            case 3:
                this.id = (Long) jdoStateManager.replacingObjectField(this, index);
                break;
            case 4:
                this.isInvalid = (Boolean) jdoStateManager.replacingObjectField(this, index);
                break;
            case 5:
                this.md5DigestUpdateCount = (Integer) jdoStateManager.replacingObjectField(this, index);
                break;
            case 6:
                this.md5DigestUpdateDate = (Date) jdoStateManager.replacingObjectField(this, index);
                break;
            case 7:
                this.newMd5Digest = jdoStateManager.replacingStringField(this, index);
                break;
            case 8:
                this.oldMd5Digest = jdoStateManager.replacingStringField(this, index);
                break;
            case 9:
                this.originId = (Long) jdoStateManager.replacingObjectField(this, index);
                break;
            case 10:
                this.siteId = (Long) jdoStateManager.replacingObjectField(this, index);
                break;
            case 11:
                this.status = (Integer) jdoStateManager.replacingObjectField(this, index);
                break;
            case 12:
                this.updateDate = (Date) jdoStateManager.replacingObjectField(this, index);
                break;
            case 13:
                this.url = jdoStateManager.replacingStringField(this, index);
                break;
            case 14:
                this.urlHash = (Long) jdoStateManager.replacingObjectField(this, index);
                break;
            default:
                throw new IllegalArgumentException("out of field index :" + index);
        }
    }

    // The reverse of jdoReplaceField: it hands the raw current value to the StateManager without
    // any load check. String fields use providedStringField and the others providedObjectField,
    // with the same 0..14 numbering.
    public void jdoProvideField(int index) {
        if (jdoStateManager == null)
            throw new IllegalStateException("state manager is null");
        switch (index) {
            case 0:
                jdoStateManager.providedStringField(this, index, this.checkDigest);
                break;
            case 1:
                jdoStateManager.providedObjectField(this, index, this.createDate);
                break;
            case 2:
                jdoStateManager.providedObjectField(this, index, this.errorTimes);
                break;
            case 3:
                jdoStateManager.providedObjectField(this, index, this.id);
                break;
            case 4:
                jdoStateManager.providedObjectField(this, index, this.isInvalid);
                break;
            case 5:
                jdoStateManager.providedObjectField(this, index, this.md5DigestUpdateCount);
                break;
            case 6:
                jdoStateManager.providedObjectField(this, index, this.md5DigestUpdateDate);
                break;
            case 7:
                jdoStateManager.providedStringField(this, index, this.newMd5Digest);
                break;
            case 8:
                jdoStateManager.providedStringField(this, index, this.oldMd5Digest);
                break;
            case 9:
                jdoStateManager.providedObjectField(this, index, this.originId);
                break;
            case 10:
                jdoStateManager.providedObjectField(this, index, this.siteId);
                break;
            case 11:
                jdoStateManager.providedObjectField(this, index, this.status);
                break;
            case 12:
                jdoStateManager.providedObjectField(this, index, this.updateDate);
                break;
            case 13:
                jdoStateManager.providedStringField(this, index, this.url);
                break;
            case 14:
                jdoStateManager.providedObjectField(this, index, this.urlHash);
                break;
            default:
                throw new IllegalArgumentException("out of field index :" + index);
        }
    }

    // Copies one raw field from obj with no StateManager or null checks. A null obj with a valid
    // index throws NullPointerException, and an unknown index throws IllegalArgumentException.
    protected final void jdoCopyField(Crawler_CrawlUrlTable obj, int index) {
        switch (index) {
            case 0:
                this.checkDigest = obj.checkDigest;
                break;
            case 1:
                this.createDate = obj.createDate;
                break;
            case 2:
                this.errorTimes = obj.errorTimes;
                break;
            case 3:
                this.id = obj.id;
                break;
            case 4:
                this.isInvalid = obj.isInvalid;
                break;
            case 5:
                this.md5DigestUpdateCount = obj.md5DigestUpdateCount;
                break;
            case 6:
                this.md5DigestUpdateDate = obj.md5DigestUpdateDate;
                break;
            case 7:
                this.newMd5Digest = obj.newMd5Digest;
                break;
            case 8:
                this.oldMd5Digest = obj.oldMd5Digest;
                break;
            case 9:
                this.originId = obj.originId;
                break;
            case 10:
                this.siteId = obj.siteId;
                break;
            case 11:
                this.status = obj.status;
                break;
            case 12:
                this.updateDate = obj.updateDate;
                break;
            case 13:
                this.url = obj.url;
                break;
            case 14:
                this.urlHash = obj.urlHash;
                break;
            default:
                throw new IllegalArgumentException("out of field index :" + index);
        }
    }

    // Requires an attached StateManager, a non-null array, and an object of this class managed by
    // the very same StateManager. It then copies the listed fields in reverse array order. Note
    // that a null array raises IllegalStateException here, not IllegalArgumentException.
    public void jdoCopyFields(Object obj, int fieldNumbers[]) {
        if (jdoStateManager == null) throw new IllegalStateException("state manager is null");
        if (fieldNumbers == null) throw new IllegalStateException("fieldNumbers is null");
        if (!(obj instanceof Crawler_CrawlUrlTable))
            throw new IllegalArgumentException("object is not an object of type com.evsaro.crawler.model.Crawler_CrawlUrlTable");
        Crawler_CrawlUrlTable other = (Crawler_CrawlUrlTable) obj;
        if (jdoStateManager != other.jdoStateManager)
            throw new IllegalArgumentException("state managers do not match");
        for (int i = fieldNumbers.length - 1; i >= 0; --i)
            jdoCopyField(other, fieldNumbers[i]);
    }

    // The clone gets flags 0 and no StateManager, so it is a plain unmanaged copy whose writes
    // never reach the original's StateManager.
    private Object jdoSuperClone() throws CloneNotSupportedException {
        Crawler_CrawlUrlTable result = (Crawler_CrawlUrlTable) super.clone();
        result.jdoFlags = 0;
        result.jdoStateManager = null;
        return result;
    }

    // Returns the raw field when flags allow direct reads, when no StateManager is attached, or
    // when field 0 is already loaded. Otherwise getStringField may load the value and returns what
    // the StateManager holds, with the current field value passed along.
    private static String jdoGetcheckDigest(Crawler_CrawlUrlTable obj) {
        if (obj.jdoFlags <= 0 || obj.jdoStateManager == null || obj.jdoStateManager.isLoaded(obj, 0))
            return obj.checkDigest;
        return obj.jdoStateManager.getStringField(obj, 0, obj.checkDigest);
    }

    // When a StateManager mediates, this branch never assigns the field itself. It passes the old
    // and new value and leaves storing the new value to the StateManager.
    private static void jdoSetcheckDigest(Crawler_CrawlUrlTable obj, String objval) {
        if (obj.jdoFlags == 0 || obj.jdoStateManager == null)
            obj.checkDigest = objval;
        else
            obj.jdoStateManager.setStringField(obj, 0, obj.checkDigest, objval);
    }

    // Field number 1 here must agree with case 1 in the replace, provide and copy switches. The
    // Date is cast from the generic object accessor.
    private static Date jdoGetcreateDate(Crawler_CrawlUrlTable obj) {
        if (obj.jdoFlags <= 0 || obj.jdoStateManager == null || obj.jdoStateManager.isLoaded(obj, 1))
            return obj.createDate;
        return (Date) obj.jdoStateManager.getObjectField(obj, 1, obj.createDate);
    }

    private static void jdoSetcreateDate(Crawler_CrawlUrlTable obj, Date objval) {
        if (obj.jdoFlags == 0 || obj.jdoStateManager == null)
            obj.createDate = objval;
        else
            obj.jdoStateManager.setObjectField(obj, 1, obj.createDate, objval);
    }

    // Field number 2. With flags 1 and the field not loaded, the value comes from getObjectField
    // and is cast to Integer.
    private static Integer jdoGeterrorTimes(Crawler_CrawlUrlTable obj) {
        if (obj.jdoFlags <= 0 || obj.jdoStateManager == null || obj.jdoStateManager.isLoaded(obj, 2))
            return obj.errorTimes;
        return (Integer) obj.jdoStateManager.getObjectField(obj, 2, obj.errorTimes);
    }

    private static void jdoSeterrorTimes(Crawler_CrawlUrlTable obj, Integer objval) {
        if (obj.jdoFlags == 0 || obj.jdoStateManager == null)
            obj.errorTimes = objval;
        else
            obj.jdoStateManager.setObjectField(obj, 2, obj.errorTimes, objval);
    }

    // Reads the key with no flag or load check, so it may return null on an instance whose
    // identity has not been assigned.
    private static Long jdoGetid(Crawler_CrawlUrlTable obj) {
        return obj.id;
    }

    // Field number 3. Unlike the other setters, flags are ignored, so a negative flag value does
    // not allow a direct key write.
    private static void jdoSetid(Crawler_CrawlUrlTable obj, Long objval) {
        if (obj.jdoStateManager == null)
            obj.id = objval;
        else
            obj.jdoStateManager.setObjectField(obj, 3, obj.id, objval);
    }

    // Field number 4. The Boolean may be null, and callers unboxing it must allow for that.
    private static Boolean jdoGetisInvalid(Crawler_CrawlUrlTable obj) {
        if (obj.jdoFlags <= 0 || obj.jdoStateManager == null || obj.jdoStateManager.isLoaded(obj, 4))
            return obj.isInvalid;
        return (Boolean) obj.jdoStateManager.getObjectField(obj, 4, obj.isInvalid);
    }

    private static void jdoSetisInvalid(Crawler_CrawlUrlTable obj, Boolean objval) {
        if (obj.jdoFlags == 0 || obj.jdoStateManager == null)
            obj.isInvalid = objval;
        else
            obj.jdoStateManager.setObjectField(obj, 4, obj.isInvalid, objval);
    }

    // Field number 5. It follows the same three-way test as the other getters: direct read, no
    // manager, or already loaded.
    private static Integer jdoGetmd5DigestUpdateCount(Crawler_CrawlUrlTable obj) {
        if (obj.jdoFlags <= 0 || obj.jdoStateManager == null || obj.jdoStateManager.isLoaded(obj, 5))
            return obj.md5DigestUpdateCount;
        return (Integer) obj.jdoStateManager.getObjectField(obj, 5, obj.md5DigestUpdateCount);
    }

    private static void jdoSetmd5DigestUpdateCount(Crawler_CrawlUrlTable obj, Integer objval) {
        if (obj.jdoFlags == 0 || obj.jdoStateManager == null)
            obj.md5DigestUpdateCount = objval;
        else
            obj.jdoStateManager.setObjectField(obj, 5, obj.md5DigestUpdateCount, objval);
    }

    // Field number 6, a Date fetched through getObjectField when it is not loaded.
    private static Date jdoGetmd5DigestUpdateDate(Crawler_CrawlUrlTable obj) {
        if (obj.jdoFlags <= 0 || obj.jdoStateManager == null || obj.jdoStateManager.isLoaded(obj, 6))
            return obj.md5DigestUpdateDate;
        return (Date) obj.jdoStateManager.getObjectField(obj, 6, obj.md5DigestUpdateDate);
    }

    private static void jdoSetmd5DigestUpdateDate(Crawler_CrawlUrlTable obj, Date objval) {
        if (obj.jdoFlags == 0 || obj.jdoStateManager == null)
            obj.md5DigestUpdateDate = objval;
        else
            obj.jdoStateManager.setObjectField(obj, 6, obj.md5DigestUpdateDate, objval);
    }

    // Field numbers 7 and 8 both hold 32-character digests and use the String-typed StateManager
    // calls, like checkDigest and url.
    private static String jdoGetnewMd5Digest(Crawler_CrawlUrlTable obj) {
        if (obj.jdoFlags <= 0 || obj.jdoStateManager == null || obj.jdoStateManager.isLoaded(obj, 7))
            return obj.newMd5Digest;
        return obj.jdoStateManager.getStringField(obj, 7, obj.newMd5Digest);
    }

    private static void jdoSetnewMd5Digest(Crawler_CrawlUrlTable obj, String objval) {
        if (obj.jdoFlags == 0 || obj.jdoStateManager == null)
            obj.newMd5Digest = objval;
        else
            obj.jdoStateManager.setStringField(obj, 7, obj.newMd5Digest, objval);
    }

    private static String jdoGetoldMd5Digest(Crawler_CrawlUrlTable obj) {
        if (obj.jdoFlags <= 0 || obj.jdoStateManager == null || obj.jdoStateManager.isLoaded(obj, 8))
            return obj.oldMd5Digest;
        return obj.jdoStateManager.getStringField(obj, 8, obj.oldMd5Digest);
    }

    private static void jdoSetoldMd5Digest(Crawler_CrawlUrlTable obj, String objval) {
        if (obj.jdoFlags == 0 || obj.jdoStateManager == null)
            obj.oldMd5Digest = objval;
        else
            obj.jdoStateManager.setStringField(obj, 8, obj.oldMd5Digest, objval);
    }

    // Field number 9, a Long read through the object accessor and cast back.
    private static Long jdoGetoriginId(Crawler_CrawlUrlTable obj) {
        if (obj.jdoFlags <= 0 || obj.jdoStateManager == null || obj.jdoStateManager.isLoaded(obj, 9))
            return obj.originId;
        return (Long) obj.jdoStateManager.getObjectField(obj, 9, obj.originId);
    }

    private static void jdoSetoriginId(Crawler_CrawlUrlTable obj, Long objval) {
        if (obj.jdoFlags == 0 || obj.jdoStateManager == null)
            obj.originId = objval;
        else
            obj.jdoStateManager.setObjectField(obj, 9, obj.originId, objval);
    }

    // Field number 10, the first column of the composite site index.
    private static Long jdoGetsiteId(Crawler_CrawlUrlTable obj) {
        if (obj.jdoFlags <= 0 || obj.jdoStateManager == null || obj.jdoStateManager.isLoaded(obj, 10))
            return obj.siteId;
        return (Long) obj.jdoStateManager.getObjectField(obj, 10, obj.siteId);
    }

    private static void jdoSetsiteId(Crawler_CrawlUrlTable obj, Long objval) {
        if (obj.jdoFlags == 0 || obj.jdoStateManager == null)
            obj.siteId = objval;
        else
            obj.jdoStateManager.setObjectField(obj, 10, obj.siteId, objval);
    }

    // Field number 11. For example, with flags 1 and status not loaded, getStatus() becomes
    // getObjectField(obj, 11, obj.status) cast to Integer.
    private static Integer jdoGetstatus(Crawler_CrawlUrlTable obj) {
        if (obj.jdoFlags <= 0 || obj.jdoStateManager == null || obj.jdoStateManager.isLoaded(obj, 11))
            return obj.status;
        return (Integer) obj.jdoStateManager.getObjectField(obj, 11, obj.status);
    }

    private static void jdoSetstatus(Crawler_CrawlUrlTable obj, Integer objval) {
        if (obj.jdoFlags == 0 || obj.jdoStateManager == null)
            obj.status = objval;
        else
            obj.jdoStateManager.setObjectField(obj, 11, obj.status, objval);
    }

    // Field number 12. Its setter below reports the old and new Date before any assignment
    // happens.
    private static Date jdoGetupdateDate(Crawler_CrawlUrlTable obj) {
        if (obj.jdoFlags <= 0 || obj.jdoStateManager == null || obj.jdoStateManager.isLoaded(obj, 12))
            return obj.updateDate;
        return (Date) obj.jdoStateManager.getObjectField(obj, 12, obj.updateDate);
    }

    private static void jdoSetupdateDate(Crawler_CrawlUrlTable obj, Date objval) {
        if (obj.jdoFlags == 0 || obj.jdoStateManager == null)
            obj.updateDate = objval;
        else
            obj.jdoStateManager.setObjectField(obj, 12, obj.updateDate, objval);
    }

    // Field number 13, the only String field in the indexed lookup path alongside urlHash.
    private static String jdoGeturl(Crawler_CrawlUrlTable obj) {
        if (obj.jdoFlags <= 0 || obj.jdoStateManager == null || obj.jdoStateManager.isLoaded(obj, 13))
            return obj.url;
        return obj.jdoStateManager.getStringField(obj, 13, obj.url);
    }

    private static void jdoSeturl(Crawler_CrawlUrlTable obj, String objval) {
        if (obj.jdoFlags == 0 || obj.jdoStateManager == null)
            obj.url = objval;
        else
            obj.jdoStateManager.setStringField(obj, 13, obj.url, objval);
    }

    // Field number 14, the last index. Any number from 15 upward is rejected by the switches
    // above.
    private static Long jdoGeturlHash(Crawler_CrawlUrlTable obj) {
        if (obj.jdoFlags <= 0 || obj.jdoStateManager == null || obj.jdoStateManager.isLoaded(obj, 14))
            return obj.urlHash;
        return (Long) obj.jdoStateManager.getObjectField(obj, 14, obj.urlHash);
    }

    // Like every setter here, a transient object stores the value directly, while a managed one
    // relies on its StateManager to apply it.
    private static void jdoSeturlHash(Crawler_CrawlUrlTable obj, Long objval) {
        if (obj.jdoFlags == 0 || obj.jdoStateManager == null)
            obj.urlHash = objval;
        else
            obj.jdoStateManager.setObjectField(obj, 14, obj.urlHash, objval);
    }

}
