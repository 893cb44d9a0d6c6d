/*
 * Turns an inbound text batch of messages into documents for another message node and reports the
 * results back through retEnv. routeMsg lets the parent do its mapping first; create() and, for
 * Translate, translate() parse the MsgData text with FormatTranslator into the cursor ncbid.
 * hdlCrtConversions reshapes each message's Data into a document, relabels its fields from map
 * files, routes it through locMsgX and logs the inbound and reply fields. hdlConversions handles
 * AP invoices and logons, and convRetToSMG folds the last reply into an object/error tree. locMsgX
 * is fetched at the start of each pass and released at its end, and several NugCur fields are
 * cursors shared between methods.
 */
package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.FormatTranslator;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.io.StringReader;

/**
 * Reads the inherited msg, msgLab, msgX and fm and writes to retEnv. The cursors and kaput are
 * instance fields reused on every call rather than allocated per message.
 */
public class SMG extends BpcsDoc
{

/**
 * Target node for built documents; it is non-null only during a pass of hdlCrtConversions or
 * hdlConversions, which fetch it and release it afterwards.
 */
MsgXCtrl locMsgX;
/**
 * Number of entries with both Message and Object in the current pass, counted even when the entry
 * is then skipped; putMember prints it as the N in 'N.0'.
 */
int iterationCnt;
Nug input;
Nug output;
Nug member;
StringBuffer sb = new StringBuffer();

	/**
	 * Parses the inbound MsgData text and formats the logged copies of the sent and reply fields.
	 */
	FormatTranslator ft = new FormatTranslator();
	/**
	 * Cursor over the parsed message list; create() or translate() sets it, and one handling pass
	 * drains it.
	 */
	NugCur ncbid = new NugCur();
	/**
	 * Cursor over the current message's Data; convRetToSMG2 reuses it once the walk over the data
	 * has finished.
	 */
	NugCur ncd = new NugCur();
	/**
	 * For each message this first holds the fields copied into the document, for the inbound log;
	 * after clearing, it holds the reply errors for the reply log.
	 */
	Nug kaput = new Nug();
	/**
	 * Label lists that fillLabels builds on first use and that all instances share; a null result
	 * from fillLabels leaves the cache empty, so the next message tries to load it again.
	 */
	private static Nug inventoryLabels; //cached label lists
	private static Nug rOReceiptLabels;
	private static Nug pOReceiptLabels;
	/**
	 * Customer order field maps, loaded together once by cnvCustomerOrderLabels.
	 */
	private static Nug ech;
	private static Nug ecl;

public SMG()
{
	super();//construct parent class
}


@Override
public Nug routeMsg(Nug m,Nug mLab,Nug rEnv) {
	// The parent mapping runs first. msgLab is compared by reference with lTranslate, so only that
	// exact label object selects translate().
	Nug rnCode = super.routeMsg(m,mLab,rEnv);//get super class to do initial mapping
	if (msgLab == lTranslate)
	{
		// translate() reports through retEnv, and its null return replaces the parent's code.
		rnCode = translate();
	}
	return rnCode;
}

@Override
public Nug create() {
	Nug rnCode = null, md = null;
	// Without MsgData nothing is parsed and no reply lines are written.
	md = msg.getL(lMsgData);
    sb.setLength(0);
	if (null!= md)
	{
		String ss=md.eS();
		StringReader r = new StringReader(ss);
		ft.setStringReader(r);
		// Parse the whole MsgData text into one node whose children are the messages that
		// hdlCrtConversions walks.
		Nug x=ft.readNewiFormatTranslatorNug();
		ncbid.setColl(x);
		// Replies go into retEnv; rnCode is not passed on, and create() returns null.
		rnCode = hdlCrtConversions();
	}
	return null;
}

public Nug translate()
{
	Nug rv=null, md=null;
	StringReader sr;

	md = msg.getL(lMsgData);
	// No MsgData means nothing is written to retEnv.
	if (null == md)
		return null;
	sr = new StringReader(md.eS());
	ft.setStringReader(sr);
    ncbid.setColl(ft.readNewiFormatTranslatorNug());
   	// hdlConversions returns only the last AP invoice reply of the batch.
   	Nug rnCode = hdlConversions();
   	if (null != rnCode)
   	{
   			// convRetToSMG gives null when the reply carries error id -112, and then nothing is
   			// written.
   			if (null != (rv = convRetToSMG(rnCode)))
   			{
   				// The formatted object tree goes back as a single MsgData line prefixed with '[]'.
   				Nug biddle = new Nug("[]"+ft.toEntireString(rv),lMsgData);
   				retEnv.insTail(biddle);
   			}
   	}

	return null;
}

/*
 *  Iterates through the qualified messages held in ncbid.  For each message with a Data value a document
 *  is built and routed through locMsgX; the inbound data and the reply are written to retEnv.
 *  A "Logon" message is handed to logon(), a message whose Data carries DEBUG is skipped.
 */
public Nug hdlCrtConversions()
{
	Nug rnCode = null;
	Nug b, m, o, d, x, doc, hx;//biddle,m-->message, o--> object
	iterationCnt = 0;
	// A node is fetched for every pass because the end of the pass releases and nulls it; it takes
	// the security data of the node that delivered this message.
	if (null == locMsgX)
	{
	    locMsgX = FactMsgX.getFactMsgXInst();
	    locMsgX.init(null, null, null, null, false,null);
	    locMsgX.setSecStuff(msgX.getSecStuff());
	}
	while (null != (b = ncbid.getNext()))
	{

//		{"Message":"create","Object":"WorkOrderReceiptGw","Data":[{x},{"JobId":20054}
		{

			// Entries lacking Message or Object are skipped without being counted.
			if ((null != (m=b.getL(lMessage))) && (null != (o = b.getL(lObject))))
			{
				// The count is taken before the Data, Logon and DEBUG checks, so skipped messages
				// still advance the numbering in the log headers.
				iterationCnt++;
				if (null != (d = o.getL(lData)))
				  {//sif data
					// Message names compare ignoring case; Logon messages are routed by logon() and
					// DEBUG messages skipped, and neither produces log entries.
					if (m.eS().equalsIgnoreCase("Logon"))
					{//sif is logon
						// The reply from logon is dropped.
						logon(o);
						continue;
					}
						if (null != (x = d.getL(lDEBUG)))
						{//sif DEBUG was supplied - ignore this message
						    Lug.buzz("SMG IGNORE DEBUG");
							continue;
						}

			            // Copy each Data child except x into both the document and kaput; a Line
			            // child has all of its x children removed.
			            ncd.setColl(d);
			            kaput.delAll();
						// The value is the message name and the label is the object tag between
						// '|' and 'Gw'. For example, object '12|POReceiptGw|' gives label
						// POReceipt, which picks a branch below.
						doc = new Nug(m.eS(),getStrippedTag(o.eS())); //establish doc for callout, if any
						while (null != (x = ncd.getNext()))
						{
							if (x.eLabel() != lx)
							{
								doc.insTail(x);
								kaput.insTail(x);
								if (x.eLabel() == lLine)
								{//sif label  is line
									while (null != x.getL(lx))//find x value and ...
									{
										x.delL(lx);//...delete
									}
								}
							}
						}
						x = new Nug();
			            // Format the inbound fields into x. The clone hx is kept because x is
			            // replaced and kaput is cleared before the reply arrives.
			            ft.getNwiColl(kaput,x);//log
			            hx = (Nug)x.clone();
						retEnv.insTail(new Nug("Sending message, post to the object, "+o.eS()+"...", lMsgData));


	              //   The following if statements are for Callout data amendment
						      doc.delL(lgwbtrntyp);
						      x = new Nug();
						      kaput.delAll();

									   // Receipt documents get their top-level fields relabelled
									   // to the map's spelling, then the header fields are
									   // regrouped above a single line node.
									   if(doc.eLabel()==lPOReceipt){
									       Nug ll;
									           if((ll=pOReceiptLabels)==null){
									               pOReceiptLabels = ll = fillLabels (lPOReceipt);
									           }
									           cnvLabels(doc, ll);
									           doc =crtPOReceipt(doc);
									       }
									    else if(doc.eLabel()==lROReceipt){
									        Nug ll;
									        if((ll=rOReceiptLabels)== null) {
									            rOReceiptLabels = ll = fillLabels(lROReceipt);
									        }
									        cnvLabels(doc, ll);
									        doc = crtROReceipt(doc);
									    }
									    else if(doc.eLabel()==lCOSpecialLine){

									    	// Customer order special lines are relabelled from the
									    	// ECH and ECL maps, not from fillLabels.
									    	cnvCustomerOrderLabels(doc);
									        doc = crtCOSpecialLine(doc);
									    }
									    else if(doc.eLabel()==lInventory){
									    	// Inventory documents keep their shape. The gwbpbsif
									    	// 'line' children are lifted to top level before
									    	// cnvLabels, so they are relabelled too.
									    	checkForLine(doc);
									        Nug ll;
									        if((ll=inventoryLabels)==null){
									            inventoryLabels = ll = fillLabels(lInventory);
									        }

									        cnvLabels(doc,ll);
									    }
			         //Calling the BPCS node
							  if ((null != (rnCode = locMsgX.routeMsg(doc))))
								  {//sif we have a return code
								  // Error details reach kaput only when a reply came back.
								  convRetToSMG2(rnCode,kaput);
								  }
									  // Every reply log ends with this fixed external message id
									  // entry.
									  kaput.insTail(new Nug("No External Message ID Supplied",lExternalMessageId));
						            ft.getNwiColl(kaput, x);//log
						            // convRetToSMG2 adds an Error node on the first reply error
						            // even when it then stops on -112, so that case also writes
						            // this error line.
						            if (null != kaput.getL(lError))
						            {
						    			retEnv.insTail(new Nug("**  OMS Error in sending "+m.eS()+" to "+o.eS()+" object",lMsgData));
						            }

									// Log block 'N.0 Inbound' then 'N.0 Reply', with one MsgData
									// line per top-level field.
									putMember(hx,"Inbound");
									putMember(x,"Reply");
									hx.discard();
				}//sif data

		}//sif message and object
		}


	}//while next qualified message

	// The node is released at the end of every pass, and the next pass obtains a new one.
	if (null != locMsgX)
	{
		locMsgX.release();
        locMsgX = null;
	}
	// This is only the reply to the last routed document, or null if that reply was null.
	return rnCode;
}

public void checkForLine(Nug doc){//copies "line" members of the gwbpbsif nugget into doc
    // Only direct children of gwbpbsif whose label text is 'line', in any case, are appended to
    // the end of doc; a doc without gwbpbsif is left as it is.
    if(doc.getL(lGWBPBSIF)!=null) {
        NugCur nc = new NugCur(doc.getL(lGWBPBSIF));
        Nug n = null;
        while((n = nc.getNext())!=null){
            if(n.eLabel().eS().equalsIgnoreCase("line")){
                doc.insTail(n);
            }
        }
    }
}
Nug getStrippedTag(String s)
{
	// Takes the text after the first '|' (from the start when there is none) up to the first 'Gw'
	// (or the end). 'POReceiptGw' gives 'POReceipt', and '12|ROReceiptGw|' gives 'ROReceipt';
	// substring throws when 'Gw' comes before the first '|'.
	int i = s.indexOf("|")+1;
	int e = s.indexOf("Gw");
	if (e < 0)
		e = s.length();
	String sr = s.substring(i,e);
	return Lug.really(sr);

}

public Nug hdlConversions()
{
	Nug rnCode = null;
	Nug b, m, o;//biddle,m-->message, o--> object
	int indie;
	iterationCnt = 0;
	if (null == locMsgX)
	{
	    locMsgX = FactMsgX.getFactMsgXInst();
	    locMsgX.init(null, null, null, null, false,null);
	    locMsgX.setSecStuff(msgX.getSecStuff());
	}
	while (null != (b = ncbid.getNext()))
	{

//		{"Message":"create","Object":"WorkOrderReceiptGw","Data":[{x},{"JobId":20054}
		{

			if ((null != (m=b.getL(lMessage))) && (null != (o = b.getL(lObject))))
			{
				iterationCnt++;
				// Any object value containing APInvoice goes to the AP invoice handlers. Message
				// names compare ignoring case, and other names are ignored.
				if ((indie = o.eS().indexOf("APInvoice"))  >= 0)
				{
				 // Each AP invoice reply overwrites rnCode, so translate() sees only the last one.
				 if (m.eS().equalsIgnoreCase("create"))
					 rnCode = crtAPInvoice(o);
				 if (m.eS().equalsIgnoreCase("change"))
					 rnCode = keyedAPInvoice(o,"Change");
				 if (m.eS().equalsIgnoreCase("void"))
					 rnCode = keyedAPInvoice(o,"Void");
				}
				else
				{
					// Logons for other objects are routed, but their reply is dropped.
					if (m.eS().equalsIgnoreCase("Logon"))
						logon(o);
				}
		    }//sif message && object

		}

	}//while next qualified message

	if (null != locMsgX)
	{
		locMsgX.release();
        locMsgX = null;
	}
	return rnCode;
}

Nug keyedAPInvoice(Nug o,String action)
{//object value is company_vendor_invoice|...
	String s;
	Nug rnCode = null;
	Nug d, doc, x;

	d = o.getL(lData);

	s = o.eS();
	int u0,u1,u2;
	String company="",vendor="",invoice="";
    // The key is split at the first two underscores and the first '|'. 'C1_V22_INV9|APInvoiceGw|'
    // gives company C1, vendor V22 and invoice INV9; any part not found stays empty.
    if((u0 = s.indexOf("_")) > -1) {
	    company = s.substring(0, u0);
	    u0++;
	    if ((u1 = s.indexOf("_", u0)) > -1) {
	        vendor = s.substring(u0, u1);
            u1++;
            if((u2 = s.indexOf("|")) > -1){
                invoice = s.substring(u1,u2);
            }
	    }
    }

	// With no Data, no document is routed and null is returned, even though the key was parsed.
	if (null == d)
	{
		return rnCode;
	}
	// A local cursor is used, so the field ncd is not moved.
	NugCur ncd = d.getNCColl();

    // The value is the action (Change or Void), and the key fields come before the Data fields.
    doc = new Nug(action, lAPInvoice);
    doc.insTail(new Nug(company, lCompany));
    doc.insTail(new Nug(vendor,lVendor));
    doc.insTail(new Nug(invoice,lInvoice));

	while (null != (x = ncd.getNext()))
	{
		if (x.eLabel() != lx)
		{
			doc.insTail(x);
			if (x.eLabel() == lLine)
			{//sif label  is line
				while (null != x.getL(lx))//find x value and ...
				{
					x.delL(lx);//...delete
				}
			}
		}
	}
	rnCode = locMsgX.routeMsg(doc);
	// A reply without an Object gets one rebuilt from the key, such as 'C1_V22_INV9|APInvoiceGw|',
	// so the reply names the invoice it belongs to.
	if (null != rnCode && null == (d = rnCode.getL(lObject)))
	{
		rnCode.insTail(new Nug(company+"_"+vendor+"_"+invoice+"|APInvoiceGw|", lObject));
	}
	return rnCode;

}

Nug crtAPInvoice(Nug o)
{
	Nug rnCode = null;
	Nug d, doc, x;

	d = o.getL(lData);

	if (null == d)
	{
		return rnCode;
	}
	NugCur ncd = d.getNCColl();

    // Same filtering as keyedAPInvoice, but with no key fields ahead of the Data.
    doc = new Nug("Create", lAPInvoice);
	while (null != (x = ncd.getNext()))
	{
		if (x.eLabel() != lx)
		{
			doc.insTail(x);
			if (x.eLabel() == lLine)
			{//sif label  is line
				while (null != x.getL(lx))//find x value and ...
				{
					x.delL(lx);//...delete
				}
			}
		}
	}
	rnCode = locMsgX.routeMsg(doc);

	return rnCode;

}

Nug logon(Nug o)
{
	Nug rnCode = null;
	Nug d, doc, ins, x;

	d = o.getL(lData);
	if (null == d)
	{
		return rnCode;
	}
	NugCur ncd = d.getNCColl();

    // Logon fields go one level down under an Instance node. Database is renamed BpcsInst, other
    // fields keep their labels, and x children are dropped.
    doc = new Nug("Logon", lConnection);
	ins = new Nug("",lInstance);//insert intermediate node titled instance
	doc.insTail(ins);
	while (null != (x = ncd.getNext()))
	{
		if (x.eLabel() != lx)
		{
			if (x.eLabel() == lDatabase)
				x.aLabel(lBpcsInst);
			ins.insTail(x);

		}
	}
	rnCode = locMsgX.routeMsg(doc);
	return rnCode;
}

/**
 * Rebuilds a reply into a node with at most one Object child, which takes the value of the first
 * reply child that is not MessageDetails. Error children under MessageDetails are gathered into
 * one Error node, with ErrMsg relabelled Text and values joined by '|'. The first non-ErrMsg error
 * value, read as an integer, is the error id, and -112 makes the method return null at once.
 */
Nug convRetToSMG(Nug m)
{
	Lug.buzz("Me ", m, "");
	Nug r = new Nug(""), c,o,d,e,err;
	NugCur ncm = new NugCur(m);
	NugCur ncd, nce;
	o = null;
	err = null;
	StringBuffer es = null;
	int errMsgId =0;
	while (null != (c = ncm.getNext()))
	{
		Lug.buzz("Cee Me", c, "Feel Me");
		if (c.eLabel() == lMessageDetails)
		{
			ncd = new NugCur(c);
			while (null != (d = ncd.getNext()))
			{
				if (d.eLabel() == lError)
				{
					if (null == err)
					{
						err = new Nug("",lError);
						es = new StringBuffer();
					}
					nce = d.getNCColl();
					while (null != (e = nce.getNext()))
					{
						if (e.eLabel() == lErrMsg)
							e.aLabel(lText);
						else
						{
							if (0 == errMsgId)
							{
								errMsgId = e.eI();
								if (-112 == errMsgId)
									return null;
							}
						}
						err.insTail(e);
						es.append(e.eS()+"|");
					}
				}
			}
		}
		else
		{
			if (null == o)
			{
				o = new Nug(c.eS(),lObject);
				r.insTail(o);
			}
		}
	}
	// With an object, errors move under it as Information and are appended to its value; without
	// one, the joined error text becomes the object value. For example, object 'INV9|' with error
	// children 7 and ErrMsg 'Bad' ends as 'INV9|7|Bad|No External Message Id Supplied|'.
	if (null != err)
	{
		if (-112 == errMsgId)
			o = null;
		else
		{
			if (null == o)
			{
				o = new Nug(es.toString(),lObject);
				o.insTail(err);
				r.insTail(o);
			}
			else
			{
				o.insTail(err);
				err.aLabel(lInformation);
				if (null != es)
				{
					Lug.buzz("Touch Me",es.toString());
					o.aS(o.eS()+es.toString());
				}
			}
		}
	}
	if (null != o)
	{
   		o.aS(o.eS()+"No External Message Id Supplied|");
		Lug.buzz("SMG convRetToSMG "+o.eS());
	}
	Lug.buzz("R Me", r, "");
	return r;
}

/**
 * Cursors used only by convRetToSMG2; convRetToSMG has locals with the same names.
 */
NugCur nce = new NugCur();
NugCur ncm = new NugCur();

//copies the error details of the reply m into kaput
public void convRetToSMG2(Nug m,Nug kaput)
{
    	Nug c, d, e, err;
    	int errMsgId = 0;
        // Reuses the field ncd, which hdlCrtConversions has finished with by the time it calls
        // this method.
        ncm.setColl(m);
        err = null;
    	Lug.buzz("convRetToSMG", m, "");
        while (null != (c = ncm.getNext())) {
            if (c.eLabel() == lMessageDetails) {
                ncd.setColl(c);

                while (null != (d = ncd.getNext())) {
                    if (d.eLabel() == lError) {
                        // One Error node is made per reply and added to kaput at once, so it stays
                        // in kaput even when a later -112 ends the copy.
                        if (null == err) {
                            err = new Nug("", lError);
                            kaput.insTail(err);
                        }
                        nce.setColl(d);
                        while (null != (e = nce.getNext())) {
                            if (e.eLabel() == lErrMsg)
                                e.aLabel(lText);
                            else {
                                // The first non-ErrMsg value, read as an integer, is the error id;
                                // -112 stops the copying immediately.
                                if (0 == errMsgId) {
                                    errMsgId = e.eI();
                                    if (-112 == errMsgId)
                                        return;
                                }
                            }
                            err.insTail(e);
                        }

                    }
                }
            }
        }

}

private void putMember(Nug ret,String bound)
{
	Nug c;

   	// Writes a header such as '3.0 Inbound Data:' for the third counted message, then one line per
   	// top-level child value of ret; nested children are not shown.
   	retEnv.insTail(new Nug(""+iterationCnt+".0 "+bound+" Data:", lMsgData));
	for (c = ret.getHead(); null != c; c = ret.getNext())
	{
		retEnv.insTail(new Nug(c.eS(), lMsgData));
	}

}

/**
 * Moves the receipt header fields found by these labels from d into a new Create POReceipt
 * document, in this fixed order whatever their order in d. The remaining fields stay in d, which
 * becomes the single ReceiptLine child with an empty value.
 */
public Nug crtPOReceipt(Nug d){
    Nug doc = new Nug("Create", lPOReceipt);
    Nug x;

    if ((x=d.getL(ltxTypeCode))!=null){
        doc.insTail(x);d.delThis(x);
    }
    if ((x=d.getL(lpurchaseOrderCode))!=null){
        doc.insTail(x);d.delThis(x);
    }
    if ((x=d.getL(ladvicenotedate))!=null){
        doc.insTail(x);d.delThis(x);
    }
    if ((x=d.getL(lreasonCode))!=null){
        doc.insTail(x);d.delThis(x);
    }
    if ((x=d.getL(ltransactionDate))!=null){
        doc.insTail(x);d.delThis(x);
    }
    if ((x=d.getL(lallLines))!=null){
        doc.insTail(x);d.delThis(x);
    }

    if ((x=d.getL(litemCode))!=null){
        doc.insTail(x);d.delThis(x);
    }
    if ((x=d.getL(lcomment))!=null){
        doc.insTail(x);d.delThis(x);
    }
    if ((x=d.getL(ladviceNote))!=null){
        doc.insTail(x);d.delThis(x);
    }

    d.aLabel(lReceiptLine);
    d.aS("");
    doc.insTail(d);
    Lug.buzz("New Doc",doc,"");
    return doc;
}

/**
 * Like crtPOReceipt, but builds a Change CustomerOrder document from the capitalised labels and
 * renames OrderCode to CustomerOrderCode; the rest becomes the Line child.
 */
public Nug crtCOSpecialLine(Nug d){
    Nug doc = new Nug("Change",lCustomerOrder);
    Nug x;
    
    if((x=d.getL(lTxTypeCode))!=null){
    	doc.insTail(x);d.delThis(x);
    }
    if ((x=d.getL(lPurchaseOrderCode))!=null){
        doc.insTail(x);d.delThis(x);
    }
    if ((x=d.getL(lOrderCode))!=null){
        x.aLabel(lCustomerOrderCode);
        doc.insTail(x); d.delThis(x);
    }
    if ((x=d.getL(lReasonCode))!=null){
        doc.insTail(x);d.delThis(x);
    }
    if ((x=d.getL(lTransactionDate))!=null){
        doc.insTail(x);d.delThis(x);
    }
    if ((x=d.getL(lAllLines))!=null){
        doc.insTail(x);d.delThis(x);
    }

    if ((x=d.getL(lItemCode))!=null){
        doc.insTail(x);d.delThis(x);
    }
    if ((x=d.getL(lComment))!=null){
        doc.insTail(x);d.delThis(x);
    }
    if ((x=d.getL(lAdviceNote))!=null){
        doc.insTail(x);d.delThis(x);
    }

    d.aLabel(lLine);
    d.aS("");
    doc.insTail(d);
    Lug.buzz("New Doc",doc,"");
    return doc;
}

/**
 * Builds the header of a Create ROReceipt. Both spellings of the resupply order code are moved if
 * present, and the rest becomes the RORLine child.
 */
public Nug crtROReceipt(Nug d){
    Nug doc = new Nug("Create", lROReceipt);
    Nug x;

    if ((x=d.getL(ltransactionType))!=null){
        doc.insTail(x);d.delThis(x);
    }
    if ((x=d.getL(lreasonCode))!=null){
        doc.insTail(x);d.delThis(x);
    }
    if ((x=d.getL(ltransactionDate))!=null){
        doc.insTail(x);d.delThis(x);
    }
    if ((x=d.getL(lresupplyOrderCode))!=null){
        doc.insTail(x);d.delThis(x);
    }

    if ((x=d.getL(lresupplyordercode))!=null){
        doc.insTail(x);d.delThis(x);
    }
    if ((x=d.getL(lcomment))!=null){
        doc.insTail(x);d.delThis(x);
    }
    if ((x=d.getL(ladviceNote))!=null){
        doc.insTail(x);d.delThis(x);
    }

    d.aLabel(lRORLine);
    d.aS("");
    doc.insTail(d);
    Lug.buzz("New Doc",doc,"");
    return doc;
}

/**
 * Shared cursors for the label conversion methods, each re-pointed with setColl. fillLabels and
 * cnvCustomerOrderLabels both use ncPI and ncAgrPI, which works only because neither runs inside
 * the other.
 */
NugCur ncMapping = new NugCur();
NugCur ncProgramName = new NugCur();
NugCur ncPanelName = new NugCur();
NugCur ncDoc = new NugCur();
NugCur ncPI = new NugCur();
NugCur ncMethod = new NugCur();
NugCur ncAction = new NugCur();
NugCur ncAgrPI = new NugCur();
NugCur ncAgrMapping = new NugCur();
NugCur ncLabelList = new NugCur();

/**
 * Relabels each top-level child of doc with the first list entry whose label text matches ignoring
 * case. For example, a child labelled TRANSACTIONDATE takes the list's label object when the list
 * holds transactionDate. Unmatched children and nested fields keep their labels.
 */
private void cnvLabels(Nug doc,Nug labelList){
	Nug pi;
	ncDoc.setColl(doc);

	ncLabelList.setColl(labelList);
	while ((pi=ncDoc.getNext())!=null){
		boolean f = false;
		// Restart the list for each child, so every child is checked against the whole list.
		ncLabelList.clear();
		Nug l;
		while(!f&&(l=ncLabelList.getNext())!=null){
			if(pi.eLabel().eS().equalsIgnoreCase(l.eLabel().eS())){
				pi.aLabel(l.eLabel());
				f = true;
			}
		}
	}
}

/**
 * Builds the field label list for a document type. It holds the fields under Mapping of the map
 * named by piLabel, plus those under Mapping of every map named by an ActionInclude inside an
 * Action of any child of that map. Returns null when the map or its Mapping is missing.
 */
private Nug fillLabels(Nug piLabel){
	Nug labelList = new Nug("",piLabel);
	ncLabelList.setColl(labelList);
	Nug pi = fm.factLoadMap(piLabel);
	ncPI.setColl(pi);
	Nug maps,method, action, actionInclude,agrPI,agrMapping;
		if(pi!=null&&(maps=ncPI.getL(lMapping))!=null){
			ncMapping.setColl(maps);
			findMapLabel(ncLabelList,ncMapping);
			// Restart the map walk after getL, this time treating its children as methods.
			ncPI.clear();
			while ((method=ncPI.getNext())!=null){
				ncMethod.setColl(method);
				while ((action=ncMethod.getNext())!=null){
					if(action.eLabel()==lAction){
						ncAction.setColl(action);
						if((actionInclude=ncAction.getL(lActionInclude))!=null){
							agrPI = fm.factLoadMap(Lug.Really(actionInclude.eS()));
							if(agrPI!=null){
								ncAgrPI.setColl(agrPI);
								if((agrMapping = ncAgrPI.getL(lMapping))!=null){
									ncAgrMapping.setColl(agrMapping);
									findMapLabel(ncLabelList,ncAgrMapping);
								}
							}
						}
					}
				}
			}
			return labelList;
		}
	return null;
}

/**
 * Walks Mapping, then ProgramName, then PanelName, and hands each field under a PanelName to replL
 * on the label list; children with other labels at either level are skipped.
 */
private void findMapLabel(NugCur ncLabelList,NugCur ncCMapping){
    Nug programName,panelName,field;
    ncCMapping.clear();
    while((programName=ncCMapping.getNext())!=null){
        if(programName.eLabel()==lProgramName){
            ncProgramName.setColl(programName);
            while((panelName=ncProgramName.getNext())!=null){
                if(panelName.eLabel()==lPanelName){
                    ncPanelName.setColl(panelName);
                    while ((field = ncPanelName.getNext()) != null) {
                        ncLabelList.replL(field);
                    }
                }
            }
        }
    }
}

/**
 * Same case-insensitive relabelling as cnvLabels, but ECH is tried first and ECL only for children
 * that ECH lacks. The direct children of each map supply the labels.
 */
private void cnvCustomerOrderLabels(Nug doc) {
	// Both maps load together when ech is null, and a null ech triggers another load on the next
	// call.
	if (null == ech) {
		ech = fm.factLoadMap(lECH);
		ecl = fm.factLoadMap(lECL);
	}
	Nug x;

	ncDoc.setColl(doc);
	ncPI.setColl(ech);
	ncAgrPI.setColl(ecl);
	boolean found;
	Nug f;
	while ((x = ncDoc.getNext()) != null){ //FindField in ECH...
		found = false;
		ncPI.clear();
		while(!found&&(f = ncPI.getNext())!=null){
			if(f.eLabel().eS().equalsIgnoreCase(x.eLabel().eS())){
				x.aLabel(f.eLabel());
				found = true;
			}
		}
		if(!found ){ //FindField in ECL...
		ncAgrPI.clear();
			while(!found&&(f = ncAgrPI.getNext())!=null){
				if(f.eLabel().eS().equalsIgnoreCase(x.eLabel().eS())){
					x.aLabel(f.eLabel());
					found = true;
				}
			}
		}
	}
}

/**
 * Label constants that the code compares labels to with ==. Pairs differing only in letter case
 * are separate labels used by different builders: crtPOReceipt and crtROReceipt use the
 * lower-camel forms, and crtCOSpecialLine uses the capitalised ones.
 */
public static final Nug lPanelName = Lug.Really("PanelName");
public static final Nug lProgramName = Lug.Really("ProgramName");
public static final Nug lActionInclude = Lug.Really("ActionInclude");
public static final Nug ltransactionType = Lug.Really("transactionType");
public static final Nug lresupplyOrderCode = Lug.Really("resupplyOrderCode");
public static final Nug lreasonCode = Lug.Really("reasonCode");
public static final Nug lReasonCode = Lug.Really("ReasonCode");

public static final Nug ltransactionDate = Lug.Really("transactionDate");
public static final Nug lTransactionDate = Lug.Really("TransactionDate");

public static final Nug lallLines = Lug.Really("allLines");
public static final Nug lAllLines = Lug.Really("AllLines");

public static final Nug ladviceNote = Lug.Really("adviceNote");
public static final Nug lAdviceNote = Lug.Really("AdviceNote");

public static final Nug lWarehouseCode = Lug.Really("WarehouseCode");
public static final Nug lTxTypeCode = Lug.Really("TxTypeCode");
public static final Nug lComment = Lug.Really("Comment");

public static final Nug linventorystatuscode = Lug.Really("inventorystatuscode");
public static final Nug lInventoryStatusCode = Lug.Really("InventoryStatusCode");
public static final Nug linventoryitemcode = Lug.Really("inventoryitemcode");
public static final Nug lInventoryItemCode = Lug.Really("InventoryItemCode");
public static final Nug lLocationCode = Lug.Really("LocationCode");
public static final Nug ltxqty = Lug.Really("txqty");
public static final Nug ltxQty = Lug.Really("TxQty");
public static final Nug ltxdate = Lug.Really("txdate");
public static final Nug ltxDate = Lug.Really("TxDate");
public static final Nug linventoryunitcode = Lug.Really("inventoryunitcode");
public static final Nug lInventoryUnitCode = Lug.Really("InventoryUnitCode");

public static final Nug lOrderRef = Lug.Really("OrderRef");
public static final Nug lorderref = Lug.Really("orderref");

public static final Nug lgwbpbsif = Lug.Really("gwbpbsif");
public static final Nug lGwbpbsif = Lug.Really("Gwbpbsif");

public static final Nug lCustomerOrder = Lug.Really("CustomerOrder");
public static final Nug lpurchaseOrderCode = Lug.Really("purchaseOrderCode");
public static final Nug lPurchaseOrderCode = Lug.Really("PurchaseOrderCode");


public static final Nug lCustomerOrderCode = Lug.Really("CustomerOrderCode");


public static final Nug ltxTypeCode = Lug.Really("txTypeCode");

public static final Nug lunitofmeasure = Lug.Really("unitofmeasure");
public static final Nug lunitOfMeasure = Lug.Really("unitOfMeasure");
public static final Nug lquantitytoreject = Lug.Really("quantitytoreject");

public static final Nug llotcode = Lug.Really("lotcode");
public static final Nug llotCode = Lug.Really("lotCode");
public static final Nug lquantityToReject = Lug.Really("quantityToReject");

public static final Nug lorderCode = Lug.Really("CustomerOrderCode");

public static final Nug lspecialchargeamount = Lug.Really("specialchargeamount");
public static final Nug lspecialChargeAmount = Lug.Really("SpecialChargeAmount");

public static final Nug lspecialchargecode = Lug.Really("specialchargecode");
public static final Nug lspecialChargeCode = Lug.Really("SpecialChargeCode");

public static final Nug lscheduledshippingdate = Lug.Really("scheduledshippingdate");
public static final Nug lscheduledShippingDate = Lug.Really("ScheduledShippingDate");

public static final Nug lCOWarehouseCode =Lug.Really("WarehouseCode");
public static final Nug lwarehousecode = Lug.Really("warehousecode");
public static final Nug lwarehouseCode = Lug.Really("warehouseCode");

public static final Nug llinecode = Lug.Really("linecode");
public static final Nug llineCode = Lug.Really("lineCode");
public static final Nug litemCode = Lug.Really("itemCode");
public static final Nug lItemCode = Lug.Really("ItemCode");


public static final Nug llocationcode = Lug.Really("locationcode");
public static final Nug llocationCode = Lug.Really("locationCode");

public static final Nug lquantitytoreceive = Lug.Really("quantitytoreceive");
public static final Nug lquantityToReceive = Lug.Really("quantityToReceive");


public static final Nug lAPInvoice = Lug.Really("APInvoice");

public static final Nug lx = Lug.Really("x");
public static final Nug lData = Lug.Really("Data");
public static final Nug lTranslate = Lug.Really("Translate");
public static final Nug lMsgData = Lug.Really("MsgData");
public static final Nug lMessage = Lug.Really("Message");
public static final Nug lObject = Lug.Really("Object");
public static final Nug lConnection = Lug.Really("Connection");
public static final Nug lInstance = Lug.Really("Instance");
public static final Nug lBpcsInst = Lug.Really("BpcsInst");
public static final Nug lDatabase = Lug.Really("Database");
public static final Nug lErrMsg = Lug.Really("ErrMsg");
public static final Nug lText = Lug.Really("Text");
public static final Nug lInformation = Lug.Really("Information");
public static final Nug lCompany = Lug.Really("Company");
public static final Nug lVendor = Lug.Really("Vendor");
public static final Nug lInvoice = Lug.Really("Invoice");
public static final Nug lInventory = Lug.Really("Inventory");
public static final Nug lSRCDTA = Lug.Really("SRCDTA");
public static final Nug lExternalMessageId = Lug.Really("externalmessageid");
public static final Nug lDEBUG = Lug.Really("DEBUG");
public static final Nug lgwbtrntyp= Lug.Really("gwbtrntyp");
public static final Nug lPOReceipt = Lug.Really("POReceipt");
public static final Nug lROReceipt = Lug.Really("ROReceipt");
public static final Nug lspreadquantityoverlines = Lug.Really("spreadquantityoverlines");
public static final Nug lreasoncode = Lug.Really("reasoncode");
public static final Nug ladvicenotedate = Lug.Really("advicenotedate");
public static final Nug ltransactiondate = Lug.Really("transactiondate");
public static final Nug lalllines = Lug.Really("alllines");
public static final Nug lOrderCode = Lug.Really("OrderCode");
public static final Nug lpurchaseordercode = Lug.Really("purchaseordercode");
public static final Nug litemcode = Lug.Really("itemcode");
public static final Nug lcomment = Lug.Really("comment");
public static final Nug ladvicenote = Lug.Really("advicenote");
public static final Nug lresupplyordercode = Lug.Really("resupplyordercode");
public static final Nug ltransactiontype = Lug.Really("transactiontype");
public static Nug ltxtypecode = Lug.Really("txtypecode");
public static Nug lCOSpecialLine = Lug.Really("COSpecialLine");
public static Nug lReceiptLine = Lug.Really("ReceiptLine");
public static Nug lRORLine = Lug.Really("RORLine");
public static Nug lline = Lug.Really("line");
public static Nug lGWBPBSIF=Lug.Really("gwbpbsif");
public static Nug lECH=Lug.Really("ECH");
public static Nug lECL=Lug.Really("ECL");

}
