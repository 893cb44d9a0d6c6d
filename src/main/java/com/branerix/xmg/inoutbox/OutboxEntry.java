/*
 * Holds one outbox message, either as inline XML or as a pair of header and line file paths, with
 * its routing fields (tenant, logical ids, noun, verb, BOD type, ids), optional key/value headers
 * and output flags. Temporary file names are kept in a Nug list, added at the tail and removed by
 * walking it with a NugCur cursor. Headers are built through addHeader, which stamps each one with
 * the entry's current id. clear releases the bulky parts, the headers and XML, while keeping the
 * routing fields and file names.
 */
package com.branerix.xmg.inoutbox;

import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.perfruntime.HugeBodEntry;

import java.util.ArrayList;
import java.util.List;

public class OutboxEntry {
    
    private Long id;
    private String tenant;
    private String xml;
    private Integer priority;
    private String noun;
    private String fromLogicalId;
    private String toLogicalId;
    private String bodType;
    private String messageId;
    private String bodId;
    private String verb;   
    /**
     * Stays null until the first addHeader or setHeaders call, and clear sets it back to null, so
     * callers of getHeaders must handle null.
     */
    private List<Header> headers = null;
    
    private String headerFile;
    private String lineFile;
    private boolean toIfs = false;
    /**
     * Only the Nug constructor and setTempFileNames assign this, and addFileName and delteFileName
     * use it directly, so it has to be set before either is called.
     */
    private Nug tempFileNames = null;
    private boolean headerOnly = false;
    private boolean pretty = false;
    private boolean validate = false;
    private String ssaid = null;
    private HugeBodEntry hugeBod = null;
    

    public OutboxEntry() {
    }
    
    public OutboxEntry(Nug tempFiles, String tenant) {
        this.tempFileNames = tempFiles;
        setTenant(tenant);
    }
    
    public Nug getTempFileNames() {return tempFileNames;}
    public void addFileName(Nug n) {tempFileNames.insTail(n);}
    public void setTempFileNames(Nug fn) {this.tempFileNames = fn;}
    
    public void setPretty(boolean flg) {this.pretty = flg;}
    public boolean isPretty() {return this.pretty;}
    /**
     * Walks the whole list and deletes every node whose eS() value equals fn, so duplicate names
     * are all removed. A null fn matches nothing.
     */
    public void delteFileName(String fn) {
        NugCur nc = NugCur.getInst(tempFileNames);
        Nug nxt = null;
        while ((nxt = nc.getNext()) != null) {
            if (nxt.eS().equals(fn)) {
                nc.del();
            }
        }
        // The cursor is released only after the loop has finished, because deletions are made
        // through it while the walk is still going.
        nc.release();
    }
    
    public void setSAID(String s) {
        this.ssaid = s;
    }
    
    public String getSAID(){
        return ssaid;
    }
    
    public void setHeaderOnly(boolean header){
        this.headerOnly = header;
    }
    
    public boolean isHeaderOnly(){
        return headerOnly;
    }
    
    public OutboxEntry(String hdrF, String linF, String tenant) {
        setHeaderFile(hdrF);
        setLineFile(linF);
        setTenant(tenant);
    }
    public OutboxEntry(String xml, String tenant) {
        setTenant(tenant);
        setXml(xml);
    }
    public void setFromLogicalId(String flog) {fromLogicalId = flog;}
    public String getFromLogicalId() {return fromLogicalId;}
    public void setToLogicalId(String flog) {toLogicalId = flog;}
    public String getBodType() {return bodType;}
    public void setBodType(String flog) {bodType = flog;}
    public String getMessageId() {return messageId;}
    public void setBodId(String flog) {bodId = flog;}
    public String getBodId() {return bodId;}
    public void setMessageId(String flog) {messageId = flog;}
    
    public String getToLogicalId() {return toLogicalId;}
    
    public void setToIfs(boolean toIfs) {this.toIfs = toIfs;}
    public boolean isToIfs() {return this.toIfs;}
    
    public void setLineFile(String filePath) {lineFile = filePath;}
    public String getHeaderFile() {return headerFile;}
    public void setNoun(String noun) {this.noun = noun;}
    public String getNoun() {return this.noun;}
    public void setVerb(String verb) {this.verb = verb;}
    public String getVerb() {return this.verb;}
    public String getLineFile() {return lineFile;}
    public void setHugeBodEntry(HugeBodEntry hbe) {this.hugeBod = hbe;}
    public HugeBodEntry getHugeBodEntry() {return hugeBod;}
    public void setHeaderFile(String filePath) {headerFile = filePath;}

    
    public String getTenant() {
        return tenant;
    }

    public void setTenant(String ten) {
        this.tenant = ten;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public String getXml() {
        return xml;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public List<Header> getHeaders() {
        return headers;
    }

    public void setHeaders(List<Header> headers) {
        this.headers = headers;
    }
    
    /**
     * Creates the list on first use. The two skipped keys are dropped silently, even though the
     * list is still created for them.
     */
    public void addHeader(String key, String value) {
        if (headers == null) setHeaders(new ArrayList<Header>());
        // these keys are not stored as headers
        if ("primaryKey".equals(key) || "wasProcessed".equals(key)) return;
        Header header = new Header();
        // The id is copied when the header is added, so setId must come first. A later setId does
        // not update headers that were already added.
        header.setInboxEntryId(id);
        header.setKey(key);
        header.setValue(value);
        headers.add(header);
    }
    public void setValidation(boolean on) {
        validate = on;
    }
    public boolean isValidate() {
    return validate;
    }
    /**
     * Only headers and xml are released. The file paths, temp file names, flags and routing fields
     * stay set.
     */
    public void clear() {
        if (headers != null) {
            headers.clear();
            headers = null;
        }
        xml = null;
    }
}
