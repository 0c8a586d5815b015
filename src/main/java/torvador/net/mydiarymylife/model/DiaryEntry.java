package torvador.net.mydiarymylife.model;

/**
 * A media item of a diary (photo, video or audio); entryId is the id of the diary it belongs to.
 */
public abstract class DiaryEntry {
    private long id;
    private long entryId;
    private long addedTime;
    private boolean deleted;

    /**
     * Package-private constructors: only model classes in this package can extend this.
     */
    DiaryEntry() {
    }

    DiaryEntry(long id, long entryId, long addedTime, boolean deleted) {
        this.id = id;
        this.entryId = entryId;
        this.addedTime = addedTime;
        this.deleted = deleted;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public long getAddedTime() {
        return addedTime;
    }

    public void setAddedTime(long addedTime) {
        this.addedTime = addedTime;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Deletion is one-way; no method clears the flag.
     */
    public void markDeleted() {
        deleted = true;
    }
}
