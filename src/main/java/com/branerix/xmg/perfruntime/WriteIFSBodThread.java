/*
 * Builds the outgoing BOD XML files for an outbox entry from its header and line temp files,
 * stores the entry through OutboxDAO and deletes the temp files. execute starts run on a new
 * thread and returns after a 5 ms sleep without waiting for it. Unless the entry is header-only,
 * run calls doFiles to merge the files into one document or, for a batch, into one file per
 * sequence number. Depending on the batch sequence, run then inserts the entry once or once per
 * sequenced file. The entry's temp file name list is shared state: doFiles adds and removes names,
 * and run reads the list again afterwards.
 */
package com.branerix.xmg.perfruntime;

import com.branerix.xmg.inoutbox.OutboxDAO;
import com.branerix.xmg.inoutbox.OutboxEntry;
import com.branerix.xmg.nug.FormatXML;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.FactCrossReference;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class WriteIFSBodThread implements Runnable {
    public OutboxEntry entry = null;
    public Nug security = null;
    /**
     * Label used to look up the host codepage in the security Nug.
     */
    public Nug lHostCodepage = Lug.really("HostCodepage");
    private HugeBodEntry hbe = null;

    public WriteIFSBodThread(Nug sec) {
        security = sec;
    }

    /**
     * run reads the entry field, so it is set before the thread starts; the short sleep does not
     * wait for run to finish.
     */
    public void execute(OutboxEntry obe) {
        entry = obe;
        Thread t = new Thread(this);
        t.start();
        try {
            Thread.sleep(5);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Does nothing when obe is null. Any exception, a missing header file or a failed write among
     * them, is printed and gives false: the files may be partly written, so run inserts none.
     */
    public synchronized boolean doFiles(String save, String noun, OutboxEntry obe, String headF) {
        if (obe != null) {
            FileOutputStream fos = null;
            try {
                HugeBodEntry hbe = obe.getHugeBodEntry();
                Nug filenames = obe.getTempFileNames();
                String verb = obe.getVerb();
                int sequence = 0;
                int bid = 0;
                if (hbe != null) {
                    sequence = hbe.getBatchSequence();
                    bid = hbe.getBatchId();
                }

                File fh = new File(headF);
                // One merged file is written when the header exists and the batch sequence is 0 or
                // 1; with no HugeBodEntry the sequence stays 0. Otherwise each sequenced line file
                // gets a file of its own.
                if (fh.exists() && (sequence == 0 || sequence == 1)) {
                    fos = new FileOutputStream(save);
                    OutputStreamWriter fw = new OutputStreamWriter(fos, "UTF-8");
                    BufferedWriter bw = new BufferedWriter(fw);

                    // Only the line file whose name holds noun plus "_1_" is merged here;
                    // fetchFile gives the last match or null.
                    String lineF = fetchFile(filenames, noun + "_1_");
                    File fL = null;
                    boolean haslines = false;
                    if (lineF != null) {
                        fL = new File(lineF);
                        if (fL.exists() && fL.isFile()) {
                            haslines = true;
                        }
                    }
                    // doFile1 drops the header's closing tags so that lines can follow inside the
                    // noun element, and it writes those tags itself only when there are no lines.
                    doFile1(haslines, bw, fh, noun, verb, sequence, bid);

                    if (haslines) {
                        // doLineFile closes bw after appending the closing tags; closing a
                        // BufferedWriter again below has no further effect.
                        doLineFile(fL, bw, lineF, noun, verb);
                        fL.delete();
                        obe.delteFileName(lineF);
                    }

                    // delete header file
                    if (fh.exists() && fh.isFile()) {
                        if (fh.delete()) {
                            obe.delteFileName(headF);
                        }
                    }

                    bw.close();
                    fw.close();
                    fos.close();
                } else {
                    // do each file
                    NugCur nc = NugCur.getInst(filenames);
                    Nug nxt = null;
                    String lineF = null;
                    FormatXML fx = FormatXML.getInst();
                    while ((nxt = nc.getNext()) != null) {

                        // Names holding noun+"header" or verb+noun are skipped, which leaves out
                        // the header file and the files created with createTempFile.
                        int k = nxt.eS().indexOf(noun + "header");
                        int j = nxt.eS().indexOf(verb + noun);
                        if (k == -1 && j == -1) {
                            lineF = nxt.eS();

                            // get sequence from line file name
                            int start = lineF.indexOf("_", lineF.lastIndexOf(File.separatorChar));
                            int end = lineF.lastIndexOf('_');
                            String seq = lineF.substring(start + 1, end);
                            int curseq = Integer.valueOf(seq).intValue();

                            // The prefix verb+noun_seq_ lets run read the sequence back, and
                            // registering the file on obe makes run insert it and deleteAllFiles
                            // remove it.
                            String nf = createTempFile(verb, noun, seq);
                            obe.addFileName(new Nug(nf, BodMaker.lvalue));
                            fos = new FileOutputStream(nf);
                            OutputStreamWriter fw = new OutputStreamWriter(fos, "UTF-8");
                            BufferedWriter bw = new BufferedWriter(fw);
                            File fL = null;
                            boolean haslines = false;
                            if (lineF != null) {
                                fL = new File(lineF);
                                if (fL.exists() && fL.isFile()) {
                                    haslines = true;
                                }
                            }
                            if (curseq == 1) {
                                doFile1(haslines, bw, fh, noun, verb, curseq, bid);
                            } else {
                                // add header with batch application area
                                // to file2..n.
                                hbe.resetBatchData(curseq);
                                Nug appArea = hbe.getApplicationArea();
                                String fsxml = fx.toEntireXString(appArea, true);
                                // The serialized area is cut at "</DataArea>" and the noun element
                                // is opened; doLineFile later writes the closing noun, DataArea
                                // and verb+noun tags. If the text has no "</DataArea>", it is
                                // written whole.
                                int k1 = fsxml.indexOf("</DataArea>");
                                if (k1 != -1) {
                                    fsxml = fsxml.substring(0, k1) + "<" + noun + ">\n";
                                }
                                bw.write(fsxml);
                            }
                            // add lines
                            if (haslines) {
                                doLineFile(fL, bw, nf, noun, verb);
                                if (fL.exists() && fL.isFile()) {
                                    fL.delete();
                                    obe.delteFileName(lineF);
                                    nc.clear();
                                }
                            }
                            bw.close();
                            fw.close();
                            fos.close();
                        }
                    }

                    nc.release();
                    fx.release();

                    // delete header file
                    if (fh.exists() && fh.isFile()) {
                        // The header's name stays in obe's list; deleteAllFiles skips files that
                        // no longer exist.
                        fh.delete();
                    }
                }
            }

            catch (Exception e) {
                System.out.println("DoFiles:" + e.getMessage());
                return false;
            } finally {
                // Closes the last stream opened; in the loop, each earlier stream was closed
                // before the next one was opened.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                        System.out.println("DoFiles:" + e.getMessage());
                    }
                }
            }
        }
        // true is also returned when obe is null, though nothing was written.
        return true;
    }

    /**
     * Copies every line of fL into bw, then closes the noun element and, when verb differs from
     * noun, DataArea and the verb+noun wrapper, and then closes bw. If fL is missing it only
     * prints, leaving bw open and the document unclosed. Errors are rethrown unchecked and end
     * doFiles with false.
     */
    public synchronized void doLineFile(File fL, BufferedWriter bw, String lineF, String noun, String verb) {
        BufferedReader br2 = null;
        String ss = null;

        InputStreamReader file2 = null;

        try {
            if (lineF != null) {
                FileInputStream fis = null;
                if (fL.exists()) {
                    fis = new FileInputStream(fL);
                    file2 = new InputStreamReader(fis, "UTF-8");
                    br2 = new BufferedReader(file2);
                    while ((ss = br2.readLine()) != null) {
                        bw.write(ss);
                        bw.write("\n");
                    }
                    bw.write("</" + noun + ">\n");
                    if (!verb.equals(noun)) {
                        bw.write("</DataArea>\n");
                        bw.write("</" + verb + noun + ">\n");
                    }
                    bw.flush();
                    bw.close();
                    br2.close();
                    fis.close();
                    file2.close();
                } else {
                    System.out.println("NoLinesFound");
                }
            }
        } catch (Exception e) {
            System.out.println("LineFile:" + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies the header file into bw line by line, leaving out lines exactly equal to the closing
     * DataArea, noun or verb+noun tags, so that lines written next land inside the noun element; a
     * closing tag with surrounding spaces is copied as is.
     */
    public void doFile1(boolean haslines, BufferedWriter bw, File fh, String noun, String verb, int sequence, int bID) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(fh);
            InputStreamReader file1 = new InputStreamReader(fis, "UTF-8");
            String amp = "&amp;";
            String batchSeq = "batchSequence=";
            String batchID = "batchID=";
            BufferedReader br1 = new BufferedReader(file1);
            String ss = null;
            while ((ss = br1.readLine()) != null) {
                if (ss.indexOf("BODID") != -1) {
                    int i = ss.indexOf("</BODID>");
                    // With sequence 0 the BODID line is copied unchanged.
                    if (sequence > 0 && i != -1) {
                        String s1 = ss.substring(0, i);
                        // For example, "<BODID>abc</BODID>" with sequence 2 and bID 7 becomes
                        // "<BODID>abc&amp;batchSequence=2&amp;batchID=7</BODID>". This applies
                        // only when the closing tag is on the same line.
                        s1 = s1 + amp + batchSeq + sequence + amp + batchID + bID;
                        ss = s1 + "</BODID>\n";
                    }
                }
                if (!(ss.equals("</DataArea>") || ss.equals("</" + noun + ">") || (ss.equals("</" + verb + noun + ">")))) {
                    bw.write(ss);
                    bw.write("\n");
                }

            }
            // As in doLineFile, DataArea and the verb+noun wrapper are closed only when verb
            // differs from noun.
            if (!haslines) {
                bw.write("</" + noun + ">\n");
                if (!verb.equals(noun)) {
                    bw.write("</DataArea>\n");
                    bw.write("</" + verb + noun + ">\n");
                }
                bw.flush();
                bw.close();
            }
            // fis is closed again in finally; a second close of a FileInputStream has no effect.
            br1.close();
            file1.close();
            fis.close();

        } catch (Exception e) {
            System.out.println("File1Failed:" + e.getMessage());
            throw new RuntimeException(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    System.out.println("File1Failed:" + e.getMessage());
                }
            }
        }
    }

    @Override
    public void run() {

        String noun = entry.getNoun();
        String verb = entry.getVerb();
        HugeBodEntry hbe = entry.getHugeBodEntry();
        Nug fileNames = entry.getTempFileNames();
        new Nug();
        OutboxDAO dao = new OutboxDAO();

        // look up the host codepage, falling back to the global security settings
        Nug cpn = security.getL(lHostCodepage);
        if (cpn == null && FactCrossReference.getSecurity() != null) {
            security = FactCrossReference.getSecurity();
            cpn = security.getL(lHostCodepage);
        }
        // If neither Nug holds the codepage, cpn.eS() throws on this thread and run ends before
        // any insert or file deletion.
        String codePage = cpn.eS();

        // Header-only entries are inserted as they are, with no files built.
        if (!entry.isHeaderOnly()) {
            // get headerFileName
            String headF = fetchFile(fileNames, noun + "header_");
            // create original bod
            String save = createTempFile(verb, noun);
            entry.addFileName(new Nug(save, BodMaker.lvalue));
            // do files
            boolean whole = doFiles(save, noun, entry, headF);
            // last file written, make entry and break up into multiple bods to
            // send.
            fileNames = entry.getTempFileNames();
            NugCur nc = NugCur.getInst(fileNames);
            // For a batch, each file whose name has two separate underscores after the last
            // separator is inserted with the BODId for its sequence. For example,
            // "/tmp/SyncItem_2_55.xml" gives sequence 2, while a save file such as
            // "/tmp/SyncItem_77.xml" has only one underscore and is skipped.
            if (whole && hbe != null && hbe.getBatchSequence() > 1) {
                hbe.getBatchSequence();
                Nug nx = null;
                while ((nx = nc.getNext()) != null) {
                    String fn = nx.eS();

                    int k = fn.indexOf("_", fn.lastIndexOf(File.separatorChar));
                    int lk = fn.lastIndexOf("_");
                    if ((k != -1) && (lk != -1) && (k != lk)) {
                        String seq = fn.substring(k + 1, lk);
                        int curseq = Integer.valueOf(seq).intValue();
                        // insert into database.
                        entry.clear();
                        entry.setHeaderFile(fn);
                        entry.addHeader("FromLogicalId", entry.getFromLogicalId());
                        entry.addHeader("ToLogicalId", entry.getToLogicalId());
                        entry.addHeader("BODType", entry.getBodType());
                        entry.addHeader("BODId", hbe.getBodId(curseq));
                        entry.addHeader("MessageId", entry.getMessageId());
                        entry.addHeader("TenantId", entry.getTenant());
                        dao.insert(entry, codePage, security);

                    }
                }
            } else if (whole) {
                // set normal bod And insert to database.
                entry.setHeaderFile(save);
                dao.insert(entry, codePage, security);
            }
            nc.release();
        } else {
            dao.insert(entry, codePage, security);
        }
        // DELETE all files that were created.
        deleteAllFiles(fileNames);

        if (fileNames != null) {
            fileNames = null;
        }

        dao = null;
    }

    /**
     * Deletes each listed file that exists and removes its name through the cursor; names of files
     * that are already gone stay in the list.
     */
    public synchronized void deleteAllFiles(Nug fileNames) {
        NugCur nc = NugCur.getInst(fileNames);
        Nug nx = null;

        while ((nx = nc.getNext()) != null) {
            String fn = nx.eS();
            File f = new File(fn);
            if (f.exists()) {
                f.delete();
                nc.del();
                nc.clear();
            }
        }
        nc.release();
    }

    /**
     * Matches by substring and returns the last matching name, or null if none matches.
     */
    public synchronized String fetchFile(Nug filenames, String search) {
        NugCur nc = NugCur.getInst(filenames);
        Nug nxt = null;
        String filename = null;

        while ((nxt = nc.getNext()) != null) {
            if (nxt.eS().indexOf(search) != -1) {
                filename = nxt.eS();
            }
        }
        nc.release();

        return filename;
    }

    /**
     * The prefix verb+noun_ is what doFiles excludes from line files. Returns null, after printing
     * the message, if the file cannot be created.
     */
    public synchronized String createTempFile(String verb, String noun) {
        try {
            File tempFile = File.createTempFile(verb + noun + "_", ".xml");
            return tempFile.getAbsolutePath();
        } catch (Exception e) {
            System.out.println("CreateTempFileFailed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns null on failure, as the two-argument form does.
     */
    public synchronized String createTempFile(String verb, String noun, String seq) {
        try {
            File tempFile = File.createTempFile(verb + noun + "_" + seq + "_", ".xml");
            return tempFile.getAbsolutePath();
        } catch (Exception e) {
            System.out.println("CreateTempFileFailed: " + e.getMessage());
            return null;
        }
    }

}
