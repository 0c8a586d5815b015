package torvador.net.mydiarymylife.model;

/**
 * The text of a diary (table Entry); entryId is the id of the diary it belongs to.
 */
public class Alarm {
    public long id;
    public long entryId;
    public String entryText;

    public Alarm(long id, long entryId, String entryText) {
        this.id = id;
        this.entryId = entryId;
        this.entryText = entryText;
    }

    /**
     * For a text not yet stored: id stays 0.
     */
    public Alarm(long entryId, String entryText) {
        this.entryId = entryId;
        this.entryText = entryText;
    }
}
