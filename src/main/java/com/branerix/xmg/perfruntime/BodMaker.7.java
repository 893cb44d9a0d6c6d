package com.branerix.xmg.perfruntime;

import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.BpcsDoc;
import java.math.BigDecimal;
import java.util.StringTokenizer;

/**
 *  this is for making the out bound message.  we run through the outbound document definition and then
 *  make our round robin message that will come back.  we will also keep and results and resultSets.
 *  the result sets may be automatically created or they may have Ids.
 *
 */


public class BodMaker extends BpcsDoc {

	public static final Nug ltype = Lug.Really("type");
	public static final Nug lexpressionRule = Lug.Really("expressionRule");
	public static final Nug lrepeatingElement = Lug.Really("repeatingElement");
	public static final Nug lfield = Lug.Really("field");
	public static final Nug lxpath = Lug.Really("xpath");
	public static final Nug lCondition = Lug.Really("Condition");
	public static final Nug lvalue = Lug.Really("value");
	public static final Nug lConcatenation = Lug.Really("Concatenation");
	public static final Nug llength = Lug.Really("length");
	public static final Nug lmethod = Lug.Really("method");
	public static final Nug lConditionedMappings = Lug.Really("ConditionedMappings");
	public static final Nug lwidget = Lug.Really("widget");
	public static final Nug lformat = Lug.Really("format");
	public static final Nug lprecision = Lug.Really("precision");
	public static final Nug lnorow = Lug.Really("norow");
	public static final Nug lpassSingle = Lug.Really("passSingle");
	public static final Nug lCriteria = Lug.Really("Criteria");
	public static final Nug lEqual = Lug.Really("Equal");
	public static final Nug lBpcsDoc = Lug.Really("BpcsDoc");
	public static final Nug lpass = Lug.Really("pass");
	public static final Nug laddElement = Lug.Really("addElement");
	

	public Nug lclasstype = Lug.Really("classtype");

	
	
	private NugCur rootC = null;

	 
	private Expression expC = new Expression();
	 
	
	private BodWorkElement bwe = new BodWorkElement();
	
	
	private Nug inMsgDet = null;
	
	

	/**
	 * When true, arithmetic uses the root collection and inbound paths skip the lines fallback.
	 */
	boolean processingHeader = false;


	// this is where we distinguish between bpcs and things
	// like from.path and from.db.
	// we build the BpcsDoc
	
	Nug applicationArea = null;
	Nug inbMsg = null;
	
	Nug lxOutMsg = null;
	
	


	/*
	 * parent is the parent of the new child which will have all its
	 * elements.  the theInbound and the results are what the User/Enterprise
	 * will be getting back.  we send only the BpcsDoc of bpcs and other data from
	 * other resources.  if its other data from other resources, its got a path name
	 * matching. 
	 
	 	need to compare execute from LX making the message out to the DataExchange.
	 	
		datetime - housekeepping for making a date back to usa format when bpcs sends it yyyymmdd
	 
	 
	 */
	public void doMyWorkElement(Nug parent, Nug child,
			Nug nxtI, Nug results, 
			Nug resultSets, Nug inbound,
			Nug datetime, Nug format,
			boolean translateme, Nug xpath, Nug lines) {
		
		
		// getting INB and OUTB messages!!!
		
		Nug type = nxtI.getIA(ltype);
		
		/*
		 *  OUTBOUND
		 *    get the Collection and whip right through
		 *  
		 * 
		 */
		
		Nug   val = nxtI.getIA(lvalue);
		Nug   xp = nxtI.getIA(lxpath);
		Nug   method = nxtI.getIA(lmethod);
		Nug   concat = nxtI.getL(lConcatenation);
		Nug   addEl = nxtI.getIA(laddElement);
		
		if (type != null)
		{
			// OUTBOUND needs a value attribute. Without one, the remaining branches are tried.
			if (type.eS().equals("OUTBOUND") && val != null)
			{	
				/*
				 *  this is an outbound
				 */
				copyMe(child, parent,val,xp,xpath,nxtI,lines);
			} else
			if (type != null && type.eS().equals("INBOUND"))
			{
				if (lxOutMsg != null &&  applicationArea != null)
				{
					// The LX return message is used only when it has content and no inbound detail
					// is set. Otherwise the value is read from the inbound message.
					if (lxOutMsg != null && lxOutMsg.getHead() != null &&  inMsgDet == null)
					{
						Log.addLog(311, lxOutMsg, "BodMakder,FromInbound");
						// we are making a real message!!
						setWorkElementFromLxReturnMsg(parent, lxOutMsg,inbMsg,child);
											
					} else
					{
						child = readFromInboundMsg(inbMsg,child,nxtI);
						Log.addLog(311, inbMsg, "BodMakder,FromInbound", child);
					}
				} else
				{
					child = setWorkElementPath(parent,child,nxtI,results,resultSets,inbound,null,lines);
				}
			}
			else
			if (method != null && method.eS().equals("InsertNonExistingXpathElement") &&
					xp != null && concat != null)
			{
				if (addEl != null && addEl.eBoo() )
				{
					addConcatenatedWorkElement(concat, xp, results, resultSets);
				}
			} else
			if (type.eS().equalsIgnoreCase("database"))
			{
				if (xp != null && method != null && method.eS().equals("InsertNonExistingXpathElement"))
				{
					Nug newchild = bwe.setWorkElement(parent, child, nxtI, results, resultSets, inbound);
					setXpathElementResult(newchild, xp, inbound, resultSets);
				} else
				{
						// we got the child already from the substring
						// now we have the setting which we do
						// while we are managing things like substring out of the paths
						child = bwe.setWorkElement(parent, child, nxtI, results, resultSets, inbound);
						
						// Database values that are blank after trimming are not added to the
						// parent.
						if (child.eS().trim().length() > 0)
							parent.insTail(child);
				}
			} else
			if (type.eS().equalsIgnoreCase("dataelement") && translateme)
			{
					
					// they get returned to bw1 in translate 
					// java coded
					child = bwe.setWorkElement(parent, child, nxtI, results, resultSets, inbound);
					
					if (xp != null && translateme)
					{
						child = translateValue(child,xp);
					
					}
			} else
			if (type.eS().equals("Arithmeticexpression"))
			{
				// this is for arithmetic.
				// manage the root document for parent.
				
				Nug tempPath = getParentPath(parent, nxtI, lines);
				
				// A BpcsDoc parent path is evaluated against its first child. The root collection
				// is used only while the header is processed.
				if (tempPath.eLabel() == lBpcsDoc)
					tempPath = tempPath.getHead();
				else
				if (processingHeader)
					tempPath = rootC.getColl();
				
				Nug ans = expC.processCalculateEpxression(tempPath,nxtI, resultSets,results,inbound);
				
				if (ans != null)
				{
					String a = formatRule(ans.eS(),nxtI);
					child.aS(a);
					Log.addLog(322, child, "Formatted Arith: " +a);
							
					if (parent.getL(child.eLabel()) != null)
						parent.getL(child.eLabel()).aS(ans.eS());
					else
						parent.insTail(child);
					
					if (xp != null)
					{
						Nug l = Lug.Really(xp.eS());
						
						// Results take precedence over the first result set. An existing label is
						// overwritten, otherwise a new entry is appended.
						if (results != null && results.getL(l) != null)
							results.getL(l).aS(child.eS());
						else
						if (results != null)
							results.insTail(new Nug(child.eS(), l));
						else
						if (resultSets.getHead().getL(l) != null)
							resultSets.getHead().getL(l).aS(child.eS());
						else
							resultSets.getHead().insTail(new Nug(child.eS(), l));
						
					}
				}
				Log.addLog(322, parent, "BodMaker",child);
				
				
			} else
			if ( type != null && type.eS().equalsIgnoreCase("constant") )
			{
				// The result label comes from the xpath, else from the child's own label. This
				// branch needs a value attribute.
				Nug l = null;
				
				if (xp != null)
				{
					l = Lug.Really(xp.eS());
				} else
				{
					l = Lug.really(child.eSLabel());
				}
				
				if (results != null && results.getL(l) != null)
					results.getL(l).aS(val.eS());
				else
				if (results != null)
					results.insTail(new Nug(val.eS(), l));
				else
				if (resultSets.getHead().getL(l) != null)
					resultSets.getHead().getL(l).aS(val.eS());
				else
					resultSets.getHead().insTail(new Nug(val.eS(), l));
				
				child.aS(val.eS());
				if (parent.getL(l) == null)
					parent.insTail(child);
				else
					parent.getL(l).aS(val.eS());
				
				
			}
		}
		
		///
		// we are making the lternate doc for the substrings and stuff like that
		///
		else
		{
			// A datetime takes priority over every other element kind when no type is given.
			if (datetime != null)
			{
				child = bwe.setDateElement(parent, child, nxtI, results, resultSets, inbound, format);
			} else
			if (type != null &&  type.eS().equals("INBOUND"))
			{
				// this will be regular modelObject type
				// the lines is used
				child = setWorkElementPath(parent,child,nxtI,results,resultSets,inbound,null,lines);
			} else
			if (xp != null && method != null && method.eS().equals("InsertNonExistingXpathElement"))
			{
				Nug newchild = bwe.setWorkElement(parent, child, nxtI, results, resultSets, inbound);
				setXpathElementResult(newchild, xp, inbound, resultSets);
			} else
			{
			
				child = bwe.setWorkElement(parent, child, nxtI, results, resultSets, inbound);
				
				/*
				 * this is for Enumerations
				 * and meant to use the Enumeration elements
				 * in the correct way for whoever is coding the 
				 * service and the level to use.
				 *    An enumeration is a level but an expression is an fixed value.
				 * 
				 */
			}
			
			
			if (translateme)
			{
					/////
					// java coded
					// datatype coded
					// data transforms coded
					// translank   value in bodcustomtranslate/enum
				child = translateValue(child,xpath);
			}
			
		// Without a method attribute the child is not attached here. A child with the parent's own
		// label overwrites the parent's value, a new label is appended, and an existing label goes
		// through doIAdd.
		if (method != null && ! method.eS().equals("InsertNonExistingXpathElement"))
		{
			if (parent.eLabel() == child.eLabel())
				parent.aS(child.eS());
			else
			if (parent.getL(child.eLabel()) == null)
			{
				parent.insTail(child);
			} else
			{
				parent = doIAdd(parent,child);
			}
		}
			
			
			// The child is mirrored into results under the xpath label, only when both exist.
			if ( xp != null &&  results != null)
			{
                            Nug l =Lug.Really(xp.eS());
				if (results.getL(l) != null)	
					results.getL(l).aS(child.eS());
				else
					results.insTail(new Nug(child.eS(),l));
			}
		}
			
		if (results != null)
		{
			Log.addLog(303, results,"BodMaker:workelement");
		} else
		{
			Log.addLog(303, results,"BodMaker:workelement");
		}
	}
	
	
	/*
	 * When we get an arithmetic, 
	 * we do the whole logic and for the result, I will format it or dormat it.
	 * it may have a percent sign
	 * carbs and protien should be converted to comma deliimited.
	 * 
	 * 
	 */

	
	public String formatRule(String ans, Nug nxtI)
	{
		Nug formatRule = nxtI.getIA(Lug.Really("formatRule"));
		
		
		if (formatRule != null)
		{
			Nug pre = nxtI.getIA(lprecision);
			if (formatRule != null && pre == null)
				pre = new Nug(1, lprecision);
			
			// The input must be a plain decimal number, or BigDecimal throws
			// NumberFormatException. Even when the rule names no known rounding, the result still
			// goes through toPlainString, so "1E+3" comes back as "1000".
			BigDecimal bd = new BigDecimal(ans);
					
			
			if (formatRule != null)
			{
				// Precision sets the scale and defaults to 1. With "2.345", RoundHalfUP at
				// precision 2 gives "2.35", RoundDown gives "2.34", and RoundUp rounds away from
				// zero.
				if (formatRule.eS().equalsIgnoreCase("RoundUp"))
					bd = bd.setScale(pre.eI(), BigDecimal.ROUND_UP);
				else
				if (formatRule.eS().equalsIgnoreCase("RoundDown"))
					bd = bd.setScale(pre.eI(), BigDecimal.ROUND_DOWN);
				else
				if (formatRule.eS().equalsIgnoreCase("RoundHalfUP"))
					bd = bd.setScale(pre.eI(), BigDecimal.ROUND_HALF_UP);
			}
			
			
				return bd.toPlainString();
				

		}
		
		return ans;
		
	}
	
	/*
	 * this sets the xpath element and the results
	 * this will eventually go to the selectors which will use the results
	 * it is the results of something that was looked up or the results
	 * of a formula or arithmetic.
	 */
	public void setXpathElementResult(Nug newchild, Nug xp, Nug inbound, Nug resultSets)
	{
		Nug  lxp = Lug.really(xp.eS());
			// Order of precedence: an existing Criteria/Equal entry in inbound is overwritten.
			// Otherwise an xpath without a dot goes to the first result set. Otherwise the entry
			// is appended to Criteria/Equal, but only if neither place holds it yet. Inbound must
			// contain Criteria and Equal.
			if (xp != null && inbound.getL(lCriteria).getL(lEqual).getL(lxp) != null)
				inbound.getL(lCriteria).getL(lEqual).getL(lxp).aS(newchild.eS());
			else
			if (xp != null && resultSets != null && xp.eS().indexOf(".") == -1)
			{ 
				if (resultSets.getHead().getL(lxp) != null)
					resultSets.getHead().getL(lxp).aS(newchild.eS());
				else
				if (xp != null)
					resultSets.getHead().insTail(new Nug(newchild.eS(),lxp));
			} else
			if (inbound.getL(lCriteria).getL(lEqual).getL(lxp) == null && resultSets.getHead().getL(lxp) == null)
			{
				inbound.getL(lCriteria).getL(lEqual).insTail(new Nug(newchild.eS(),lxp));
			}
	}
	/*
	 * add a set of elements from the line at the xpath in the xpath.
	 * this is to add to an exsisting line of elemnts
	 * 
	 */
	
	public void addConcatenatedWorkElement(Nug concat, Nug xp, Nug results, Nug resultSets)
	{
		NugCur nc = NugCur.getInst(concat);
		
		Nug nxt = null;
		
		Nug xpathL = null;
		String xpath = xp.eS();  String table = null;
		// An xpath of the form "table>element" is split at the first '>'. "Item>Desc" gives table
		// "Item" and label "Desc". Without '>' the whole xpath is the label and no table wrapper
		// is made.
		int k = xpath.indexOf('>');
		if (k == -1)
			xpathL = Lug.really(xpath);
		else
		{
			table = xpath.substring(0, k);
			xpathL = Lug.Really(xpath.substring(k + 1));
		}
		
		StringBuffer buf = new StringBuffer();
		
		
		while ( (nxt = nc.getNext()) != null)	
		{
			Nug fld = nxt.getIA(lfield);
			Nug len = nxt.getIA(llength);
			Nug type = nxt.getIA(ltype);
			
			// CONSTANT is matched case-sensitively here, while database is matched ignoring case.
			if (type != null && type.eS().equals("CONSTANT") && fld != null)
			{
				buf.append(fld.eS());
				continue;
			}
			
			if (type != null && type.eS().equalsIgnoreCase("database") && fld != null)
			{
				int t = fld.eS().indexOf('_');
				int j = fld.eS().indexOf('.');
				
				String tbl = null, sfld = null;
				
				// The field name is split into table and field. "x_ITM.DSC" gives table ITM and
				// field DSC, "ITM.DSC" gives ITM and DSC, and "x_DSC" gives field DSC only. The
				// lookup below uses the table taken from the xpath.
				if (j != -1 && t != -1 && t < j)
				{
					tbl = fld.eS().substring(t + 1, j);
					sfld = fld.eS().substring(j + 1);
				} else
				if (j != -1)
				{
					tbl = fld.eS().substring(0, j);
					sfld = fld.eS().substring(j + 1);
				} else
				if (t != -1)
					sfld = fld.eS().substring(t + 1);
				
				
				
				Nug val = getValueFromSomewhere(table,sfld,results, resultSets,null);
				Log.addLog(311, val,"ModMadker:concatenation");
			
				if (val != null && val.eS().trim().length() > 0)
				{
					String value = val.eS();
					
					// The first len characters are taken, so the value must be at least that long,
					// or charAt throws StringIndexOutOfBoundsException. Blank values are skipped.
					if (len != null)
					{
						int nump = len.eI();
						for (int i = 0; i < nump; i++)
							buf.append(value.charAt(i));
					} else
						buf.append(value);
				}
			}
		}
		Nug p = null;
				
		// With a table, the concatenated text becomes a child of a node labelled by the table.
		// Results is preferred over resultSets.
		if (table != null)
		{
			p = new Nug("", Lug.really(table));
			p.insTail(new Nug(buf.toString(),xpathL));
		} else
			p = new Nug(buf.toString(), xpathL);
		
		if (results != null)
			updateResults(results,p);
		else
			updateResults(resultSets,p);
		
		buf.delete(0, buf.length()); buf = null;
	}
	
	
	
	public int countMyCondtions(Nug element)
	{
		int count = 0;
	
		NugCur nc = NugCur.getInst(element);
		Nug nxt = null;
		
		// Only Condition children count, and only when they have a type other than
		// ArithmeticExpression, compared ignoring case. Conditions without a type are skipped.
		while ((nxt = nc.getNext()) != null)
		{
			Nug type = nxt.getIA(ltype);
			
			if (nxt.eLabel() == lCondition && type != null && ! (type.eS().equalsIgnoreCase("ArithmeticExpression")))
				count++;
		}
		nc.release();
		
		
		return count;
	}
	
	
	/*
	 * checks if the child value is empty and the there is an default value
	 * and sets the default.  otherwise says the same.
	 * 
	 */
	
	public Nug checkDefault(Nug value, Nug child)
	{
		// Whitespace-only counts as empty for both the default and the child, so a blank default
		// never overwrites.
		if (value != null && value.eS().trim().length() > 0 && child.eS().trim().length() == 0)
			child.aS(value.eS());
		return child;
	}



	public Nug noChildElements(Nug child, Nug field, Nug results,
			Nug resultSets, Nug inbound, Nug value, boolean translateme, Nug xpath, Nug element)
	{
		Nug widget = element.getIA(lwidget);
		
		
		
		Nug format = element.getIA(lformat);
		Nug clstype = element.getIA(lclasstype);
		
		
		// A DateTime widget is checked before the class type. A field takes priority over a
		// literal value.
		if (widget != null && widget.eS().equalsIgnoreCase("DateTime") && field != null)
		{	
			child = bwe.addSimpleChild(child, field, results, resultSets, inbound);
			child = formatMe(child,format);

		} else
		if (field != null)
		{	
			child = bwe.addSimpleChild(child, field, results, resultSets, inbound);
			
			if (clstype != null && clstype.eS().equalsIgnoreCase("DateTime"))
			           child = formatMe(child,format);
        } else
        if (value != null)
        {
        child.aS(value.eS());
        
        if (clstype != null && clstype.eS().equalsIgnoreCase("DateTime"))
               child = formatMe(child,format);	
        }
        if (translateme)
        child = translateValue(child,xpath);
        
        
        return child;
	}
	
	
	
	/*
		this is for making the format
		child value must exist or nothing done
		default format if not specified is YYYYMMDD
		
		HSD - hours seconds date 
		format is space seperated
	    right now a - is put between the values 
	    and - is not deleted on the standard type date
		date - 20091202
		time - 0233 
		datetime - 12-02-20000223
		datandtime - 12-02-20090223.0002

	    we only support actuals so far and not things like DatePeriod
	 * 
	 */

	
	public Nug formatMe(Nug dateChild, Nug format)
	{	
		// Each run of format letters copies the same positions of the field. With the default
		// YYYYMMDD, "20091202" becomes "2009-12-02": four Y characters, a separator, two M, a
		// separator, then two D. An empty field gives an empty value.
		String fielddate = dateChild.eS();
		String dateFormat = "YYYYMMDD";
		String sep = "-";
		
		if (format != null)
		{
			dateFormat = format.eS();
		}
		
		
		if ( fielddate != null )
			{
			
			int len = fielddate.length();
			int dfl =  dateFormat.length();
			
			// Only formats starting with H get padding, and only one zero is added. "233" against
			// "HHMM" is read as "0233".
			if (len < dateFormat.length() && dateFormat.charAt(0) == 'H')
			{
				fielddate = "0" + fielddate;
				len = fielddate.length();
			}
			
				int i = 0;
			    StringBuffer buffer = new StringBuffer();
				while (i < len && ((dateFormat.charAt(i) == 'Y') || (dateFormat.charAt(i) == 'H')) &&
						 i < dfl)
					buffer.append(fielddate.charAt(i++));
				
				if (i > 0 && (sep != null) )
					buffer.append(sep);
				

				// here we get to month
				while (i < len && dateFormat.charAt(i) == 'M'  &&
						 i < dfl) 
					buffer.append(fielddate.charAt(i++));
				
				if (i > 0 && (sep != null) )
					buffer.append(sep);
				
				
				// here we get to the date and the seconds
				while (i < len && i < dfl &&  (dateFormat.charAt(i) == 'D' || dateFormat.charAt(i) == 'S'))
				{
					buffer.append(fielddate.charAt(i++));
				}

				
				dateChild.aS(buffer.toString());
				buffer.delete(0, buffer.length());
				buffer = null;
			}
		
		return dateChild;
	}
	
	
	/*
	 * this is the enumeration
	 * 
	 */
	

		
	
	public Nug doEnumeration(Nug field,
			Nug nxtI, Nug child, Nug results,
			Nug resultSets, Nug inbound, boolean translateme, Nug xpath)
	{
		child = bwe.makeEnumeration(field, nxtI, child, results, resultSets, inbound);
		
		if (translateme)
		 {
		  // java coded
		  // data transforms coded
		  
		  child = translateValue(child,xpath);
		 }
		
		
		
		return child;
	}
	
	
	
	/*
	 * takes the substring value for the work element
	 */
	
	public Nug doWorkELementString(Nug parent, Nug child, Nug nxtI,
			Nug results, Nug resultSets, Nug inbound, boolean translate,Nug xpath)
	{
	
		child = bwe.getSubstringValue(child, nxtI, results, resultSets, inbound);

		
		if (translate)
			   child = translateValue(child,xpath);

	
		return child;
	}
	
	
	

	
	/*
	 * this is to add the attribut to the element.
	 * for example description value="being on the internet"
	 * well, we do 
	 * element.   - this is the element.
	 * 
	 * 
	 */
	
	public Nug addAttribute(Nug nxtI, Nug child, Nug results, Nug resultSets, Nug inbound, String noun,
			Nug field, Nug value, Nug translation, Nug xpath, Nug lines)
	{
		child =  addAttributes(nxtI,child,results,resultSets,inbound,noun,lines);
		if (field != null)
		    child = bwe.addSimpleChild(child, field, results, resultSets, inbound);
		else
		if (value != null)
	          	    child.aS(value.eS());
		
		
		// Translation must be non-null. Only "DataElement" triggers translation, and the match is
		// case-sensitive.
		if (translation.eS().equals("DataElement"))
				child = translateValue(child,xpath);
		
		return child;
	}
	
	
	
	
	public Nug doConcatenation(Nug nxtI, Nug child, Nug results, Nug resultSets,
			Nug inbound, Nug translation,Nug xpath,Nug lines)
	{
		// The LX return message is preferred over the root collection and lines.
		if (lxOutMsg != null)
			child = bwe.makeConcatenated(nxtI, child, results, resultSets, inbound, lxOutMsg);
		else
			child = bwe.makeConcatenated(nxtI, child, results, resultSets, inbound, rootC.getColl(), lines);
		
		if (translation.eS().equals("DataElement"))	
			 child = translateValue(child,xpath);
		Log.addLog(311, child,"BodMakder,doConcatenation");
		
		return child;
	}
	
	
	
	
	/*
	 * This is meant with the datafrom resources have priority to the criteria and we
	 * are getting the params out before we do the application area processing
	 * You should start with constants and then go on to values that define where other
	 * keys should come from.
	 * we without preduplicating should only hit record at anyone time.  otherwise  the
	 * keys are not set correctly.
	 */
	
	
	public void doTheCondition(Nug child, Nug type,
			Nug passN, Nug parent, Nug element,
			Nug results, Nug resultSets, Nug inbound, Nug nxtI, int currentCnt, int condiCnt, Nug lines)
	{
		
	
		Nug expRule = element.getIA(lexpressionRule);
		  
			  Nug value = element.getIA(lvalue);
			  Nug xpath = element.getIA(lxpath);
			  Nug widget = element.getIA(lwidget);
			  Nug repeating = element.getIA(lrepeatingElement);
		  
		  
			  boolean always = (expRule != null && expRule.eS().equals("AlwaysAddElement"));
			  
			 
			  /// condition means that if anything is returned then we go onto the next one
			  /// because of repeating values of real condition
			  
			  if (type != null)
			  {
				  if (child != null && child.eS().trim().length() == 0 && value != null)
					  child.aS(value.eS());
			  
			  		
				  if (type != null )
				  {
					  
					  // do my condition
									
					  condiCnt = countMyCondtions(element);
					
					  // A widget left over from an earlier element is removed, so passN only
					  // carries this element's widget.
					  if (passN.getL(lwidget) != null && widget == null)
						 passN.delL(lwidget);
					
					  if (widget != null)
						  passN.insTail(widget);
					  
					  // vital 
					 
					  child = doMySingleCondition(parent,element,element, nxtI,child,results, resultSets,inbound,passN,  lines);
				  
				  
				  // if there is widget attached..then add it to passN.
				  /// start with number of conditions that can appear
				  if (passN.getL(lpassSingle) != null && passN.getL(lpassSingle).eBoo())
				  {
				  
				  
					  /*
					   * this is tagged by getting the repeating element
					   * or the always add
					   * 
					   * 
					   *              4000
					   *              
					   *  objectConditions
					   *    0001
					   *       criteria
					   *         compositecriteria
					   *           field
					   *             item
					   *           operator
					   *             EQ
					   *       criteria
					   *         compositecriteria
					   *           field
					   *             subType
					   *           operator
					   *             EQ
					   *           b
					   *       expressionRule
					   *         AlwaysAddElement
					   *       compositoperator   
					   *        AND
					   *       xpath   
					   *        ItemMaster.
					   *       repeatingElement
					   *        true
					   *      objectMapping  
					   *        item
					   *         item
					   *      objectMapping  
					   *        itemCategory
					   *         subType
					   *  0002
					   *    criteria
					   *      compositecriteria
					   *        field
					   *          item
					   *        operator
					   *          EQ
					   *    xpath   
					   *      ItemMaster.
					   *    repeatingElement
					   *      true
					   *    xpath   
					   *      ItemMaster.
					   *    ConditionedMappings   
					   *      Criteria   
					   *        Equal   
					   *          item>Item=@item@.detail
					   *      norow
					   *        value   
					   *          any
					   *  0003
					   *    criteria
					   *      compositecriteria
					   *        field
					   *          item
					   *        operator
					   *          EQ
					   *    xpath   
					   *      ItemMaster.
					   *    repeatingElement
					   *      true
					   *    xpath   
					   *      ItemMaster.
					   *    ConditionedMappings   
					   *      Criteria   
					   *        Equal   
					   *          item>Item=@item@.detail
					   *      field
					   *        item
					   *  0004
					   *    Condition   
					   *      criteria
					   *        compositecriteria
					   *          field
					   *            item>LX=@item@.uom
					   *          operator
					   *            EQ
					   *            .
					   *      value
					   *        value
					   *    xpath   
					   *      ItemMaster.
					   *    repeatingElement
					   *      true
					   *    xpath   
					   *      ItemMaster.
					   *    references   
					   *      index
					   *        0
					   *      NumberOfViews
					   *        value
					   *       
					   *       objectMapping  
					   *        unitOfMeasureCode
					   * 
					   * 
					   */
					  if (
							  (repeating != null || parent.getL(child.eLabel()) == null) &&
							  (always || passN.eBoo()) &&  passN.getL(lpass) == null)
					  {
						  
						  
						  // A child whose first child has the same label is left unattached.
						  if (child.getHead() != null &&
								  (child.eLabel() == child.getHead().eLabel()))
						  {
							  	
						  } else
							 if ( passN.getL(lnorow) != null && passN.getL(lConditionedMappings) != null &&
								  child.eS().trim().length() > 0)
								  parent.insTail(child);
						  /*
						   * thi is for re-writing the condition if there is a pass single there
						   *  this is not a non-replica
						   * when we didn't get it on the first time so we onlt update it for the 
						   * next one. 
						   *  can also be a repeating element
						   *  
						   */
						  else
						  if (passN.getL(lpassSingle) != null  && passN.getL(lConditionedMappings) == null &&
								  repeating == null && !always && child.eS().trim().length() > 0)
							  parent.replL(child);
						  else
						  if (!(passN.getHead() != null && passN.getL(lwidget) == null) && passN.eBoo() &&
								  child.eS().trim().length() > 0 && ! always)
						          parent.insTail(child);
						  else
						  if (passN.getHead() == null && always )
							    parent.insTail(child);
					  } else
					  {
						  // With no match and no always flag, a literal value is still added.
						  // Otherwise the parent is removed.
						  if (!always && (passN.getL(lpassSingle) == null || !passN.getL(lpassSingle).eBoo() ||
								  passN.getL(lConditionedMappings) != null))
						  {
							  if (value != null)
							  {
								  child.aS(value.eS());
								  parent.insTail(child);
							  } else
							  if (passN.getL(lpassSingle) == null || !passN.getL(lpassSingle).eBoo() && !always)
							  {
								  // The xpath is cloned so that removeParent works on a copy and
								  // the element's own xpath attribute is left as it is.
								  Nug cpy = (Nug) xpath.clone();
								  removeParent(cpy, parent,lines);
							  }
						  } else
						  /*
						   * this actually replaces the condition when the condition is met.
						   * 
						   */
						  if (child.eS().trim().length() > 0 && doIReplace(parent, child))
							  parent.replL(child);
					  }
					  
					  
				  } else
					  if ( (!  passN.eBoo()) && (! always) && condiCnt == currentCnt 
					   		 && passN.getL(lConditionedMappings) == null)
					   {			  				  // what we do here is check if the repeating element was there
						  
						  Nug cpy = (Nug) xpath.clone();
						  removeParent(cpy, parent,lines);   // this should get rid if everything there in the end.
					   } 
					  
				  } // condition is met and we add it to the tree
			  }
		
		
		
	}
	
	
	/*
	 * this is a method where we also check if any of the values of the
	 * new child are identical to those that are in the parent.
	 * if they are all the same, then we don't replace them.
	 */
	
	
	
	public boolean doIReplace(Nug parent, Nug child)
	{
		// Only siblings with the same label as the child are compared. Scanning stops at the first
		// sibling where the compared attribute and the text both match, and then no replace is
		// done.
		Nug attL = child.getInstaTellMe();
		NugCur nc = NugCur.getInst(attL);
		Nug n = null;
		boolean replace = true; 
		
		NugCur pc = NugCur.getInst(parent);
		Nug np = null;
		
		while (replace == true && (np = pc.getNext()) != null)
		{
				
				if (np.eLabel() == child.eLabel())
				{
					
					while ((n = nc.getNext()) != null)
					{
						  Nug a = np.getIA(n.eLabel());
							 
						  if ( (a != null && a.eS().equals(n.eS())) 
									 && np.eS().equals(child.eS()))
						    {
						    	replace = false;
						    } else
						    	replace = true;
					  }	
					nc.clear(); 
				}
				
				
		}
			
		nc.release();
		pc.release();
			  
		 return replace;
		
	}

                
                /*
                 *  this is really simple since usually the path is set up and we use fromPath methods
                 *  and copy the element from the inbound prog path
                 *  but it can be a single element in the xpath which means it is data already calculated
                 *  and stored in the dci.
                 */
		
		protected Nug fromInboundPath(Nug inst, Nug child, Nug lines) 
		{
			// The root collection is searched first. The lines are the fallback, but not while the
			// header is being processed.
			String val = fromPath(inst,  rootC.getColl());
			
			if (val == null && ! processingHeader)
				val = fromPath(inst, lines);
			
			if (val != null)
				child.aS(val);
				
			return child;
		}
		
		/*
		 *    return the value or null    this is from the inbound progression.
		 *  this could be from looking at tables also since ot is a simple path wakl and no change
		 *  of values or anything else.
		 */
		
		
		protected String fromPath(Nug inst,Nug parent)
		{
			String s = null;
		
			Nug xpath = inst.getIA(lxpath);
			
			Nug pp = parent;
			
			// Each dotted segment descends one level. A missing segment marks the path as not
			// found, and later segments keep walking from the last node that was found. Any miss
			// returns null.
			StringTokenizer st = new StringTokenizer(xpath.eS(), ".");
			String tok = null;
			boolean found = true;
			
			while (st.hasMoreTokens())
			{
					 tok = st.nextToken();
					
					Nug ltok = Lug.really(tok);
					
					if (pp.getL(ltok) != null)
						pp =  pp.getL(ltok);
					else
						found = false;
			}
			
			if (found)
				s = pp.eS();
		
			return s;
		}
		
		
		/*
		 *  this is for the path buzzing
		 *  when we have an attribute, we will add it to the value
		 *  and probably not have it where we expect it to be
		 * 
		 * agencySysID="  3456"
		 * xpath="Header.Engine.@agencySysID"
		 *  the engine is an element which isais. 
		 *  
		 */
		
		
		public Nug getAttributeValue(Nug parent, String inbPath)
		{
		   // "Header.Engine.@agencySysID" gives attribute agencySysID and the path
		   // "Header.Engine.". The inner loop keeps descending through nested nodes that share a
		   // label, so the deepest match wins.
		   int k = inbPath.indexOf("@");
		   String att = null;
		   if (k != -1)
		   {
			   att = inbPath.substring(k + 1);
		   	  inbPath = inbPath.substring(0,k);
		   }
		   
		   
		  String tok = null;
		  Nug p = parent;
		  Nug lAtt = Lug.really(att);
		     Nug attV = null;
		     
		   StringTokenizer st = new StringTokenizer(inbPath,".");
		   while (st.hasMoreTokens())
		   {
		   		tok =  st.nextToken();
		   		Nug ltok = Lug.Really(tok);
		   		while ((p = p.getL(ltok)) != null)
		   		{
		   			if (p.getIA(lAtt) != null)
		   				attV = p.getIA(lAtt);
		   			else
		   			if (p.getL(ltok) == null)
		   				break;
		   		}
		   }
		   
		   return attV;
		}
}
