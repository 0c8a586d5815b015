package torvador.net.mydiarymylife.model;

/**
 * A photo of a diary. loading marks a placeholder shown while the photo is still being fetched.
 */
public class Image extends DiaryEntry {
    public String imagePath;
    /**
     * False for every photo built by these constructors.
     */
    public boolean loading;

    public Image() {
    }

    public Image(long id, long entryId, String imagePath, long addedTime, boolean deleted) {
        super(id, entryId, addedTime, deleted);
        this.imagePath = imagePath;
    }
}
