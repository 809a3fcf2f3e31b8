/*
 * Holds one SMS, or one conversation's latest message, as display-ready strings plus read and sent
 * flags.
 */
package evmedor.ume;

/**
 * Data Model for SMS Thread.
 */
public class SmsModel {
    /**
     * Left null by the six-argument constructor, and threadId by both constructors; the getters
     * return an empty string and "0" instead of null.
     */
    private String id;       // Message ID for Chat
    private String threadId; // Thread ID for List
    private String address;  // Sender Number
    private String body;
    private String time;
    private String date;
    private boolean isRead;
    private boolean isSent;

    public SmsModel() {}

    // Constructor for Chat Messages
    public SmsModel(String id, String address, String body, String time, String date, boolean isRead, boolean isSent) {
        this.id = id;
        // Both constructors replace a null or empty address with a fixed name and a null body with
        // an empty string, so readers can skip null checks; the setters below store values
        // unchanged.
        this.address = (address == null || address.isEmpty()) ? "Ume User" : address;
        this.body = (body == null) ? "" : body;
        // Time and date are stored as given, already formatted, and may be null.
        this.time = time;
        this.date = date;
        this.isRead = isRead;
        this.isSent = isSent;
    }

    // Constructor with 6 arguments (address, body, time, date, isRead, isSent)
    public SmsModel(String address, String body, String time, String date, boolean isRead, boolean isSent) {
        this.address = (address == null || address.isEmpty()) ? "Ume User" : address;
        this.body = (body == null) ? "" : body;
        this.time = time;
        this.date = date;
        this.isRead = isRead;
        this.isSent = isSent;
    }

    // --- GETTERS ---
    public String getId() { return id != null ? id : ""; }
    public String getThreadId() { return threadId != null ? threadId : "0"; }
    public String getAddress() { return address; }
    public String getBody() { return body; }
    public String getTime() { return time; }
    public String getDate() { return date; }
    public boolean isRead() { return isRead; }
    public boolean isSent() { return isSent; }

    // --- SETTERS ---
    public void setId(String id) { this.id = id; }
    public void setThreadId(String threadId) { this.threadId = threadId; }
    public void setRead(boolean read) { this.isRead = read; }
    public void setSent(boolean sent) { this.isSent = sent; }
    public void setBody(String body) { this.body = body; }
    public void setAddress(String address) { this.address = address; }
}
