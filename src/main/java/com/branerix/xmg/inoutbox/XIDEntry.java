/*
 * Holds one entry's identifiers (noun, system, source noun, accounting entity, location, logical
 * and tenant ids) plus a variation number and a response string as plain mutable fields, each read
 * and written through its own getter and setter with no validation, so null or empty strings are
 * stored as given.
 */
package com.branerix.xmg.inoutbox;

/**
 * Setters and Getters
 */
public class XIDEntry {

    private String id;
    private String noun;
    private String lxSystemId;
    private String sorNounId;
    private String accountingEntity;
    private String location;

    /**
     * Starts at 1 rather than the long default of 0, so an entry whose variation is never set
     * still reports 1.
     */
    private long variationId=1;
    private String logicalId;
    private String tenantId;
    private String response;


    /**
     * Leaves every string field null until its setter is called.
     */
    public XIDEntry()
    {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNoun() {
        return noun;
    }

    public void setNoun(String noun) {
        this.noun = noun;
    }

    public String getLxSystemId() {
        return lxSystemId;
    }

    public void setLxSystemId(String lxSystemId) {
        this.lxSystemId = lxSystemId;
    }

    public String getSorNounId() {
        return sorNounId;
    }

    public void setSorNounId(String sorNounId) {
        this.sorNounId = sorNounId;
    }

    public String getAccountingEntity() {
        return accountingEntity;
    }

    public void setAccountingEntity(String accountingEntity) {
        this.accountingEntity = accountingEntity;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public long getVariationId() {
        return variationId;
    }

    public void setVariationId(long variationId) {
        this.variationId = variationId;
    }

    public String getLogicalId() {
        return logicalId;
    }

    public void setLogicalId(String logicalId) {
        this.logicalId = logicalId;
    }

    public void setTenantId(String tenant)
    {
        this.tenantId=tenant;
    }

    public String getTenantId()
    {
        return tenantId;
    }

    // Response
    public void setResponse(String res)
    {
        this.response=res;
    }

    // Response
    public String getResponse()
    {
        return this.response;
    }

}
