/*
 * Front end of the pooled XML reader and writer. Callers take an instance with getInst, set flags,
 * read or write, and then call release. Each read or write borrows a FormatTranslator, copies this
 * object's flags onto it, delegates the work and releases it again, so the translator is never
 * kept between calls. xRead(StringReader) first turns the text into bytes in the charset its XML
 * declaration names, so the byte-based read gets matching bytes and encoding.
 */
package com.branerix.xmg.nug;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the XML reader and writer, with its pool. FormatTranslator holds the XML engine; a plain
 * FormatXML hands each read or write on to a pooled FormatTranslator with its own settings.
 */
public class FormatXML {
/**
 * A single pool shared by every caller of getInst.
 */
static protected InstFact instFact=new InstFact("com.branerix.xmg.nug.FormatXML");
protected StringBuilder bigKB=new StringBuilder();
protected char [] xLine=new char[16];
protected char [] miniBuf=new char[16];
protected String fName, encodeStr;
protected Nug nukePass, nukeComments, lastEndLabel, listLabels;
protected boolean useTags, useTypes, useAttributes, persistLabels, trackLabels, outboundEncoding, noAmpData;
protected boolean allowEncryption=true;
protected Encryption encryption;
protected StringReader strReader;
protected byte[] byteA;
protected InputStream is;
protected FileInputStream file;
protected JarFile jarF;
protected JarEntry jent;
protected BufferedReader xinRead;
protected long id=-1;

static final public Nug lxml=Lug.really("xml"),
	lencoding=Lug.really("encoding"),
	lEncryption=Lug.really("Encryption"),
	lPrs=Lug.lPrs,
	lprefix=Lug.really("Prefix"),
	lmark=Lug.really("Mark"),
	ltellMe=Lug.lTellMe,
	lLt=Lug.lbLt,
	lNt=Lug.really("Nt"),
	lComment=Lug.really("Comment"),
	lChars=Lug.really("Chars"),
	lenvelope=Lug.really("envelope"),
	lLabels=Lug.lLabels,
	lTag=Lug.really("Tag"),
	lTagInd=Lug.really("TagInd"),
	lTagRef=Lug.really("TagRef"),
	lhighLight=Lug.really("highLight"),
	lrow=Lug.really("row"),
	lcol=Lug.really("col"),
	lDefault=Lug.really("Default")
	;

public FormatXML(){}

public static InstFact getInstFact(){	return instFact;}
public static FormatXML getInst(){
	FormatXML r=(FormatXML)instFact.getInst();
	// A negative id marks an instance not yet handed out. It takes the pool's creation count, so
	// the first instance created gets id 1.
	if(r.id < 0l) r.id=instFact.getTotCrt();
	return r;}
public static FormatXML getInst(boolean useTag){
	FormatXML r=getInst();
	r.useTags=useTag;
	return r;}

public void release(){
	// Restores the default flags, including allowEncryption back to true, so the next borrower
	// starts clean.
	useTags=useAttributes=useTypes=trackLabels=outboundEncoding=noAmpData=persistLabels=false;
	allowEncryption=true; encodeStr=null;
	clear();
	// Only pooled instances (id set by getInst) go back to the pool; one built with new
	// FormatXML() keeps id -1 and is dropped.
	if(id>-1l) instFact.addObjList(this);
}
/**
 * Resets the parse state; the settings and the output buffer stay.
 */
public void clear(){
	nukePass=nukeComments=lastEndLabel=null;
	xinRead=null;
}
public void setInputStream(InputStream s){ is=s; }
public void setStringReader(StringReader r){ strReader=r; }
public void setAllowEncryption(boolean b){ allowEncryption=b; }

/**
 * A pooled FormatTranslator with the settings of this one.
 */
private FormatTranslator translator(){
	// Carries this object's per-call settings to the borrowed translator. The public methods
	// release it right after the single call.
	FormatTranslator t=FormatTranslator.getInst(useTags,useTypes,useAttributes);
	t.allowEncryption=allowEncryption;
	t.persistLabels=persistLabels;
	t.outboundEncoding=outboundEncoding;
	t.encodeStr=encodeStr;
	return t;
}
public String toEntireXString(Nug aNug,boolean pretty){
	FormatTranslator t=translator();
	String r=t.toEntireXString(aNug,pretty);
	t.release();
	return r;
}
public Nug xRead(String fileName){
	FormatTranslator t=translator();
	Nug r=t.xRead(fileName);
	t.release();
	return r;
}
public Nug xRead(byte[] b){
	FormatTranslator t=translator();
	Nug r=t.xRead(b);
	t.release();
	return r;
}
public Nug xRead(byte[] b,String enc){
	FormatTranslator t=translator();
	Nug r=t.xRead(b,enc);
	t.release();
	return r;
}
public Nug xRead(InputStream in){
	FormatTranslator t=translator();
	Nug r=t.xRead(in);
	t.release();
	return r;
}
/**
 * Reads the characters of r as XML text, in the encoding that its header names (UTF-8 if none).
 */
public Nug xRead(StringReader r){
	StringBuilder sb=new StringBuilder();
	char [] buf=new char[4096];
	int n;
	try{
		while((n=r.read(buf))>0) sb.append(buf,0,n);
	}catch(IOException e){ return null; }
	String s=sb.toString();
	// Looks only at a declaration at the start of the text. For example, encoding="ISO-8859-1"
	// yields ISO-8859-1, and text without a declaration uses UTF-8.
	Matcher m=Pattern.compile("^\\s*<\\?xml[^>]*encoding\\s*=\\s*[\"']([^\"']+)").matcher(s);
	String cs=m.find()?m.group(1):StandardCharsets.UTF_8.name();
	try{
		// Encodes the text in the declared charset so the byte reader sees bytes that match the
		// declaration; an unsupported charset name gives null.
		return xRead(s.getBytes(cs),cs);
	}catch(java.io.UnsupportedEncodingException e){ return null; }
}
public Nug xRead(StringBuilder sb){
	// The builder's current text is copied into a reader, so later changes to sb do not affect the
	// read.
	return xRead(new StringReader(sb.toString()));
}
/**
 * Returns the translator's write result unchanged.
 */
public int xWrite(String fn,Nug n,boolean pretty,String comment){
	FormatTranslator t=translator();
	int r=t.xWrite(fn,n,pretty,comment);
	t.release();
	return r;
}
}
