/*
 * Video entry: adds the video file path to the id, owning diary, added time and deleted state of
 * DiaryEntry.
 */
package torvador.net.mydiarymylife.model;

/**
 * A video of a diary.
 */
public class Event extends DiaryEntry {
    public String videoPath;

    public Event() {
    }

    public Event(long id, long entryId, String videoPath, long addedTime, boolean deleted) {
        super(id, entryId, addedTime, deleted);
        this.videoPath = videoPath;
    }
}
