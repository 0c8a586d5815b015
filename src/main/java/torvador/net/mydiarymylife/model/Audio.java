/*
 * Audio entry: a file path and an optional description, on top of the id, owning diary, added time
 * and deleted state shared through DiaryEntry.
 */
package torvador.net.mydiarymylife.model;

/**
 * An audio recording of a diary.
 */
public class Audio extends DiaryEntry {
    public String path;
    public String description;

    public Audio() {
    }

    public Audio(long id, long entryId, String path, String description, long addedTime,
                 boolean deleted) {
        super(id, entryId, addedTime, deleted);
        this.path = path;
        this.description = description;
    }
}
