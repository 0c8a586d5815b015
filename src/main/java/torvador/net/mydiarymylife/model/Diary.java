package torvador.net.mydiarymylife.model;

/**
 * One diary row: its id, the time it is dated to and that time as shown to the user.
 */
public class Diary {
    public long id;
    public long entryDate;
    public String entryDateString;

    public Diary(long id, long entryDate, String entryDateString) {
        this.id = id;
        this.entryDate = entryDate;
        this.entryDateString = entryDateString;
    }

    /**
     * For a diary not yet stored: id stays 0 until the stored copy carries one.
     */
    public Diary(long entryDate, String entryDateString) {
        this.entryDate = entryDate;
        this.entryDateString = entryDateString;
    }
}
