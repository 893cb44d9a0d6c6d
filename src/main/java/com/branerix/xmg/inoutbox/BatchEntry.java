/*
 * BatchEntry instances hold one batch message's metadata and payload, and they are recycled
 * through a shared static InstFact pool: getInst takes one out and release wipes every field back
 * to its default before returning the instance. initialize fills the core fields in one call.
 * Persistence goes to BatchEntryDao: storing, fetching, header reset and outbox extraction use
 * static DAO calls, while updateStatus uses a per-entry DAO that is fetched lazily and handed back
 * by releaseEntry. Most accessors synchronize on the instance, but isStoreHeader, getXml, clearBod
 * and release do not.
 */
package com.branerix.xmg.inoutbox;

import com.branerix.xmg.nug.InstFact;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.runtime.FactBug;

import java.sql.Connection;

public class BatchEntry {
	private String batch_xml;
	private int batch_size;
	private int batch_sequence;
	private String batch_identifier;
	private String batch_message_type;
	private String batch_status;
	private String batch_bodid;
	private String batch_bodtype;
	private String batch_keydata;
	private String batch_sorid;
	private int batch_id = 0;
	private String batch_messageid;
	private int batch_abort;
	private int batch_revision;
	private int batch_count = 0;
	private boolean isLast = false;
	private byte[] xml;
	/**
	 * Priority starts at 4, and release sets it back to 4 so a recycled instance begins at the
	 * same default.
	 */
	private int priority = 4;
	private boolean storeHeader = false;

	Nug elementNames = null;

	/**
	 * Filled lazily by getBatchEntryDao, which only updateStatus triggers, and returned to its own
	 * pool by releaseEntry.
	 */
	private BatchEntryDao bedao = null;
	private int numLinesPerBatch = 0;

	private FactBug updBug;

	/**
	 * A single pool is shared by every BatchEntry and is keyed by this class's fully qualified
	 * name.
	 */
	private static InstFact instFact = new InstFact(
			"com.branerix.xmg.inoutbox.BatchEntry");

	public static InstFact getInstFact() {
		return instFact;
	}

	public synchronized void setBatchIdentifier(String id) {
		batch_identifier = id;
		
	}

	public static BatchEntry getInst() {
		return (BatchEntry) instFact.getInst();
	}

	// Clears all state and hands this instance back to the pool
	public void release() {
		batch_xml =null;
		batch_size = 0;
		batch_sequence = 0;
		batch_identifier = null;
		batch_message_type = null;
		batch_status = null;
		batch_bodid = null;
		batch_bodtype = null;
		batch_keydata = null;
		batch_sorid = null;
		batch_messageid = null;
		batch_abort = 0;
		batch_revision = 0;
		batch_count = 0;
		batch_id = 0;
		isLast = false;
		xml = null;
		storeHeader = false;
		priority = 4;
		elementNames = null;
		// The DAO is handed back here, before the instance rejoins the pool, so a pooled entry
		// never keeps a DAO reference.
		releaseEntry();
		numLinesPerBatch = 0;
		bedao = null;
		// This step must stay last, because once the instance is back in the pool another caller
		// may receive it and any later write would corrupt that caller's entry.
		instFact.addObjList(this);
	}

	public void initialize(int abort, int id, boolean last, String lid,
			Nug names, int bsize, String type, boolean isHeader) {
		setBatchAbort(abort);
		setBatchId(id);
		setIsLast(last);
		// The identifier joins lid and id with a colon, so lid "ORD" and id 7 give "ORD:7", and a
		// null lid gives "null:7" through string concatenation.
		setBatchIdentifier(lid + ":" + id);
		setElementNames(names);
		setBatchSize(bsize);
		setBatchMessageType(type);
		setStoreHeader(isHeader);
	}

	public synchronized void setPriority(int pri){
		priority = pri;
	}
	public synchronized int getPriority(){
		return priority;
	}
	public synchronized String getBatchIdentifier() {
		return batch_identifier;
	}

	public synchronized void setIsLast(boolean last) {
		isLast = last;
	}

	public synchronized boolean isLast() {
		return isLast;
	}

	public synchronized void setBatchXml(String xml) {
		batch_xml = xml;
	}

	public synchronized String getBatchXml() {
		return batch_xml;
	}

	public synchronized void setXml(byte[] ba){
		xml = ba;
	}
	
	public synchronized void setBatchId(int id) {
		batch_id = id;
	}

	public synchronized int getBatchId() {
		return batch_id;
	}

	public synchronized void setElementNames(Nug names) {
		elementNames = names;
	}

	public synchronized Nug getElementNames() {
		return elementNames;
	}

	public synchronized void setStoreHeader(boolean store) {
		storeHeader = store;
	}

	/**
	 * Unlike the setter, this read is not synchronized.
	 */
	public boolean isStoreHeader() {
		return storeHeader;
	}

	public byte[] getXml(){
		return xml;
	}
	public synchronized void setBatchSize(int si) {
		batch_size = si;
	}

	public synchronized int getBatchSize() {
		return batch_size;
	}
	
	public synchronized void setNumLinesPerBatch(int perb){
		numLinesPerBatch = perb;
	}
	public synchronized int getNumLinesPerBatch(){
		return numLinesPerBatch;
	}
	public synchronized void setBatchCount(int batC) {
		batch_count = batC;
	}

	public synchronized int getBatchCount() {
		return batch_count;
	}

	public synchronized void setBatchSequence(int seq) {
		batch_sequence = seq;
	}

	public synchronized int getBatchSequence() {
		return batch_sequence;
	}

	public synchronized void setBatchMessageType(String type) {
		batch_message_type = type;
	}

	public synchronized String getBatchMessageType() {
		return batch_message_type;
	}

	public synchronized void setBatchStatus(String status) {
		batch_status = status;
	}

	public synchronized String getBatchStatus() {
		return batch_status;
	}
	
	/**
	 * The DAO is fetched only on first use, and later calls reuse the same one until releaseEntry
	 * clears it.
	 */
	private synchronized BatchEntryDao getBatchEntryDao(){
		if (bedao==null){
			bedao =BatchEntryDao.getInst();
		}
		return bedao;
	}
	/**
	 * Does nothing when no DAO was fetched. It clears bedao after handing the DAO back.
	 */
	public synchronized void releaseEntry(){
		if (bedao!=null){
			bedao.release();
			bedao = null;
		}
	}
	public synchronized boolean storeBatchMessage(Nug security) {
		boolean flg = false;

		// This uses the static DAO method with this entry as the data source, so it neither needs
		// nor fills bedao.
		flg = BatchEntryDao.insertOutbound(this, security);
		return flg;
	}

	public synchronized void updateStatus(String status, Nug secStuff) {
		setBatchStatus(status);
		// The return value is ignored because the call is made only so that bedao is non-null
		// before the next line dereferences it.
		getBatchEntryDao();
		bedao.setStatus(secStuff, this);
	}

	public synchronized BatchEntry extractEntry(String identifier,
			int sequence, Nug secStuff) {
		// No field of this instance is read or changed, and the entry comes back from the DAO as a
		// separate object.
		return BatchEntryDao.fetchBatchEntry(secStuff,identifier, sequence);
	}



	public synchronized boolean resetHeader(Nug header,
			Nug secStuff, boolean isLast, String batchId) {
		// The isLast and batchId passed here are the arguments, not this entry's own isLast or
		// identifier fields.
		return BatchEntryDao.resetHeader(header, isLast, batchId, secStuff);
	}

	public synchronized void releaseAllToOutbox(String identifier,
			Nug secStuff, Connection con) {
		// Only the identifier, security data and the caller's connection reach the DAO, and this
		// entry's fields play no part.
		BatchEntryDao.extractToOutbox(identifier, secStuff, con);
	}

	public synchronized void setBatchBodId(String bodid) {
		batch_bodid = bodid;
	}

	public synchronized String getBatchBodId() {
		return batch_bodid;
	}

	public synchronized void setBatchBodType(String bodtype) {
		batch_bodtype = bodtype;
	}

	public synchronized String getBatchBodType() {
		return batch_bodtype;
	}

	public synchronized void setBatchSORId(String sorid) {
		batch_sorid = sorid;
	}

	public synchronized String getBatchSORId() {
		return batch_sorid;
	}

	public synchronized void setBatchMessageId(String msgid) {
		batch_messageid = msgid;
	}

	public synchronized String getBatchMessageId() {
		return batch_messageid;
	}

	/**
	 * Both payload forms, the string and the byte array, are dropped while the metadata stays, and
	 * because this method is unsynchronized it can race with the synchronized setters.
	 */
	public void clearBod() {
		if (getBatchXml() != null) {
			batch_xml = null;
		}

		if (getXml() != null) {
			xml = null;
		}
	}

	public synchronized void setBatchAbort(int abort) {
		batch_abort = abort;
	}

	public synchronized int getBatchAbort() {
		return batch_abort;
	}

	public synchronized void setRevision(int revision) {
		batch_revision = revision;
	}

	public synchronized int getRevision() {
		return batch_revision;
	}

	public synchronized void setBatchKeyData(String keydata) {
		batch_keydata = keydata;
	}

	public synchronized String getBatchKeyData() {
		return batch_keydata;
	}

}
