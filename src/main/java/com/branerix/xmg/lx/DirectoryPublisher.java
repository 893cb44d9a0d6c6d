/*
 * Moves XML documents and queued lines through files. Documents go into a directory as timestamped
 * .xml files, and pending lines are kept in that directory's temp.txt. getCachedData gathers the
 * IBM i overflow file and temp.txt into the caller's Vector and deletes both. Every file error is
 * printed or swallowed, never thrown.
 */
package com.branerix.xmg.lx;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.IFSFile;
import com.ibm.as400.access.IFSFileInputStream;
import com.branerix.xmg.nug.FormatTranslator;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;

import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

public class DirectoryPublisher {
	

	public static final Nug lError = Lug.Really("Error");
	public static final Nug lMessageId = Lug.Really("MessageId");
	public static final Nug lMessage = Lug.Really("Message");
	
	/**
	 * Shared by all instances and incremented by each publishDocument call, so documents published
	 * within the same timestamp still get distinct names.
	 */
	static int DOCCNT = 0;
	Nug directory = null;
	String lxQueueFileName = "";
	
	StringBuffer tempBuffer = null;
	private FormatTranslator formatTranslator;
	
	File temp = null;
	
	public DirectoryPublisher(Nug dir, StringBuffer queueFileName) {
		directory = dir;
		String fn = directory.eS();
		// tempBuffer is fixed from the directory given here; setDirectory changes where writeTemp
		// and deleteTemp work, but not the file getCachedData reads.
		tempBuffer = new StringBuffer(fn);
		tempBuffer.append(File.separator + "temp.txt");
		formatTranslator = new FormatTranslator();
		if (queueFileName != null) {
			lxQueueFileName = queueFileName.toString();
		}
	}

	
	public void setDirectory(Nug dir) {
		directory = dir;
	}

	public void writeTemp(String s) {
		
		String fn = directory.eS();
		StringBuffer buffer = new StringBuffer(fn);
		buffer.append(File.separator + "temp.txt");
		FileWriter fos;
		try {
			fos = new FileWriter(new File(buffer.toString()));
			try {
				fos.write(s);
			} finally {
				fos.close();
			}
		}
		catch (FileNotFoundException e)	{
			System.out.println("File Not Found: " + e.getMessage());
		}
		
		catch (IOException ioe) {
			System.out.println("IOException: " + ioe.getMessage());
		}	
	}

	// Moves the queue overflow file aside, reads its EBCDIC records into v and deletes it.
	public boolean addOverFlow(Vector v, AS400 sys) {
		String line = null;
		try {
			int i = lxQueueFileName.indexOf(".");
			if (i < 0) {
				// Without a dot the overflow name can't be derived, so nothing is read and the
				// result reflects only what v already held.
				return v.size() > 0;
			}
			// The aside name is the text before the first dot plus 1.txt; for example,
			// /home/lx/evq.txt becomes /home/lx/evq1.txt.
			StringBuffer buffer = new StringBuffer(lxQueueFileName.substring(0, i));
			buffer.append("1.txt");
			IFSFile ifs = new IFSFile(sys, lxQueueFileName);
			if (ifs != null) {
				ifs.renameTo(new IFSFile(sys, buffer.toString()));
				ifs.getCCSID();
				IFSFileInputStream fis = new IFSFileInputStream(ifs);
				// ISO-8859-1 maps each byte to one char and back unchanged, so getBytes recovers
				// the raw record bytes for the Cp037 decode.
				BufferedReader r = new BufferedReader(new InputStreamReader(fis, StandardCharsets.ISO_8859_1));
				Nug x = null;
				try {
					while((line = r.readLine()) != null) {
						byte[] b = line.getBytes(StandardCharsets.ISO_8859_1);
						x = formatTranslator.xRead(b, "Cp037");
						v.add(x.toEntireDXString());
					}
				} finally {
					r.close();
				}
				ifs.delete();
				return v.size() > 0;
			}
			return v.size() > 0;
		}
		catch (FileNotFoundException e)	{
			return v.size() > 0;
		}
		catch (IOException ioe) {
			return v.size() > 0;
		}
		catch (PropertyVetoException pve) {
			return v.size() > 0;
		}
		catch (AS400SecurityException se) {
			return v.size() > 0;
		}
	}
	
	public boolean getCachedData(Vector v, boolean ckof, AS400 sys) {
		boolean success = false;
		FileInputStream is = null;
		BufferedReader r = null;
		String line = "";

		try {
			if (ckof) {
				// Overflow records are added before the temp.txt lines; the returned flag is
				// ignored because the final size check covers both sources.
				addOverFlow(v, sys);
			}
			
			File f = new File(tempBuffer.toString());
			if(f != null) {
			 is = new FileInputStream(f);
			
			if (is != null) {
				r = new BufferedReader(new InputStreamReader(is));
				while((line = r.readLine()) != null) {
					v.add(line);
					
				}
				is.close();
				r.close();
				f.delete();
			}
			}
			return v.size() > 0;
		}
		catch (FileNotFoundException e)	{
			return v.size() > 0;
		}
		
		catch (IOException ioe) {
			return v.size() > 0;
		}
	}
	
	public void deleteTemp(String s) {
		
		Vector v = new Vector();
		String line = "";

		
		String fn = directory.eS();
		StringBuffer buffer = new StringBuffer(fn);
		buffer.append(File.separator + "temp.txt");
		
		try {
			File f = new File(buffer.toString());	
			FileInputStream fis = new FileInputStream(f);
			BufferedReader r = new BufferedReader(new InputStreamReader(fis));
			while((line = r.readLine()) != null) {
				if(line != null) {
					// Every line equal to s ignoring case is dropped, not just the first. The file
					// is then deleted and rewritten with the rest, unchanged if s was absent.
					if(!line.equalsIgnoreCase(s))
						v.add(line);
				}
			}
			
			r.close();
			f.delete();
			rewrite(v,buffer.toString());
			v.removeAllElements();
			v = null;
		}
		catch (FileNotFoundException e)	{
			System.out.println("File Not Found: " + e.getMessage());
		}
		
		catch (IOException ioe) {
			System.out.println("IOException: " + ioe.getMessage());
		}
		
	}
	
	public String getTimeStamp() {
		Date d = new Date();
		String myts = new Timestamp(d.getTime()).toString();
		StringBuffer buf = new StringBuffer();
		// Timestamp text has the form year-month-day hour:minute:second.fraction. Dropping the
		// separators leaves digits only, and the fraction's length varies because Timestamp trims
		// trailing zeros.
		for(int i= 0; i < myts.length(); i++) {
			char c = myts.charAt(i);
			if(c != ' ' && c != '.' && c != '-' && c != ':')
				buf.append(myts.charAt(i));
		}
		return buf.toString();
	}

	public void writeFile(String dn, Nug doc, Nug dir) {

		FileWriter fos;

		try {

			String fn = dir.eS() + File.separator + dn + getTimeStamp() + ".xml" ;
			
			fos = new FileWriter(new File(fn));
			
			String s = null;
			s = formatTranslator.toEntireXString(doc,true);
			fos.write(s);
			fos.close();
		}
		catch (FileNotFoundException e)	{
			System.out.println("File Not Found: " + e.getMessage());
		}
		catch (IOException ioe) {
			System.out.println("IOException: " + ioe.getMessage());
		}

	}
	
		public void rewrite(Vector v, String fn) {
	
			try {
				FileWriter fos = new FileWriter(new File(fn));
				try {
					for(int i = 0; i < v.size();i++) {
						fos.write( (String) v.get(i));
						// Each element is cast to String and followed by the platform line
						// separator, so the file reads back line by line in getCachedData.
						fos.write(System.lineSeparator());
					}
				} finally {
					fos.close();
				}
			}
			catch (FileNotFoundException e)	{
				System.out.println("File Not Found: " + e.getMessage());
			}
			
			catch (IOException ioe) {
				System.out.println("IOException: " + ioe.getMessage());
			}
	}
	
	
	public void publishDocument(Nug doc, String docName) {
		
		String fn = directory.eS();
	
		FileWriter fos;
		
		String s = null;
		
		s = formatTranslator.toEntireXString(doc,true);
		try {
			StringBuffer buffer = new StringBuffer(fn);
			buffer.append(File.separator);
			buffer.append(docName);
			// The counter follows the timestamp directly; for example, docName Order and counter 3
			// give Order, then the timestamp digits, then 3.xml.
			buffer.append(getTimeStamp() + DOCCNT++);
			buffer.append(".xml");
			fos = new FileWriter(new File(buffer.toString()));
		
			try {
				fos.write(s);
			} finally {
				fos.close();
			}
		}
		catch (FileNotFoundException e)	{
			System.out.println("File Not Found: " + e.getMessage());
		}
		catch (IOException ioe) {
			System.out.println("IOException: " + ioe.getMessage());
		}
	}
	
	
	
	public Nug addErrorToDocument(Nug err, Nug errDes) {

		// The error code serves both as the Error node's value and as its MessageId child; the
		// description becomes the Message child.
		Nug errn = new Nug(err.eS(),lError);
		Nug emsgid = new Nug(err.eS(),lMessageId);
		Nug errmsg = new Nug(errDes.eS(),lMessage);
		errn.insTail(emsgid);
		errn.insTail(errmsg);
		
		return errn;
	}
	
	
	
	
}
