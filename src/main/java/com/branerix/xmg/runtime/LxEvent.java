/*
 * Turns table-change events into published documents. routeMsg reads host, queue and directory
 * settings, creates the publisher and router once, then stays in readQueue. Each pass drains
 * cached data, reads one queue entry and, when none arrives, forces a cached fetch or routes
 * outbound files. Each event is parsed by the shared translator, split per table by processEvent,
 * queried through fetchEvent and the inherited sq builder, mapped by processCondition and
 * published. The translator and sq are reused, so these calls must not overlap.
 */
package com.branerix.xmg.runtime;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.DataQueue;
import com.ibm.as400.access.DataQueueEntry;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.IllegalObjectTypeException;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.branerix.xmg.lx.DirectoryPublisher;
import com.branerix.xmg.nug.FormatTranslator;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.StringTokenizer;
import java.util.Vector;

/****************************************************************
*  LxEvent 
* 
* Reads table events from an AS400 data queue (and from cached data),
* fetches the matching rows, maps them to documents and publishes them
* to a directory. Documents found in the outbound directory are routed
* as messages.
*  
*****************************************************************/
public class LxEvent extends BpcsDoc {
	
	/** Nuggets **/
	public static final Nug lTable =  Lug.Really("Table");
	public static final Nug lField =  Lug.Really("Field");
	public static final Nug lValue =  Lug.Really("Value");
	public static final Nug lDefault = Lug.Really("Default");
	public static final Nug lSetValue = Lug.Really("SetValue");
	public static final Nug lMapping =  Lug.Really("Mapping");
	public static final Nug lFields  =  Lug.Really("Fields");
	public static final Nug lAction  =  Lug.Really("Action");
	
	public static final Nug lUser = Lug.Really("User");
	public static final Nug lPassword = Lug.Really("Password");
	public static final Nug lHost = Lug.Really("Host");
	
	public static final Nug lLxEvent = Lug.Really("LxEvent");
	public static final Nug lSep    =  Lug.Really("Sep");
	public static final Nug lInbound    =  Lug.Really("Inbound");
	public static final Nug lOutbound   =  Lug.Really("Outbound");
	public static final Nug lParent     =  Lug.Really("Parent");
	
	public static final Nug lName  = Lug.Really("Name");
	public static final Nug lLib  = Lug.Really("Lib");
	public static final Nug lFile  = Lug.Really("File");
	public static final Nug lLxQueue = Lug.Really("LxQueue");
	public static final Nug lFsxml = Lug.Really("fsxml");
	public static final Nug lChildElement = Lug.Really("ChildElement");
	public static final Nug lParentNode = Lug.Really("ParentNode");
	public static final Nug lSize = Lug.Really("Size");
	public static final Nug lElement = Lug.Really("Element");
	 
	private FormatTranslator ftl;
	
	
	/** 
	 * non-static/instance variables 
	 */
	
	private String inboundEvent  =null;
	private Nug sec;

	protected DataQueue queue;
	
	
	static int DOCCNT =1;

	Nug lxEvents = null;
	Nug outboundEvents = null;
	Nug lxQueue = null;
	String user=null;
	String password=null;
	String host = null;
	String inbound = null;
	String parent = null;
	/**
	 * Outbound directory, built once in routeMsg from the Outbound element's text.
	 */
	File directory=null;

	public LxEvent(){
		ftl = new FormatTranslator();
		keepreading =true;
	}
		/**
		 * readQueue loops only while this stays true.
		 */
		boolean keepreading = true;
	
	
	/**
	 * Created once in routeMsg, and only when the queue element and its File attribute exist;
	 * readQueue calls it on every pass.
	 */
	DirectoryPublisher dirPub = null;
	EventRouter er= null;
	
	public void fireEvents(String table, Nug tblNug) {
		Nug c = null, n=null, rs=null, retMsg=null, temp=null,child=null,parentNode=null;
		String docName=null;
		Nug p = null;
		boolean isOptiva =false;
		
		// An Outbound Parent attribute of "optiva", in any case, makes each document wrapped in an
		// fsxml node before publishing.
		if (outboundEvents  !=null){
			if (outboundEvents.getIA(lParent)!=null){
			    this.parent = outboundEvents.getIA(lParent).eS();
			    if (parent!=null && parent.equalsIgnoreCase("optiva")){
			    	isOptiva =true;
			    }
			}
		}
		// Rewinds the inherited cursor so every configured entry is checked against this table.
		nccPI.clear();
		while ((c=nccPI.getNext())!=null)
		{
			String tName = c.getIA(lTable).eS(); 
			// Entries for other tables get no query and are skipped.
			if (tName!=null && tName.equalsIgnoreCase(table)){
				 rs = fetchEvent(c, table,  tblNug);
			} else{
				rs =null;
			}
			if ( rs !=null && rs.getHead()!=null){
				 // Only the first row of the result is mapped.
				 retMsg = rs.getHead();
				 NugCur nc = new NugCur(c.getL(lMapping));
				
				 nc.clear();
				 temp = Lug.Really(c.eLabel().eS());
				 Nug doc = new Nug("",temp);
				 if (isOptiva){
					p = new Nug("",lFsxml);
					p.insTail(doc);
				 }	 
				 // Taken before any fsxml wrapping, so the document is published under the entry's
				 // own label.
				 docName= doc.eLabel().eS();
				 String value= null;
				 
				while ( (n=nc.getNext())!=null){
					 parentNode = n.getIA(lParentNode);
					 // An entry without ChildElement yields one leaf named after the entry; one
					 // with ChildElement yields a nested node whose children each get their own
					 // mapped value.
					 if (n.getIA(lChildElement)==null){
						value =processCondition(n,retMsg);
					 }else{
						 NugCur ngcur = new NugCur(n);
						 Nug  xx= null;
						 
						 child = new Nug(" ",Lug.Really(n.eLabel().eS()));
						 while((xx=ngcur.getNext())!=null){
								value =processCondition(xx,retMsg);
								child.insTail(new Nug(value,Lug.Really(xx.eLabel().eS())));
						 }
						 doc.insTail(child);
					 }
					 if (n.getIA(lChildElement)==null){
					 	doc.insTail(new Nug(value,Lug.Really(n.eLabel().eS())));
					 }
				}	
				 if (p!=null){
					doc =p;
				 }
				 dirPub.publishDocument(doc,docName);	
				if (doc!=null){
					doc.discard();
					doc =null;
				}
				
			}					
		}
		
	
		
		
		
	}
	
	
	
	/**
	 * Resolves one mapping entry to text against the fetched row retMsg. With Field plus Value,
	 * SetValue and Default, a case-insensitive match of the column returns SetValue, and any other
	 * value expands Default as a template. Without Field, Default is returned as is, or a Sep
	 * attribute with a colon list sums or joins columns. All other cases fall through to reading
	 * the column named by the entry's alias or text.
	 */
	public String  processCondition(Nug n, Nug retMsg){
		
		
		Nug keyField = n.getIA(lField);
		Nug sep = n.getIA(lSep);
		Nug cmpVal =n.getIA(lValue);
		Nug setVal = n.getIA(lSetValue);
		Nug def = n.getIA(lDefault);
		Nug nn=null,fn=null,temp=null;
		
			
		if (keyField!=null){
			
			String prop = getPropertyName(n);
			
			if (prop !=null){
				 // An alias attribute wins over the Field attribute when choosing the column.
				 nn =retMsg.getL(Lug.Really(prop));
			}else{
				 nn = retMsg.getL(Lug.Really(keyField.eS()));
			}
			if (nn!=null && cmpVal!=null && setVal!=null && def!=null){
				
				if (nn.eS().equalsIgnoreCase(cmpVal.eS())){
					return setVal.eS();
				}else{
					String s = def.eS();
					// Delimiters come back as tokens. Example: Default "$ORDNO_X" gives "$",
					// "ORDNO", "_", "X"; with ORDNO = "123" and a Size of 6 the result is
					// "000123X".
					StringTokenizer token = new StringTokenizer(s, "_$",true);
					StringBuffer buffer = new StringBuffer();
					while(token.hasMoreTokens()){
						String value = token.nextToken();
						
						if(value.equalsIgnoreCase("$") && token.countTokens() >0){
						
							String t =  token.nextToken();
							
									
							 // The name after $ may itself be renamed by an attribute of n.
							 t =  getPropertyName(n,t);
							
							
							
							temp = Lug.Really(t);
							
							fn= retMsg.getL(temp);
							if (fn!=null){
								Nug sn = n.getIA(lSize);
								// Without a Size attribute, one labelled "<column>_Size" is tried.
								if (sn ==null){
									String l = t + "_Size";
									Nug ln = Lug.Really(l);
									sn = n.getIA(ln);
								}
								
								int sl = fn.eS().length();
								if (sn!=null ){
									StringBuffer buf = new StringBuffer();
									
									// Left-pads with zeros up to the size; a value already as long
									// or longer is neither padded nor cut.
									for (int k=0;k < (sn.eI())-sl;k++){
										buf.append('0');	
									}
									
									buffer.append(buf + fn.eS());
									
								}else{
											buffer.append(fn.eS());
										}
										
								}
								temp.del();
							
						
						}else if (value.equalsIgnoreCase("_")&& token.countTokens() >0){
							buffer.append(token.nextToken());
							
						}
						else{
								// A plain text token ends the template: the whole Default text is
								// returned when its eI() is above -1, otherwise the token is
								// skipped.
								if (def!=null && def.eI()>-1){
							           	return def.eS();					  						    
								}
							
						}					
				   }
				  return buffer.toString();
				}
			}
			
			
			
			
		}else{
			
			if (def!=null){
				   return def.eS();					  						    
			}
			
			if (sep!=null){
				
				// The entry's text must hold a colon after its first character, as in "A:B";
				// otherwise Sep is ignored.
				int x = n.eS().indexOf(":");
				
					if (x >0){
						String sepa = n.getIA(lSep).eS();
						
						if (sepa!=null && sepa.equals("+")){
							 return addValues(n.eS(),retMsg, sepa);
						}else{
							 return getConcatenatedValue(n.eS(),retMsg, sepa,n);
						}	
					}	
			} 
			
				
		} 
		
		// Reached when Field is set but a lookup or attribute is missing, or when Field is absent
		// and neither Default nor a usable Sep applied.
		if (keyField!=null)		keyField.del();
		if (sep!=null)         sep.del();
		if (cmpVal!=null)      cmpVal.del();
		if (setVal!=null)      setVal.del();
		if (def!=null)         def.del();
		if (nn!=null)          nn.del();
		if (fn!=null)          fn.del();
		
			// The column is chosen by the entry's alias if it has one, else by its own text, and
			// never by Field.
			if (retMsg!=null){
			String name=getPropertyName(n);
				if (name!=null){
					return retMsg.getL(Lug.Really(name)).eS();
				}else{
					return retMsg.getL(Lug.Really(n.eS())).eS();
				}	
		    }
		
		return null;
		
		

	}
	
	/**
	 * Uses the entry's own text as an attribute label: text "CUSNO" with attribute CUSNO="CUSTNUM"
	 * gives "CUSTNUM", and null without such an attribute.
	 */
	public String getPropertyName(Nug mapNug){
		Nug n= Lug.Really(mapNug.eS());
	
		if (mapNug.getIA(n)!=null){
			return mapNug.getIA(n).eS();		
		}
	
		return null;
	}
	/**
	 * Same alias lookup for a given token, falling back to the token itself rather than null.
	 */
	public String getPropertyName(Nug mapNug, String token){
		Nug n= Lug.Really(token);
		
		
		if(mapNug.getIA(n)!=null)	return mapNug.getIA(n).eS();
		else
			return token;
		
	}

	
	
	/**
	 * Sums the colon-separated columns with BigDecimal, skipping any not found in the row; "A:B"
	 * with A = 1.5 and B = 2 gives "3.5". sep is not used.
	 */
	public String addValues(String v, Nug retMsg,String sep){
		BigDecimal bd = null;
		StringTokenizer token = new StringTokenizer(v,":");
		Nug n = null;
		while(token.hasMoreTokens()){
				n  = getMatch(retMsg, token.nextToken());
			
				if (n!=null){
					if (bd==null){
						bd =  new BigDecimal(n.eS());
					}else{
						bd = bd.add(new BigDecimal(n.eS()));
					}					
				}
		}
		token = null;
		return bd.toString();
	}
	
	
	/**
	 * Joins the found columns of a colon list with sep and a space. The separator goes between
	 * tokens even when a column is missing, so "A:B" with sep "," gives "x, y" when both are
	 * found.
	 */
	public String getConcatenatedValue(String v, Nug retMsg,String sep, Nug cn){
		StringBuffer buffer = new StringBuffer();
		StringTokenizer token = new StringTokenizer(v,":");
		String x = null;
		boolean found = false;
		Nug n = null;	
		 String prop= null;
		while(token.hasMoreTokens()){
			prop =token.nextToken();
			prop  = getPropertyName(cn, prop);
			n = getMatch(retMsg,prop);
				if (n!=null){
					buffer.append(n.eS());
					found = true;
				}
				if(token.hasMoreTokens() && sep!=null){
					 buffer.append(sep);
					 buffer.append(" ");
				}
		}
		token = null;
		// When no column is found and sep is a comma, a single space is returned instead of the
		// bare ", ".
		if (!found && ",".equals(sep))
		{
			return " ";
		}
		else
			return buffer.toString();
	}
	
	
	/**
	 * Case-insensitive linear search of the row's columns by label, giving null when none matches.
	 * The shared collection cursor is rewound afterwards so the next search starts at the first
	 * column.
	 */
	public Nug getMatch(Nug retMsg,String lab) {
		NugCur nc = retMsg.getNCColl();
		Nug n= null;
		while((n=nc.getNext())!=null){
			if (n.eLabel().eS().equalsIgnoreCase(lab))	break;
		}
		nc.clear();
		return n;
		
	}
	
	/**
	 * Each child of the event's head is named after a table and holds its key column values; each
	 * child is fired in turn.
	 */
	public void processEvent(Nug evMsg){
		NugCur nc = evMsg.getHead().getNCColl();
		nc.clear();
		Nug c = null;
		String table = null;
		
		
		while ((c=nc.getNext())!=null){
			table =c.eLabel().eS();
			fireEvents(table,c);
		}
	  nc.delAll();
	  nc=null;
	}
	
	public Nug fetchEvent(Nug c,String table, Nug tblNug)
	{
		
		Nug temp = Lug.Really(table);	
		Nug retMsg = null;
		// sq is a shared builder, so it is cleared before the query is assembled and again after
		// it runs.
		sq.clear();
		sq.addAction(lQuery);
		sq.addMap(new Nug(table,temp));
		// The event's key values become equality criteria, and the Fields entries become the
		// selected columns.
		addCriteria(tblNug,c);
		addFields(c);
		retMsg = new Nug();
		execSQL(retMsg);
		sq.clear();
		if (temp!=null)
			temp.del();
		
		return retMsg;
		
	}
	
	public void addCriteria(Nug tblNug, Nug c){
		NugCur kCols = new NugCur(tblNug); 
		kCols.clear();
		Nug key = null;
		while ((key= kCols.getNext())!=null)
		{
			// A Fields entry with an Element attribute renames the key's column; otherwise the
			// key's own label is the column name.
			String el = getElementName(c, key);
				// The Action child is compared by identity with the shared lAction label and is
				// never turned into a criterion.
				if (key.eLabel()!=lAction){
					if (el!=null){
							Nug x = Lug.Really(el);
							sq.addCriteriaEQ(x,key.eS());
					}else{
							Nug x = Lug.Really(key.eSLabel());
							sq.addCriteriaEQ(x,key.eS());
					}
				}
			}
		if (kCols!=null){
			kCols.delAll();
			kCols =null;
		}
		if (key!=null){
			key.del();
		}
		
	}
	
	
	
	public String getElementName(Nug c,Nug key){
		NugCur nc = new NugCur(c.getL(lFields));
		Nug n = null;
		String prop=null;
		
		while ((n=nc.getNext())!=null)
		{
			if ( (n.getIA(lElement)!=null) &&  (n.eLabel().eS().equalsIgnoreCase(key.eLabel().eS()))) {
				
				prop = n.getIA(lElement).eS();
				break;
			}
			
		}
		
		return prop;
		
		
	}
	
	public void addFields(Nug c)
	{
	
		NugCur nc = new NugCur(c.getL(lFields));
		Nug n = null;
		
		while ((n=nc.getNext())!=null)
			{
						// An Element attribute makes the result column use that name instead of
						// the entry's label.
						if (n.getIA(lElement)!=null){
							sq.addResultsetLabel(new Nug(" ",Lug.Really(n.getIA(lElement).eS())));
							
						}else{
							sq.addResultsetLabel(n);
						}			
			}
	}
	
	@Override
	public Nug routeMsg(Nug m,  Nug mLab, Nug rEnv) {
		 super.routeMsg(  m,  mLab,  rEnv);		 
		 
		 // Without security settings nothing is read, and null is returned.
		 Nug sec  = getMsgXCtrl().getSecStuff();
		 if (sec !=null)
		 {
			 
			 host = sec.getL(lHost).eS(); 
			 password=sec.getL(lPassword).eS(); 
			 
			 lxQueue = sec.getL(lLxQueue);
					 
			 Nug queueName =lxQueue.getIA(lName);
			 Nug queueLib =lxQueue.getIA(lLib);
			 Nug queueFile =lxQueue.getIA(lFile);
			
			 Nug inbNug =  sec.getL(lInbound);
			 outboundEvents =  sec.getL(lOutbound);  
			 
			 // The directory, publisher and router are created only on the first call and reused
			 // afterwards.
			 if (directory==null){
				 directory = new File(outboundEvents.eS());
			 }
			 if (lxQueue!=null && queueFile!=null ) {
				 
				  StringBuffer buf = new StringBuffer(lxQueue.eS());
				  buf.append("/");
				  buf.append(queueFile.eS());
				  // The publisher is given "<queue text>/<File attribute>" along with the inbound
				  // settings.
				  if (dirPub == null)  dirPub = new DirectoryPublisher(inbNug,buf);
	 	     }
			 if (er == null){
				  er = new EventRouter(sec,queueName,queueLib);
			 }
			 // readQueue reads from this field, so it must be set before the loop starts.
			 queue = er.getDataQueue();
			
			inbound = sec.getL(lInbound).eS(); 
			// Does not return while keepreading stays true, a queue exists and the system is not shutting down.
			readQueue(er);		 
					 
			 if (m.eLabel()==lLxEvent){
				 
			 }
			 
			 	 
		     
		 }	 
		 return null;
	}
	
	
	public void readQueue(EventRouter er){
		
		boolean cached = false;
		boolean checkoverflow = false;
		Vector v = new Vector();
		AS400 sys  = er.getAS400Connection();
		
		
		
		while (keepreading  && queue!=null && !systemShutdown){
			 // State 2 turns on the overflow check for this pass; states 0 and 1 leave it off, and
			 // state 1 acts only when the queue is empty.
			 int state = er.getQueueState();
		try{
			switch (state){
						case 1:
						case 0:
							checkoverflow = false;
							break;
						case 2:
							checkoverflow =true;
							break;
					}
			//attempt to fetch any cached messages in the directory	
			cached = dirPub.getCachedData(v,checkoverflow,sys);
			if (cached){
				processCachedEvents(v);
			}
				
			if (checkoverflow){
					// The overflow state is cleared once the check has run.
					er.setQueueState(0);
			}
			if (v.size()>0){
				// v is reused, so it is emptied on every pass.
				v.removeAllElements();
			}
			
			// DataQueue.read() without a wait time returns null at once when the queue is empty.
			DataQueueEntry dqe = queue.read();
			
			if (dqe!=null){
			String s = dqe.getString();
				if (s!=null){
					// The entry text is parsed through the shared translator and its event
					// processed; the parsed tree is then released with delAll.
					ByteArrayInputStream bis = new ByteArrayInputStream(s.getBytes());
					ftl.setInputStream(bis);
					Nug x = ftl.xRead();
					processEvent(x);
					bis.close();
					bis=null;
					x.delAll();
					x=null;
					
					
				}
			}else{
				// State 1 with an empty queue forces a cached fetch with the overflow check and
				// resets the state to 0; otherwise an idle pass routes outbound files.
				if (state == 1){
					  cached = dirPub.getCachedData(v,true,sys);
						if (cached){
							 processCachedEvents(v);
							 v.removeAllElements();
						}
					er.setQueueState(0);
				}else{
						
					 processOutbound();
				}
			}
			
			
			
			
			
		}catch (AS400SecurityException e){
			// Errors are only printed, and the loop goes on with the next pass.
			System.out.println("LxEvent1: error loggin on to As400:" + e.getMessage());
		}catch (ErrorCompletingRequestException e){
			System.out.println("LxEvent2: " + e.getMessage());
		}catch (IOException e){
			System.out.println("LxEvent3: " + e.getMessage());
		}catch (ObjectDoesNotExistException ee){
			System.out.println("LxEvent4: " + ee.getMessage());
		}catch (InterruptedException e){
			System.out.println("LxEvent5: " + e.getMessage());
		}catch (IllegalObjectTypeException e){
			System.out.println("LxEvents6: " + e.getMessage());
		}					
		} // end while
		
	}
	
	
		public void processCachedEvents(Vector v) {
			
			String s="";
			byte[] b=null;
			// Each cached string is one serialized event, parsed and processed like a queue entry.
			for (int i=0; i< v.size() ;i++){
				s = (String)v.get(i);	
				b = s.getBytes();
				ftl.setInputStream(new ByteArrayInputStream(b));
				Nug x = ftl.xRead();
				//submit events
				processEvent(x);	
			}
					
		}
	
		
		
		//attempt to read any messages sent from an external source
		public void processOutbound(){
		
		
			
			if (directory!=null && directory.isDirectory()){
				String[]children = directory.list();
				// Files are read relative to the Outbound element's text, the same path the
				// directory was built from.
				String outS = outboundEvents.eS() + File.separator;
				
			    Nug x =null;
				for (int i =0;i< children.length;i++){
						
					try {
							File f = new File( outS + children[i]);
							FileInputStream fis= new FileInputStream(f);
							try {
							ftl.setInputStream(fis);
							x =  ftl.xRead();
							// The file's head is wrapped in a node with text "Create", labelled by
							// the Outbound Parent attribute, and routed through the message
							// controller.
							Nug on = new Nug("Create",Lug.Really(outboundEvents.getIA(lParent).eS()));
							on.insTail(x.getHead());		
							getMsgXCtrl().routeMsg(on);
							fis.close();
							// The file is deleted only after routing returns; on an IOException it
							// stays and is picked up by a later call.
							f.delete();
							fis = null;
							f=null;
							
							on.delAll();
							on=null;
						    
						    children =directory.list();
							} finally {
								// Closes the stream when reading or routing failed before the
								// normal close.
								if (fis!=null) fis.close();
							}
							} catch (IOException e) {
												
							}
					}	
			}	
		}
	
}
