package com.branerix.xmg.inoutbox;

/**
 * One key/value header of an inbox or outbox entry. Headers order by key, so an entry's header
 * set keeps one header per key.
 */
public class Header implements Comparable<Header> {

    private Long id;
    private Long inboxEntryId;
    private String key;
    private String value;


    public Header()
    {
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setInboxEntryId(Long inboxEntryId) {
        this.inboxEntryId = inboxEntryId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int compareTo(Header other) {
        return key.compareTo(other.key);
    }
}
