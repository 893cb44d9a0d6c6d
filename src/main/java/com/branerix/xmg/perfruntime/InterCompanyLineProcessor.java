/*
 * Merges a huge BOD's temporary header and line files into one XML document and returns it as a
 * string. execute finds the header file, creates an output temp file and registers it with the
 * OutboxEntry, then calls doFiles. doFiles copies the header through doFile1 with its closing tags
 * left out and appends the first line file through doLineFile, which writes those tags.
 * getFromInstream reads the merged file back and reformats it, after which deleteAllFiles removes
 * the temp files, the output file included, and the entry is emptied.
 */
package com.branerix.xmg.perfruntime;

import com.branerix.xmg.inoutbox.OutboxEntry;
import com.branerix.xmg.nug.FormatXML;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class InterCompanyLineProcessor
{
    public Nug lHostCodepage = Lug.really("HostCodepage"); 

    public void doFiles(String save, String noun, OutboxEntry obe, String headF)
    {    	
    	try
    	{
	    	HugeBodEntry hbe = obe.getHugeBodEntry();
	    	Nug filenames = obe.getTempFileNames();
	    	String verb = obe.getVerb();
	        
	    	int sequence = 0;
	    	int bid = 0;
	    	File fh = new File(headF);    	
	    	
	    	if(sequence != 0 && sequence != 1)
	        {
	    		NugCur nc = NugCur.getInst(filenames);
	    		Nug nxt = null;
	    		String lineF = null;
	    		
	    		FormatXML fx = FormatXML.getInst();
	    		while ((nxt = nc.getNext()) != null)
	            {
	                int k = nxt.eS().indexOf(noun + "header");
	                int j = nxt.eS().indexOf(verb + noun);
	                if ((k == -1) && (j == -1))
	                {
	                	lineF = nxt.eS();	                	
	                	int start = lineF.indexOf("_");
	                	int end = lineF.lastIndexOf('_');
	                	String seq = lineF.substring(start+1, end);
	                	int curseq = Integer.valueOf(seq);	                		    		           		                    	
	                    	                    
	                		String nf = createTempFile(verb, noun, seq);
	                     	obe.addFileName(new Nug(nf, BodMaker.lvalue));
	                    	OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(nf), "UTF-8");	    	        
	    	        	    BufferedWriter bw = new BufferedWriter(fw);
	    	        		
	    	        	    File fL = null;    	
	    	        		boolean haslines = false; 
	    	        		if(lineF != null)
	    	        		{
	    	        			fL = new File(lineF);
	    	        			if (fL.exists() && fL.isFile())
	    	        			{	        	
	    	        				haslines = true;
	    	        			}
	    	        		}  
	                    	
	                    	if(curseq == 1)
	                    	{                    		
	                    		doFile1(haslines, bw, fh, noun, verb, curseq, bid);                        		
	                    	}
	                    	else
	                    	{
	                    		// set the bodid and other vars
	            	        	hbe.resetBatchData(curseq);
	            	        	Nug appArea = hbe.getApplicationArea();	    	        	
	                    		String fsxml = fx.toEntireXString(appArea, true);
	            	            int k1 = fsxml.indexOf("</DataArea>");
	            	            fsxml = fsxml.substring(0, k1) + "<" + noun + ">\n";
	            	            bw.write(fsxml);
	                    	}   	       
	    	        		
	    	        		if(haslines != false) 
	    		            {
	    	        		    doLineFile(fL, bw, nf, noun, verb);	    	        		    
		    	        		
		    	        		if(fL.exists() && fL.isFile())
		    	        		{
		    	        			fL.delete();
		    	        			obe.delteFileName(lineF);
		    	        			nc.clear();
		    	        		}
	    		            }
	    	        		
	    	        		bw.close();
	    	        		fw.close();
	                }
	            }
	            nc.release();
	            fx.release();
	            
                // delete header
                if(fh.exists() && fh.isFile())
                {
                	fh.delete();
                }
	        }
	    	else
        	{
	    		// The line file is found with noun + "_1_", which matches the names the
	    		// three-argument createTempFile makes for sequence 1, such as
	    		// SyncOrder_1_<random>.xml for verb Sync and noun Order.
	    		OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(save), "UTF-8");	        
    	        BufferedWriter bw = new BufferedWriter(fw);
    	        String lineF = fetchFile(filenames, noun + "_1_");
    	        	    		
    	       	File fL = null;    	
        		boolean haslines = false;    	        		
    	        		
        		if(lineF != null)
    	        {
    	        	fL = new File(lineF);
    	        	if (fL.exists() && fL.isFile())
    	        	{	        	
    	        		haslines = true;
    	        	}
    	        }    	               
    	        
    	        // With no lines, doFile1 writes the closing tags and closes bw itself; otherwise
    	        // doLineFile does so. Either way, nothing may be written to bw after these calls.
    	        doFile1(haslines, bw, fh, noun, verb, sequence, bid);
    	                
    	        if(haslines) 
	            {
    	        	 doLineFile(fL, bw, lineF, noun, verb);
    	        	 fL.delete();
    	        	 obe.delteFileName(lineF);
	            }
    	        
    	        // delete header
                if(fh.exists() && fh.isFile())
                {
                	// The header's name is dropped from the entry's list only when the delete
                	// succeeds, so a header that could not be deleted stays listed for
                	// deleteAllFiles.
                	if(fh.delete())
                	{
                		obe.delteFileName(headF);
                	}
                }
                    	        
        		// In the normal paths the writer is already closed; closing a closed
        		// BufferedWriter again has no effect.
        		bw.close();
        		fw.close(); 	
        	}	    	
    	}
    	catch(Exception e)
    	{
    		System.out.println("DoFiles:" + e.getMessage());
    		// The wrapped exception reaches the caller only when save is non-null, and execute
    		// relies on it to set merged to false.
    		if(save != null)
    		{
    			throw new RuntimeException(e);
    		}
    	}
    }
	        	        	    	        
    /**
     * Copies every line of fL to bw, ending each with "\n", then writes the closing noun, DataArea
     * and verb+noun tags and closes bw. lineF is only checked for null; the file read is fL. If fL
     * is missing, nothing is written, not even the closing tags, and I/O errors are printed and
     * swallowed.
     */
    public void doLineFile(File fL, BufferedWriter bw, String lineF, String noun, String verb)
    {
    	BufferedReader br2 = null;            		
		String ss = null;    		
		InputStreamReader file2 = null; 
				
		try 
 	    {
            if(lineF != null)
    		{	   
            	if(fL.exists())            	            	
	 	        {
	 	            file2 = new InputStreamReader(new FileInputStream(fL), "UTF-8");	 	        	
	 	            br2 = new BufferedReader(file2);
	 	    	    while((ss = br2.readLine()) != null) 
	 	    	    { 	 	    	    	
	 	    	    	bw.write(ss);
	 	    	    	bw.write("\n");
	    	    	}		 	    	    
	    	    	bw.write("</" + noun + ">\n");
	    	    	bw.write("</DataArea>\n");
	    	    	bw.write("</" + verb + noun + ">\n");
	    	    	
	    	    	bw.flush();
	        	    bw.close();
	        	    br2.close();
	        	    file2.close();
	 	        } 
            	else
	 	        {
	 	        	System.out.println("NoLinesFound");
	 	        }
    		}
	 	}                    	
		catch (Exception e) 
        {
			System.out.println("LineFile:" + e.getMessage());
        }
    }
    
    /**
     * Copies the header into bw line by line but skips lines that are exactly a closing DataArea,
     * noun or verb+noun tag, so the line data can go before them. An indented closing tag does not
     * match and is copied. Failures are rethrown as RuntimeException.
     */
    public void doFile1(boolean haslines, BufferedWriter bw, File fh, String noun, String verb, int sequence, int bID)
    {
    	try 
        {    		        	
	        InputStreamReader file1 = new InputStreamReader(new FileInputStream(fh), "UTF-8");        
	        String amp = "&amp;";
	        String batchSeq = "batchSequence=";
	        String batchID = "batchID=";
	        BufferedReader br1 = new BufferedReader(file1);
	        	        	        	        	        
	        String ss = null;
	    	while((ss = br1.readLine()) != null) 
	    	{    
	    		if(ss.indexOf("BODID") != -1)
	    		{    			
	    			int i = ss.indexOf("</BODID>");
	    			// With sequence 0 the BODID line is copied unchanged. Otherwise the suffix
	    			// goes before </BODID> with escaped ampersands, since this is raw XML text:
	    			// sequence 2 with bID 0 gives "...&amp;batchSequence=2&amp;batchID=0</BODID>".
	    			if(sequence > 0 && i != -1)
	    			{
	    				String s1 = ss.substring(0, i);    				
	    				s1 = s1 + amp + batchSeq + sequence + amp + batchID + bID;	        		
	    				ss = s1 + "</BODID>\n";
	    			}
	    		}
	    		
	    		// the closing tags are written after the lines
	    		if(ss.equals("</DataArea>") || ss.equals("</" + noun + ">") || ss.equals("</" + verb + noun + ">"))
	    		{	    			
	    		}
	    		else
	    		{	    			
	    			bw.write(ss);
		    		bw.write("\n");
	    		}	    		
	    	}		
	    	
	    	if(haslines == false)
	        {
	    		bw.write("</" + noun + ">\n");
	    		bw.write("</DataArea>\n");
	    		bw.write("</" + verb + noun + ">\n");
	    		bw.flush();
	    		bw.close();
	        }
	    	
	    	br1.close();
            file1.close();
        }
        catch(Exception e)
        {
           System.out.println("File1Failed:" + e.getMessage());
           throw new RuntimeException(e);
        }
    }
        	
    /**
     * Matches by substring, so "Order_1_" also matches a name containing "PurchaseOrder_1_". When
     * several names match the last one is returned, and null when none do.
     */
    public String fetchFile(Nug filenames, String search)
    {    	
    	NugCur nc = NugCur.getInst(filenames);
    	Nug nxt = null;
    	String filename = null;
    	
	    while( (nxt = nc.getNext()) != null)
	    {
	    	if(nxt.eS().indexOf(search) != -1)
	        {
	    		filename = nxt.eS();	   		
	        }
	    }
	    nc.release();
	    
	    return filename;    	
    }
    
    /**
     * Creates an empty file in the default temp directory and returns its absolute path, such as
     * SyncOrder_<random>.xml; on failure it prints the message and returns null.
     */
    public String createTempFile(String verb, String noun)
	{
		String file = null;		
		try
		{
			File tempFile = File.createTempFile(verb + noun + "_", ".xml");
			return tempFile.getAbsolutePath();	
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
		return file;
	}
	
	public String createTempFile(String verb, String noun, String seq)
	{
		String file = null;
		try
		{
			File tempFile = File.createTempFile(verb + noun + "_" + seq + "_", ".xml");
			return tempFile.getAbsolutePath();	
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
		return file;
	}
	
	/**
	 * Assembles the huge bod from its temporary header and line files and returns the resulting XML.
	 */
	public String execute(OutboxEntry entry, Nug security)
	{
		String noun = entry.getNoun();
		String verb = entry.getVerb();
		entry.getHugeBodEntry();    	
		Nug fileNames = entry.getTempFileNames();
		new Nug();
		String s = null;

		if (!entry.isHeaderOnly()) //If Header Only = 1 then bod split is not required - bod already flattened internally
		{
			String headF = fetchFile(fileNames, noun + "header_");
			if(headF != null)
			{
				// Registered before merging so that deleteAllFiles also removes the output file
				// along with the other temp files.
				String save = createTempFile(verb, noun);
				entry.addFileName(new Nug(save, BodMaker.lvalue));
				
				boolean merged = true;
				try {
					doFiles(save, noun, entry, headF);
				} catch (RuntimeException e) {
					merged = false; // s stays null: no partial document
				}
				fileNames = entry.getTempFileNames();	
				entry.setHeaderFile(save);
				if(save == null || entry.isHeaderOnly() == true)
				{
					s = entry.getXml();
				}
				if(save != null && entry.isHeaderOnly() == false && merged)
				{
					StringBuilder sb = new StringBuilder();
					try {
						// The merged file has to be read here, before deleteAllFiles below deletes
						// it.
						getFromInstream(sb, save, true);
						s = sb.toString();
					} catch (RuntimeException e) {
						s = null; // merge or read failed: no partial document
					}
					sb.delete(0, sb.length());
					sb.setLength(0);
					sb = null;                	
				}
			}
			
			// Also runs when no header file was found, in which case s stays null.
			deleteAllFiles(fileNames); //delete temporary files
			if(fileNames != null)
			{
				fileNames = null;
			}
		}
		else //get the flattened xml data
		{
			s = entry.getXml();
		}
				
		// After this the entry no longer holds the XML, the HugeBodEntry or the headers.
		entry.setXml(null);
		entry.setHugeBodEntry(null);
		entry.clear();
		entry.setHeaders(null);
		entry = null;

		return s;
	}
    
	/**
	 * Appends the file's lines to sb, each ending with "\n". With pretty set, the text is parsed
	 * and rewritten by FormatXML, gets a UTF-8 declaration if it has none, and replaces all of sb,
	 * including any earlier content. Without it, lines are appended after what is already there.
	 */
	public void getFromInstream(StringBuilder sb, String save, boolean pretty)
	{
		try
		{
			InputStream ins = new FileInputStream(save);
			if(pretty)
			{
				//read xml and make it look pretty

				InputStreamReader isr = new InputStreamReader(ins, "UTF-8");
				BufferedReader br = new BufferedReader(isr);
				String line = null;
				while( (line=br.readLine()) != null) 
				{ 
					sb.append(line); 
					sb.append('\n'); 
				}
				br.close(); // Gotta clean up the streams and readers
				isr.close();
				ins.close();
				br = null;
				isr = null;
				ins = null;

				//format 
				FormatXML fxml = FormatXML.getInst();
				Nug prettyN = fxml.xRead(sb);
				String s = fxml.toEntireXString(prettyN, pretty);
				
				if(s.indexOf("<?xml") == -1)
				{
					s = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + s;
				}

				sb.delete(0, sb.length());
				sb.append(s);
				prettyN = null;
				fxml.release();
				return;
			}

			InputStreamReader isr = new InputStreamReader(ins, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			
			while( (line=br.readLine()) != null) 
			{ 
				sb.append(line); 
				sb.append('\n'); 
			}
			br.close(); // Gotta clean up the streams and readers
			isr.close();
			ins.close();
			br = null;
			isr = null;
			ins = null;		
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Deletes each listed file that exists and calls del and clear on the cursor for it; names
	 * whose files do not exist stay in the list.
	 */
	public void deleteAllFiles(Nug fileNames)
	{
		NugCur nc = NugCur.getInst(fileNames);
		Nug nx = null;
		String fn = null;
		while( (nx = nc.getNext()) != null)
		{
			fn = nx.eS();
			File f = new File(fn);

			if(f.exists()) 
			{ 
				f.delete();
				nc.del();
				nc.clear(); 
			}
		}
		nc.release();
	}
}
