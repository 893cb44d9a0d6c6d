/*
 * Takes a customer order request held in msg, applies it as a create, change or delete, and
 * answers through retEnv. The request is turned into rows in the ECHW and ECLW work tables and in
 * ESNW for notes, followed by a series of sendBpcs calls. On create, missing dates are filled in,
 * the customer is checked and at least one line is required; the steps then run in a fixed order
 * (crtHeader, updHeader, valHeader, chgLines, valLine, post), and the first nonzero code skips all
 * later steps. Change and delete find an existing order by its code and use the same header steps.
 * The instance fields customerOrderCode, action, header, curLine, headLines and the region codes
 * and default times carry state from one step to the next, and clear resets the per-message ones.
 * Validation results are read back from ZEF by checkZef, and handleAClass converts each mapped
 * field, including dates and times, into the stored format.
 */
package com.branerix.xmg.lx;

import com.branerix.xmg.inoutbox.InboxErrorLog;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.BpcsDoc;
import com.branerix.xmg.runtime.FactMsgX;
import com.branerix.xmg.runtime.LxLocalDataArea;
import com.branerix.xmg.runtime.MsgXCtrl;

import java.sql.PreparedStatement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Fields such as msg, retEnv, errorCode, errParm0, bpcsMsg, nccPI, lineAlias and dateTimeEnabled,
 * and methods such as sendBpcs and execSQL, are not declared here; they come from BpcsDoc or its
 * ancestors.
 */
public class CustomerOrder extends BpcsDoc
{
    /**
     * In this class, action and valLine's act are only ever assigned these same static references,
     * so the == tests in crtHeader, valHeader, valLine, post and setNotes work by identity. A new
     * String with the same text would fail those tests but would still match the equalsIgnoreCase
     * tests in chgLines.
     */
    public static String Crt_Action = "1";
    public static String Chg_Action = "2";
    public static String Del_Action = "4";
    public static String Can_Action = "12";
    /**
     * These three codes are sent as the lvalidate value: head_Validate by valHeader, line_Validate
     * by valLine and post_Validate by post.
     */
    public static String head_Validate = "1";
    public static String line_Validate = "2";
    public static String post_Validate = "4";
    /**
     * orderType is written into WKTYOR and XTYOR of the rows that are inserted, and into
     * lorderType for validation. crtType is the type used to find existing work rows, and it is
     * sent to ORD702B, ORD701B and post. A header is therefore read using crtType and written back
     * using orderType.
     */
    public String orderType = "6";
    public String crtType = "0";
    /**
     * Compared against ECH.INUSE by checkInuseFlag.
     */
    public String inuse = " ";
    public String specialCharge = "  ";
    /**
     * The label of salesgetList, the getList query that runs when the request carries a Resultset.
     */
    public Nug getListType = lCustomerOrder;
    public Nug lineNum = lLineCode;
    /**
     * The label given to customerOrderCode just before the getList query, replacing
     * lCustomerOrderCode.
     */
    public Nug idType = lCustomerOrderCode;
    
    public void setOrderType(String x) {orderType = x;}
    public void setCreateType(String x) {crtType = x; }
    /**
     * The constructor has already built salesgetList with the old label, so the existing Nug is
     * relabelled as well as the field being updated.
     */
    public void setgetListType(Nug x) {getListType = x; salesgetList.aLabel(x);}
    public void setLineNum(Nug x) {lineNum = x;}
    public void setIdType(Nug x) {idType = x;}
     
    /**
     * Maps for the header and line work tables, used as the target of every insert, update and
     * status change on work rows.
     */
    public Nug headWorkLab = lECHW;
    public Nug lineWorkLab = lECLW;
    protected Nug customerCode;
    protected Nug customerOrderCode;
    /**
     * Filled in by setHdrDateData from the message or the header, and replaced by
     * checkLineForWarehouse for each line that names its own warehouse.
     */
    protected Nug warehouseCode = null;
    protected boolean isOrder = true;
    String shipTo = "";
    String shipToCus = "";
    /**
     * These are only filled in when dateTimeEnabled. getARegionCode and getRegionDefaultTime pick
     * among them according to the field's DateTime attribute (REQUEST selects the warehouse pair,
     * SHIPTO the ship-to pair).
     */
    String whRegionCode = "";
    String stRegionCode = "";
    String defaultWhTime = "";
    String defaultStTime = "";
    String action;
    /**
     * The current ECHW row. qryHeader loads it, and updHeader changes it and inserts it again.
     */
    Nug header;
    Nug curLine;
    /**
     * Taken from HLINS of the header. chgLines increments it to number each new line after the
     * existing ones.
     */
    int headLines;
    protected Nug headerMapset;
    protected Nug lineMapset;
    Nug defUserId = new Nug(" ", luser);
    /**
     * Starts as the blank default. clear replaces it with an upper-cased copy of the security
     * user.
     */
    Nug userId = defUserId;
    public Nug headMap = new Nug("ECH", lECH);
    public Nug lineMap = new Nug("ECL", lECL);
    /**
     * Set by create when a posted order has a zero-priced line. The follow-up change() started
     * from sendMessage sees it and neither adds the order code to retEnv again nor sends a second
     * email.
     */
    boolean hasZeroPrice = false;
    
    /**
     * Line fields are mapped through this work map before lineMap, so that fields such as the
     * warehouse are already on the line when checkLineForWarehouse runs.
     */
    public Nug specialLineWorkMap = new Nug("ECSW", lECSW);
    
	PreparedStatement pscheckZef;
	/**
	 * The query skeleton is getList, holding criteria, holding equal. salesEqual receives the
	 * order code before each execDB.
	 */
	Nug salesgetList;
    NugCur ncsalesgetList;
    Nug salesEqual;
    /**
     * Created on first use inside handleAClass and reused afterwards. applyPattern and setTime are
     * called before each use, so earlier settings do not carry over.
     */
    SimpleDateFormat sdf;
	GregorianCalendar gc;
	String requestDate = "";
	String requestTime = "";
	boolean calledSYS664;
	
    /**
     * Builds the ECH mapset that updHeader needs and the getList query tree. The query tree uses
     * getListType as it stands at construction, which is why setgetListType relabels salesgetList
     * too.
     */
    public CustomerOrder()
    {
   	 	headerMapset = new Nug("ECH", lMaps);
   	 	headerMapset.insTail(headMap);
   	 	salesgetList = new Nug("getList", getListType);
   	 	ncsalesgetList = new NugCur(salesgetList);
        Nug salesCriteria = new Nug("", lcriteria);
     	salesgetList.insTail(salesCriteria);
     	salesEqual = new Nug("", lequal);
     	salesCriteria.insTail(salesEqual);
    }
    
    /**
     * Resets the state left from the previous message so that none of it leaks into the next
     * create, change or delete. hasZeroPrice is cleared here as well.
     */
    @Override public void clear()
    {
	    customerCode = null;
	    customerOrderCode = null;
	    action = null;
	    header = null;
	    curLine = null;
	    headLines = 0;
	    hasZeroPrice = false;
	    // get the user id, if there is one.
	    if((userId = secStuff.getL(luser)) == null)
	    {
	        // When the security data has no user, a blank user of the same label is used, so
	        // userId is never null afterwards.
	        userId = defUserId;
	    }
	    // we need UPPER CASE the userid for the benefit of poor lx
	    userId = new Nug(userId.eS().toUpperCase(), userId.eLabel());
    }
   
    /**
     * Looks through the top-level children of msg for the three header dates and prepends today's
     * date, in yyyy-MM-dd form, for each one that is absent. For example, a request holding only
     * PriceBookDate gains RequestShipDate and ScheduledShipDate. The lLine children are then
     * handled by setLineDates. The same msg object is returned.
     */
    protected Nug updateMsg(Nug msg)
    {
        NugCur ncmsg = new NugCur(msg);
        Nug n = null;
		boolean prbk = false;
		boolean sssd = false;
		boolean reqSD = false;
		String currentdate = getTodaysDate();
		while((n=ncmsg.getNext())!=null)
		{
			if(n.eLabel()==lPriceBookDate) prbk = true;
			else if(n.eLabel()==lRequestShipDate)
			{
				reqSD = true;
			}
			else if(n.eLabel() == lScheduledShipDate) 
			{
				sssd = true;
			}
				
		}
		// Each insHead puts its entry at the front, so when all three are missing RequestShipDate
		// ends up first and PriceBookDate third.
		if(!prbk) msg.insHead(new Nug(currentdate, lPriceBookDate));
		if(!sssd) msg.insHead(new Nug(currentdate, lScheduledShipDate));
		if(!reqSD) msg.insHead(new Nug(currentdate, lRequestShipDate));
		setLineDates(msg, currentdate);
		return msg;
    }

	/**
	 * Uses the default time zone of the JVM, so the date can differ from the server's date near
	 * midnight.
	 */
	private String getTodaysDate() {
		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.applyPattern("yyyy-MM-dd");
		String s = sdf.format(new java.util.Date());
		return s;
	}

	/**
	 * Only children labelled lLine are looked at, and each gets its own flags. RequestDate and
	 * ScheduledShippingDate are used here, not the header's RequestShipDate and ScheduledShipDate
	 * labels.
	 */
	protected void setLineDates(Nug msg, String currentdate) {
		NugCur ncmsg = new NugCur(msg);
        Nug n = null;
		while((n=ncmsg.getNext())!=null)
		{
			boolean prbk = false;
			boolean reqSD = false;
			boolean sudd = false;
			if(n.eLabel()==lLine)
			{
				if(n.getL(lPriceBookDate) != null) prbk = true;
				if(n.getL(lRequestDate) != null) reqSD = true;
				if(n.getL(lScheduledShippingDate) != null) sudd = true;
				if(!sudd) n.insHead(new Nug(currentdate, lScheduledShippingDate));
				if(!reqSD) n.insHead(new Nug(currentdate, lRequestDate));
				if(!prbk) n.insHead(new Nug(currentdate, lPriceBookDate));
			}
		}
	}
    
    /**
     * Create a CustomerOrder
     */
    @Override
    public Nug create()
    {
   	 	// clear the parm0
 	    errParm0 = null;
        // set up an error return code
        int rcode = 0;
        // created becomes true only once the chain reaches post. Only then are the zero-price and
        // ship-to follow-ups at the end allowed to send a second change. Each step assigns rcode
        // or errorCode, and the first nonzero value skips every later step.
        boolean created = false;
        // The defaults must be added before ncmsg is built and before updHeader and chgLines read
        // the message.
        msg = updateMsg(msg);
        // create an nc to look at the message
        NugCur ncmsg = new NugCur(msg);
        // Go in as an action of Crt_Action. That's good for Crt_Action.
        action = Crt_Action;
        // get the customer Code and check it
        if((customerCode = ncmsg.getL(lCustomerCode)) == null)
        {
         	// Each error adds MessageDetails, holding Error, holding MessageId and ErrMsg, to
         	// retEnv. chgLines later treats any MessageDetails in retEnv as failure.
         	errorCode = -106;
         	errParm0 = lCustomerCode;
         	retEnv.insTail(new Nug("", lMessageDetails));
         	retEnv.getL(lMessageDetails).insTail(new Nug(errorCode, lError));
         	retEnv.getL(lMessageDetails).getL(lError).insTail(new Nug(errorCode, lMessageId));
         	retEnv.getL(lMessageDetails).getL(lError).insTail(new Nug("Bad Customer Code", lErrMsg));
        }
        else if((errorCode = checkCustomerCode()) != 0)
        {
	        errParm0 = lCustomerCode;
            retEnv.insTail(new Nug("", lMessageDetails));
            retEnv.getL(lMessageDetails).insTail(new Nug(errorCode, lError));
            retEnv.getL(lMessageDetails).getL(lError).insTail(new Nug(errorCode, lMessageId));
  	  		retEnv.getL(lMessageDetails).getL(lError).insTail(new Nug("Bad Customer Code", lErrMsg));
        }
        else
        {   // get all the lines and check for one. There needs to be at least ONE line
         	// The request must hold at least one entry labelled lineAlias. With none, error -106
         	// is returned and no header is created.
         	Nug line;
         	if((line = ncmsg.getL(lineAlias)) == null)
         	{
	         	errorCode = -106;
	         	errParm0 = lineAlias;
	         	 retEnv.insTail(new Nug("", lMessageDetails));
  	  	  		retEnv.getL(lMessageDetails).insTail(new Nug(errorCode, lError));
  	  	  		retEnv.getL(lMessageDetails).getL(lError).insTail(new Nug(errorCode, lMessageId));
  	  	  		retEnv.getL(lMessageDetails).getL(lError).insTail(new Nug("Line missing", lErrMsg));
         	}
         	// check the header for neatnikness and create it
         	else if((errorCode = crtHeader()) == 0)
		 	{
	           	 // get the customer order so we can look at it
	          	if((customerOrderCode = bpcsMsg.getL(lCustomerOrderCode)) == null)
	         	{
		         	// For a create, the order code is read from bpcsMsg after crtHeader, not from
		         	// msg.
		         	errorCode = -106;
		         	errParm0 = lCustomerOrderCode;
		         	 retEnv.insTail(new Nug("", lMessageDetails));
	  	  	  		retEnv.getL(lMessageDetails).insTail(new Nug(errorCode, lError));
	  	  	  		retEnv.getL(lMessageDetails).getL(lError).insTail(new Nug(errorCode, lMessageId));
	  	  	  		retEnv.getL(lMessageDetails).getL(lError).insTail(new Nug("Bad Customer Order Code", lErrMsg));
	         	}
	         	// get the header data from the database and throw it in the bucket
	          	else if((rcode = updHeader()) == 0)
	                 // validate the header data
	                  if((rcode = valHeader()) == 0)
	                  {
	   	               // change all the lines.
	      		   		rcode = chgLines();
	   	               // check and Validate the line data, we will also put more on the bucket
			           if((rcode == 0) && ((rcode = valLine(Crt_Action, null, null)) == 0))
			           {
				            // post, the allocation and the Resultset query run only if valHeader,
				            // chgLines and valLine each returned 0. created is set even if post
				            // reports an error.
				            rcode = post();
				            created = true;
					        // The Allocate flag defaults to false, so allocate runs only when the
					        // request asks for it.
					        if(msg.getIA(lAllocate, false)) allocate();
					        // RESULTSET the Customer Order for the benefit of lx
					        retEnv.insTail(customerOrderCode);
					        Nug rs;
					        if((rs = ncmsg.getL(lResultset))!=null)
					        {
						    	// The requested Resultset is placed into salesgetList, and the new
						    	// order code becomes the equality criterion under the idType
						    	// label.
						    	salesEqual.replL(customerOrderCode);
						    	customerOrderCode.aLabel(idType);
						    	ncsalesgetList.replL(rs);
						    	execDB(ncsalesgetList, (getPI(salesgetList, lGetList)));
					        }
				           }
			           }
            }
        }
        // The && means zeroPriceLines is only run once the order was posted.
        boolean zeroprice = created && zeroPriceLines();
        if(zeroprice){
        	// hasZeroPrice must be set before sendMessage calls change(), because change uses it
        	// to skip the email and the duplicate order code. create then sends the single email
        	// at the end.
        	hasZeroPrice = true;
        	sendMessage(retEnv);
        }
        else if(created && overrideWarehouse())
        {
        	// This return skips create's own sendEmail. The nested change() sends the email
        	// instead, since hasZeroPrice is false on this path.
        	sendWarehouseMessage(retEnv);
        	return retEnv;
        }
        
        sendEmail(retEnv, msg, getSecStuff());
        return retEnv;
    }
    
    /**
     * True when the request has a top-level ShipToCode anywhere. The loop does not stop at the
     * first match, but the result is the same.
     */
    protected boolean overrideWarehouse() {
    	boolean isoverride = false;
    	NugCur ncmsg = new NugCur(msg);
		ncmsg.clear();
		Nug c = null;
		while((c=ncmsg.getNext())!=null){
			if(c.eLabel()==lShipToCode){
				isoverride = true;
			}
		}
		return isoverride;
	}

	/**
	 * Turns the request into a header-only change. ActionType is set to "Change", the head of
	 * retEnv (the order code added by create) goes to the front of msg, and every ShipToCode and
	 * line entry is deleted before change() runs on the same msg.
	 */
	protected void sendWarehouseMessage(Nug retEnv) {
		if(msg.getIA(lActionType) != null) msg.getIA(lActionType).aS("Change");
		 NugCur ncmsg = new NugCur(msg);
		 ncmsg.insHead(retEnv.getHead());
		 Nug n = null;
		 int i = 1;
		 while((n=ncmsg.getNext())!=null){
			 if(n.eLabel()==lShipToCode) ncmsg.del();
			 if(n.eLabel()==lineAlias){
				 ncmsg.del();
			 }
		 }
		 
		 change();
	}

	/**
	 * Like sendWarehouseMessage, but it keeps the lines whose TxCurrSellingUnitNetPrice passes
	 * isZero. Lines with no price entry or with a nonzero price are deleted. i counts every line,
	 * deleted or not, so kept lines keep their position as LineCode. For example, prices 5.00,
	 * 0.00 and 0 give a deleted first line and LineCodes 2 and 3.
	 */
	protected void sendMessage(Nug retEnv) {
		if(msg.getIA(lActionType) != null) msg.getIA(lActionType).aS("Change");
		 NugCur ncmsg = new NugCur(msg);
		 ncmsg.insHead(retEnv.getHead());
		 Nug n = null;
		 int i = 1;
		 while((n=ncmsg.getNext())!=null){
			 if(n.eLabel()==lShipToCode) ncmsg.del();
			 if(n.eLabel()==lineAlias){
				 Nug p = n.getL(lTxCurrSellingUnitNetPrice);
				 // The kept line's own actionType is also marked "Change".
				 if(n.getIA(lactionType) != null) n.getIA(lactionType).aS("Change");
				 if(p!= null && isZero(p.eS())){
					 n.replL(new Nug(i, lLineCode));
				 }
				 else {
					 ncmsg.del();
				 }
				 i++;
			 }
		 }
		 change();
	}

	/**
	 * Loads the ThreadPool fact map and hands the response, the request and the security data to a
	 * new InboxErrorLog. The object itself is not kept.
	 */
	protected void sendEmail(Nug retEnv, Nug msg, Nug security) {
		Nug emailEvents = getMsgXCtrl().getFactMap().factLoadMap(lThreadPool);
    	new InboxErrorLog(retEnv, msg, security, emailEvents); 
	}

	 /**
     * CHANGE a CustomerOrder
     */
	@Override
	public Nug change() 
	{
	    // clear the parm0
	    errParm0 = null;
	    //make a place to put the return code
	    int rcode = 0;
	    // make an nc for the msg
	    NugCur ncmsg = new NugCur(msg);
	    // if the op is Change do something different
	    action = Chg_Action;
	    // get the customer order code and check it out.
	    if((customerOrderCode = ncmsg.getL(lCustomerOrderCode)) == null)
	    {
	        // Change requires the order code in the request. Without it, error -106 is returned
	        // before any lookup.
	        errorCode = -106;
	        errParm0 = lCustomerOrderCode;
	        retEnv.insTail(new Nug("", lMessageDetails));
		  	retEnv.getL(lMessageDetails).insTail(new Nug(errorCode, lError));
		  	retEnv.getL(lMessageDetails).getL(lError).insTail(new Nug(errorCode, lMessageId));
		  	retEnv.getL(lMessageDetails).getL(lError).insTail(new Nug("Bad Customer Order Code", lErrMsg));
	    }
	    else if( (errorCode = checkCustomerOrderCode()) < 0)
	    {
	        // checkCustomerOrderCode returns negative codes for an empty or non-numeric code, a
	        // missing order or an order flagged in use. Only negative results stop the change.
	        errParm0 = lCustomerOrderCode;
	        retEnv.insTail(new Nug("", lMessageDetails));
	        retEnv.getL(lMessageDetails).insTail(new Nug(errorCode, lError));
	        retEnv.getL(lMessageDetails).getL(lError).insTail(new Nug(errorCode, lMessageId));
	        retEnv.getL(lMessageDetails).getL(lError).insTail(new Nug("Bad Customer Order Code", lErrMsg));
	    }
	    else
	    {
	    	// The main change path runs crtHeader for authorisation, updHeader to rewrite the
	    	// header work row, then valHeader, chgLines and valLine, and only after all three
	    	// return 0 it runs post.
	    	customerOrderCode.aLabel(lCustomerOrderCode);
	        // retrieve the header information for manipulation
	    	if((errorCode = crtHeader()) == 0)
	    	{
	    		// Here the result of updHeader is not checked, which differs from create;
	    		// valHeader runs after it either way.
	    		updHeader();
			    // validate the header data
			    if((rcode = valHeader()) == 0)
			    {
	            // change all the lines.
			    	rcode = chgLines();
			        // check and Validate the line data
			        if((rcode == 0) && ((rcode = valLine(Chg_Action, null, null)) == 0))
			        {  // post it up
			            // When the request carries a Resultset, the getList query result is
			            // returned instead of the bare order code.
			            rcode = post();
			            Nug rs;
				        if((rs = ncmsg.getL(lResultset))!=null)
				        {
				   	   		salesEqual.replL(customerOrderCode);
				   	   		customerOrderCode.aLabel(idType);
				   	   		ncsalesgetList.replL(rs);
				   	   		execDB(ncsalesgetList, (getPI(salesgetList, lGetList)));
				        }
				        else{
		            		// During a zero-price follow-up from create, retEnv already holds the
		            		// order code, so it is not added again.
		            		if(!hasZeroPrice) retEnv.insTail(customerOrderCode);
				        }
			        }
			    }
	    	}
	    }
	    // respond to the inbox, then return
	    zeroPriceLines();
	    // The zero-price follow-up skips the email, because create sends one after this call
	    // returns.
	    if(!hasZeroPrice) sendEmail(retEnv, msg, getSecStuff());
	    return retEnv;
	}
	
	/**
	 * Marks an existing order and all of its lines as deleted in the work tables, then sends
	 * PostDelete through ORD701B. Unlike create and change, neither chgLines, valLine nor post is
	 * called.
	 */
	@Override
	public Nug delete()
	{
	    // clear the rt parm
	    errParm0 = null;
	    // make a return code
	    int rcode = 0;
	    // make an NC for the message
	    NugCur ncmsg = new NugCur(msg);
	    // A message labelled customerquote, in any case, sets isOrder to false.
	    if(msg.eSLabel().equalsIgnoreCase("customerquote"))
        {
     	   isOrder = false;
        }
	    // look for the Customer Order Code and set the rt parm if it's not there.
	    action = Chg_Action;
	    // action is Chg_Action at this point, so crtHeader requests lChange. It becomes Del_Action
	    // only afterwards, and updHeader and valHeader then see the delete.
	    if((customerOrderCode = ncmsg.getL(lCustomerOrderCode)) == null)
	    {
	        errorCode = -106;
	        errParm0 = lCustomerOrderCode;
	        retEnv.insTail(new Nug("", lMessageDetails));
		  	retEnv.getL(lMessageDetails).insTail(new Nug(errorCode, lError));
		  	retEnv.getL(lMessageDetails).getL(lError).insTail(new Nug(errorCode, lMessageId));
		  	retEnv.getL(lMessageDetails).getL(lError).insTail(new Nug("Bad Customer Code", lErrMsg));
	    }
	    else if( (errorCode = checkCustomerOrderCode()) < 0)
	    {
	        errParm0 = lCustomerOrderCode;
	        retEnv.insTail(new Nug("", lMessageDetails));
	        retEnv.getL(lMessageDetails).insTail(new Nug(errorCode, lError));
	        retEnv.getL(lMessageDetails).getL(lError).insTail(new Nug(errorCode, lMessageId));
	        retEnv.getL(lMessageDetails).getL(lError).insTail(new Nug("Bad Customer Order Code", lErrMsg));
	    }
	    else
	    {
	    	customerOrderCode.aLabel(lCustomerOrderCode);
	    	if((errorCode = crtHeader()) == 0)
	    	{
	    		// Set after crtHeader, so that valHeader sends lPostDelete.
	    		action = Del_Action;
	    		updHeader();
			    // validate the header data
			    if((rcode = valHeader()) == 0)
			    {  // Now mark the header and the lines as deleted
			    	// For the order code and crtType, the header work row gets CHSTS1 to CHSTS4
			    	// set to "0" and CHSTS5 set to "1". The next block does the same for every
			    	// line's CLSTS fields and also sets LID to "ZL".
			    	sq.clear();
			    	sq.addAction(lupdate);
			    	sq.addMap(headWorkLab);
			    	sq.addCriteriaEQ(lhord, customerOrderCode.eS());
			    	sq.addCriteriaEQ(lwktyor, crtType);
			    	sq.addResultset(new Nug("0", lchsts1));
			    	sq.addResultset(new Nug("0", lchsts2));
			    	sq.addResultset(new Nug("0", lchsts3));
			    	sq.addResultset(new Nug("0", lchsts4));
			    	sq.addResultset(new Nug("1", lchsts5));
			    	execSQL(null);
			    	sq.clear();
			    	sq.addAction(lupdate);
			    	sq.addMap(lineWorkLab);
			    	sq.addCriteriaEQ(llord, customerOrderCode.eS());
			    	sq.addCriteriaEQ(lxtyor, crtType);
			    	sq.addResultset(new Nug("ZL", llid));
			    	sq.addResultset(new Nug("0", lclsts1));
			    	sq.addResultset(new Nug("0", lclsts2));
			    	sq.addResultset(new Nug("0", lclsts3));
			    	sq.addResultset(new Nug("0", lclsts4));
			    	sq.addResultset(new Nug("1", lclsts5));
			    	execSQL(null);
			    	// The delete posting carries the order type, the upper-cased user and the
			    	// order code, in that order.
			    	Nug laction = lPostDelete;
			    	Nug buffy = new Nug(laction, lORD701B);
	            	buffy.insTail(new Nug(crtType, lorderType));
	            	buffy.insTail(userId);
	            	buffy.insTail(customerOrderCode);
	            	sendBpcs(buffy);
	            	Nug rs;
			        if((rs = ncmsg.getL(lResultset))!=null)
			        {
			       		salesEqual.replL(customerOrderCode);
			       		customerOrderCode.aLabel(idType);
			       		ncsalesgetList.replL(rs);
			       		execDB(ncsalesgetList, (getPI(salesgetList, lGetList)));
			        }
			        else{
			        		// With no Resultset requested, the response is the order code alone.
			        		retEnv.insTail(customerOrderCode);
			        }
			    }
	    	}
	    }
	    // respond to the inbox, then return
	    sendEmail(retEnv, msg, getSecStuff());
	
	    return retEnv;
	}

	
    /**
     * True when at least one line's TxCurrSellingUnitNetPrice passes isZero. Lines without a price
     * entry never count. The cursor is rewound before and after the scan, so any other user of
     * ncmsg starts from the top.
     */
    public boolean zeroPriceLines()
    {
    	boolean iszerop = false;
	    NugCur ncmsg = new NugCur(msg);
	    ncmsg.clear();
	    Nug c = null;
	    while((c=ncmsg.getNext())!=null){
	    	if(c.eLabel()==lineAlias){
	    		Nug txcurr =  c.getL(lTxCurrSellingUnitNetPrice);
	    		if(txcurr!= null && isZero(txcurr.eS())){
	    			iszerop = true;
	    		}
	    	}
		}
	    ncmsg.clear();
	    return iszerop;
	}

	/**
	 * Only '.' and '0' count as zero characters. "0.00" and "." pass, "0.50" fails at '5', and
	 * "-0", " 0" and "0,00" fail too. An empty string passes, because the loop never runs.
	 */
	public boolean isZero(String price) {
		boolean zero = true;
		for(int i = 0; zero && i < price.length(); i++){
			char p = price.charAt(i);
			if(p != '.' && p != '0'){
				zero = false;
			}
		}
		return zero;
	}

	/**********************************************************************************************************************************
	  * 
	  * @return return code (negative = error)
	 ***********************************************************************************************************************************/  
	
	public int updHeader()
	{
		 // qryHeader returns errorCode, not a query result, so a missing row shows up as a null
		 // header and gives -112. The header is then read, its notes are stored, it is marked,
		 // merged with the request and inserted as a new ECHW row.
		 int rcode = 0;
		 // get the header information
		 if((rcode = qryHeader(crtType)) != 0)
		 {
			 return rcode;
		 }
		 if(header == null) return errorCode = -112;
         // create an nc on the message we are updating from
         NugCur ncmsg = new NugCur(msg);
         // Region codes and default times are only looked up when date-time conversion is on, and
         // handleAClass reads them later through setDateTime.
         if(dateTimeEnabled){
	         setHdrDateData(ncmsg, header);
         }
		 // The notes are written, and taken out of msg, before mashHeader runs, so that note
		 // entries are not mapped onto header fields. Line number 0 marks them as order-level
		 // notes.
		 setNotes(customerOrderCode, new Nug(0, lLineCode), ncmsg);
         ncmsg.clear();
         if(header!=null)
         {
	         Nug hl = header.getL(lhlins);
	         // Without HLINS, headLines keeps the 0 set by clear, and new lines are numbered from
	         // 1.
	         if(hl != null) headLines = hl.eI();
         }
         else headLines = 0;
             
         // For a change or delete, the existing work row is first updated with HSTAT E, XHCHNG 1,
         // CHPRTP 1 and the CCTABL value. The replL calls copy these values into header, so the
         // row inserted below carries them too, except HSTAT, which is then set to V.
         if(msgLab == lChange || msgLab == lDelete)
         {
         	// first lets clean up
         	sq.clear();
	        sq.addMap(headWorkLab);
	   	    sq.addAction(lupdate);
	   	    header.replL(new Nug("E", lhstat));
	   	    header.replL(new Nug("1", lxhchng));
	   	    header.replL(new Nug("1", lchprtp));
	   	    header.replL(new Nug("      00", lcctabl));
	   	    sq.addResultset(lhstat, "E");
	   	    sq.addResultset(lxhchng, "1");
	   	    sq.addResultset(lchprtp, "1");
	   	    sq.addResultset(lcctabl, "      00");
	   	    sq.addCriteriaEQ(lhord, customerOrderCode.eS());
	   	    sq.addCriteriaEQ(lwktyor, crtType);
	   	    execSQL(null);
         }
        // The row is reinserted with orderType as WKTYOR, while it was found using crtType.
        header.replL(new Nug(orderType, lwktyor));
        header.replL(new Nug("V", lhstat));
        sq.clear();
	    sq.addMap(headWorkLab);
	    sq.addAction(lInsert);
        // The request's fields are converted onto header through the ECH maps. Fields present in
        // nccPI are skipped.
        mashHeader(ncmsg, header, headerMapset, nccPI);
	    sq.setResultSet(header);
	    execSQL(null);
          
	    return rcode;
	}
	
	/**
	 * A null warehouse leaves the previous warehouse region and default time in place, which is
	 * usually the header's.
	 */
	public void checkLineForWarehouse(Nug n) {
		if(n != null){
			warehouseCode = n;
			whRegionCode = getWarehouseRegionCode(warehouseCode.eS());
	        defaultWhTime = getDefaultTime(whRegionCode); 
		}
        
	}
	
	/**
	 * The warehouse comes from the request, or else from HWHSE of the header. The ship-to comes
	 * from the request, or else from HSHIP, and is always paired with the header's CHSHCU
	 * customer. The ship-to region is only looked up when both are present.
	 */
	public void setHdrDateData(NugCur ncmsg, Nug header){
		warehouseCode = ncmsg.getL(lWarehouseCode);
        Nug shipto = ncmsg.getL(lShipToCode);
        Nug shipToCus = header.getL(lCHSHCU);
        if(warehouseCode == null) warehouseCode = header.getL(lHWHSE);
        if(warehouseCode != null){
        	whRegionCode = getWarehouseRegionCode(warehouseCode.eS());
        	defaultWhTime = getDefaultTime(whRegionCode);
        }
        if(shipto == null) shipto = header.getL(lHSHIP);
        if(shipto!= null && shipToCus != null){
        	stRegionCode = getShipToRegionCode(shipToCus.eS(), shipto.eS());
        	defaultStTime = getDefaultTime(stRegionCode);
        }
	}

						
	/**
	 * For each field of the input that nccIns does not list, the map for that field is looked up
	 * in the loaded mapset and the value is converted onto potato by handleAClass with convert set
	 * to true. Fields without a map are ignored. If no mapset loads, potato is left unchanged.
	 */
	public void mashHeader(NugCur ncinputMsg, Nug potato, Nug insMapset, NugCur nccIns)
	{
	    // grab a map.
	    Nug mapset;
		if((mapset = fm.factLoadMassMaps(insMapset)) != null)
	    {
		    NugCur ncmapset = new NugCur(mapset);
	        //  create some convenient NCs for easy slow access
	        NugCur ncpotato = new NugCur(potato);
	        // go through the input fields
	        Nug c;
	        // The input cursor is rewound first, because callers pass cursors that have already
	        // been walked.
	        ncinputMsg.clear();
	        while ((c = ncinputMsg.getNext()) != null)
	        {
	            Nug inIns;
	            Nug inMap;       	
	            //check the input data against the Ins data
	            if((inIns = nccIns.getL(c.eLabel())) == null)
	            {
	                // search for the map for the field
	                if((inMap = sq.mapsSearch(c, mapset)) != null)
	                {
	                    // let the field's class convert its value; the result is put on the potato
	                    // in bpcs format.
	                	handleAClass(new NugCur(inMap), ncmapset, c, ncpotato, true);
	                }
	            }
	        }
	    }
	}
	
	/**
	 * Makes three calls in turn: SYS664 for program ORD700, SYS610B with the user, and then, if
	 * authorised, ORD702B. A reply with no Authorized entry, or one equal to "P", sets -108 and
	 * stops before ORD702B. The method returns the errorCode field; ecode only decides whether the
	 * next call is made.
	 */
	public int crtHeader()
	{
	    // Get the oprn Operation
	    Nug authorized;
	    Nug laction = lCreate;
	    // The ORD702B action follows the action field. Delete calls this while action is still
	    // Chg_Action, so it sends lChange.
	    if(action == Chg_Action) laction = lChange;
	    else if(action == Del_Action) laction = lDelete;
	    // need to get  permission to record or change a Customer Order
	    Nug buffy = new Nug(lCreate, lSYS664);
	    buffy.insTail(new Nug("ORD700", lProgram));
	    int ecode;
	    if((ecode = sendBpcs(buffy)) >= 0)
	    {
	        // build the get
	        buffy = new Nug(lCreate, lSYS610B);
	        buffy.insTail(new Nug("ORD700", lProgram));
	        buffy.insTail(userId);
	        if((ecode = sendBpcs(buffy)) >= 0)
	        {
	            // load up the Nug if there is one
                buffy.eS(); 
	            if((authorized = buffy.getL(lAuthorized)) != null)
	            {
	                // we can't let through someone who said they have P in their field
	                if(authorized.eS().equalsIgnoreCase("P"))
	                {
	                    errorCode = -108;
	                    ecode = errorCode;
	                }
	            }
	            // everyone knows if you don't say anything it means "no"
	            if(authorized == null)
	            {
	                Lug.buzz("CrtHeader no authorized", buffy, "");
	                errorCode = -108;
	                ecode = errorCode;
	            }
	            if(ecode >= 0)
	            {
	            	// The customer code and order code are each added only when set. A create has
	            	// no order code yet, and a change or delete has no customer code.
	            	buffy = new Nug(laction, lORD702B);
	            	buffy.insTail(new Nug(crtType, lorderType));
	            	if(customerCode != null) buffy.insTail(customerCode);
	            	if(customerOrderCode != null) buffy.insTail(customerOrderCode);
	            	ecode = sendBpcs(buffy);
	            }
	        }
	    }
	    return errorCode;
	}
	
	/**
	 * A null ktor falls back to crtType. header is replaced only when the result has a first row;
	 * otherwise the previous value stays, which after clear is null. The returned value is the
	 * errorCode field.
	 */
	public int qryHeader(String ktor)
	{
	    if(ktor == null) ktor = crtType;
	    String sql = "SELECT * from ECHW WHERE ECHW.HORD="+customerOrderCode.eS()+" AND ECHW.WKTYOR="+ktor;
	    Nug retMsg = new Nug();
	    Nug ret = execSQLStatement(sql);
	    if((ret != null) && (ret.getHead() != null))
	    {
	    	 // we got back an env-type thingy
	         header = ret.getHead();
	    }
	    return errorCode;
	}

	/**
	 * Routes an "Execute" document carrying the SQL text through a separate MsgXCtrl obtained from
	 * FactMsgX. That controller has its own empty envelope and a clone of the security data. The
	 * controller is released before the result is returned, and callers treat getHead of that
	 * result as the first row.
	 */
	public Nug execSQLStatement(String statement)
	{
		Nug r = null;
		Nug ss = (Nug)msgX.getSecStuff().clone();
		Nug bpcsDoc = new Nug("Execute", lBpcsDoc);
		bpcsDoc.insTail(new Nug(statement, lStatement));
		Nug retEnv = new Nug("", lEnvelope);
		MsgXCtrl cMsgXCtrl = FactMsgX.getFactMsgXInst();
		cMsgXCtrl.setRetEnv(retEnv);
		cMsgXCtrl.setSecStuff(ss);
		r = cMsgXCtrl.routeMsg(bpcsDoc);
		cMsgXCtrl.release();
		return r;
	}
	/**
	 * Returns -112 without querying when the order code or the line number is not all digits, and
	 * also when the call returns null. Otherwise curLine becomes the first element of the result.
	 * ktor is quoted here, while the order code and line number are inserted as bare numbers.
	 */
	public int qryLine(String ktor, String theLine)
	{
	    // if not ktor use global
	    
		int rcode = 0;
		
	    if(ktor == null)
	    {
	         ktor = crtType;
	    }
	    // build up teh query
	    if(!isNumeric(customerOrderCode.eS()) || !isNumeric(theLine))
	    {
	    	return -112;
	    }
	    String sql = "Select * from ECLW where ECLW.LORD="+customerOrderCode.eS()+" AND ECLW.XTYOR='"+ktor+"' AND ECLW.LLINE="+theLine;
	    // do it
	    Nug retMsg = new Nug();
	    Nug ret = execSQLStatement(sql);
	    if(ret != null)
	    {
	         // we got some data
	         curLine = ret.getHead();
	    	
	         if(retMsg == null)
	         {
	        	 curLine = ret;
	         }
	    }
	    else{
	    	rcode = -112;
	    }
	    return rcode;
	}
	/**
	 * Sends the header validation request to ORD710B and returns checkZef's code: 0 when no
	 * exception stops the order, otherwise -113 or -114. A delete sends lPostDelete, not
	 * lValidateHeaderDelete.
	 */
	public int valHeader()
	{
	    Nug laction = lValidateHeaderCreate;
	    if(action == Chg_Action)
	    {
	    	laction = lValidateHeaderChange;
	    }
	    else if(action == Del_Action)
	    {
	    	 laction = lPostDelete;
	    }
	    Nug buffy = new Nug(laction, lORD710B);
	    buffy.insTail(new Nug(orderType, lorderType));
	    buffy.insTail(new Nug(head_Validate, lvalidate));
	    if((customerOrderCode != null)) buffy.insTail(customerOrderCode);
	    sendBpcs(buffy);
	    return checkZef();
	}
	/**
	 * Classifies each line in the request as create, change or delete and writes it into ECLW.
	 * Lines are skipped entirely when nccPI has no lLine entry. The default Nugs are built once
	 * and reused for every new line, with lprod, lqord and closqt reset and xlline and xorln
	 * renumbered for each one.
	 */
	public int  chgLines()
	{
	    // make a default error code
	    int rcode = 0;
	    int cnt = 0;
	    Nug lid = new Nug("  ", llid);
	    Nug lord = new Nug(customerOrderCode.eS(), llord);// LORD is a required field
	    Nug lprod = new Nug(" ", llprod);
	    Nug lqord = new Nug("0", llqord);
	    Nug closqt = new Nug("0", lclosqt);
	    Nug xlline = new Nug(0, llline);
	    Nug xorln = new Nug("0", lxorln);
	    Nug xlchng = new Nug(" ", lxlchng);
	    Nug xtyor = new Nug(orderType, lxtyor);
	    // making the mighty NugCur
	    NugCur ncmsg = new NugCur(msg);
	    Lug.buzz("Searching for Line Alias " + lineAlias.eS());
	    Lug.buzz("Searching for nccPI", nccPI.getColl(), "");
	    // The lLine part of nccPI lists the fields that mashHeader must not map for lines.
	    Nug linePI = nccPI.getL(lLine);
		int noteLineCnt = 0;
		Nug noteLine = new Nug(0, lLineCode);
		if(linePI != null)
		{
		    NugCur nclinePI = new NugCur(linePI);
	        ncmsg.clear();
	        Nug c;
	        while ((c = ncmsg.getNext()) != null)
	        {
	            if( c.eLabel() == lineAlias)
	            {
			        /*--structure:

			        LID Z  2.0  General - PTD field
			        LORD Z 8.0  General - PTD field - Document Number
			        LPROD  Z 30.0  General - PTD field
			        LQORD  S 15.5  General - PTD field
			        CLOSQT S 15.5  Comma Closed quantity field
			        Issue/Receipt
			        XLLINE S 4.0  Extrinsic field - Line number extrinsic field
			        XORLN S 4.0  Extrinsic field - Order line
			        XLCHNG Z 1.0  Extrinsic field - Line extrinsic component field
			        XTYOR Z 1.0  Extrinsic field - Type of order
			        HLINS S 4.0  Summary Held lines
			        HORD Z 8.0  Extrinsic field - Order
			        */
		            String mode = Chg_Action;
		            lprod.aS(" ");
		            lqord.aS("0");
		            closqt.aS("0");
		            Nug lineCode; 
			        if((lineCode = c.getL(lLineCode)) != null){
				        cnt = lineCode.eI();
			        }
			        else{
				        cnt = 0;
			        }
		            // A LineCode that is missing, zero or negative means a new line, numbered
		            // after the existing ones. For example, with HLINS 3, two new lines get 4 and
		            // 5.
		            if(cnt <= 0)
		            {
	                	cnt = ++headLines;
	                	mode=Crt_Action;
		            }
		            else
		            {
		            	// a line with only its line code is a delete
		            	int delCnt = 0;
	                	// The loop counts the line's own children. A line whose only child is
	                	// LineCode (delCnt 1) is a delete request; anything more is a change.
	                	for(Nug cdel = c.getHead(); cdel != null; cdel = c.getNext()) 
	                	{
	                		delCnt++;
	                	}
	                	if(delCnt <= 1) mode = Del_Action;
		            }
		            NugCur nclineMsg = new NugCur(c);
		            Nug line;
		            if(mode.equalsIgnoreCase(Crt_Action)){
			            line = new Nug(cnt, lineAlias);
			    	    // defaults
			    	    xlline.aI(cnt);
			    	    xorln.aI(cnt);
			    	    line.insTail(lid);
			    	    line.insTail(lord);
			    	    line.insTail(lprod);
			    	    line.insTail(lqord);
			    	    line.insTail(closqt);
			    	    line.insTail(xlline);
			    	    line.insTail(xorln);
			    	    line.insTail(xlchng);
			    	    line.insTail(xtyor);
			    	    // New lines are mapped twice. The ECSW map runs first, so that a
			    	    // WarehouseCode is on hand for checkLineForWarehouse before the ECL map
			    	    // converts the remaining fields.
			    	    lineMapset = new Nug("ECSW", lMaps);
				        lineMapset.insTail(specialLineWorkMap);
				        mashHeader(nclineMsg, line, lineMapset, nclinePI);
				        
				        if(dateTimeEnabled){
				        	checkLineForWarehouse(nclineMsg.getL(lWarehouseCode));
				        }
				        
				        lineMapset = new Nug("ECL", lMaps);
				        lineMapset.insTail(lineMap);
				        mashHeader(nclineMsg, line, lineMapset, nclinePI);
				        // The same noteLine Nug is reused, with its value set to this line's
				        // number, so setNotes writes the notes as line notes.
				        noteLine.aI(line.eI());
						setNotes(customerOrderCode, noteLine, new NugCur(c));
					    
					    sq.clear();
			          	sq.addMap(lineWorkLab);
			          	sq.setResultSet(line);
			          	sq.addAction(lInsert);
			          	execSQL(null);
		            }
		            else{
		            	// For a change or delete, a single mapset holding both the ECSW and ECL
		            	// maps is used, and it is applied again to curLine below.
		            	lineMapset = new Nug("ECSW", lMaps);
				        lineMapset.insTail(specialLineWorkMap);
				        line = new Nug(cnt, lineAlias);
				        lineMapset.insTail(lineMap);
				        
				        mashHeader(nclineMsg, line, lineMapset, nclinePI);
				        noteLine.aI(line.eI());
						setNotes(customerOrderCode, noteLine, new NugCur(c));
			            Nug cval;
				        if((cval = line.getHead())!= null){
				          	sq.clear();
				          	sq.addMap(lineWorkLab);
				          	sq.setResultSet(line);
				          	sq.addAction(lupdate);
				          	sq.addCriteriaEQ(llord, customerOrderCode.eS());
			                sq.addCriteriaEQ(lxtyor, crtType);
			                sq.addCriteriaEQ(lineAlias, lineCode.eS());
				        }
				        // The stored line row is read, the request's fields are merged onto it,
				        // and it is inserted as a new work row. XTYOR becomes orderType, XCTABL
				        // and WKFLAG are set to fixed values, and XLCHNG is blank for a change or
				        // "*" for a delete.
				        if ((rcode = qryLine(crtType, lineCode.eS())) == 0){
				        	
				        	if(dateTimeEnabled){
					        	// For existing lines, the warehouse comes from LWHS of the stored
					        	// row, not from the request.
					        	checkLineForWarehouse(curLine.getL(lLWHS));
					        }
				        	mashHeader(nclineMsg, curLine, lineMapset, nclinePI);
					  	    sq.clear();
				        	sq.addMap(lineWorkLab);
				        	if((cval = curLine.getL(lxtyor))!= null) cval.aS(orderType);
				        	if((cval = curLine.getL(lxctabl)) != null) cval.aS(" 01     ");
						    if((cval = curLine.getL(lwkflag) )!= null) cval.aS("          ");
						    
						    if(mode.equalsIgnoreCase(Chg_Action)){
						    	if((cval = curLine.getL(lxlchng))!= null) cval.aS(" ");
						    }
						    else{
						    	if((cval = curLine.getL(lxlchng))!= null) cval.aS("*");
						    }
				        	sq.setResultSet(curLine);
				        	sq.addAction(lInsert);
						    execSQL(null);
				        }
				        
				        if(mode.equalsIgnoreCase(Del_Action)){
				        	// A delete is validated at once for that single line, with the line
				        	// number given as both the from line and the to line.
				        	rcode = valLine(Del_Action, line.eS(), line.eS());
				        }
		            }
		            // The final line number is written back onto the request entry, so that
		            // allocate and the zero-price follow-up see the number given to new lines.
		            c.aS(line.eS());
	            }
	        }
		}	
	    // Any MessageDetails already in retEnv turns the result into -1, even when every line
	    // succeeded.
	    if(retEnv != null && retEnv.getL(lMessageDetails) != null) rcode = -1;
	    return rcode;
	}
	/**
	 * Sends line validation to ORD710B. The from and to line numbers are sent only for deletes,
	 * and only when they are non-null. The result is checkZef's code.
	 */
	public int valLine(String act, String fromLine, String toLine)
	{
		Nug laction = lValidateLineCreate;
		if(act == Chg_Action)
		{
			laction = lValidateLineChange;
		}
		else if(act == Del_Action)
		{
			laction = lValidateLineDelete;
		}    
        Nug buffy = new Nug(laction, lORD710B);
  	    buffy.insTail(new Nug(orderType, lorderType));
  	    buffy.insTail(new Nug(line_Validate, lvalidate));
  	    if(customerOrderCode != null) buffy.insTail(customerOrderCode);
  	    if(act.equalsIgnoreCase(Del_Action))
  	   	{
  	    	   if(fromLine != null)	buffy.insTail(new Nug(fromLine, lfromLine));
  	    	   if(toLine != null)	buffy.insTail(new Nug(toLine, ltoLine));
  	   	}
  	    sendBpcs(buffy);
  	    return checkZef();
	}
	
	/**
	 * Makes two calls. The first is ORD710B with validate 4, crtType and the order code. The same
	 * Nug is then given the action again, relabelled ORD701B and given the user, and sent as the
	 * second call. The method returns 0 whatever either call does.
	 */
	public int post()
	{
	    int rcode=0;
	    Nug laction = lPostCreate;
	    if(action == Chg_Action)
	    {
	    	 laction = lPostChange;
	    }
	    else if(action == Del_Action)
	    {
	    	 laction = lPostDelete;
	    }
	    Nug buffy = new Nug(laction, lORD710B);
	    buffy.insTail(new Nug(post_Validate, lvalidate));
	    buffy.insTail(new Nug(crtType, lorderType));
	    if(customerOrderCode != null) buffy.insTail(customerOrderCode);
	    sendBpcs(buffy); 
	    buffy.aO(laction);
	    buffy.aLabel(lORD701B);
	    buffy.insTail(userId);
	    sendBpcs(buffy);
	    return rcode;
	}
	/**
	 * Sends SFC732B with the order code and a child-less copy of each line entry, so only each
	 * line's own value (its number, set by chgLines) is carried.
	 */
	public int allocate()
	{
		int rcode = 0;
	    // put up the wall
	    Nug buffy = new Nug(lCreate,lSFC732B);
	    // put on the Customer Order Code
	    if(customerOrderCode !=null) buffy.insTail(customerOrderCode);
	    //walk through the lines and let SFC sort them out
	    NugCur ncbarf = new NugCur(msg);
	    Nug c;
	    while((c=ncbarf.getNext())!=null)
	    {
	        if(c.eLabel()==lineAlias)
	        {
	            buffy.insTail(c.cloneNoKids());
	        }
	    }	
	    sendBpcs(buffy);
	       //get out of here
	    return rcode;
	}
	
	/**
	 * Converts actVal according to the class of its map field and writes the result onto ncoutBag.
	 * With no class, defAClass ("Default") applies, which matches none of the named cases, so the
	 * value is copied as it is. A null result, for example an unmatched BpcsModel, writes nothing.
	 * The same string is returned.
	 */
	public String handleAClass(NugCur nccmapField, NugCur ncmapset, Nug actVal, NugCur ncoutBag, boolean convert)
	{
	    // the outbag will have the value that we will put on the ">potato" and eventually up the Call to BPCS
	    // We either have a lclass element under the lMapfield in the lMaps or we don't. If we don't we use the one in this object as
	    // the default.
	    String strVal = null;
		Nug aClass = nccmapField.getL(lclass);
		if(aClass == null) aClass = defAClass;
	    if(aClass.eS().equalsIgnoreCase("datatype"))
	    {
		    // if this is a composite dataType get all the fields for this dataType and push the class of the 
	        //fields.
	        NugCur ncactVal = new NugCur(actVal);
	        Nug littleActVal;
	        while((littleActVal = ncactVal.getNext()) != null)
	        {
	            if(littleActVal.eLabel() != lclass)
	            {
	                Nug littleMapField;   
	                if((littleMapField = nccmapField.getL(littleActVal.eLabel())) != null)
	                {
	                    // wrap it in a NC and call ouselves
	            	    NugCur nclittleMapField = new NugCur(littleMapField);
	                    handleAClass(nclittleMapField, ncmapset, littleActVal, ncoutBag, convert);
	                }
	            }
	        }
	    }
	    else if(aClass.eS().equalsIgnoreCase("BPCSDate"))
	    {
	    	String ds = actVal.eS();
	    	int dsl = ds.length();
	    	
	    	// Only a Z found after the first character counts. The last character is then dropped,
	    	// on the assumption that the Z is at the end.
	    	if(ds.indexOf("Z")>0)
	    	{
	    		ds=ds.substring(0, ds.length()-1);
	    		dsl=ds.length();
	    	}
	    	// An all-zero eight-digit date stands for today, rebuilt as yyyyMMdd with the month
	    	// and day padded to two digits.
	    	if(ds.equalsIgnoreCase("00000000"))
	    	{
	            GregorianCalendar cal = new GregorianCalendar();
	        	String m = "";
	        	String dom = "";
	        	
	            int month = (cal.get(Calendar.MONTH) + 1);
	            int day = cal.get(Calendar.DAY_OF_MONTH);
	        	
	            if (month < 10)
	                m = "0" + String.valueOf(month);
	            else
	            	m = String.valueOf(month);
	        	
		        if (day < 10)
	                dom = "0" + String.valueOf(day);
	            else
	            	dom = String.valueOf(day);
	        	
	            ds = String.valueOf(cal.get(Calendar.YEAR)) + m + dom;
	        }
		    // The separator of the parse pattern is a quoted 'T' when the value contains T, and
		    // otherwise a quoted space.
		    String t = "' '";
	    	String curTime = "";
	    	int indie;
	    	if((indie=ds.indexOf("T"))>0)
	    	{
        		t = "'T'";
	    		curTime=ds.substring(indie+1);
	    	}
	        int sep = ds.indexOf("-");
	    	// A bare eight-digit yyyyMMdd value gets dashes so that it fits the yyyy-MM-dd
	    	// pattern.
	    	if((sep== -1)&&(ds.length()==8))
	    	{
	    		ds = ds.substring(0, 4) + "-" + ds.substring(4,6) + "-" + ds.substring(6);
	    	}
	 	    
		    String parsepup = "yyyy-MM-dd";
			// dsl is the length after the Z is dropped but before any dashes are added, so only
			// inputs longer than ten characters add the time part to the pattern. For example,
			// yyyy-MM-ddTHH:mm:ssZ gives length 19 and the pattern yyyy-MM-dd'T'HH:mm:ss.
			if(dsl > 10)
			{
				parsepup = parsepup+ t +"HH:mm:ss";
			}
		    java.util.Date date;
		    Lug.buzz("SalesOrder", "pattern "+parsepup+" "+ds);
		    if(sdf == null) sdf = new SimpleDateFormat();
		    sdf.applyPattern(parsepup);
		    try
		    {
		    	date = sdf.parse(ds);
		    }
		    catch(ParseException pe)
		    {
		    	date = null;
		    }
		    
		    if(date != null)
		    {
		    	
		        if (gc == null) gc = new GregorianCalendar();
		    	gc.setTime(date);
		    	// Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH. MONTH starts at 0,
		    	// hence the +1. The output is yyyyMMdd with the month and day padded.
		    	int iy = gc.get(1);
		    	int im = gc.get(2)+1;
		    	int id = gc.get(5);
		    	Lug.buzz("SalesOrder", iy+"-"+im+"-"+id);
		    	String bdate = Integer.toString(iy);
		        if (im < 10) bdate = bdate + "0";
		        bdate = bdate + im;
		        if (id < 10) bdate = bdate + "0";
		        bdate = bdate + id;
		    	strVal = bdate;
		    }
		    else
		    {
		    	// An unparseable date is stored as "0", not left out.
		    	strVal = "0";
		    }
		    
		    // Date-time conversion needs both the class's DateTime attribute and dateTimeEnabled.
		    // curTime is the text after T, or empty, in which case setDateTime uses the region
		    // default.
		    if((aClass.getIA(lDateTime)!= null)&&(dateTimeEnabled))
			{
				strVal=setDateTime(aClass, strVal, curTime, ncoutBag);
			}
		    
		    NugCur nctimeMapField = null;
	        NugCur ncassc = null;
			Nug assc;
			
		    // if its associate has a time convert it to a bpcs time.
	        if((assc = nccmapField.getL(lassociate)) != null)
	        {  
	            if(ncassc == null)
	            {
	                ncassc = new NugCur(assc);
	            }
	            else
	            {
	                ncassc.setColl(assc);
	            }
	            Nug time;
	            // iterate through the list.
	            while((time = ncassc.getNext()) != null)
	            {                               // search the map for the actual field
	                Nug timeMapField;
	                if((timeMapField = sq.mapsSearch(time, ncmapset.getColl())) != null)
	                {   // check to see if this is a bpcs time
	                    if(nctimeMapField == null)
	                    {
		                    nctimeMapField = new NugCur(timeMapField);
	                    }
	                    else
	                    {
	                        nctimeMapField.setColl(timeMapField);
	                    }
	                    Nug tclass;
	                    // if this is a time with a class of bpcsTime send it into the time mangler which will return the result
	                    // into the potato (ncoutBag)
	                    if((tclass = nctimeMapField.getL(lclass)) != null) 
	                    {
	                    	if(tclass.eS().equalsIgnoreCase(lBPCSTime.eS()))
	                    	{
	                    		Nug fakeTime = (Nug)time.clone();
	                    		fakeTime.aS(actVal.eS());
	                    		handleAClass(nctimeMapField, ncmapset, fakeTime, ncoutBag,convert); 
	                    	}
	                    }
	                }
	            }
	        }
	    }
	else if(aClass.eS().equalsIgnoreCase("BpcsTime"))
    {
		String strval2 = "";
	    	String ds = actVal.eS();
	    	int dsl = ds.length();
		    // Same pattern choice as for dates, but the unmodified input is parsed. On failure,
		    // the raw input becomes the value.
		    String t = "' '";
	    	String curTime = "";
	    	int indie;
	    	if((indie=ds.indexOf("T"))>0)
	    	{
        		t = "'T'";
	    		curTime=ds.substring(indie+1);
	    	}
	    	String parsepup = "yyyy-MM-dd";
			if(dsl > 10)
			{
				parsepup = parsepup+ t +"HH:mm:ss";
			}
        java.util.Date date;
		    Lug.buzz("SalesOrder", "pattern "+parsepup+" "+actVal.eS());
		    if(sdf == null) sdf = new SimpleDateFormat();
		    sdf.applyPattern(parsepup);
		    
		    try
		    {
		    	date = sdf.parse(actVal.eS());
		    }
		    catch(ParseException pe)
		    {
		    	date = null;
		    	strVal = actVal.eS();
		    }
		    if(date != null)
		    {
		    	
		        if (gc == null) gc = new GregorianCalendar();
		    	gc.setTime(date);
		    	int ih = gc.get(Calendar.HOUR_OF_DAY);
		    	int im = gc.get(Calendar.MINUTE);
		    	int is = gc.get(Calendar.SECOND);
		        int iy = gc.get(1);
		    	int imo = gc.get(2)+1;
		        int id = gc.get(5);
		    	Lug.buzz("SalesOrder", ih+":"+im+":"+is);
		    	// The hour is not padded while minutes and seconds are. For example, 09:05:07
		    	// gives "90507" and 14:30:00 gives "143000". A date-only input gives "00000".
		    	String bdate = Integer.toString(ih);
		   		if (im < 10) bdate = bdate + "0";
		   		bdate = bdate + im;
		   		if (is < 10) bdate = bdate + "0";
		   		bdate = bdate + is;
		   		strVal = bdate;
		   		
		   		String bdatey = Integer.toString(iy);
		       if (imo < 10) bdatey = bdatey + "0";
		       bdatey = bdatey + imo;
		       if (id < 10) bdatey = bdatey + "0";
		       bdatey = bdatey + id;
		       strval2 = bdatey;
		    }
		
		    // The converted date is passed together with the time string. Only what setDateTime
		    // writes onto ncoutBag reaches the output here; strVal is left as the time.
		    if((aClass.getIA(lDateTime)!= null)&&(dateTimeEnabled))
		    {
		    	strval2=setDateTime(aClass, strval2, strVal, ncoutBag);
		    }   
		}
	    else if(aClass.eS().equalsIgnoreCase("BpcsModel"))
	    {
	        // The class's children list the allowed values. The first one matching actVal,
	        // ignoring case, supplies its BpcsValue attribute, with "" when that attribute is
	        // absent.
	        NugCur ncac  = aClass.getNCColl();
	        Nug foundIt = null;
	        Nug v;
	        while((foundIt == null)&&(((v = ncac.getNext())) != null))
	        {
	            if(v.eS().equalsIgnoreCase(actVal.eS()))
	            {
	                foundIt = v;
	            }
	        }
	        if(foundIt != null)
	        {
	            strVal =  foundIt.getIA(lBpcsValue, ""); 
	        }
	    }
	    else
	    {
	        strVal = actVal.eS();
	    }
	    if(strVal != null)
	    {
	    	 // find the value on the potato
            // convert the label if we aren't on the way out and get rid of the <>
		    Nug outLab1, outLab;
		    // When converting, the output label is taken from the value of the map field's
		    // collection. Otherwise the input keeps its own label.
		    if(convert)
		    {
			    outLab1 = Lug.Really(nccmapField.getColl().eS());
		    }
		    else 
		    {
		    	outLab1 = actVal.eLabel();
		    }
		    Nug outVal = new Nug(strVal, outLab1);
		    ncoutBag.replL(outVal);
	    }
	    // get back to work
	    Lug.buzz("SalesOrder", strVal);
	    return strVal;
	}
	
	/**
	 * Returns strVal unchanged unless a region code is known for the class. If the time is empty,
	 * the region default is used. A SYS931 request is then built and sent with "Add". When it
	 * succeeds, the local date is returned and the local time is written to the label named by the
	 * class's TimeField. On failure, errorCode is set to -125.
	 */
	public String setDateTime(Nug aClass, String strVal, String curTime, NugCur ncoutBag)
	{
		String regionCode = getARegionCode(aClass);
		String defaultTime = getRegionDefaultTime(aClass);
		
		if((regionCode != null)&&(regionCode.trim().length() > 0))
		{
			if((curTime == null)||(curTime.length() == 0))
			{
				curTime=defaultTime;
			}
			Nug buffy = LxLocalDataArea.makeSys931(strVal, curTime, regionCode);
    	    buffy.eO();
    	    buffy.aS("Add");
    	    if(buffy != null)
    	    {
   	         sendBpcs(buffy);
	 	    	 
	 	    	 int err = LxLocalDataArea.getErrorCode(buffy);
	 	    	 if(err == 0)
	 	    	 {
	 	    		if ((aClass != null)&&(aClass.getIA(lField) != null))
	 	    		{
	 	    			strVal=LxLocalDataArea.getLocalDate(buffy);
	 	    			String localtime = LxLocalDataArea.getLocalTime(buffy);
	 	    			String field = aClass.getIA(lField).eS();
	 	    			
	 	    			Nug outVal = new Nug(localtime, Lug.Really(field));
	 	    			ncoutBag.replL(outVal);
	 	    		}
	 	    	 }
	 	    	 else
	 	    	 {
	 	    		 errorCode = -125;
	 	    	 }
	 	    	 
    	    }
    	    
		}
		return strVal;
		
	}
	
	/**
	 * Must only be called when the DateTime attribute exists, as setDateTime's callers check.
	 * REQUEST selects the warehouse region, SHIPTO the ship-to region, and any other value gives
	 * "".
	 */
	public String getARegionCode(Nug aClass)
	{
		String regionCode="";
		
		if(aClass.getIA(lDateTime).eS().equalsIgnoreCase("REQUEST"))
		{
			regionCode=whRegionCode;
		}
		else if(aClass.getIA(lDateTime).eS().equalsIgnoreCase("SHIPTO"))
		{
			regionCode=stRegionCode;
		}
		return regionCode;
	}
	
	
	/**
	 * Follows the same REQUEST and SHIPTO choice as getARegionCode, but returns the default time
	 * stored for that region.
	 */
	public String getRegionDefaultTime(Nug aClass)
	{
		String defaultTime="";
		if(aClass.getIA(lDateTime).eS().equalsIgnoreCase("REQUEST"))
		{
			defaultTime=defaultWhTime;
		}
		else if(aClass.getIA(lDateTime).eS().equalsIgnoreCase("SHIPTO"))
		{
			defaultTime=defaultStTime;
		}
		return defaultTime;
	}
	
	
	/**
	 * A ship-to of null or "0" uses the customer's CHRGCD from RCM. Otherwise EST is tried with
	 * address type 1 and then, if that gives nothing, with type 0.
	 */
	public String getShipToRegionCode(String shipToCustomerCode,String shipTo)
	{
		String regionCode="";
		Nug d = null;
		if(shipTo==null || shipTo.equals("0")){
			regionCode = checkCustomerShipTo(shipToCustomerCode);
		}
		else{
			regionCode = checkShipTo(shipToCustomerCode,shipTo, "1");
			if(regionCode == null || regionCode.length() == 0) regionCode = checkShipTo(shipToCustomerCode,shipTo, "0");
		}
		return regionCode;
	}
	
	
	/**
	 * Reads RADFTM for the region, keeping the last field of the first row. Five digits read as
	 * hmmss, so "73000" gives "07:30:00". Six digits read as hhmmss, so "143000" gives "14:30:00".
	 * "0" gives "00:00:00", and anything else gives "".
	 */
	public String getDefaultTime(String regionCode)
	{
		String def = "";
		String zero = "00:00:00";
		String defaultTime="";
		Nug d = null;
		
		String sql = "SELECT ZRA.RADFTM FROM ZRA where ZRA.RAKEY=" + quoted(regionCode);
		Nug retMsg = new Nug();
		Nug ret = execSQLStatement(sql);
		NugCur c = new NugCur(ret.getHead());
		Nug n;
		while((n=c.getNext())!=null)
		{
			def = n.eS();
		}
		if((def!=null)&&(def.length() == 5))
		{
			defaultTime ="0" + def.charAt(0) + ":" + def.substring(1, 3) + ":" + def.substring(3, 5);
		}
		else if((def!=null)&&(def.length() == 6))
		{
			defaultTime = def.subSequence(0, 2) + ":" + def.substring(2, 4) + ":" + def.substring(4, 6);
		}
		else if(def!=null && def.equals("0"))
		{
			defaultTime = zero;
		}
		return defaultTime;
	}
	
	/**
	 * A non-numeric customer returns "" without querying. Otherwise the result is the last field
	 * of the first RCM row.
	 */
	public String checkCustomerShipTo(String shipToCustomer)
	{
		String regionCode="";
		Nug d = null;
		
		if(!isNumeric(shipToCustomer))
		{
			return regionCode;
		}
		String sql = "SELECT RCM.CHRGCD from RCM where RCM.CCUST=" + shipToCustomer;
		Nug retMsg = new Nug();
		Nug ret = execSQLStatement(sql);
		Nug top = ret.getHead();
		NugCur c = new NugCur(top);
		Nug n;
		while((n=c.getNext())!=null)
		{
			regionCode = n.eS();
		}
		return regionCode;
	}
	
	
	/**
	 * All three keys must be all digits, because they go into the SQL unquoted. The result is the
	 * last field of the first EST row, or "".
	 */
	public String checkShipTo(String shipToCustomer,String shipTo, String sType)
	{
		String regionCode="";
		Nug d = null;
		
		if(!isNumeric(shipToCustomer) || !isNumeric(shipTo) || !isNumeric(sType))
		{
			return regionCode;
		}
		String sql = "SELECT EST.STRGCD from EST where EST.TCUST=" +
		shipToCustomer + " AND EST.TSHIP=" + shipTo + " AND EST.STADTP=" + sType;
		Nug retMsg = new Nug();
		Nug ret = execSQLStatement(sql);
		Nug top = ret.getHead();
		NugCur c = new NugCur(top);
		Nug n;
		while((n=c.getNext())!=null)
		{
			regionCode = n.eS();
		}
		Lug.buzz("SHIPTO REGION CODE: " + regionCode);
		return regionCode;
	}
	
	
	/**
	 * The warehouse is quoted, with embedded quotes doubled, so any text can be looked up. The
	 * result is the last field of the first IWM row, or "".
	 */
	public String getWarehouseRegionCode(String warehouse)
	{
		Nug ret = null;
		int rcode = 0;
		String regionCode="";
		
		String sql = "SELECT IWM.WMRGCD from IWM where LWHS=" + quoted(warehouse);
		ret = execSQLStatement(sql);
		NugCur c = new NugCur(ret.getHead());
		Nug n;
		while((n=c.getNext())!=null)
		{
			regionCode = n.eS();
		}
		
		return regionCode; 
	}
	
	/**
	 * Returns -610 for an empty or non-numeric code or for no matching RCM row, -101 when the
	 * query returns null, and 0 otherwise. create treats any nonzero value as a bad customer.
	 */
	public int  checkCustomerCode()
	{
		int rcode = 0;
		
		if(customerCode.eS().equalsIgnoreCase(""))
		{
			return -610;
		}
		if(!isNumeric(customerCode.eS()))
		{
			return -610;
		}
		String sql = "SELECT RCM.CCUST FROM RCM WHERE RCM.CCUST=" + customerCode.eS();
		Nug ret = execSQLStatement(sql);
		if(ret != null)
		{
			Nug partnr = ret.getHead();
			if(partnr == null)
			{
				rcode = -610;
			}
		}
		else
		{
			rcode = -101;
		}
		return rcode;
	}
	
	/**
	 * Two result shapes are handled: the code under the first row, or directly on the result. In
	 * either case, a missing Inuse entry or "Y" gives -611. A missing code gives -612, and a null
	 * result gives -101.
	 */
	public int checkCustomerOrderCode()
	{
		int rcode = 0;
		
		if(customerOrderCode.eS().equalsIgnoreCase(""))
		{
			return -612;
		}
		if(!isNumeric(customerOrderCode.eS()))
		{
			return -612;
		}
		String sql = "Select ECH.HORD, ECH.HINUSE FROM ECH where ECH.HORD=" + customerOrderCode.eS();
		Nug ret = execSQLStatement(sql);
		if((ret != null) && (ret.getHead() != null))
		{
			Nug partnr;
			// When you return more than one row from a CA you get Resultsets.
			if((partnr = ret.getHead().getL(lCustomerOrderCode)) == null)
			{
				if((partnr = ret.getL(lCustomerOrderCode)) == null)
				{
					rcode = -612;
				}
				else
				{
					Nug inuse;
					if(((inuse = ret.getL(lInuse)) == null) || (inuse.eS().equalsIgnoreCase("Y")))
					{
						rcode = -611;
					}
				}
			}
			else
			{
				Nug inuse;
				if(((inuse = ret.getHead().getL(lInuse)) == null) || (inuse.eS().equalsIgnoreCase("Y")))
				{
					rcode = -611;
				}
			}
		}
		else
		{
			rcode = -101;
		}
		return rcode;
	}
	
	/**
	 * Succeeds only when a row exists whose INUSE equals the inuse field, which is a single blank
	 * by default.
	 */
	public int checkInuseFlag()
	{
		int rcode = 0;
		
		if(customerOrderCode.eS().equalsIgnoreCase(""))
		{
			return -612;
		}
		if(!isNumeric(customerOrderCode.eS()))
		{
			return -612;
		}
		String sql = "SELECT ECH.HORD from ECH where ECH.HORD=" + customerOrderCode.eS() + " AND ECH.INUSE=" + quoted(inuse);
		Nug ret = execSQLStatement(sql);
		if(ret != null)
		{
			Nug partnr;
			if((partnr = ret.getHead()) == null)
			{
				rcode = -612;
			}
		}
		else
		{
			rcode = -101;
		}
		return rcode;
	}
	
    /**
     * Trims the text, then accepts only ASCII digits. Null or blank input fails, and so do "-5"
     * and "1.0". The values checked here are later concatenated into SQL text without quotes.
     */
    private static boolean isNumeric(String s)
    {
        String v = (s == null) ? "" : s.trim();
        if(v.length() == 0) return false;
        for(int i = 0; i < v.length(); i++)
        {
            char ch = v.charAt(i);
            if(ch < '0' || ch > '9') return false;
        }
        return true;
    }

    /**
     * Wraps the text in single quotes and doubles any quote inside it, so a'b becomes 'a''b'. Null
     * becomes the text 'null'.
     */
    private static String quoted(String s)
    {
        return "'" + String.valueOf(s).replace("'", "''") + "'";
    }

    /**
     * Reads the ZEF message ids for this order, where EFKEY1 is 0, and matches each against
     * nccPI's Exceptions list. An id listed with Ignore true is skipped. Any other listed id gives
     * -113, and an unlisted id gives -114; each of these is recorded through setError. Because
     * later rows overwrite rcode, the last failing row decides between -113 and -114.
     */
    public int checkZef()
    {
        // presume not bad
        int rcode = 0;
        // go look for the ZEFs for this order
        String sql = "SELECT ZEF.EFMSID FROM ZEF WHERE ZEF.EFKEY1=0 AND ZEF.EFKEY3=" + customerOrderCode.eS();
        int errCnt = 0;
        // if there are zefs they go into the pup bag
        Nug r = execSQLStatement(sql);
        Nug row;
        Lug.buzz("Get ZEF");
        if(r.getHead() != null)
        {
            // iterate through them and if they aren't found fail.
            for(row = r.getHead(); row != null; row = r.getNext())
            {
            	errCnt++;
                Nug ef;
                if((ef = row.getL(lefmsid)) != null) 
                {
                    // get the exceptions so we can see if we put this message into the bucket
                    nccPI.clear();
                    // nccPI is rewound before each lookup, because the previous row's search left
                    // its cursor moved.
                    boolean dead = true;
                    boolean found = false;
                    Nug  messy;
                    NugCur ncexceptions = new NugCur(nccPI.getL(lExceptions));
                    while((found == false)&&((messy = ncexceptions.getNext())!=null))
                    {      // look through the list of exceptions for the message in efmsid
                        // Only the first matching exception is used, because found ends the while
                        // loop.
                        if(messy.eS().equalsIgnoreCase(ef.eS()))
                        {
                        	found = true;
                        	
                            Nug ignore = messy.getL(lignore);
                            if((ignore != null) && (ignore.eBoo()))
                            {
                                Lug.buzz("Ignoring Exeception ", messy, "");
                            }
                            else
                            {
	                        	rcode = -113;
	                            // SYS014C is asked for this message id. Everything in the reply's
	                            // bpcsMsg is then attached under the ef entry, which is relabelled
	                            // Error, before setError receives it.
	                            Nug buffy = new Nug(lCreate, lSYS014C);
	                            buffy.insTail(new Nug(ef.eS(), lMessageId));
	                            sendBpcs(buffy);
	                            ef.aLabel(lError);
	                            Nug x;
	                            // just toss them all in the bucket
	                            for(x = bpcsMsg.getHead();x!=null; x=bpcsMsg.getNext()) ef.insTail(x);
	                            setError(ef);
	                            Lug.buzz("SalesOrder", retEnv, "Error Environment");
                            }
                        }
                    }
                    if(found == false)
                    {
                        rcode = -114;
                        Nug buffy = new Nug(lCreate, lSYS014C);
                        buffy.insTail(new Nug(ef.eS(), lMessageId));
                        // Unknown ids are sent with the parameter "unknown".
                        buffy.insTail(new Nug("unknown", lParameter));
                        sendBpcs(buffy);
                        ef.aLabel(lError);
                        Nug x;
                        NugCur nc = NugCur.getInst(bpcsMsg);
                        while((x = nc.getNext()) != null)
                        {
                        	ef.insTail(x);
                        }
                        nc.release();
                        setError(ef);
                    }
                }
            }
        }
        // clean up the ZEFs for this order
        if(errCnt > 0)
        {
            // Whenever any ZEF row existed, all ZEF rows for this EFKEY3 are deleted, including
            // ignored ones, so the next validation starts from nothing.
            sq.clear();
            sq.addMap(lZEF);
            sq.addAction(lDelete);
            sq.addCriteriaEQ(lefkey3, customerOrderCode.eS());
            execSQL(null);
        }
        // if we are dying cancel the customer order too.
        if(rcode <= -1)
        {
            // On any failure, the order code is appended to msg and a Cancel is sent through
            // ORD701B with crtType and the user.
            if(customerOrderCode != null)
            {
                msg.insTail(customerOrderCode);
                Lug.buzz("SalesOrder", "death to strangers " + customerOrderCode.eS());
            	Nug buffy = new Nug(lCancel, lORD701B);
            	buffy.insTail(new Nug(crtType, lorderType));
            	buffy.insTail(userId);
            	if(customerOrderCode != null) 	buffy.insTail(customerOrderCode);
        	    sendBpcs(buffy);
            }
            else
            {
                Lug.buzz("SalesOrder", "death to strangers ");
            }
        }
        return rcode;
    }

	// Note labels; notes (Notes, Note or LineNote) are inserted into ESNW through the CA sq
	public static Nug lESNW = Lug.Really("ESNW");
	public static Nug lInstanceStatus = Lug.Really("InstanceStatus");
	public static Nug lNoteStatus = Lug.Really("NoteStatus");
	public static Nug lNoteCode = Lug.Really("NoteCode");
	public static Nug lNotes = Lug.Really("Notes");
	public static Nug lNote = Lug.Really("Note");
	public static Nug lLineNote = Lug.Really("LineNote");
	public static Nug lNoteSeqCode = Lug.Really("NoteSeqCode");
	public static Nug lDescription = Lug.Really("Description");
	public static Nug lPrintOnAcknowledgement = Lug.Really("PrintOnAcknowledgement");
	public static Nug lPrintOnPickSlip = Lug.Really("PrintOnPickSlip");
	public static Nug lPrintOnInvoice = Lug.Really("PrintOnInvoice");
	public static Nug lPrintOnStatement = Lug.Really("PrintOnStatement");
	public static Nug lOrderQuoteRma = Lug.Really("OrderQuoteRma");
	
	/**
	 * Stores every Notes, Note or LineNote entry in the cursor's message as an ESNW row, then
	 * deletes it from the message. The cursor is rewound after each deletion, so the scan restarts
	 * and loopSeq counts notes in their original order.
	 */
	public Nug setNotes(Nug order, Nug lineNumber, NugCur ncmsg) 
	{ 
		Nug retSet = null;
		Nug saveNoteLine = null;
		int loopSeq = 0;
		ncmsg.clear();
		Nug cl;
		while((cl=ncmsg.getNext()) != null)
		{
			if((cl.eLabel() == lNotes) || (cl.eLabel() == lNote) || (cl.eLabel() == lLineNote))
			{
				loopSeq++;
				Nug sequence;
				// maybe seq not always there
				if((sequence = cl.getL(lNoteSeqCode)) == null)
				{
					sequence = new Nug (loopSeq, lNoteSeqCode);
					// On a change, the existing ESNW notes for this order and line are deleted
					// before the first note that lacks its own sequence. saveNoteLine starts as
					// null on every call, so this happens at most once per call.
					if((action == Chg_Action) &&(lineNumber!= saveNoteLine))
					{
						sq.clear();
						sq.addMap(lESNW);
						saveNoteLine = lineNumber;
						sq.addAction(lDelete);
						sq.addCriteriaEQ(lCustomerOrderCode, customerOrderCode.eS());
						sq.addCriteriaEQ(lLineCode, lineNumber.eS());
						execSQL(null);
					}
				}
				retSet = chkLineExist(lESNW, order, lineNumber, sequence);
				// The row holds the order, the line, the sequence, the status "SN", crtType and
				// the note code, followed by the description (default a single blank) and the four
				// print flags (each default "Y").
				sq.addResultset(order);
				sq.addResultset(lineNumber);
				sq.addResultset(sequence);
				sq.addResultset(new Nug("SN", lInstanceStatus)); //code
				sq.addResultset(new Nug(crtType, lOrderQuoteRma));
				Nug lontype;
				// "O" for order-level notes, "L" for line notes
				if(lineNumber.eI() == 0)
				{
					lontype = new Nug("O", lNoteCode);
				}
				else
				{
					lontype = new Nug("L", lNoteCode);
				}
				sq.addResultset(lontype);
				Nug ack;
				if((ack = cl.getL(lDescription)) == null) ack = new Nug(" ",  lDescription);
				sq.addResultset(ack);
				if((ack = cl.getL(lPrintOnAcknowledgement)) == null)
				{			 
					ack = new Nug("Y", lPrintOnAcknowledgement);
				}
				sq.addResultset(ack);
      	    
				if((ack = cl.getL(lPrintOnPickSlip)) == null)
				{
					ack = new Nug("Y", lPrintOnPickSlip);
				}
				sq.addResultset(ack);
      	    
				if((ack = cl.getL(lPrintOnInvoice)) == null)
				{
					ack = new Nug("Y", lPrintOnInvoice);
				}
				sq.addResultset(ack);
				
				if((ack = cl.getL(lPrintOnStatement)) == null)
				{
					ack = new Nug("Y", lPrintOnStatement);
				}
				sq.addResultset(ack);  
				execSQL(null);
				ncmsg.del();
				ncmsg.clear();
			}
		}
		ncmsg.clear();
		return retSet; 
	}
	// Numerous Nuggets used here
	public static Nug lCustomerCode = Lug.Really("CustomerCode");
	public static Nug lCustomerOrderCode = Lug.Really("CustomerOrderCode");
	public static Nug lErrMsg = Lug.really("ErrMsg");
	public static Nug lEnvelope = Lug.Really("Envelope");
	public static Nug lLineCode = Lug.Really("LineCode");
	public static Nug lcriteria = Lug.Really("Criteria");
	public static Nug lequal = Lug.Really("Equal");
	public static Nug lupdate = Lug.Really("Update");
	public static Nug lvalue = Lug.Really("Value");
	public static Nug lvalidate = Lug.Really("Validate");
	public static Nug lHord = Lug.Really("HORD");
    public static Nug lECH = Lug.Really("ECH");
    public static Nug lECSW = Lug.Really("ECSW");
    public static Nug lECL = Lug.Really("ECL");
    public static Nug lECHW = Lug.Really("ECHW");
    public static Nug lECLW = Lug.Really("ECLW");
    public static Nug lZEF = Lug.Really("ZEF");
    public static Nug lRCM = Lug.Really("RCM");
    public static Nug lhord = Lug.Really("HORD");
    public static Nug lwktyor = Lug.Really("WKTYOR");
    public static Nug lhstat = Lug.Really("HSTAT");
    public static Nug lxhchng = Lug.Really("XHCHNG");
    public static Nug lchprtp = Lug.Really("CHPRTP");
    public static Nug lcctabl = Lug.Really("CCTABL");
    public static Nug lwkflag = Lug.Really("WKFLAG");
    public static Nug lItemCode = Lug.Really("ItemCode");
    public static Nug lclass = Lug.Really("Class");
    public static Nug lkeep = Lug.Really("Keep");
    public static Nug llid = Lug.Really("LID");
	public static Nug llord = Lug.Really("LORD");
	public static Nug llprod = Lug.Really("LPROD");
	public static Nug llqord = Lug.Really("LQORD");
	public static Nug lclosqt = Lug.Really("CLOSQT");
	public static Nug llline = Lug.Really("LLINE");
	public static Nug lxorln = Lug.Really("XORLN");
	public static Nug lxlchng = Lug.Really("XLCHNG");
	public static Nug lxctabl = Lug.Really("XCTABL");
	public static Nug lxtyor = Lug.Really("XTYOR");
	public static Nug lhlins = Lug.Really("HLINS");
	public static Nug lclenus = Lug.Really("CLENUS");
    public static Nug lefkey3 = Lug.Really("EFKEY3");
	public static Nug lefkey1 = Lug.Really("EFKEY1");
    public static Nug lefmsid = Lug.Really("EFMSID");
	public static Nug lchsts1 = Lug.Really("CHSTS1");
	public static Nug lchsts2 = Lug.Really("CHSTS2");
	public static Nug lchsts3 = Lug.Really("CHSTS3");
	public static Nug lchsts4 = Lug.Really("CHSTS4");
	public static Nug lchsts5 = Lug.Really("CHSTS5");
	public static Nug lclsts1 = Lug.Really("CLSTS1");
	public static Nug lclsts2 = Lug.Really("CLSTS2");
	public static Nug lclsts3 = Lug.Really("CLSTS3");
	public static Nug lclsts4 = Lug.Really("CLSTS4");
	public static Nug lclsts5 = Lug.Really("CLSTS5");
	public static Nug llglcd = Lug.Really("LGLCD");
	public static Nug lsncust = Lug.Really("SNCUST");
	public static Nug lsnship = Lug.Really("SNSHIP");
	public static Nug lsnseq = Lug.Really("SNSEQ");
	public static Nug lcontinue = Lug.Really("Continue");
	public static Nug lignore = Lug.Really("Ignore");
	public static Nug ltoLine = Lug.Really("ToLine");
	public static Nug lfromLine = Lug.Really("FromLine");
    public static Nug lorderType = Lug.Really("OrderType");
    public static Nug luser = Lug.Really("User");
    public static Nug lGetList = Lug.Really("GetList");
    public static Nug lCustomerOrder = Lug.Really("CustomerOrder");
    public static Nug lMessage = Lug.Really("Message");
    /**
     * The fallback class for handleAClass. Its value "Default" matches none of the named classes,
     * so the field's value is copied as it is.
     */
    public static Nug defAClass = new Nug("Default", CustomerOrder.lclass);
    public static Nug lhrdte = Lug.Really("HRDTE");
    public static Nug lassociate = Lug.Really("Associate");
    public static Nug lBPCSTime = Lug.Really("BPCSTime");
    public static Nug lclicua = Lug.Really("CLICUA");
    public static Nug lAllocate = Lug.Really("Allocate");
	//BPCS PCGS call names
	public static Nug lORD710B = Lug.Really("ORD710B");
	public static Nug lORD701B = Lug.Really("ORD701B");
	public static Nug lORD702B = Lug.Really("ORD702B");
	public static Nug lSFC732B = Lug.Really("SFC732B");
	public static Nug lSYS664 = Lug.Really("SYS664");
	public static Nug lSYS014C = Lug.Really("SYS014C");
	public static Nug lSYS610B = Lug.Really("SYS610B");
	// CA keys
	public static Nug lValidateHeaderCreate = Lug.Really("ValidateHeaderCreate");
	public static Nug lValidateHeaderChange = Lug.Really("ValidateHeaderChange");
	public static Nug lValidateHeaderDelete = Lug.Really("ValidateHeaderDelete");
    public static Nug lValidateLineCreate = Lug.Really("ValidateLineCreate");
	public static Nug lValidateLineChange = Lug.Really("ValidateLineChange");
	public static Nug lValidateLineDelete= Lug.Really("ValidateLineDelete");
	public static Nug lExceptions = Lug.Really("Exceptions");
	public static Nug lPostCreate = Lug.Really("PostCreate");
	public static Nug lPostChange = Lug.Really("PostChange");
	public static Nug lPostDelete = Lug.Really("PostDelete");
	public static Nug lCancel = Lug.Really("Cancel");
	public static Nug lAuthorized =  Lug.Really("Authorized");
	public static Nug lInuse = Lug.Really("Inuse");
	public static Nug lBpcsValue = Lug.Really("BpcsValue");
	public static Nug lHWHSE = Lug.Really("HWHSE");
	public static Nug lDateTime = Lug.Really("DateTime");
	public static Nug lSys913B = Lug.Really("SYS913BB"); 
	public static Nug lField = Lug.Really("TimeField");
	public static Nug lDField = Lug.Really("DateField");
	public static Nug lCHSHCU = Lug.Really("CHSHCU");
	public static Nug lCLSHCU = Lug.Really("CLSHCU");
	public static Nug lHSHIP = Lug.Really("HSHIP");
	public static Nug lLSHIP = Lug.Really("LSHIP");
	public static Nug lIWM = Lug.Really("IWM");
	public static Nug lLWHS = Lug.Really("LWHS");
	public static Nug lWMRGCD = Lug.Really("WMRGCD");
	public static Nug lEST = Lug.Really("EST");
	public static Nug lTCUST = Lug.Really("TCUST");
	public static Nug lTSHIP = Lug.Really("TSHIP");
	public static Nug lSTADTP = Lug.Really("STADTP");
	public static Nug lSTRGCD = Lug.Really("STRGCD");
	public static Nug lWarehouseCode = Lug.Really("WarehouseCode");
	public static Nug lShipToCode = Lug.Really("ShipToCode");
	public static Nug lDefaultTime = Lug.Really("RADFTM");
	public static Nug lZRA = Lug.Really("ZRA");
	public static Nug lRAKEY = Lug.Really("RAKEY");
	public static Nug lCCUST = Lug.Really("CCUST");
	public static Nug lCMRGCD = Lug.Really("CMRGCD");
    public static Nug lRequestDate = Lug.Really("RequestDate");
    public static Nug lRequestedTime = Lug.Really("RequestedTime");
    public static Nug lFirstUserDefinedDate = Lug.Really("FirstUserDefinedDate");
    public static Nug lSecondUserDefinedDate = Lug.Really("SecondUserDefinedDate");
    public static Nug lCancelDate = Lug.Really("CancelDate");
    public static Nug lPriceBookDate = Lug.Really("PriceBookDate");
    public static Nug lScheduledShippingDate = Lug.Really("ScheduledShippingDate");
    public static Nug lScheduledShipDate = Lug.Really("ScheduledShipDate");
    public static Nug lOriginalCustomerRequestDate = Lug.Really("OriginalCustomerRequestDate");
    public static Nug lRequestShipDate = Lug.Really("RequestShipDate");
    public static Nug lCustomerRequestDate = Lug.Really("CustomerRequestDate");
    public static Nug lPromiseDate = Lug.Really("PromiseDate");
    public static Nug lEnteredDate = Lug.Really("EnteredDate");
    public static Nug lRecognitionDate = Lug.Really("RecognitionDate");
    public static Nug lValueDate = Lug.Really("ValueDate");
    public static Nug lOrderCancelledDate = Lug.Really("OrderCancelledDate");
    public static Nug lThreadPool = Lug.really("ThreadPool");
    public static Nug lParameter = Lug.Really("Parameter");
    public static Nug lTxCurrSellingUnitNetPrice = Lug.Really("TxCurrSellingUnitNetPrice");
    public static Nug lactionType = Lug.really("actionType");
    public static Nug lActionType = Lug.really("ActionType");
	public static Nug lidentifier = Lug.really("identifier");
}
