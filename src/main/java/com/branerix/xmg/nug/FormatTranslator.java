package com.branerix.xmg.nug;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class FormatTranslator extends FormatXML {
static protected InstFact instFact=new InstFact("com.branerix.xmg.nug.FormatTranslator");
static protected final int NXSPACE=1;
protected CharArrayWriter caw=new CharArrayWriter();
protected JarFile jerk;
protected char [] line=null;
protected int
	nukeCode
,	nukeEType
,	pos=0
;
protected long
	size=0
,	depth
,	xinCnt=0
;
protected URL myUrl=null;
protected int xSize,xPos,xChrI;
protected char xChr;
protected Nug nameSpaceList; //name spaces collected when addNameSpaceList is set
protected Nug htmlTree; //nodes collected when useHTML is set
protected boolean useHTML,XHTML,stripPeriods; 
protected boolean addNameSpaceList=false, parseNameSpace=true,removeNameSpace=false, jscript ;
public void setParseNameSpace(boolean x){ parseNameSpace=x;}
public boolean getParseNameSpace(){ return parseNameSpace;}
public void setRemoveNameSpace(boolean x){ removeNameSpace=x;}
public boolean getRemoveNameSpace(){ return removeNameSpace;}
public void setNameSpaceList(boolean x){ addNameSpaceList=x;}
public Nug getNameSpaceList(){ return nameSpaceList;}
public void setStripPeriods(boolean x){ stripPeriods=x;}
public boolean getStripPeriods(){ return stripPeriods;}
public void setHTMLTree(Nug x){ htmlTree=x;}
public Nug getHTMLTree(){ return htmlTree;}
public void setUseHTML(boolean x){ useHTML=x;}
public boolean getUseHTML(){ return useHTML;}
public void setXHTML(boolean x){ XHTML=x;}
public boolean getXHTML(){ return XHTML;}

/**
 * Constructors
 */
public FormatTranslator(){}
public FormatTranslator(boolean useTag){
	useTags=useTag;
}
public FormatTranslator(boolean useTag,boolean useType){
	useTags=useTag;
	useTypes=useType;
}
public void setUsage(boolean useTag,boolean useType,boolean useAttrib){
	useTags=useTag;
	useTypes=useType;
	useAttributes=useAttrib;
}
public FormatTranslator(boolean useTag,boolean useType,boolean useAttrib){
	setUsage(useTag,useType,useAttrib);
}
public FormatTranslator(StringReader reader){
	strReader=reader;
}
public FormatTranslator(String nugName){
	fName=nugName;
}
public FormatTranslator(URL base,String nugName){
	fName=nugName;
	String itis=base.toString();
	try{
		myUrl=new URL(base, nugName);
	}catch(MalformedURLException e){
		myUrl=null;
	}
	// A malformed relative name leaves myUrl null.
	if(myUrl!=null) itis=myUrl.toString();
}
/**
 * Reads the named entry of a jar file and parses it into a new Nug.
 */
public Nug addJar(String jarFile,String realFile){
	Nug nuke=null;
	int rcode=0;
	try{
		// A null jarFile reads from the jar opened by an earlier call.
		if(jarFile!=null){
			fName=jarFile;
			if(jerk!=null) jerk.close();
			jerk=new JarFile(jarFile);
	
		}
		if((rcode=bleedNug(realFile)) == 0){
			nuke = new Nug();
			pos=0;
			parse(nuke);
		}
	}catch(IOException e){ rcode=-1; }
	return nuke;
}
/**
 * Returns the whole Nug tree in nwi text format.
 *
 * @return String with the Translation of the Nuggets
 */
public String toEntireString(Nug aNug){
	caw.reset();
	splat(aNug,0);
	String x=caw.toString();
	caw.reset();
	clear();
	return x;
}
/**
	getNwiColl() collects the nwi text lines of aNug into result.
			 */
	public void getNwiColl(Nug aNug,Nug result){
		splat(aNug,0,result);
	}

	public String toEntireXString(Nug aNug,boolean pretty){
		return toEntireXString(aNug,pretty,false);
 	}
 	public String toEntireXString(Nug aNug,boolean pretty,boolean strip){
		return toEntireXKB(aNug,pretty,strip).toString();
 	}

	public StringBuilder toEntireXKB(Nug aNug,boolean pretty){

		return toEntireXKB(aNug,pretty,false);
	}
	public StringBuilder toEntireXKB(Nug aNug,boolean pretty,boolean strip){
		xHead(aNug,pretty,null);
		xSplatKB(aNug,0,pretty,strip);
		StringBuilder r=bigKB;
		clear(); //reset stack etc.
		return r;
	}

public String toEntireXmlNwiStr(Nug aNug){
	caw.reset();
	splatFormatTranslator(aNug,0,false,true,true);
	String x=caw.toString();
	caw.reset();
	return x;
}
public Nug readNug(String s){
	fName=s;
	Nug nuke=readNug();
	fName=null;
	return nuke;
}
/**
 * Reads the current source (url, file or string reader) and parses it
 * into a new Nug.
 *
 * @return the parsed Nug, or null if the source could not be read.
 *
 */
public Nug readNug(){
    Nug nuke=null;
	int rcode=bleedNug();
	 if(rcode == 0){
		nuke = new Nug();
			pos=0;
			parse(nuke);
	 }
	return nuke;
}
/**
 * Writes the Nug tree in nwi text format to the named file.
 *
 * @return R Integer status code 0 = OK
 *
 */
public int writeNug(String fn,Nug wme){
	int r=0,level=0;
	fName=fn;
	FileOutputStream f=null;
	try{
		if(Lug.getDebug()) Lug.buzz("FormatTranslator",fName);
		f = new FileOutputStream(fName);
		if(r==0){
			pos=0;
			caw.reset();
			splat(wme,level);
		}
		try{
			String s=caw.toString();
			if(s!=null && s.length()>0)
				f.write(s.getBytes());
			else if(Lug.getDebug()) Lug.buzz("FormatTranslator","NULL String");
			f.close();
		}catch(IOException e){r=-2;}
	}catch(IOException e){ r=-1; }
	f=null;
	caw.reset();
	return r;
}
public int xWrite(String fn,Nug wme){
	return xWrite(fn,wme,false,null);
}
/**
 * Writes the passed in XML (nwi) data to the named file.
 *
 * @return r Integer Status of Process
 *					0 = OK
 *				   -1 = Errors during write to file
 * 					
 */
public int xWrite(String fn,Nug wme,boolean pretty,String comment){
    return xWrite(fn,wme,pretty,false,comment);    
}
public int xWrite(String fn,Nug wme,boolean pretty,boolean append,String comment){
	int r=0,level=0;
	fName=fn;
	Nug encode=null;
	FileOutputStream f=null;
	OutputStreamWriter hosw;
	if(fName!=null && !fName.equals("") && wme!=null){
	  try{
            // When the file cannot be opened for appending, a new file is created in its place.
            if(append){ try{ f = new FileOutputStream(fName,append); }catch (FileNotFoundException fnfe) { if(Lug.getDebug()) Lug.buzz("FormatTranslator","Attempt to Create new File: " + fName); } } 
            if(f==null)f = new FileOutputStream(fName);
		Nug xml=wme.getInstaTellMe().getL(lxml);
		if(xml != null)
			encode=xml.getInstaTellMe().getL(lencoding);
		// The writer uses the encoding named in the xml attribute's encoding entry, or the
		// platform default when there is none.
		if(encode != null)
			hosw=new OutputStreamWriter(f,encode.eS());
		else hosw=new OutputStreamWriter(f);
		BufferedWriter osw = new BufferedWriter(hosw);
		pos=0;
		if(comment!=null){
			osw.write(comment,0,comment.length());
			if(pretty) {
				String s="\n";
				osw.write(s,0,s.length());
			}
		}
		xHead(wme,pretty,osw);
   		xSplatOSW(wme,level,pretty,false,osw);
		if(pretty) {
			String s="\n";
			osw.write(s,0,s.length());
		}
			hosw.flush();
			osw.flush();
			osw.close();
			hosw.close();
			f.close();
	  }catch(IOException e){
			r=-1;
			if(f!=null) try{ f.close(); }catch(IOException ce){}
			// The parent directory ends at the last '\' or '/', whichever comes later.
			int index0=fName.lastIndexOf("\\");
			int index1=fName.lastIndexOf("/");
			if(index1>index0) index0=index1;
			if(index0>-1){
				String path=fName.substring(0,index0);
				File pFile=new File(path);
				if(!pFile.exists()){
					// The write is retried only when mkdirs created the missing parent directory,
					// so a path that still cannot be opened does not recurse again.
					if(pFile.mkdirs()) 
						r=xWrite(fn,wme,pretty,append,comment);
				}
			}
		}
		clear();
		fName=null; hosw=null; f=null;
	}else{
		   if(Lug.getDebug()) Lug.buzz("FormatTranslator","File Name or data is Null");
	}
	return r;
}
/**
 * Writes the string as chars to the named file.
 *
 * @return R Integer status code 0 = OK
 *
 */
public int writeString(String fn,String wme){
	int r=0;
	fName=fn;
	FileOutputStream f=null;
	try{
		f = new FileOutputStream(fName);
	}catch(IOException e){ r=-1; }
	if(r==0){
		DataOutputStream out=new DataOutputStream(f);
		try{
			// writeChars writes two bytes per char, high byte first, so "ab" becomes the four
			// bytes 00 61 00 62.
			out.writeChars(wme);
		}catch(IOException e){ r=-1; }
	}
	try{ if(f!=null) f.close(); }catch(IOException e){r=-2;}
	f=null;
	return r;
}
/**
 * Uses position number to move past white space.
 *
 */
public void removeWhiteSpace(){
long len=size-pos;
	if(size>pos)
		while(len > 0 && line[pos] <= ' ' && line[pos] != '[' && line[pos] != '{' && line[pos] != '}'){
			len--;
			pos++;
		}
}
/**
 * Uses position number to move up to the next separator.
 * @return String holding the data that is moved over.
 * @see	FormatTranslator#removeWhiteSpace()
 */
public String endNonWhiteSpace(){
int orgpos=pos;
long len=size-pos;
	String label=null;
	if(size>pos)
		while(len > 0 && line[pos]!=',' && line[pos]!=';' && line[pos]!=']' && line[pos]!= '|'){
			len--;
			pos++;
		}
	if(pos>orgpos) label=new String(line,orgpos,pos-orgpos);
	else label="";	
	return label;
}
public int findLabel(Nug nuke) {
String label=null;
    int rCode=2; //nothing
	removeWhiteSpace();
	if(size>pos) if(line[pos]=='['){
		pos++;
		label=endNonWhiteSpace();
	}
	// A missing or empty label becomes "NwiEmpty", so every parsed node gets a label.
	if(label==null || label.equals(""))
		label="NwiEmpty";
	if(label!=null){
		Nug booboo=Lug.really(label,persistLabels);
		nuke.aLabel(booboo);
	}
	return rCode;
}
/**
 * Reads an optional ",digit" type after the label.
 * Defaults to type 2 when nothing is there.
 */
public int findType() {
int t;
	if(size>pos && line[pos]==','){
		pos++;
		t=line[pos]-'0'; // works 0 to 7
		pos++;
	}else t=2; // default when nothing is there to say otherwise
	return t;
}
/**
 * Skips to the type part after the label and returns the text following
 * the ',' up to ']' or '|', or null when there is no type.
 *
 * @see				FormatTranslator#findType()
 */
public String findTypeFormatTranslator() {
String t=null;
	while( size>pos && line[pos]!=']' && line[pos]!='[' && line[pos]!='{' && line[pos]!=',') {
		pos++;
	}
	if(size>pos) if(line[pos]==','){
		pos++;
		int start=pos;
		while(size>pos && line[pos]!=']' && line[pos]!='|'){
			pos++;
		}
		t=new String(line,start,pos-start);
	}
	if(size>pos && line[pos]!=']' && line[pos]!='{' && line[pos]!='[')
		while( size>pos && line[pos]!=']') {
			pos++;
		}
	return t;
}
/**
 * Skips white space and a following ']' char.
 */
public void clutter(){
	if(size>pos){
		removeWhiteSpace();
		if(size>pos) if(line[pos]==']'){ pos++; }
		}
}
/**
 * Parses an string representation of a nugget.  The string must be in the format shown in
 * to printout.  The calling program should verify that the string is in the correct
 * format.
 *
 * The nugget value is filled in with the parsed data.
 */
public void parse(Nug nuke){
	String data=null;

	int type=0;
	Nug rear=null;
	int type2=0;
	NugCur ncnukeJr=NugCur.getInst();
	findLabel(nuke); //if there find it and push pointer to [
	type=findType();
	clutter();
	if(size>pos){
		if(type == 3){
			rear=new Nug();
			findLabel(rear);
			type2=findType();
			clutter();
			int i=pos;
			for(;i<size&&line[i]!=';'&& line[i] != '['&& line[i] != '{'&& line[i] != '}';i++){
				char x=line[i];
			}
			data=new String(line,pos,i-pos);
			pos=i;
			if(size>pos) if(line[pos]==';'){ pos++; }
			rear.aType(data,type2);
			nuke.aO(rear);
		}else{
			int i=pos;
			for(;i<size&&line[i]!=';'&& line[i] != '['&& line[i] != '{'&& line[i] != '}';i++){
				char x=line[i];
			}
			data=new String(line,pos,i-pos);
			pos=i;
			if(size>pos) if(line[pos]==';'){ pos++; }
		}
	}
	//collection code here
	removeWhiteSpace();
	if(size>pos) if(line[pos]=='{') {
		pos++;
		removeWhiteSpace();
		while( size>pos && line[pos]!='}' ){
			Nug nukeJr = new Nug();
			parse(nukeJr);
			// A tellMe child of type 3 becomes the tellMe as a whole. Otherwise its children are
			// merged one by one into the existing tellMe.
			if(nukeJr.eLabel()==ltellMe){
				if(nukeJr.eType()==3){
				//indirect reference nwi fomatted nuggets
					nuke.setTellMe(nukeJr);
				}else{
					ncnukeJr.setColl(nukeJr);
					Nug ko;
					while( (ko = ncnukeJr.getNextIgn()) != null ){
						nuke.getTellMe().replL(ko);
					}
				}
			}else
				nuke.insTail(nukeJr);
			}
		if(size>pos) pos++; //must have }
		
	}
	if(type != 3) nuke.aType(data,type);
	removeWhiteSpace();
	ncnukeJr.release();	
}
/**
 * Writes the Nug tree in nwi text format to caw.
 *
 * level should start at 0 when sent via recursive methods.
 *
 */
public void splat(Nug nuke,int level){
	NugCur nukeJrc = NugCur.getInst();
	Nug nugData=null;
	if(level==0) bigKB.setLength(0);
	for(int i=0; i<level*3; i++) bigKB.append(" ");
	//in NWI this must be detectable, so incapsulates nulls of base objects.
	if(nuke.label!=null || (nuke.label==null && level > 0) ) {
		bigKB.append("[");
	}
	if(nuke.label != null) bigKB.append(nuke.eSLabel());
	String theClass=null;
	int eType=nuke.eType();
	// Types 0 and 2 omit the ",type" part, e.g. label "name", type 4, data "12" gives
	// [name,4]"12".
	switch (eType) {
	case 0:
		break;
	case 2: //avoid two out of three type stuff for legibility
		break;
	default:
		if(eType==3){
			theClass=nuke.eO().getClass().getName();
			if(theClass.equalsIgnoreCase("Nug")){
				nugData=(Nug)nuke.eO();
			}else{
				nugData=new Nug(theClass,lObject);
			}
		}
		bigKB.append(",");
		bigKB.append(eType);
		break;
	}
	if(nuke.label != null || (nuke.label==null && level > 0) ) {
		bigKB.append("]\"");
	}
	if(nuke.eType() != 3){
		String gorp=nuke.eS();
		if(!nuke.eS().equals("") || (nuke.label != null || (nuke.label==null && level > 0)) ){
			bigKB.append(gorp ); bigKB.append("\"");
		}
	}else{
// A type 3 object is written between **> and <**: a Nug value nested one level deeper, any other
// object as its class name.
bigKB.append("**>");
if (caw != null) bigKB.append("\n");
		try{
if (caw != null) caw.write(bigKB.toString()); else if(Lug.getDebug()) Lug.buzz("FormatTranslator",new String(bigKB))	;
		}catch(IOException e){ return; }
bigKB.setLength(0);
		String x=nuke.getClass().getName();
		String y=nuke.eO().getClass().getName();
		if(x.equals(y)){
			//write out Nug that was compressed into label
			splat((Nug) nuke.eO(),level+1);
				for(int i=0; i<(level + 1)*3; i++)
					bigKB.append(" ");
		}else{
			for(int i=0; i<(level + 1)*3; i++) bigKB.append(" ");
			bigKB.append("Class "); bigKB.append(y); bigKB.append(" " );
		}
bigKB.append("<**");
	} //leave cursor but really just loops through Jr's
	nukeJrc.setColl(nuke);
	Nug nukeJr;
	if( (nukeJr = nukeJrc.getNextIgn()) != null ) {
		bigKB.append(" {");
	}
	if (caw != null)
		bigKB.append("\n");
	try{
if (caw != null) caw.write(bigKB.toString()); else if(Lug.getDebug()) Lug.buzz("FormatTranslator",new String(bigKB));
	}catch(IOException e){ return; }
bigKB.setLength(0);
	if( nukeJr != null ){
		do{
			splat(nukeJr,level+(1));
		}while( (nukeJr = nukeJrc.getNextIgn()) != null );
		bigKB.setLength(0);
		for(int i=0; i<level*3; i++) bigKB.append(" ");
		if (caw != null) bigKB.append("}\n"); else bigKB.append("}");
		try{
if (caw != null) caw.write(bigKB.toString()); else if(Lug.getDebug()) Lug.buzz("FormatTranslator",new String(bigKB));
		}catch(IOException e){ return; }
bigKB.setLength(0);		
	}
	nukeJrc.release();	
}
/**
 * Adds the nwi text lines of the Nug tree to resultSet, one Nug per line.
 *
 * level should start at 0 when sent via recursive methods.
 *
 */
public void splat(Nug nuke,int level,Nug resultSet){
	NugCur nukeJrc = NugCur.getInst();
	Nug nugData=null;
	if( level == 0 ) bigKB.setLength(0);
	else for(int i=0; i<level*NXSPACE; i++) bigKB.append('\t');
		//in NWI this must be detectable, so incapsulates nulls of base objects.
	if(nuke.label!=null || (nuke.label==null && level > 0) ) {
		bigKB.append("[");
	}
	if(nuke.label != null) bigKB.append(nuke.eSLabel());
	String theClass=null;
	int eType=nuke.eType();
	switch(eType) {
	case 0:
		break;
	case 2: //avoid two-out-of-three type stuff for legibility
		break;
	default:
		if(eType==3){
			theClass=nuke.eO().getClass().getName();
			if(theClass.equalsIgnoreCase("Nug")){
				nugData=(Nug)nuke.eO();
			}else{
				nugData=new Nug(theClass,lObject);
			}
		}
		bigKB.append(",");
		bigKB.append(eType);
	}
	if(nuke.label != null || (nuke.label==null && level > 0) ) {
		bigKB.append("]\"");
	}
	if(nuke.eType() != 3){
		String gorp=nuke.eS();
		if(!nuke.eS().equals("") || (nuke.label != null || (nuke.label==null && level > 0)) ){
			bigKB.append(gorp ); bigKB.append("\"");
		}
	}else{
		bigKB.append("**>");
		resultSet.insTail(new Nug(bigKB.toString(),lMSGDATA));
		bigKB.setLength(0);
		String x=nuke.getClass().getName();
		String y=nuke.eO().getClass().getName();
		if(x.equals(y)){
			//write out Nug that was compressed into label
			splat((Nug) nuke.eO(),level+1,resultSet);
			for(int i=0; i<(level + 1)*NXSPACE; i++) bigKB.append('\t');
		}else{
			for(int i=0; i<(level + 1)*NXSPACE; i++) bigKB.append(" ");
			bigKB.append("Class "); bigKB.append(y); bigKB.append(" " );
		}
		bigKB.append("<**");
	}
	resultSet.insTail(new Nug(bigKB.toString(),lMSGDATA));
	bigKB.setLength(0);
	//leave cursor, but really just loops through Jr's
	nukeJrc.setColl(nuke);
	Nug nukeJr;
	if( (nukeJr = nukeJrc.getNextIgn()) != null ) {
		for(int i=0; i<level*NXSPACE; i++) bigKB.append('\t');
		bigKB.append("{");
		resultSet.insTail(new Nug(bigKB.toString(),lMSGDATA));
		bigKB.setLength(0);
	}
	if( nukeJr != null ){
		do{
			splat(nukeJr,level+NXSPACE,resultSet);
		}while( (nukeJr = nukeJrc.getNextIgn()) != null );

		bigKB.setLength(0);
		for(int i=0; i<level*NXSPACE; i++) bigKB.append('\t');
		bigKB.append("}");
		resultSet.insTail(new Nug(bigKB.toString(),lMSGDATA));
		bigKB.setLength(0);

	}
	nukeJrc.release();	
}
/**
 * Loads the url, the file fName or the string reader line by line into the
 * char array line.
 *
 */
public int bleedNug() {
	int rcode=0;
	size=0;
	BufferedReader in=null;
	try{
		// A URL is read first, then the file fName, then the string reader.
		if(myUrl!=null){
			InputStream ins=myUrl.openStream();
			InputStreamReader inr = new InputStreamReader(ins);
			in = new BufferedReader( inr );
		}else if(fName!=null){
			FileReader inf = new FileReader(fName);
			in = new BufferedReader( inf );
		}else if(strReader!=null){
			in = new BufferedReader( strReader );
		}
	}catch(FileNotFoundException e){ rcode=2; }
	  catch(IOException e){ rcode=1; }
	if(rcode==0){
	try{
		String put;
		size=0;
		bigKB.setLength(0);
		// Lines are joined with no separator, so "a" and "b" on two lines give "ab". The array has
		// 10 spare chars past size.
		while( (put=in.readLine()) != null )
			bigKB.append(put);
		size = bigKB.length();
		line=new char[(int)size+10];
		bigKB.toString().getChars(0,bigKB.length(),line,0);
	}catch(IOException e){ rcode=-1; }
	if(myUrl!=null||fName!=null) try{ in.close(); }catch(IOException e){}
	}
	return rcode;
}
public int bleedNug(String theFile) {
	int rcode=0;
	size=0;
	String realName=null;
	try{
		if(jerk!=null){
		// The entry name is matched without regard to case, and the first match wins.
		for (Enumeration en = jerk.entries(); realName==null && en.hasMoreElements();) {
			ZipEntry ze = (ZipEntry) en.nextElement();
			if(theFile.equalsIgnoreCase(ze.getName()) )
				realName=ze.getName();
			}
		if(realName != null){
			ZipEntry ze = jerk.getEntry(realName);
			if(ze!=null){
				InputStream ins=jerk.getInputStream(ze);
				size=ze.getSize();
				line=new char[(int)size];
				// Each byte becomes one char with no decoding, and size comes from the entry's
				// stated size.
				for(int i=0; i<size; i++){
					line[i]=(char)ins.read();
				}
			}
		}
		}
	}catch(IOException e){ rcode=-1; }
	return rcode;
}
/**
 * Parses the self qualified nwi format ([label,TYPE]"data" {children})
 * from the current position into nuke, recursing for the children.
 *
 */
public void formatTranslatorparse(Nug nuke) {
	String data=null;
	int type=0;
	String typeThere=null;
	depth++;
	findLabel(nuke); //if there find it and push pointer to [
	if((typeThere=findTypeFormatTranslator())==null){
		type=2;
	}else{
		// DECIMAL maps to 6, LONG to 4 and DATE to 8. STRING, ATOM, BOOL and any unknown name map
		// to 2.
		if(typeThere.equalsIgnoreCase("STRING"))
			type=2;
		else if(typeThere.equalsIgnoreCase("DECIMAL"))
			type=6;
		else if(typeThere.equalsIgnoreCase("LONG"))
			type=4;
		else if(typeThere.equalsIgnoreCase("ATOM"))
			type=2;
		else if(typeThere.equalsIgnoreCase("DATE"))
			type=8;
		else if(typeThere.equalsIgnoreCase("BOOL"))
			type=2;
		else type=2;
	}
	clutter();
	if(size>pos){
		if(line[pos]==' ') clutter();
		if(line[pos]=='"'){
			pos++;
			int i=pos;
			//scan up to the next structural char
			for(;i<size&&line[i]!='}'&& line[i] != '{'&& line[i] != '[';i++){
				char x=line[i];
			}
			//go back to find " that ends data
			i--;
			// Data ends at the last '"' before the next structural char, so inner quotes are kept,
			// e.g. "a"b" { gives a"b.
			for(; i>pos && line[i] != '"'; i--){}
			data=new String(line,pos,i-pos);
			pos=i;
			if(size>pos) if(line[pos]=='"'){ pos++; }
		}
	}
	if(data!=null)
		nuke.aType(data,type);
	if(typeThere != null)
		if(typeThere.length() >= 3) {
			String caps=typeThere.substring(0,1).toUpperCase();
			caps=caps+typeThere.substring(1).toLowerCase();
			nuke.getTellMe().replL(new Nug(caps,ltypeThere));
		}

	removeWhiteSpace();
	if(size>pos) if(line[pos]=='{') {
		pos++;
		removeWhiteSpace();
		while( size>pos && line[pos]!='}' ){
			Nug nukeJr = new Nug();
			nuke.insTail(nukeJr);
			formatTranslatorparse(nukeJr);
		removeWhiteSpace();
			}
		if(size>pos) pos++; //must have }
	}
}
public Nug readNewiFormatTranslatorNug(){
	Nug nuke = new Nug();
	int rcode=bleedNug();
	if(rcode == 0){
		pos=0;
		formatTranslatorparse(nuke);
	} 
	return nuke;
}
public Nug readNewiFormatTranslatorRC(){
	Nug nuke = new Nug();
	int rcode=bleedNug();
	if(rcode == 0){
		pos=0;
		formatTranslatorRC(nuke);
	} 
	return nuke;
}
/**
 * Parses Return codes from file. Keys on empty label starts on first digit and ends on last
 */
public void formatTranslatorRC(Nug nuke ){
	while( size>pos) {
		// Each entry is a run of digits as the label followed by the text in the next pair of
		// quotes, e.g. 12 "Not found" gives a node labelled 12 with data Not found.
		while( size>pos&&!Character.isDigit(line[pos])){
			pos++;
		}
		if(size>pos){
			int orgpos=pos;
			while( size>pos&& Character.isDigit(line[pos])){
				pos++;
			}
			String lab=new String(line,orgpos,pos-orgpos);
			Nug nLabel=Lug.really(lab,persistLabels);
			while(size>pos&&line[pos]!='"'){
				pos++;
			}
			if(size>pos){
				orgpos=++pos;
				while( size>pos&& line[pos]!='"'){
					pos++;
				}
				lab=new String(line,orgpos,pos-orgpos);
				nuke.insTail(new Nug(lab,nLabel));
			}
		}
	}
}
/**
 * Formats wme into caw in the new nwi format with optional translation.
 * When out is null the named file is opened, but nothing is written to it.
 *
 * @return r Integer Status of Process
 *					0 = OK
 *				   -1 = Open of File failed. Check Path
 * 				   -2 = File Close Error
 */
public int writeNewiFormatTranslatorNug(String fn,Nug wme,boolean pretty,DataOutputStream out,boolean translate){
	int r=0,level=0;
	fName=fn;
	FileOutputStream f=null;
	if(out==null){
		try{
			f = new FileOutputStream(fName);
		}catch(IOException e){ r=-1; }
		if(r==0){ out=new DataOutputStream(f); pos=0; }
	}
	splatFormatTranslator(wme,level,pretty,translate,false);
	if(f != null){ try{ f.close(); }catch(IOException e){r=-2;} }
	f=null;
	return r;
}
/**
 * Writes the nugget data to a "DIFFERENT" nwi XML format. Xml Mat flag used to choose formatting.
 *
 */
public void splatFormatTranslator(Nug nuke,int level,boolean pretty,boolean translate,boolean xmlMat){
	bigKB.setLength(0); //cheap clear
	NugCur nukeJrc = NugCur.getInst();
	// With translate the whole tree is wrapped in one pair of braces, or parentheses when xmlMat
	// is set, and data is quoted instead of followed by a type and ';'.
	if(translate && level==0){
		if(xmlMat) 	bigKB.append("("); else bigKB.append("{") ;
		if(pretty) bigKB.append("\n");
		try{ caw.write(bigKB.toString());}catch(IOException e){ return;}
		bigKB.setLength(0);
	}
	if(pretty) for(int i=0; i<level*3; i++) bigKB.append(" ");
	//in NWI this must be detectable, so incapsulates nulls of base objects.
	if(xmlMat) bigKB.append("<");
	else bigKB.append("[") ;

	if(nuke.label != null) bigKB.append(nuke.eSLabel());

	if(!translate){
		//the type is always written, the comma only when it is not 2
		if(nuke.eType() != 2)
			bigKB.append(",");
		// Example without translate: label id, type 4, data 7 gives [id,4]7;.
		bigKB.append(nuke.eType());
	}
	if(xmlMat) bigKB.append(">");
	else bigKB.append("]") ;

	switch (nuke.eType()) {
	case 0: break;
	default:
		if(translate) bigKB.append("\"");
		bigKB.append(nuke.eS());
		if(translate) bigKB.append("\"");
		else bigKB.append(";");			
		break;
	}
	//leave cursor but really just loops through Jr's
	nukeJrc.setColl(nuke);
	Nug nukeJr;
	if( (nukeJr = nukeJrc.getNextIgn()) != null ) {
			if(xmlMat) bigKB.append("(");
			else bigKB.append(" {");

	}
	if(pretty) bigKB.append("\n");
	try{ caw.write(bigKB.toString());}catch(IOException e){ return;}
	if( nukeJr != null ){
		do{
			splatFormatTranslator(nukeJr,level+1,pretty,translate,xmlMat);
		}while( (nukeJr = nukeJrc.getNextIgn()) != null );
		bigKB.setLength(0);
		if(pretty)
			for(int i=0; i<(level+1)*3; i++) bigKB.append(" ");
		if(xmlMat) bigKB.append(")");
 		else bigKB.append("}");
		if(pretty) bigKB.append("\n");
		try{ caw.write(bigKB.toString());}catch(IOException e){ return;}
	}
	if(translate && level ==0){
		bigKB.setLength(0); 
		if(xmlMat) bigKB.append(")");
		else bigKB.append("}");
		if(pretty) bigKB.append("\n");
		try{ caw.write(bigKB.toString());}catch(IOException e){ return;}
	}
	nukeJrc.release();	
}
/**
 * Parses one element with its attributes, data and children from the
 * current XML input.
 *
 * @return nuke		the parsed element
 * @return nukeCode	Int Code to indicate nature of termination. (Passed Outside)
 */
public Nug xParse(){
	int r;
	depth++;
	nukeCode=0;
	nukeEType=2;
	Nug nukeIn=null;
	String data=null;
	long cnt=0;
	while((r=xFindLabel())== 4){} //just get new label from data stream past comments
	if(r==-1){
		nukeCode=r;
		depth--;
		nukeIn=nukePass;
		nukePass=null;
		return nukeIn;
	}else if(r==-2){
		nukeCode=r;
		depth--;
		nukeIn=nukePass;
		nukePass=null;
		return nukeIn;
	}else if(r==3){ //processing instruction such as <?xml ... ?>
		nukeCode=3;
	}else if(r==4){//must be comment
		xPos=0;
		boolean done=false;
		boolean dash2=false;
		boolean dash1=false;
		while(!done){
			if((xChrI=xGet())==-1) {
				depth--;
				nukePass=null;
				return null;
			}			
			if(xChrI == '-'){
				if(!dash1)
					dash1=true;
				else if(dash1 && !dash2) dash2=true;
			}else if(xChrI == '>'){
				// A doctype, whose first four collected chars are "DOCT", ends at the first '>'. A
				// comment ends only at a '>' directly after two dashes, and any other char resets
				// the dash count.
				if((xLine[0] == 'D'&&xLine[1] == 'O'&&xLine[2] == 'C'&&xLine[3] == 'T') || (dash1 && dash2))
					done=true;
				else {dash2=false;dash1=false;}
			}else{
				dash2=false;dash1=false;
			}
			putXLine(xChr);
		}
		nukePass=new Nug(new String(xLine,0,xPos),lComment);
		nukeCode=4;	xChrI=xGet();
		depth--;
		nukeIn = nukePass;
		nukePass = null;
		return nukeIn;
	}else if(r==5){
		nukePass.aOrgType("",nukeEType);
		depth--;
		nukeIn = nukePass;
		nukePass = null;
		return nukeIn;
	}
	// xFindLabel already created nukePass with the label (or relabelled the head passed in), so
	// that node becomes this element and nukePass is emptied for the next one.
	nukeIn=(nukePass == null) ? new Nug(): nukePass;nukePass=null;
	while((xChrI=xFindAttrib(nukeIn)) == 0){
		cnt++;
	}
	if(xChrI==5){
		nukeIn.aOrgType("",nukeEType);
		xGet();
		depth--;
		return nukeIn;
	}else if(xChrI==-6){}
	else {nukeCode=xChrI; depth--; return nukeIn;}
	// Element text is read up to the next '<' with entities decoded; xDPack stops on that '<', so
	// xFindLabel does not scan for it again.
	xPos=0; //compress out whitespace
	int sPos=0;
	xDPack('<');
	while(!jscript && xPos >0 && (Character.isWhitespace(xLine[xPos-1])||Character.isSpaceChar(xLine[xPos-1]))) xPos--;
	if(useHTML)
		while(sPos < xPos && (Character.isWhitespace(xLine[sPos])||Character.isSpaceChar(xLine[sPos]))) sPos++;
	if(xPos>0 && sPos<xPos) {
		data=new String(xLine,sPos,xPos-sPos);
		if(allowEncryption && nukeIn.eLabel() != lLt)
			if(nukeIn.getIA(lEncryption,false)){
				if(encryption == null) encryption=new Encryption();
				data=encryption.decrypt(data);
			}
		// For an lLt element the text itself is taken as a label and replaces the node; only its
		// tellMe survives, cut down to the lPrs attribute if there was one.
		if(nukeIn.eLabel() == lLt) {
			nukeIn=Lug.really(data,persistLabels);
			Nug ttt;
			if((ttt=nukeIn.getL(Lug.lTellMe)) !=null){
				Nug orgPrs=nukeIn.getIA(lPrs);
				ttt.delAll();
				if(orgPrs != null) 
					ttt.insTail(orgPrs);
			}
			nukeIn.delAll();
			if(ttt !=null) nukeIn.insTail(ttt);
		}
		else {
			if(nukeEType != 3) nukeIn.aOrgType(data,nukeEType);
			else   {
				nukeIn.aOrgType(Lug.really(data,persistLabels),3);
			}
		}
	}
	else {
		if(nukeIn.eLabel() == ltellMe) nukeIn.aOrgType(lChars,3);
		else nukeIn.aOrgType(null,nukeEType);
	}
	boolean isCollection=nukeIn.isColl();
	// In HTML mode every element goes into one flat list whose first element is the root, and line
	// 1052 then keeps children out of their parents.
	if(useHTML)
		if(htmlTree == null) htmlTree=nukeIn;
		else htmlTree.insTail(nukeIn);
	// Children are parsed until a negative code, -2 for an end tag or -1 for end of input; a
	// jscript element takes no children because its text was read as raw script.
	while(!jscript && nukeCode >= 0){
		Nug nukeJr = xParse(); xaddExclamations();
		if(nukeCode >= 0)
			if(nukeCode > 0) { //Collection Success
				nukeIn.mustHaveAInstaTellMe().replL(nukeJr);
			}else if(nukeJr.eLabel() != ltellMe) {
				if(!useHTML)
					if(isCollection && nukeIn.eLabel() != lLt)
						nukeIn.addToColl(nukeJr);
					else
						nukeIn.insTail(nukeJr);
			}
			else {
				Nug orgPrs=nukeIn.getTA(lPrs);
				if(orgPrs != null && persistLabels && ! orgPrs.eBoo())
					orgPrs.aBoo(true);
				if(orgPrs != null)
					nukeJr.replL(orgPrs);
				nukeIn.setTellMe(nukeJr);
				isCollection=nukeIn.isColl();
			}
		// Nodes left in nukePass by an inner call that met a foreign end tag become children of
		// this element, which turns unclosed XHTML elements into siblings.
		if( XHTML && nukePass != null && ! useHTML ){
			Nug cn;
			for(cn=nukePass.getHead(); cn != null; cn=nukePass.getNext()) {
				if(isCollection)
					nukeIn.addToColl(cn); 
				else nukeIn.insTail(cn);
			}
			nukePass.delAll();
		}
		// Under XHTML an end tag whose label is not this element's closes an ancestor. This
		// element is pushed onto nukePass and -2 is returned with a null node, so each enclosing
		// xParse call either absorbs it or passes it further up.
		if(XHTML && lastEndLabel != null ) if( lastEndLabel != nukeIn.eLabel() ) {
		// Adjust tree up one level
			nukeCode=-2;
			lastEndLabel=null;
			depth--;
			if(nukePass==null) nukePass=new Nug();
			nukePass.insHead(nukeIn);
			return null;
		}
		lastEndLabel = null;
	}
	nukeCode=0;//normal termination as string
	jscript=false;
	depth--;
	nukePass = null;
	return nukeIn;
}
/**
 * Method to scan for the beginning of a label, that is, the '<' char.
 *
 * @return rCode	Integer Status.
 *						 -1 file end
 *						 -2 label terminator "/"
 *						  3 "?" preceeds the label.
 *						  4 comment or doctype
 *						  5 empty element tag
 *						 0 beginning of a label
 */
public int xFindLabel(){
	String label=null;
	int rCode=0;
	String nameSpace=null;
	// When xChr is already '<' (left there by xDPack) no scan is needed.
	if(xChr != '<' && (xChrI=xGet('<'))==-1) return -1;
	xPos=0;
	//ENDTAG or Comment here
	if((xChrI=xGet(	))==-1) return -1;
	if(xChr=='/'){
		rCode=-2;
		if((xChrI=xGet())==-1) return -1;  	//advance past tag term char
	}
	//processing instruction tag here
	if(xChr=='?'){
		if((xChrI=xGet())==-1) return -1;  	//advance past tag term char
		rCode=3;
	}
	if(xChr=='!'){//This fetches comments and Doctypes
		if(xhdlExclamations()==null) return -1;
		return 4;
	}
	while(true){
		putXLine(xChr);
		if((xChrI=xGet())==-1) return -1;  	//advance past tag term char
		// The label ends at '>', whitespace, '/' or '?'; none of these goes into xLine.
		if(xChr=='>'||Character.isWhitespace(xChr)||xChr=='/'||xChr=='?') break;
	}
	//remove spaces between labels and attributes and subtags
	if(Character.isSpaceChar(xChr)){
			while(xChrI!=-1&&(Character.isSpaceChar(xChr)||Character.isWhitespace(xChr))){
				xChrI=xGet();
			}
	}
	// A '/' right after the label or attributes marks an empty element, and one more char is read
	// to get to its '>'.
	if(xChr=='/') {rCode=5; xChrI=xGet(); }  //  check for start tag termination
	if(rCode != -2) 
		try{ 
			if(XHTML) 
				label=new String(xLine,0,xPos).toLowerCase();
			else label=new String(xLine,0,xPos);
		}catch(StringIndexOutOfBoundsException sioobe) {return -1;}
	else
		if(XHTML)
			try{ lastEndLabel=Lug.really(new String(xLine,0,xPos).toLowerCase(),persistLabels); }catch(StringIndexOutOfBoundsException sioobe){ return -1;}
	if(label != null){
		if(stripPeriods){
			int indie;
			// Only the text after the last period is kept, e.g. "a.b.c" becomes "c".
			while(label.length()>0&&(indie=label.indexOf("."))>=0){
				label=label.substring(indie+1,label.length());
			}	
		}
		int indie;
		// "soap:Body" gives label "Body" and nameSpace "soap" unless removeNameSpace is set. A
		// leading ':' only drops the colon.
		if(parseNameSpace && (indie=label.indexOf(":")) >=0){
			if( !removeNameSpace && indie > 0)  nameSpace=label.substring(0,indie);
			label=label.substring(indie+1);
		}
		Nug llabel=Lug.really(label,persistLabels);
		if(nukePass == null) nukePass=new Nug("",llabel);
		else nukePass.aLabel(llabel);
		// With addNameSpaceList set, the prefix is left off the node and kept only in
		// nameSpaceList, once per label; the first prefix met for a label is the one kept.
		if(nameSpace != null && !addNameSpaceList) nukePass.setTA(lNameSpace,nameSpace);
		else nukePass.getTellMe().delL(lNameSpace);
		if( addNameSpaceList && nameSpace != null) {
			if(nameSpaceList == null) nameSpaceList=new Nug();
			Nug nork;
			if((nork=nameSpaceList.getL(llabel)) == null) {
				if(Lug.getDebug()) Lug.buzz("Add name space: "+nameSpace+" "+llabel.eS());
				nameSpaceList.insTail(new Nug(nameSpace,llabel));
			}
		}
		// The first node met for each label is copied without children into listLabels.
		if(trackLabels){
				if(listLabels == null) listLabels=new Nug("",lLabels);
				Nug nork;
				if((nork=listLabels.getL(nukePass.eLabel())) == null)
					listLabels.insTail(nukePass.cloneNoKids());
		}
	}
	return rCode;
}
/**
 * Method to scan for attributes in a tag.
 * Attributes always immediately follow the '<label' text and
 * are bounded by one of the following: 	space > = </ ?>
 *
 * @return rCode	Integer Status.
 *						 0 attribute read
 *						 3 "?" Finished
 *						 5 "/" Finished
 *						-6 ">" Finished
 *						-1 Errors during parse
 * 
 */
public int xFindAttrib(Nug nuke){
	String label=null;
	int rCode=0;
	String nameSpace=null;
	while(xChrI!=-1&&(Character.isSpaceChar(xChr)||Character.isWhitespace(xChr))){
		xChrI=xGet();
	}
	if(xChrI==-1) return -1;
	if(xChr=='?') return 3;
	if(xChr=='/') return 5;
	if( xChr == '>') return -6;
	xPos=0;
	putXLine(xChr);
	if((xChrI=xPack('='))==-1) return -1;
	// Trailing whitespace is trimmed off the attribute name before '='. If nothing is left the tag
	// is treated as malformed.
	int tic=xPos-1;
	while(xPos>0&&(Character.isSpaceChar(xLine[tic])||Character.isWhitespace(xLine[tic]))){
		xPos--;
		tic--;
	}
	if(xPos<=0) return -1;
	try{ label=new String(xLine,0,xPos); }catch(StringIndexOutOfBoundsException sioobe) {return -1;}
	  if(label != null){
			while((xChrI=xGet())!=-1&&(Character.isSpaceChar(xChr)||Character.isWhitespace(xChr))) ;
			if(xChrI!=-1) {
				// A quoted value runs to the matching quote of the same kind, with entities
				// decoded. An unquoted one stops at a space or '>' and leaves that char current
				// for the next xFindAttrib call.
				if(xChr=='"'||xChr=='\'') {
					xPos=0;
					if((xChrI=xDPack(xChr))==-1) return -1;
					xChrI=xGet();
				}else{
					xPos=0;
					putXLine(xChr);
					if((xChrI=xPack(' ','>'))==-1) return -1;
				} 
				String theData;
				try{ theData=new String(xLine,0,xPos); } catch(StringIndexOutOfBoundsException sioobe) {return -1;}
				int indie;
				if((indie=label.indexOf(":")) >=0){
					if( indie > 0) { //name space qualified data
						nameSpace=label.substring(0,indie);
					}
					label=label.substring(indie+1);				}else nameSpace=null;
				Nug myLabel=Lug.really(label,persistLabels);
				if( nameSpace != null) myLabel.setTA(lNameSpace,nameSpace);
				// An NType or lNt attribute sets the element type instead of being stored; its
				// value must be a decimal integer or parseInt throws NumberFormatException.
				if( myLabel == lNt||myLabel== lOldntype)
					nukeEType=Integer.parseInt(theData);
				else{
					Nug att = new Nug(theData,myLabel);
					nuke.mustHaveAInstaTellMe().replL(att);
				}
		}else rCode=-1;
	}
	return rCode;
}
/**
 * Method to snap data into holding mechanisim until the terminator char is encountered.
 *
 * @return xChrI	the last char read, -1 at end of input
 * 					
 */
public int xPack(char what){
	while((xChrI=xGet())!=-1&&xChr!=what){
		putXLine(xChr);  //advance past label terminator char
	}
	return xChrI;
}
/**
 * Method to snap data into holding mechanisim until one of the terminator chars is encountered.
 *
 * @return xChrI	the last char read, -1 at end of input
 * 					
 */
public int xPack(char what,char what2){
	while((xChrI=xGet())!=-1&&xChr!=what&&xChr!=what2){
		putXLine(xChr); //advance past label terminator char
	}
	return xChrI;
}
public boolean scriptEnd(){
	boolean r=false;
	// This runs on each char while jscript is set. When the char is '>' it checks whether xLine
	// ends in "</script" or "</style" and cuts that tag off the text; xPos above 7 keeps the
	// eight-back index in range.
	if(xChrI == '>' && xPos > 7)
		if(xLine[xPos-1 ]=='t' && xLine[xPos-2]== 'p' && xLine[xPos-3] =='i' && xLine[xPos-4]== 'r' && xLine[xPos-5 ]=='c' && xLine[xPos-6 ]=='s' && xLine[xPos-7 ]=='/' && xLine[xPos-8 ]=='<')  {
			r=true;
			// Example: "x=1;</script" with xPos 12 leaves xPos 4, so the text kept is "x=1;".
			xPos -=8;
			xLine[xPos]=0;
		}
		else if(xLine[xPos-1 ]=='e' && xLine[xPos-2]== 'l' && xLine[xPos-3] =='y' && xLine[xPos-4]== 't' && xLine[xPos-5 ]=='s' && xLine[xPos-6 ]=='/' && xLine[xPos-7 ]=='<')  {
			r=true;
			xPos -=7;
			xLine[xPos]=0;
		}
	return r;
}
/**
 * Method to snap data into holding mechanisim until the terminator char is encountered,
 * or the end of a script or style block when jscript is set.
 * Decodes &amp;XXX; constructs outside of scripts.
 *
 * @return xChrI	the last char read, -1 at end of input
 * 					
 */
public int xDPack( char what){
	final char semi=';',amp='&';
	int d=0;

	while((xChrI=xGet())!=-1&&((!jscript && xChr!=what)||(jscript&&!scriptEnd()))){
		if(!jscript && xChr==amp) {
			d=0;
			// The entity name goes into miniBuf, at most 15 chars. Setting d to 16 after ';' ends
			// this loop.
			while(d<15&&(xChrI=xGet())!=-1){
				if(xChr==semi){
					String bip=new String(miniBuf, 0, d);
					if(bip.equalsIgnoreCase("lt")) putXLine('<');
					else if(bip.equalsIgnoreCase("gt")) putXLine('>');
					else if(bip.equalsIgnoreCase("amp")) putXLine('&');
					else if(bip.equalsIgnoreCase("quot")) putXLine('"');
					else if(bip.equalsIgnoreCase("apos")) putXLine('\'');
					else if(bip.equalsIgnoreCase("nbsp")) putXLine(' ');
					else if(bip.equals("#8482")) {} //the trademark entity is dropped
					else if(bip.length() > 1 && bip.charAt(0)=='#' ){
							try{
								int codepoint;
								// A hex reference is converted with Integer.decode and a decimal one
								// with Integer.parseInt, e.g. "&#x41;" gives decode("0X41") = 65 and
								// "&#65;" gives parseInt("65") = 65, both putting 'A'.
								if(bip.charAt(1)=='x' || bip.charAt(1)=='X' )
									codepoint=Integer.decode("0X"+bip.substring(2));
								else codepoint=Integer.parseInt(bip.substring(1));
								final char C=(char)codepoint;
								putXLine(C);
							}catch(NumberFormatException nfe){
								if(Lug.getDebug()) 
									Lug.buzz(nfe.getMessage());
							}
						}else
						if(Lug.getDebug()) Lug.buzz("Unknown &Combination "+bip);
					d=16; break;
				}else if(xChr==what) break;
				else
					miniBuf[d++]=xChr;
			}
			// Without a ';' the '&' and the chars read after it are kept as text.
			if(d<16){
				putXLine(amp);
				for(int k=0;k<d;k++) putXLine(miniBuf[k]);
				if(xChrI==-1||xChr==what) return xChrI;
			}
		}else putXLine(xChr);
	}
	return xChrI;
}
/**
 * Parse until line oriented tags or data, that is until desired token is found.
 *
 * @see	xGet()
 */
public int xGet(char what){
	long cnt=0;
	while((xChrI=xGet())!=-1&&xChr!=what){
		cnt++;
	}
	return xChrI;
}
/**
 * Parse until line oriented tags or data. Going Base Character fetch.
 *
 * @see	xGet(char)
 */
public int xGet(){
	try {
		xChrI=xinRead.read();
		xChr=(char)xChrI;
		xinCnt++;
	}catch(IOException e) { xChrI=-1; xChr=0; }
	return xChrI;
}
public Nug xRead(JarFile jer,JarEntry je){
	clear();
	jarF=jer;
	jent=je;
	Nug rCode=xRead();
	jarF=null;
	jent=null;
	return rCode;
}
public Nug xRead(byte[] byteArray,String encodeFrom){
	// A host code page comes as its CCSID (37, the value a PCML session leaves in HostCodepage);
	// the JDK reads that as Cp037, the name BobXMe makes of a CCSID.
	encodeStr=encodeFrom!=null&&encodeFrom.matches("\\d+")?String.format("Cp%03d",Integer.parseInt(encodeFrom)):encodeFrom;
	Nug rcode=xRead(byteArray);
	encodeStr=null;
	return rcode;
}
public Nug xRead(byte[] byteArray){
	clear();
	byteA=byteArray;
	Nug rcode=xRead();
	byteA=null;
	return rcode;
}
public Nug xRead(String s){
	return xRead(s,null);
}
public Nug xRead(String s,Nug head){
	clear();
	fName=s;
	Nug rcode=xRead(head);
	fName=null;
	return rcode;
}
public URL getURL(String u){
	URL url=null;
	try{ url=new URL(u); }catch(MalformedURLException mu){ 
		if(Lug.getDebug()) Lug.buzz("URL Exception "+u+" "+mu.getMessage());
	}
	return url; 
}
public Nug xRead( URL url){
	// A null URL yields a Nug made from -1 instead of reading anything.
	if(url==null) return new Nug(-1);
	myUrl=url;
	htmlTree=null;
	Nug rcode=xRead();
	myUrl=null;
	return rcode;
}
public void clear(){
	nameSpaceList=null;
	htmlTree=null;
	super.clear();
	fName=null; myUrl=null; jarF=null; byteA=null; depth=-1;
}
public InputStream xSetStream(){
		try{
			if(fName!=null){
				file = new FileInputStream(fName);
				is = file;
			}else if(myUrl!=null){ is=myUrl.openStream();
			}else if(jarF!=null){ is=jarF.getInputStream(jent);
			}else if(byteA!=null){ is=new ByteArrayInputStream(byteA);
			}
		}catch(FileNotFoundException e){ is=null; 
		}catch(IOException ie){	is=null; }		
	return is;
}
public Nug xRead(InputStream inputStream){
	setInputStream(inputStream);
	Nug rCode=xRead();
	setInputStream(null);
	return rCode;
}
public Nug xRead(){	return xRead((Nug) null);}
/**
 * Parses the current input source into a Nug tree. Header nodes read before
 * the first element are attached to it; a non UTF-8 encoding in the xml
 * header reopens the source with that encoding.
 *
 */
public Nug xRead(Nug head){
	Nug nuke=null;
	Nug nukeJr = null;
	Nug holdCom=null;
	Nug myHoldCom=new Nug("envelope",lenvelope);
	// The input is taken from fName, myUrl, jarF or byteA, checked in that order by xSetStream;
	// with none set, null is returned.
	if((is=xSetStream())==null) return null;
	try{
		InputStreamReader isr;
		if(encodeStr==null) isr = new InputStreamReader(is);
		else try{ isr = new InputStreamReader(is,encodeStr);}catch(UnsupportedEncodingException uee){ if(Lug.getDebug()) Lug.buzz(uee.getMessage()+encodeStr);return null;}
		xinRead = new BufferedReader( isr );
		xinCnt=0;
		clearXLine();
		// A head node given by the caller becomes the first element parsed, taking its label from
		// the input.
		nukePass=head;
		nukeJr = xParse();
		if(nukeCode >= 0 ) {
			do{
				if(nukeCode == 0){
					if(nuke == null ) nuke=nukeJr;
					// Processing instructions and comments read before the first element are held
					// in the envelope and then moved into that element's attributes.
					if(holdCom != null){
						for(Nug it=holdCom.getInstaTell().getHead();it != null; it=holdCom.getInstaTellMe().getNext())
							nuke.mustHaveAInstaTellMe().insTail(it);
						myHoldCom.setInstaTell(null);
						holdCom=null;
					}
				}else{
					Nug ecode;
					if(nukeJr.eLabel() == lxml && (ecode=nukeJr.getInstaTellMe().getL(lencoding)) != null){
						// Only an encoding other than UTF-8 in the xml header makes the source be
						// reopened; UTF-8 keeps reading through the current reader.
						if(!ecode.eS().equalsIgnoreCase("UTF-8")){
						try{
						xinRead.close();
						isr.close();
						is.close();
						is=xSetStream();
						isr = new InputStreamReader(is, ecode.eS());
						xinRead = new BufferedReader( isr );
						// The source is reopened from its start in the declared encoding, so the
						// characters already consumed (xGet counts each read in xinCnt) are
						// skipped to resume parsing at the point reached before the switch.
						xinRead.skip(xinCnt);
						}catch(IOException iooe){ if(Lug.getDebug()) Lug.buzz("Encoding exception "+iooe.getMessage()); return null;}
						}				
						}
					if(holdCom == null) holdCom = myHoldCom;
					holdCom.mustHaveAInstaTellMe().insTail(nukeJr);
				}
				nukeJr = xParse();
			}while(nukeCode >= 0);
		}else nuke=nukeJr;
		xinRead.close();
		isr.close();
		is.close();
	}catch(IOException ioe){
		nuke=null;
	}
	xinRead=null;is=null;
	// In HTML mode the flat htmlTree is returned in place of the parsed tree.
	Nug r=useHTML?htmlTree:nuke;
	clear();
	return r;
}
public void clearXLine(){
	xPos=0;
}
public void putXLine(char x){
	chkXSize();
	xLine[xPos++]=x;
}
/**
 * The buffer is allocated on first use and grown by 10000 chars once xPos is within 2 of the end,
 * e.g. at xPos 9998 of 10000 it becomes 20000 with the old chars copied.
 */
public void chkXSize(){
	if( xSize == 0){
		xSize=10000;
		xLine=new char[xSize];
	}else if(xPos>=xSize-2){
		xSize+=10000;
		char [] nxLine = new char[xSize];
		for(int i=0; i<xPos; i++){
			nxLine[i]=xLine[i];
		}
		xLine=nxLine;
	}
}
public void xAppend(StringBuilder bigKb,String gorp,BufferedWriter osw){
	int l=gorp.length();
	try{
		for(int i=0; i < l; i++){
			char x=gorp.charAt(i);
			// With outboundEncoding set, chars above 255 are written as decimal references, e.g.
			// U+20AC becomes "&#8364;".
			if(outboundEncoding && x > 255){
				if(osw==null)
					bigKb.append("&#"+(int)x+";");
				else osw.write("&#"+(int)x+";");
			} else
			if(x == '&' ){ 		if(osw==null) bigKb.append("&amp;"); else osw.write("&amp;");}
			else if(x == '\'' ){ 	if(osw==null) bigKb.append("&apos;"); else osw.write("&apos;");}
			else if(x == '\"' ){ 	if(osw==null) bigKb.append("&quot;"); else osw.write("&quot;");}
			else if(x == '<' ){ 	if(osw==null) bigKb.append("&lt;"); else osw.write("&lt;");}
			else if(x == '>' ){ 	if(osw==null) bigKb.append("&gt;"); else osw.write("&gt;");}
			else	if(osw==null) bigKb.append(x); else osw.write(x);
		}
	}catch(IOException joi){ if(Lug.getDebug()) Lug.buzz(joi.getMessage()); }
}
/**
 * Writes the <?xml ... ?> header from the xml attribute of aNug.
 */
public void xHead(Nug aNug,boolean pretty,BufferedWriter osw){
	Nug x=aNug.getInstaTellMe().getL(lxml);
	NugCur ncx = NugCur.getInst();
	try{
		if(x!=null) {
			if(osw==null) {bigKB.setLength(0);
			bigKB.append("<?xml ");
			}else osw.write("<?xml ");
			ncx.setColl(x.getInstaTellMe());
			Nug c;
			while((c=ncx.getNextIgn())!= null)
				if(osw==null){ bigKB.append(getNameSpace(c)+(c.eLabel()).eS()+" = \""+c.eS()+"\" "); }
				else osw.write(getNameSpace(c)+(c.eLabel()).eS() +" = \""+c.eS()+"\" ");
			if(osw==null) {
			bigKB.append("?>");}
			else osw.write("?>");
			if(pretty) if(osw==null) bigKB.append("\n"); else osw.write("\n");
		}
	}catch(IOException jie){ if(Lug.getDebug()) Lug.buzz(jie.getMessage()); }
	ncx.release();
}
/**
 * testing the support of the encoding page on this OS
 *
 * @return x	String with reason encoding cannot be handled
 *			
 */
public String tryEncodeing(String enc) {
	// Null means the encoding is supported; otherwise the returned text gives the reason.
	String x=null;
	ByteArrayInputStream dum=null;
	InputStreamReader disr=null;
	try{
		byte [] bytes = new byte[2];
		dum = new ByteArrayInputStream(bytes);
		disr=new InputStreamReader(dum,enc);
		disr.close();
		dum.close();
	}catch(UnsupportedEncodingException uee) { 
		x= ("Unsupported Host Code Page: "+uee.getMessage());
	}catch(IOException ie) { boolean deb=false;
		if(deb) if(Lug.getDebug()) Lug.buzz("FormatTranslator", "Close failure");
	}
	dum=null;
	disr=null;
	return x;
}
/**
 * Parses a single element from the string y into nuke.
 *
 * rCode receives the status of the parse, -7 when the input could not be read.
 */
public Nug getXLevel(Nug nuke, Nug rCode,String y ){
	byteA=y.getBytes();
	if((is=xSetStream())==null) {
		rCode.aI(-7);
		return nuke;
	}
	try{
		InputStreamReader isr;
		if(encodeStr==null) isr = new InputStreamReader(is);
		else try{ isr = new InputStreamReader(is,encodeStr);}catch(UnsupportedEncodingException uee){ rCode.aI(-7); return nuke;}
		xinRead = new BufferedReader( isr );
		xinCnt=0;
		clearXLine();
		int r;
		String data=null;
		rCode.aI(0);
		long cnt=0;
		Nug etype=new Nug(2,lNt);
		nukeEType=2;
		nukePass=nuke;
		if((r=xFindLabel())==-1) {
			rCode.aI(r);
			return nuke;
		}
		if(r==-2) {
			rCode.aI(r);
			return nuke;
		}
		//go handle usual start tag stuff
		if(r==3){//processing instruction, just get us to current label
			rCode.aI(3);
		}else if(r==4){//must be comment
			xPos=0;
			r=xPack('>');
			data=new String(xLine,0,xPos);
			nuke.aLabel(lComment);
			nuke.aS(data);
			rCode.aI(4);
			return nuke;
		}else if(r==5) {
			//trailing inner tag
			nuke.aS("");
			return nuke;
		}
		while(true){
			xChrI=xFindAttrib(nuke);
			cnt++;
			if( (xChrI!=0) ) break;
		}
		etype=new Nug(nukeEType,lNt);
		// Anything but a plain '>' ending the start tag is returned in rCode before any text is
		// read.
		if(xChrI!=-6){
			rCode.aI(xChrI);
			return nuke;
		}
		if(xChrI==5){
			//trailing inner tag
			nuke.aS("");
			xGet();
			return nuke;
		}
		xPos=0; //compress out whitespace
		xDPack('<');
		while(xPos > 0 && (Character.isWhitespace(xLine[xPos-1])||Character.isSpaceChar(xLine[xPos-1]))) xPos--;
		if(xPos > 0) {
			data=new String(xLine,0,xPos);
			if(nuke.eLabel() == lLt){
				nuke=Lug.really(data,persistLabels);
				Nug ttt;
				if((ttt=nuke.getL(Lug.lTellMe)) !=null){
					Nug orgPrs=nuke.getIA(lPrs);
					ttt.delAll();
					if(orgPrs != null) 
						ttt.insTail(orgPrs);
				}
				nuke.delAll();
				if(ttt !=null) nuke.insTail(ttt);
			}	else {
				if(etype.eI() != 3) nuke.aOrgType(data,etype.eI());
				else   {
					nuke.aO(Lug.really(data,persistLabels));
					nuke.stamp();
				}
			}
		}
		else {
			if(nuke.eLabel() == ltellMe) nuke.aOrgType(lChars,3);
			else nuke.aOrgType(null,etype.eI());
		}
			xinRead.close();
			isr.close();
			is.close();
	}catch(IOException ioe){ rCode.aI(-7); }
	// The byte copy of y is dropped so it is not held after the parse.
	byteA=null; //avoid huge retention
	return nuke;
}
/**
 * Writes the passed in String (nwi1) data to the named file.
 *
 * @return r Integer Status of Process
 *					0 = OK
 *				   -1 = Errors during write to file
 * 					
 */
public int xWrite(String fn,String s,boolean append){
	int r=0;
	fName=fn;
	FileOutputStream f=null;
	OutputStreamWriter hosw;
	if(fName!=null && !fName.equals("") && s!=null){
	  try{
            if(append){ try{ f = new FileOutputStream(fName,append); }catch (FileNotFoundException fnfe) { if(Lug.getDebug()) Lug.buzz("FormatTranslator","Attempt to Create new File: " + fName); } } 
            if(f==null)f = new FileOutputStream(fName);
		hosw=new OutputStreamWriter(f);
		BufferedWriter osw = new BufferedWriter(hosw);
		osw.write(s,0,s.length());
		hosw.flush();
		osw.flush();
		osw.close();
		hosw.close();
		f.close();
	  }catch(IOException e){
			r=-1; 
		}
		clear();
		fName=null; hosw=null; f=null;
	}else{
		   if(Lug.getDebug()) Lug.buzz("FormatTranslator","File Name or data is Null");
	}
	return r;
}
/**
 * Writes the Nug tree as XML into bigKB.
 *
 * level should start at 0 when sent via recursive methods.
 *
 */
public void xSplatKB(Nug nuke,int level,boolean pretty,boolean strip){
NugCur nukeJrc = NugCur.getInst(), ncapp=null;
Nug nugData=null;
Nug lit;
		if(level==0) bigKB.setLength(0);
		if(pretty){
			if(level>0) bigKB.append("\n");
			for(int i=0; i<level*3; i++) bigKB.append(" ");
		}
		bigKB.append("<");
		//in NWI this must be detectable, so incapsulates nulls of base objects.
		if(nuke.label!=null) {
			bigKB.append(getNameSpace(nuke));
			bigKB.append(nuke.eSLabel());
		}
		String theClass=null;
		int eType=nuke.eType();
		if(nuke.getInstaTell() != null) {
			ncapp=NugCur.getInst(nuke.getInstaTell());
			while((lit=ncapp.getNextIgn()) != null) {
			// Unless useAttributes is set, the bookkeeping labels listed here are left out of the
			// tag. lTag and lDefault are written only when useTags is set.
			if( useAttributes || (lit.eLabel() != lmark && lit.eLabel() != lPrs && lit.eLabel() != lrow && lit.eLabel() !=lcol
			 && (useTags || ! (lit.eLabel() == lTag ) )
			 && lit.eLabel() != lprefix && lit.eLabel() != lhighLight && lit.eLabel() != lTagInd && lit.eLabel() != lTagRef && lit.eLabel() !=lxml && (useTags || ! (lit.eLabel() == lDefault) ) ))
			{
			bigKB.append(" ");bigKB.append( lit.eLabel().eS()); bigKB.append("=\""); xAppend(bigKB, lit.eS(),null); bigKB.append("\"");
			}
			}
		}
		// Type 2 is the default on reading, so the type attribute is written only for other types.
		if(useTypes )
			if(eType != 2){
				bigKB.append(" "); bigKB.append( lNt.eS()) ; bigKB.append("=\""); bigKB.append( eType );bigKB.append("\"");
			}
		bigKB.append(">");
		if(nuke.eType() != 3){
			String ns;
			if(allowEncryption  && nuke.eLabel() != lLt)
				if(nuke.getIA(lEncryption,false)) {
					if(encryption == null) encryption=new Encryption();
					ns=encryption.encrypt(nuke.eS());
				}
				else
				if(pretty && nuke.eType() == 5) {ns="";}
				else {ns=nuke.eS();
					if(strip) { ns=ns.replace('\'',' '); ns=ns.replace('"',' '); ns=ns.replace(',',' ');}
				}
			else if(pretty && nuke.eType() == 5) {ns="";}
			else {ns=nuke.eS();
			if(strip) { ns=ns.replace('\'',' '); ns=ns.replace('"',' '); ns=ns.replace(',',' ');
			}
			}
			xAppend(bigKB, ns,null);
		}else {
			if(nuke.eO()!=null) {
		theClass=nuke.eO().getClass().getSimpleName();
				if(theClass.equalsIgnoreCase("Nug")){
					nugData=(Nug)nuke.eO();
					if(nugData.eLabel()==Lug.lbLt) {
						xAppend(bigKB, nugData.eS(),null);
					}
				}
			}
		}
		nukeJrc.setColl(nuke);
		Nug nukeJr;
		int jrCnt=0;
		if((nukeJr = nukeJrc.getNextIgn()) != null) {
			do{
				jrCnt++;
				xSplatKB(nukeJr,level+1,pretty,strip);
			}while((nukeJr = nukeJrc.getNextIgn()) != null);
		}
		// The closing tag goes on its own indented line only when the element had children and
		// output is pretty.
		if(jrCnt>0 && pretty)  {bigKB.append("\n"); for(int i=0; i<level*3; i++) bigKB.append(" ");}
		bigKB.append("</"); if(nuke.label!=null) { bigKB.append(getNameSpace(nuke)); bigKB.append(nuke.eSLabel()); }
		bigKB.append(">");
		nukeJrc.release();
		if(ncapp != null) ncapp.release();
}
/**
 * Writes the Nug tree as XML to osw.
 *
 * level should start at 0 when sent via recursive methods.
 *
 */
public void xSplatOSW(Nug nuke,int level,boolean pretty,boolean strip,BufferedWriter osw) {
NugCur nukeJrc = NugCur.getInst();
Nug nugData=null;
NugCur ncapp=null;
		try{
			if(pretty){
				if(level>0) osw.write("\n");
				for(int i=0; i<level*3; i++) osw.write(" ");
			}
			osw.write("<");
			//in NWI this must be detectable, so incapsulates nulls of base objects.
			if(nuke.label!=null) {
				osw.write(getNameSpace(nuke));
				osw.write(nuke.eSLabel());
			}
			String theClass=null;
			int eType=nuke.eType();
			if(nuke.getInstaTell() != null) {
				ncapp=NugCur.getInst(nuke.getInstaTell());
				Nug lit;
				while((lit=ncapp.getNextIgn()) != null) if( useAttributes || (lit.eLabel() != lmark && lit.eLabel() != lPrs && lit.eLabel() != lrow && lit.eLabel() !=lcol
			 && (useTags || ! (lit.eLabel() == lTag ) )
			 && lit.eLabel() != lprefix && lit.eLabel() != lhighLight && lit.eLabel() != lTagInd && lit.eLabel() != lTagRef && lit.eLabel() !=lxml && (useTags || ! (lit.eLabel() == lDefault) )))
 {
				osw.write(" "); osw.write( getNameSpace(lit) +lit.eLabel().eS()) ; osw.write("=\""); xAppend(bigKB, lit.eS(),osw); osw.write("\"");
				}
			}
			if(useTypes == true )
				if(eType != 2){
					osw.write(" ");
					osw.write( lNt.eS()); osw.write("=\""); osw.write(""+ nuke.eType());osw.write("\"");
				}
			osw.write(">");
			if(nuke.eType() != 3) {
				String ns;
				if(allowEncryption  && nuke.eLabel() != lLt)
					if(nuke.getIA(lEncryption,false)){
						if(encryption == null) encryption=new Encryption();
						ns=encryption.encrypt(nuke.eS());
					} else if(pretty && nuke.eType() == 5) {
						ns="";
					} else {
						ns=nuke.eS();
						if(strip) { ns=ns.replace('\'',' '); ns=ns.replace('"',' '); ns=ns.replace(',',' ');}
					}
				else if(pretty && nuke.eType() == 5) {
					ns="";
				} else {
					ns=nuke.eS();
					if(strip) { ns=ns.replace('\'',' '); ns=ns.replace('"',' '); ns=ns.replace(',',' ');
					}
				}
				xAppend(bigKB, ns,osw);
			}else {
				if(nuke.eO() != null){
					theClass=nuke.eO().getClass().getSimpleName();
					if(theClass.equalsIgnoreCase("Nug")){
						nugData=(Nug)nuke.eO();
						if(nugData.eLabel()==Lug.lbLt) {
							xAppend(bigKB, nugData.eS(),osw);
						}
					}
				}
			}
			nukeJrc.setColl(nuke);
			Nug nukeJr;
			int jrCnt=0;
			if((nukeJr = nukeJrc.getNextIgn()) != null ){
				do{
					jrCnt++;
					xSplatOSW(nukeJr,level+1,pretty,strip,osw);
				}while((nukeJr = nukeJrc.getNextIgn()) != null );
			}
			if(jrCnt>0 && pretty )  {osw.write("\n"); for(int i=0; i<level*3; i++) osw.write(" ");}
			osw.write("</"); if(nuke.label!=null) { osw.write(getNameSpace(nuke)); osw.write(nuke.eSLabel()); }
			osw.write(">");
		}catch(IOException ioe){ if(Lug.getDebug()) Lug.buzz("IO execption "+ioe.getMessage());
			// Closing the writer makes the caller's next write or flush fail as well.
			try{ osw.close(); }catch(IOException ce){} }
		nukeJrc.release();
		if(ncapp != null) ncapp.release();

}
/**
 * Moves the first pending comment onto nukePass as a comment attribute
 * and empties the pending comments.
 *
 */
public void xaddExclamations(){
	Nug n;
	if(nukeComments != null && (n=nukeComments.getHead()) != null ){
		// Only the first pending comment is kept, and the rest are discarded.
		nukePass.setIA(lComment,n.eS());
		nukeComments.delAll();
	}
}
/**
 * Method to handle "exclamation tag" (comments and doctypes).
 * Comments are queued in nukeComments.
 *
 * @return the comment Nug, or null at end of input
 * 
 */
public Nug xhdlExclamations() {
	Nug comment=null;
	xPos=0;
	boolean done=false;
	boolean dash2=false;
	boolean dash1=false;
	boolean docT=false;
	while(!done){
		if((xChrI=xGet())==-1) {
			depth--;
			return null;
		}
		if(xChrI == '-'){
			if(!dash1)
				dash1=true;
			else if(dash1 && !dash2) dash2=true;
		}else if(xChrI == '>'){
			if((xLine[0] == 'D'&&xLine[1] == 'O'&&xLine[2] == 'C'&&xLine[3] == 'T') || (dash1 && dash2)) {
				done=true;
				docT=true;
			}
			else {dash2=false;dash1=false;}
		}else{
			dash2=false;dash1=false;
		}
		putXLine(xChr);
	}
	// The "<!" read by xFindLabel is put back in front, and the closing '>' is already in xLine
	// because putXLine runs after the end test.
	comment=new Nug("<!"+new String(xLine,0,xPos),lComment);
	// One more char is read so parsing continues after the '>'.
	xChrI=xGet();
	if(comment != null) {
		if(!docT) {
			if(nukeComments==null) nukeComments=new Nug();
			nukeComments.insTail(comment);
		}
	}
	return comment;
}
public static InstFact getInstFact(){	return instFact;}
public static FormatTranslator getInst(){
	FormatTranslator r=(FormatTranslator)instFact.getInst();
	// The id comes from the factory's total creation count and is set only the first time an
	// instance is handed out.
	if(r.id < 0l) r.id=instFact.getTotCrt();
	return r;}
public static FormatTranslator getInst(boolean useTag,boolean useType,boolean useAttrib){
	FormatTranslator r=(FormatTranslator)instFact.getInst();
	r.setUsage(useTag,useType,useAttrib);
	if(r.id < 0l) r.id=instFact.getTotCrt();
	return r;}

	public void release() {
			useHTML=XHTML=jscript=false; noAmpData=false;
			useTags=useAttributes=useTypes=trackLabels=outboundEncoding=false;
			allowEncryption=true; encodeStr=null;
			persistLabels=false;
			clear();
			// Only instances with an id go back to the factory pool, after the flags are reset to
			// their pooled defaults.
			if(id>-1l) instFact.addObjList(this);
			else Lug.buzz("Attempt to release without id");
	}
        public String getNameSpace(Nug c) {
            Nug ns;
            // A namespace attribute gives a prefix such as "soap:"; with none the prefix is empty.
            if((ns=c.getTA(lNameSpace)) != null) return ns.eS()+":"; 
            return "";
                }
    static final public Nug lOldntype=Lug.really("NType"), 
			ltypeThere=Lug.really("TypeThere"),	
			lObject=Lug.really("Object"),
			lNameSpace=Lug.really("NameSpace"),
			lMSGDATA=Lug.really("MSGDATA")
			;
}
