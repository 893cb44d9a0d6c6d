/*
 * Holds the per-noun state used while a huge BOD is split into batches: the target batch size, the
 * sequence, the batch id, the counters and a trimmed copy of the ApplicationArea. The constructor
 * sets the batch size and then lets a HugeBodSettings entry for the noun in the ThreadPool fact
 * map replace it. setApplicationArea must run before resetBatchData or getBodId, because both walk
 * the stored tree, which starts null and is set back to null by clear(). setElementNames registers
 * the element labels that setLineCount and chkChildElement count into batch_line_count.
 */
package com.branerix.xmg.perfruntime;

import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.FactMap;

public class HugeBodEntry
{
    private static Nug lThreadPool = Lug.really("ThreadPool");
    private static Nug lHugeBodSettings = Lug.really("HugeBodSettings");
    private static Nug lLinesPerBatch = Lug.really("LinesPerBatch");
    private static Nug lHugeBodEntry = Lug.really("HugeBodEntry");
    private static Nug lApplicationArea = Lug.really("ApplicationArea");
    private static Nug lSender = Lug.really("Sender");
    private static Nug lBODID = Lug.really("BODID");

    /**
     * Labels registered by setElementNames, held as children of this Nug and matched by label when
     * lines are counted; release sets it to null.
     */
    private Nug elementNames = new Nug("", lHugeBodEntry);

    private String batch_xml; // The preformatted BOD xml
    private String noun = null; // The noun that make up this huge bod
    private int batch_size; // The acutal number of child elements in the huge bod
    private int batch_sequence; // The sequence of the child elements in the huge bod
    private String batch_identifier; // A unique string for batch thread tracking
    private String batch_message_type;
    private String batch_status;
    private String batch_bodid;
    private String batch_bodtype;
    private String batch_keydata;
    private String batch_sorid;
    private int batch_id = 0;
    private String batch_messageid;
    private int batch_abort; // Was this a 'bod'-abort batch?
    private int batch_revision;
    private int batch_count = 0;
    private boolean isLast = false; // Are we the last batch?

    private int batch_line_count = 0; // The actual number of child elements in the batch.
    private int priority = 4; // The threading priority level for this bod.

    private boolean storeHeader = false; // If the user id storing their own header or it needs to be calculated
    
    private Nug appArea = null;
    /**
     * Pieces that resetBatchData and getBodId join into the BODID suffix, for example
     * "&batchSequence=2&batchID=7".
     */
    private String amp = "&";
    private String batchsequence = "batchSequence=";
    private String batchid = "batchID=";
    private String batchsize = "batchSize=";

    private int numLinesPerBatch = 0;

    /**
     * HugeBodEntry (String) constructor
     * 
     * @param noun
     *            - BOD noun
     * @param initialBatchSize
     *            - Specifies the target size of each batch. It may be overridden by the HugeBodSettings
     *            configuration for this noun.
     */
    public HugeBodEntry(String noun, int initialBatchSize)
    {
        this.noun = noun;
        // The size is set before checkForOveride runs, so a configured LinesPerBatch for this noun
        // takes the place of the argument; sequence numbering then starts at 1.
        this.setBatchSize(initialBatchSize);
        checkForOveride();
        batch_sequence = 1;
    }

    public void setApplicationArea(Nug aa)
    {
        // Works on the object returned by clone() and calls delAll on the DataArea cursor at each
        // element whose label text equals noun.
        appArea = (Nug) aa.clone();
        
        // Now remove the correct foreach element...
        
        NugCur nc = NugCur.getInst(appArea.getL(BodMaker.lDataArea));
        Nug nxt = null;
        while( (nxt = nc.getNext()) != null)
        {
            if (nxt.eSLabel().equals(noun)) nc.delAll();
        }
        nc.release();
    }
    
    /**
     * Rewrites the BODID value in place. Example: with "abc&batchSequence=1&batchID=5", k is 4 and
     * substring(0, 3) gives "abc", which also drops the separator before the marker. With sequence
     * 2, batch_sequence 3 and batch_id 7 the value becomes "abc&batchSequence=2&batchID=7"; with
     * sequence 3 it also gets "&batchSize=3", taken from getBatchSequence.
     */
    public void resetBatchData(int sequence)
    {
        // We need to update the BODID in the ApplicationArea
        
        NugCur nc = NugCur.getInst(appArea.getL(lApplicationArea));
        Nug nxt = null;
        String s = null;
        while( (nxt = nc.getNext()) != null)
        {
            // Labels are compared by reference, so this matches only when eLabel returns the same
            // object held in lBODID.
            if (nxt.eLabel() == lBODID)
            {
                s = nxt.eS();
                int k = s.indexOf(batchsequence);
                if (k != -1) s = s.substring(0, k - 1);
                if (sequence != batch_sequence)
                    s += amp + batchsequence + sequence + amp + batchid + getBatchId();
                else if (sequence == batch_sequence)
                {
                    s += amp + batchsequence + sequence + amp + batchid + getBatchId() + amp + batchsize + getBatchSequence();
                }
                nxt.aS(s);
            }
        }
        nc.release();
    }
    
    public void clear()
    {
        appArea = null;
    }
    
    public Nug getApplicationArea()
    {
        return appArea;
    }
    
    /**
     * For each child of inst's head, reads the name found by getIA with BodMaker.lname and appends
     * a Nug that takes both its value and its label from that text. Names are appended, so calling
     * this twice registers duplicates, and chkChildElement then counts each of them.
     */
    public void setElementNames(Nug inst)
    {
        NugCur nc = NugCur.getInst(inst.getHead());
        Nug nxt = null;
        while ((nxt = nc.getNext()) != null)
        {
            Nug name = nxt.getIA(BodMaker.lname);
            elementNames.insTail(new Nug(name.eS(), Lug.really(name.eS())));
        }
        
        nc.release();
    }
    
    /**
     * Builds the same string as resetBatchData but leaves the tree unchanged. If there are several
     * BODID children the last one decides the result; if there are none the result is null.
     */
    public String getBodId(int sequence)
    {
        NugCur nc = NugCur.getInst(appArea.getL(lApplicationArea));
        Nug nxt = null;
        String s = null;
        while( (nxt = nc.getNext()) != null)
        {
            if (nxt.eLabel() == lBODID)
            {
                s = nxt.eS();
                int k = s.indexOf(batchsequence);
                if (k != -1) s = s.substring(0, k - 1);
                if (sequence != batch_sequence)
                    s += amp + batchsequence + sequence + amp + batchid + getBatchId();
                else if (sequence == batch_sequence)
                    s += amp + batchsequence + sequence + amp + batchid + getBatchId() + amp + batchsize + getBatchSequence();
            }
        }
        nc.release();
        return s;        
    }
    
    /**
     * Adds to batch_line_count without resetting it. For each top-level element it adds 1 when its
     * label is registered, then 1 more for each registered name that getL finds under it. A
     * registered Line holding a registered SubLine therefore adds 2.
     */
    public void setLineCount(Nug lines)
    {
        NugCur nc = new NugCur(lines);
        Nug nxt = null;
        while( (nxt = nc.getNext()) != null)
        {
            if (elementNames.getL(nxt.eLabel()) != null) incrementBatchLineCount();
            chkChildElement(nxt);
        }
    }
    
    public void resetLineCount()
    {
        batch_line_count = 0;
    }
    
    private void chkChildElement(Nug parent)
    {
        NugCur nc = NugCur.getInst(elementNames);
        Nug nxt = null;
        while( (nxt = nc.getNext()) != null)
        {
            if (parent.getL(nxt.eLabel()) != null) incrementBatchLineCount();
        }
        nc.release();
    }
    
    /**
     * Scans the HugeBodSettings children of the ThreadPool fact map. Each entry whose label is the
     * Nug from Lug.Really(noun) sets batch_size from its LinesPerBatch integer, so the last match
     * wins. With no match the size from the constructor stays.
     */
    protected void checkForOveride()
    {
        FactMap fm = new FactMap();
        Nug top = fm.factLoadMap(lThreadPool);
        NugCur nc = NugCur.getInst(top.getL(lHugeBodSettings));
        
        Nug n;
        Nug nm = Lug.Really(noun);
        while ((n = nc.getNext()) != null)
        {
            n.diagnose();
            if (n.eLabel() == nm)
            {
                batch_size = n.getL(lLinesPerBatch).eI();
                setBatchSize(batch_size);
            }
        }
        top = null;
        fm = null;
        nc.release();        
    }    
    
    private void incrementBatchLineCount()
    {
        batch_line_count++;
    }

    public int getBatchLineCount()
    {
        return batch_line_count;
    }

    /**
     * Leaves appArea, priority, storeHeader, numLinesPerBatch and batch_line_count as they are.
     * elementNames becomes null, so the element-name methods must not be called afterwards.
     */
    public void release()
    {
        batch_xml = null;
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
        elementNames = null;
    }

    public void setPriority(int pri)
    {
        priority = pri;
    }

    public int getPriority()
    {
        return priority;
    }

    public String getBatchIdentifier()
    {
        return batch_identifier;
    }

    public void setIsLast(boolean last)
    {
        isLast = last;
    }

    public boolean isLast()
    {
        return isLast;
    }

    public void setBatchId(int id)
    {
        batch_id = id;
    }

    public int getBatchId()
    {
        return batch_id;
    }

    public Nug getElementNames()
    {
        return elementNames;
    }

    public void setStoreHeader(boolean store)
    {
        storeHeader = store;
    }

    public boolean isStoreHeader()
    {
        return storeHeader;
    }

    public void setBatchSize(int si)
    {
        batch_size = si;
    }

    public int getBatchSize()
    {
        return batch_size;
    }

    public void setNumLinesPerBatch(int perb)
    {
        numLinesPerBatch = perb;
    }
    
    public int getNumLinesPerBatch()
    {
        return numLinesPerBatch;
    }
    
    public void setBatchCount(int batC)
    {
        batch_count = batC;
    }

    public int getBatchCount()
    {
        return batch_count;
    }

    public void setBatchSequence(int seq)
    {
        batch_sequence = seq;
    }

    /**
     * This value is also written as batchSize in the final BODID suffix.
     */
    public int getBatchSequence()
    {
        return batch_sequence;
    }

    public void setBatchMessageType(String type)
    {
        batch_message_type = type;
    }

    public String getBatchMessageType()
    {
        return batch_message_type;
    }

    public void incrementSequence()
    {
        batch_sequence++;
    }

    public void setBatchStatus(String status)
    {
        batch_status = status;
    }

    public String getBatchStatus()
    {
        return batch_status;
    }

    public void setBatchBodId(String bodid)
    {
        batch_bodid = bodid;
    }

    public String getBatchBodId()
    {
        return batch_bodid;
    }

    public void setBatchBodType(String bodtype)
    {
        batch_bodtype = bodtype;
    }

    public String getBatchBodType()
    {
        return batch_bodtype;
    }

    public void setBatchSORId(String sorid)
    {
        batch_sorid = sorid;
    }

    public String getBatchSORId()
    {
        return batch_sorid;
    }

    public void setBatchMessageId(String msgid)
    {
        batch_messageid = msgid;
    }

    public String getBatchMessageId()
    {
        return batch_messageid;
    }

    public void setBatchAbort(int abort)
    {
        batch_abort = abort;
    }

    public int getBatchAbort()
    {
        return batch_abort;
    }

    public void setRevision(int revision)
    {
        batch_revision = revision;
    }

    public int getRevision()
    {
        return batch_revision;
    }

    public void setBatchKeyData(String keydata)
    {
        batch_keydata = keydata;
    }

    public String getBatchKeyData()
    {
        return batch_keydata;
    }
}
