package com.branerix.xmg.perfruntime;

import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.BpcsDoc;
import java.math.BigDecimal;
import java.util.StringTokenizer;

public class BodMaker extends BpcsDoc {

	private Expression expC = new Expression();
	
	private BodWorkElement bwe = new BodWorkElement();
	/**
	 * When true, arithmetic tokens resolve against the root collection and results go to the head
	 * of resultSets.
	 */
	boolean processingHeader = false;
	
	public static final Nug ltype = Lug.Really("type");
	public static final Nug lxpath = Lug.Really("xpath");
	public static final Nug lWorkElement = Lug.Really("WorkElement");
	public static final Nug lvalue = Lug.Really("value");
	public static final Nug lSubstring = Lug.Really("Substring");
	public static final Nug lConcatenation = Lug.Really("Concatenation");
	public static final Nug lmethod = Lug.Really("method");
	public static final Nug lwidget = Lug.Really("widget");
	public static final Nug llanguageCode = Lug.Really("languageCode");
	public static final Nug llanguageID = Lug.Really("languageID");
	public static final Nug lsequence = Lug.Really("sequence");
	public static final Nug lID = Lug.Really("ID");
	public static final Nug lBpcsDoc = Lug.Really("BpcsDoc");
	public static final Nug laddElement = Lug.Really("addElement");
	
	private NugCur rootC = null;
	
	public Nug doWorkElement(Nug parent, Nug nxtI, Nug child, Nug element,
			Nug results, Nug resultSets, Nug inbound, Nug passN, Nug lines) {
		Nug type = nxtI.getIA(ltype);
		Nug method = nxtI.getIA(lmethod);
		Nug xp = nxtI.getIA(lxpath);
		Nug val = nxtI.getIA(lvalue);
		Nug add = nxtI.getIA(laddElement);
		Nug xpath = element.getIA(lxpath);
		if(type !=null && type.eS().equals("INBOUND")) {
			if (passN!=null) {
				Nug x = element.getIA(lxpath);
				// The element's xpath is appended to passN so the eight-argument
				// setWorkElementPath can read it back as realPath. It is removed right after the
				// call so it never reaches later work elements.
				passN.insTail(x);
			}
			child = this.setWorkElementPath( parent,  child,  nxtI,
					 results,  resultSets,  inbound, passN, lines);
			if (passN!=null) {
				passN.delL(lxpath);
			}
		} 
		else if(type !=null && type.eS().equals("OUTBOUND") && val !=null) {
			this.copyMe(child,parent,val,xp,xpath, nxtI, lines);
		}
		else if(type !=null && type.eS().equals("Arithmeticexpression")) {
			Nug tempPath = getParentPath(parent, nxtI, lines);
			// A BpcsDoc result is replaced by its first child. Otherwise, header processing
			// evaluates against the root collection.
			if (tempPath.eLabel()==lBpcsDoc) {
				tempPath = tempPath.getHead();
			}
			else {
				if (this.processingHeader) {
					tempPath = rootC.getColl();
				}
			}
			Nug ans = expC.processCalculateEpxression(tempPath, nxtI, results, resultSets, inbound);
			if (ans!=null) {
				String s = formatRule(ans.eS(),nxtI);
				child.aS(s);
			}
			else {
				// A null result is written as "0" rather than leaving the previous text.
				child.aS("0");
			}
			if(xp!=null) {
				Nug l = Lug.Really(xp.eS());
				// Header results go to the first result set and line results to results. An
				// existing entry with the same label is overwritten, not duplicated.
				if(processingHeader) {
					if(resultSets.getHead().getL(l)!=null) {
						resultSets.getHead().getL(l).aS(child.eS());
					}
					else {
						resultSets.getHead().insTail(new Nug(child.eS(),l));
					}
				}else if(results!=null && results.getL(l)!=null) {
					results.getL(l).aS(child.eS());
				} else if(results!=null) {
						results.insTail(new Nug(child.eS(),l));
					}
			}
		}
		else if((xp!=null) && ((method !=null && method.eS().equals("InsertNonExistingXpathElement")) || (add != null && add.eBoo()))) {
			//Handle NonExistingXpathElement
			if (val!=null && type !=null) {
					if(type.eS().equalsIgnoreCase("database")) {
						// Example: "db_ORD.QTY" gives table "ORD" and field "QTY"; "db_QTY" gives
						// no table and field "QTY".
						int k = val.eS().indexOf("_");
						int j = val.eS().indexOf(".");
						String table = null;
						String fld = val.eS();
						if (k!=-1) {
							if (j!=-1) {
								 table = fld.substring(k+1,j);
								 fld = fld.substring(j+1);
							}
							else {
								fld = fld.substring(k+1);
							}
						}
						else {
							k = val.eS().indexOf(".");
							if (k!=-1) {
								 table = fld.substring(0,k);
								 fld = fld.substring(k);
							}
						}
						Nug valN = bwe.getValueFromSomewhere(parent,table,fld,results,resultSets,inbound);
						if (valN!=null) {
							this.setXpathElementResult( valN, xp, inbound, resultSets);
						}
						Log.addLog(322, valN, "BodMaker:NonExisting", inbound);
					}else if(type.eS().equalsIgnoreCase("CONSTANT")) {
						this.setXpathElementResult( val, xp, inbound, resultSets);
					} else if (method.eS().equals("SUM")) {
						this.SumMe(parent,val,xp,child, results, resultSets);
					}
			}else {
				this.setXpathElementResult( child, xp, inbound, resultSets);	
			}
		}
		else if (nxtI.eLabel()==lWorkElement && nxtI.getL(lSubstring)!=null) {
			 child = this.bwe.getSubstringValue(child, nxtI, results,  resultSets, inbound);
			 if (xp!=null) {
				 this.setXpathElementResult( child, xp, inbound, resultSets);	
			 }
			 Log.addLog(322, child, "BodMaker:Substring", inbound);
		}
		else if(nxtI.getL(lConcatenation)!=null) {
				val = bwe.makeConcatenated(nxtI.getL(lConcatenation),element,results,resultSets,inbound);
				if (val!=null) {
					child.aS(val.eS());
				}
		}
		else {
			child = bwe.setWorkElement(null,child, nxtI,
					 results,  resultSets, inbound);
			if(passN!=null && passN.getL(lwidget) !=null && passN.getL(lwidget).eS().equals("DateTime")) {
				child = formatMe(child,null);
			}
			
					 Log.addLog(322, child, "BodMaker:WorkElement", nxtI);
		}
		
		return child;
	}
	
	
	protected Nug doIAdd(Nug parent, Nug child) {
		Nug seq = child.getIA(lsequence);
		Nug lang = child.getIA(llanguageID);
		Nug langCode = child.getIA(llanguageCode);
		Nug type = child.getIA(ltype);
		NugCur nc = NugCur.getInst(parent);
		Nug nxt = null;
		boolean found = false;
		// The matching rule depends on which of sequence, languageID, languageCode and type the
		// child carries. Siblings are scanned only when parent already has a same-label child;
		// otherwise child is appended directly.
		if (seq!=null && lang!=null && parent.getL(child.eLabel())!=null) {
			while (!found && (nxt=nc.getNext())!=null) {
				Nug s = nxt.getIA(lsequence);
				Nug l = nxt.getIA(llanguageID);
				if (s!=null && l!=null && nxt.eLabel()==child.eLabel()) {
					if (s.eI() == seq.eI() && lang.eS().equals(l.eS())
							&& nxt.eS().equals(child.eS())) {
						found = true;
					}
				}
				else {
					// Same-label siblings carrying neither sequence nor languageID are removed
					// when the incoming child has non-blank text.
					if (nxt.eLabel()==child.eLabel() && s==null && l==null && child.eS().trim().length()>0) {
						nc.del();
					}
				}
			}
		}else if (seq!=null && lang==null && parent.getL(child.eLabel())!=null) {
			while (!found && (nxt=nc.getNext())!=null) {
				Nug s = nxt.getIA(lsequence);
				if (s!=null && nxt.eLabel()==child.eLabel()) {
					if (s.eI() == seq.eI()
							&& child.eS().trim().equals(nxt.eS().trim())) {
						found = true;
					}
				}
			}
		}else if (lang!=null && parent.getL(child.eLabel())!=null) {
				while (!found && (nxt=nc.getNext())!=null) {
					Nug l = nxt.getIA(llanguageID);
					if (l!=null && nxt.eLabel()==child.eLabel()) {
						if (lang.eS().equals(l.eS())
								&& nxt.eS().equals(child.eS())) {
							found = true;
						}
					}
				}
		}else if (langCode!=null && type!=null && parent.getL(child.eLabel())!=null) {
			while (!found && (nxt=nc.getNext())!=null) {
				Nug l = nxt.getIA(llanguageCode);
				Nug t = nxt.getIA(ltype);
				if (nxt.eLabel()==child.eLabel()) {
					// In languageCode mode, same-label siblings without languageCode are dropped.
					if (l==null) {
						nc.del();
					}else {
						if (l.eS().equals(langCode.eS())
							&& t!=null && t.eS().equals(type.eS())) {
							found = true;
					}
					}
				}
			}			
	}
	
		// Only a match under the active rule suppresses the insert.
		if (!found) {
			parent.insTail(child);
		}
		nc.release();
		return parent;
	}
	public Nug checkEmptyTag(Nug parent, Nug child) {
		
		NugCur nc = NugCur.getInst(parent);
		Nug n = null;
		while ((n = nc.getNext()) !=null) {
			if (n.eLabel()==child.eLabel() && n.eS().trim().length()==0) {
				parent.delThis(n);
			}
		}
		nc.clear();
		nc.release();
		return parent;
	}
	public Nug getParentPath(Nug curParent,Nug wrkElement, Nug lines) {
		Nug type = wrkElement.getIA(ltype);
		Nug val = wrkElement.getIA(lvalue);
		Nug p = null;
		if(val!=null && type.eS().equals("Arithmeticexpression")) {
			String s = val.eS();
			int k = -1;
			String sub = null;
			k=s.indexOf(":");
			boolean found = false;
			while(!found && k != -1) {
				// A reference starts after ':' and ends at the first + - * / or '.'. A reference
				// with nothing after it is never looked up, such as PRICE in ":QTY*:PRICE".
				sub = s.substring(k+1);
				boolean done = false;
			for(int i = 0; (!done) && (i < sub.length()); i++) {
				if(sub.charAt(i) == '+' 
						|| sub.charAt(i) == '-' 
						|| sub.charAt(i) == '*' 
						|| sub.charAt(i) == '/' 
						|| sub.charAt(i) == '.'){
					done = true;
					String tok = sub.substring(0, i);
					Nug ltok = Lug.really(tok);
					if(processingHeader) {
						if(rootC.getColl().getL(ltok)!=null) {
							 p = rootC.getColl();
							 found = true;
						}
					}else if(lines.getL(ltok)!=null) {
						p = lines;
						found = true;
					}
					
					// After a '.', scanning resumes from the dot, so a ':' later in the same
					// dotted reference is still found.
					if (sub.charAt(i) == '.') {
						s = sub.substring(i);
					}else {
						s = sub;
					}
					k=s.indexOf(':');
					
					}
				else if (i == sub.length() - 1) {
					// no operator left in the expression
					k = -1;
				}
				}
			}
			
			if(found)
			return p;
			else
				return curParent;
		} else {
		return curParent;
		}
	}
	public Nug setWorkElementPath(Nug parent, Nug child, Nug wrkEl) {
		Nug value = wrkEl.getIA(lvalue);
		String element = value.eS();
		
			int li = element.lastIndexOf(".");
		 int k = -1;
		 int j = -1;
		 int us = element.indexOf("_");
		 String searchMe = null;
		 String seq = null;
		 String val = null;
		 
		 if(li != -1) {
			 // Example: "var_Line.Item@type=X" gives attribute "type", value "X" and name "Item".
			 searchMe = element.substring(li+1);
		 } else if(us != -1) {
			 searchMe = element.substring(us+1);
		 } else {
			 searchMe = element;
		 }
		 
		 j = searchMe.indexOf('@');
		 k = searchMe.indexOf('=');
		 if(j != -1 && k != -1) {
			 seq = searchMe.substring(j+1, k);
			 val = searchMe.substring(k+1);
			 searchMe = searchMe.substring(0,j);
		 }else if (j != -1){
			seq = searchMe.substring(j+1);
			searchMe = searchMe.substring(0,j);
		 }
		 
		 Nug p = parent;
		 NugCur nc = NugCur.getInst(p);
		 Nug nxt = null;
		 boolean found = false;
		 
		 while((!found)&& ( (nxt = nc.getNext()) != null)) {
			 // With "@attr=value", the first child whose attr equals value supplies its text and
			 // stops the scan. With "@attr" alone, an attribute whose text equals its own name
			 // supplies that text and the scan continues, so the last one wins. Without '@', child
			 // is returned unchanged.
			 if(seq!=null) {
					 Nug at = nxt.getIA(Lug.really(seq));
					 if(at!=null && val!=null && at.eS().equals(val)) {
						child.aS(nxt.eS());
						found = true;
					 }
					 else if (at!=null && at.eS().equals(seq) && val==null) {
						 child.aS(at.eS());
					 }
			 }
		 }
		 
		 Log.addLog(322, child, "BodMaker:WorkElementPath", value);
		 nc.release();
	return child;
	}
	public Nug readFromInboundMsg(Nug inbM, Nug child, Nug wrkEl) {
		Nug value = wrkEl.getIA(lvalue);
		String element = value.eS();
		
			int li = element.lastIndexOf(".");
		 int k = -1;
		 int j = -1;
		 int us = element.indexOf("var_");
		 
		 if(us != -1) {
			 // Everything up to and including "var_" is dropped, so "var_Order.Line.Qty" is walked
			 // as Order, Line, Qty.
			 element = element.substring(us+4);
		 }
		 StringTokenizer st = new StringTokenizer(element,".");
		 NugCur nc = NugCur.getInst(inbM);
		 Nug nxt = null;
		 String tok =element;
		 if (st.hasMoreTokens()) {
			 tok = st.nextToken();
		 }
		 while( ( (nxt = nc.getNext()) != null)) {
			if(nxt.eSLabel().equals(tok))	 {
				// descend into the matching node for the next path token
				if (st.hasMoreTokens()) {
					 tok = st.nextToken();
					 // A matching non-final token moves the cursor into that node and rewinds it,
					 // so the next token is looked up among its children only.
					 nc.setColl(nxt);
					 nc.clear();
				}
				else if(child.eSLabel().equals(tok)) {
					child.aS(nxt.eS());
				}
			} 
		}
		 Log.addLog(311, child, "BodMakder,ReadFromInbound");
		 nc.release();
		 return child;
}
	public void setWorkElementFromLxReturnMsg(Nug parent, Nug lxOut, Nug lxO, Nug child) {
		NugCur nc = new NugCur(lxOut);
		Nug nxt = null;
		while ((nxt = nc.getNext()) != null) {
			if (nxt.eLabel()==child.eLabel()) {
				child.aS(nxt.eS());
				if (parent.getL(child.eLabel())==null) {
					parent.insTail(child);
				}
				else if (!nxt.eS().equals(child.eS())){
					// there is already a child with same name - make and add a new parent node 
					Nug np = parent.cloneNoKids();
					np.insTail(child);
					rootC.getColl().insTail(np);
				}
			}
				else if (nxt.getL(child.eLabel())!=null) {
					Nug c = nxt.getL(child.eLabel());
					// Recursion only enters nodes whose same-labelled child has non-blank text.
					if (c.eS().trim().length()>0) {
						setWorkElementFromLxReturnMsg( parent, nxt, lxO,  child);
					}
				}	
		}
	}
	
	public Nug setWorkElementPath(Nug parent, Nug child, Nug wrkEl,Nug results,
			Nug resultSets, Nug inbound, Nug passN, Nug lines){
		
		Nug realPath = null;
		if(parent!=null) {
			child = setWorkElementPath( parent,  child,  wrkEl);
		}else {
			if (passN!=null) {
				realPath = passN.getL(lxpath);
			}
		Nug value = wrkEl.getIA(lvalue);
		 String element = value.eS();
		 
		 int k = element.indexOf("_");
		 int j = element.indexOf("@");
		 int eq = element.indexOf("=");
		 String s = element;
		 String seq = null;
		 String val = null;
		 Nug p = null;
		 if(k!=-1 && j!=1 && eq!=-1) {
			 s = element.substring(k+1, j);
			 seq = element.substring(j+1, eq);
			 val = element.substring(eq+1);
		 } else if(k!=1 && j!=-1){
			 s = element.substring(k+1, j);
			 seq = element.substring(j+1);
		 } else if(k!=-1){
			 s = element.substring(k+1);
		 }
		 String tok = null;
		 String first = s ;
		 if(s.indexOf(".")!=-1) {
			first = s.substring(0, s.indexOf('.'));
		}
		 
		 if(realPath!=null && !realPath.eS().startsWith(first)) {
			 // Example: realPath "Doc.Line.Item" and s "Line.Qty" give first "Line", y 4 and s
			 // "Doc.Line.Qty".
			 int y = realPath.eS().indexOf(first); 
			 s =  realPath.eS().substring(0, y) + s;
		 }
		 // The header root is tried before lines. If neither holds the path and realPath is set,
		 // child is returned unchanged.
		 boolean foundP = pathExists(s, rootC.getColl());
		 if(foundP) {
			p = rootC.getColl();
		 } else {
			 foundP = pathExists(s, lines);
			 if(foundP) {
				p = lines;
				}
		 }
		 if(foundP || realPath==null) {
		 String last = s.substring(s.lastIndexOf(".")+1);
		 if(j==-1) {
			 StringTokenizer st = new StringTokenizer(s,".");
			 tok = null;
			 while(st.hasMoreTokens()) {
				 tok = st.nextToken();
				 Nug n = Lug.really(tok);
				 if((p!=null)&& p.getL(n)!=null && !tok.equals(last)) {
					 p = p.getL(n);
				}
			 }
			 st = null;
			 if(p!=null) child.aS(p.eS());
		 } else {
		 last = s.substring(s.lastIndexOf(".")+1);
			StringTokenizer st = new StringTokenizer(s,".");
			tok = null;
			while(st.hasMoreTokens()) {
				 tok = st.nextToken();
				 Nug n = Lug.really(tok);
				 if((p!=null)&& p.getL(n)!=null && !tok.equals(last)) {
					 p = p.getL(n);
				 }
			}
			st = null;
			NugCur nc = null;
			if(parent!=null && realPath ==null) {
				p = parent;
			}
			nc = NugCur.getInst(p);
			Nug nxt = null;
			boolean found = false;
			while((!found)&& ( (nxt = nc.getNext()) != null)) {
				if(seq!=null) {
						 Nug at = nxt.getIA(Lug.really(seq));
						 if(at!=null && val!=null && at.eS().equals(val)) {
							child.aS(nxt.eS());
							found = true;
						 }
						 else if (at!=null && at.eS().equals(seq) && val==null) {
							 child.aS(at.eS());
						 }
				 }
			 }
			nc.release();
		}
		 }
	}
	return child;
	}

	public void SumMe(Nug parent, Nug value, Nug xpath, Nug child, Nug results,
			Nug resultSets) {
			Nug p = rootC.getColl();
		Nug val = null;
		String table = null;
		String field = child.eSLabel();
		// The amount is taken from results, then resultSets, then parent, and finally child's own
		// text.
		if(results !=null) {
			val = getValueFromResults(results,table,field);
			
		}
		if(val ==null) {
			val = getValueFromResults(resultSets,table,field);
		}
		if(val ==null && parent!=null) {
			val = getValueFromResults(parent,table,field);
		}
		if (val == null) {
			val = child;
		}

		if (val !=null) {
			// An empty amount becomes "0" on the source node itself, because new BigDecimal("")
			// throws NumberFormatException. Other non-numeric text still throws.
			if (val.eS().length()==0) {
				val.aS("0");
			}
			BigDecimal bd = new BigDecimal(val.eS());
			String upd = xpath.eS().trim();
			String valS = value.eS().trim();
			if (valS.startsWith(":")) {
				valS = valS.substring(1);
			}
			StringTokenizer st = new StringTokenizer(valS,".");
			String tok = null;
			// Segments that are not found are skipped, so p stays at the deepest node reached.
			while(st.hasMoreTokens()) {
				 tok = st.nextToken();
				 Nug lv = Lug.really(tok);
				 if(p.getL(lv)!=null) {
				 p = p.getL(Lug.really(tok));
				 }
			}
			// The sum is added only when the walk ended on a node labelled like child. It is
			// written only when the source path equals the xpath target. Example: 5 plus "12.50"
			// stores "17.50".
			if ((p!=null) && ((p.eLabel() == Lug.really(child.eLabel()) ))){
				BigDecimal nbd = bd.add(new BigDecimal(p.eS()));
				if (valS.equals(upd)) {
					p.aS(nbd.toPlainString());
				}  
				
			}
				Log.addLog(322, p, "BodMaker:SUM", val);
			}
	}
	
	public void copyMe(Nug child, Nug parentN, Nug copyFromPath, Nug elPath, Nug elXpath, Nug wrkEl, Nug lines) {
		String path = copyFromPath.eS();
		Nug p = null;
		boolean exists = pathInHeader(copyFromPath.eS(), rootC.getColl());
		if(exists) {
			p = rootC.getColl();
		} else {
			exists = pathInLine(copyFromPath.eS(), lines);
			if(exists){
			p = lines;
			}
		}
		if (exists) {
		int k = -1;
		
		int lastI = -1;
		String copyName = path;
		String pathToName = path;
		k  = copyName.indexOf('@');
		if(k!= -1) {
			lastI = copyFromPath.eS().lastIndexOf(".");
			if(lastI!=-1) {
				copyName = path.substring(lastI+1);
				pathToName = path.substring(0, lastI);
			}
		} else {
			lastI = copyFromPath.eS().lastIndexOf(".");
			if(lastI!=-1) {
				copyName = path.substring(lastI+1);
				pathToName = path.substring(0, lastI);
			}
			
		}
		StringTokenizer st = new StringTokenizer(pathToName,".");
		String tok = null;
		int seqN = 1;
		NugCur sc = new NugCur(new Nug("",lsequence));
		Nug tp = null;
		while(st.hasMoreTokens()) {
			 tok = st.nextToken();
			 Nug ltok = Lug.really(tok);
			 if(p.getL(ltok)!=null) {
				  tp = getSeqOcurrence(p, ltok, seqN);
				  // With no sequenced hits, the final token resolves by the '@' child attribute
				  // when the path has '@'. Otherwise it resolves to the last same-label
				  // occurrence.
				  if(tp==null && !st.hasMoreTokens() && k!=-1 && sc.getHead()==null) {
					  p = getOcurrence(p,ltok,copyName);
				  }
				  else if(tp==null && sc.getHead()==null) {
					  p = getLastOcurrence(p, ltok);
				  } else if (tp!=null){
					  // collect the sequenced occurrence and restart the path walk for the next sequence
					  sc.insTail(tp);
					  seqN++;
					  // Each sequenced hit is collected, and the walk restarts at the first token
					  // with seqN one higher. This gathers occurrences 1, 2, 3... until one is
					  // missing. p is not advanced on this branch.
					  st = new StringTokenizer(pathToName,".");
				  }
			 }
		}
		Log.addLog(315, p, "BodMaker:CopyFrom", parentN);
		// When sequenced occurrences were gathered, their collection replaces p as the copy
		// source.
		if(sc!=null && sc.getHead()!=null) {
			p = sc.getColl();
		}
		copyToPath(p, copyName,parentN, child,elPath,elXpath,wrkEl, lines);
		}
	}
	
	
	
	public Nug getSeqOcurrence(Nug parent, Nug token, int seq) {
		NugCur nc = NugCur.getInst(parent);
		Nug n = null;
		Nug p = null;
		// Nodes with a sequence attribute match on its value. Nodes with languageID match on
		// position, counted over every languageID child whatever its label. With children A, B, A
		// all carrying languageID, seq 3 returns the second A and seq 2 returns null. The last
		// match wins.
		int lseq = 1;
		while( ( (n = nc.getNext()) != null)) {
			Nug in = n.getIA(lsequence);
			Nug lID = n.getIA(llanguageID);
			if(n.eLabel()==token && in!=null && in.eI() ==seq) {
				p = n;
			}
			else if(n.eLabel()==token && lID!=null && lseq ==seq) {
				p = n;
				lseq++;
			}
			else if (lID != null) {
				lseq++;
			}
		}
		nc.release();
		return p;
	}
	/**
	 * Returns the last child with the token label, or null if none has it.
	 */
	public Nug getLastOcurrence(Nug parent, Nug token) {
		NugCur nc = NugCur.getInst(parent);
		Nug n = null;
		Nug p = null;
		while( ( (n = nc.getNext()) != null)) {
			if(n.eLabel()==token) {
				p = n;
			}
		}
		nc.release();
		return p;
	}
	/**
	 * For copyN "Child@attr", the first token node whose Child carries attr wins. Until then, the
	 * last token node with no Child at all is kept. Without '@', the last token node is returned.
	 */
	protected Nug getOcurrence(Nug parent, Nug token, String copyN) {
		NugCur nc = NugCur.getInst(parent);
		Nug n = null;
		Nug p = null;
		Nug x = null;
		String chld = null;
		 int k = copyN.indexOf("@");
		 boolean found = false;
		if(k != -1) {
			chld = copyN.substring(0,k);
		}
		while(!found && ((n = nc.getNext()) != null)) {
			if(n.eLabel()==token) {
				if(chld!=null) {
					x = n.getL(Lug.really(chld));
					if(x==null) {
						p = n;
					} else {
						if(x.getIA(Lug.really(copyN.substring(k+1)))!=null){
							p = n;
							found = true;
						}
					}
				}	else {
					p = n;
				}
			}	
		}
	return p;
	}

}
