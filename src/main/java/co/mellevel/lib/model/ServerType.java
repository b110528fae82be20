package co.mellevel.lib.model;

/**
 * Kind of a server list. {@link #type} is the word group tokens carry (e.g. "US:vip").
 */
public enum ServerType {
    CUSTOM("custom"),
    FREE("free"),
    VIP("vip"),
    /**
     * Free and VIP servers together (a VIP user's auto-selection).
     */
    UNIFIED("unified");

    public final String type;

    ServerType(String type) {
        this.type = type;
    }
}
