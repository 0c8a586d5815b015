package torvador.net.mydiarymylife.model;

/**
 * Where a diary was written; entryId is the id of the diary it belongs to.
 */
public class DiaryLocation {
    public long id;
    public long entryId;
    public double latitude;
    public double longitude;

    /**
     * Fields stay zero until set.
     */
    public DiaryLocation() {
    }

    public DiaryLocation(long id, long entryId, double latitude, double longitude) {
        this.id = id;
        this.entryId = entryId;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
