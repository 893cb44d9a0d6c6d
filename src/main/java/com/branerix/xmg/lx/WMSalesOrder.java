/*
 * Turns an inbound sales order message into rows in the header and line work tables and drives a
 * chain of order requests to create, change or delete the order. Each of create, change and delete
 * checks the key codes and gets an order session from crtHeader. It then rewrites the header
 * through updHeader, validates it, rewrites the lines through chgLines, validates them and posts,
 * with most steps running only when the step before returned zero. Validation outcomes are read
 * back from the ZEF table by checkZef, which can cancel the order. handleAClass converts dates,
 * times and coded values during mapping and can shift a date into a region's local time using the
 * region codes held in fields.
 */
package com.branerix.xmg.lx;

import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.BpcsDoc;
import com.branerix.xmg.runtime.FactBug;
import com.branerix.xmg.runtime.FactMsgX;
import com.branerix.xmg.runtime.LxLocalDataArea;
import com.branerix.xmg.runtime.MsgXCtrl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

public class WMSalesOrder extends BpcsDoc
{
    /**
     * Action codes kept in action. crtHeader, valHeader, valLine and post compare action or act to
     * these by reference, which matches because this class only ever assigns action from these
     * fields.
     */
    public static String Crt_Action = "1";
    public static String Chg_Action = "2";
    public static String Del_Action = "4";
    public static String Can_Action = "12";

    /**
     * Values sent as the Validate element of the ORD710B buffer: valHeader sends 1, valLine 2 and
     * post 4.
     */
    public static String head_Validate = "1";
    public static String line_Validate = "2";
    public static String post_Validate = "4";


    /**
     * Name of the map the constructor loads into pi; its instructions supply the EchMap and EclMap
     * element lists and the exception lists read by getExceptionFromPi.
     */
    public static String BODNAME = "WMSalesOrderInbound";

    /**
     * orderType is written into WKTYOR/XTYOR of the rows inserted and into the validation buffers.
     * crtType keys the rows read, updated and deleted and goes into the crtHeader, post, delete
     * and cancel buffers. With the defaults, rows typed 0 are read and copies typed 6 are
     * inserted.
     */
    public String orderType = "6";
    public String crtType = "0";
    /**
     * Value checkInuseFlag matches against the in-use column.
     */
    public String inuse = " ";

    public String specialCharge = "  ";

    // accessor methods for the fields below
    public void setOrderType(String x)
    {
        orderType = x;
    }
    public void setCreateType(String x)
    {
        crtType = x;
    }
    /**
     * Label of the getList request built in the constructor; the setter also relabels salesgetList
     * so later queries carry the new label.
     */
    public Nug getListType = lWMSalesOrderInbound;
    public void setgetListType(Nug x)
    {
        getListType = x;
        salesgetList.aLabel(x);
    }
    public Nug lineNum = lLineCode;
    public void setLineNum(Nug x)
    {
        lineNum = x;
    }
    /**
     * Label given to customerOrderCode just before it is used as the getList criteria value.
     */
    public Nug idType = lCustomerOrderCode;
    public void setIdType(Nug x)
    {
        idType = x;
    }

    /**
     * Map labels for the header and line work tables, the targets of the header and line updates
     * and inserts below.
     */
    public Nug headWorkLab = lECHW;
    public Nug lineWorkLab = lECLW;

    protected Nug customerCode;

    protected Nug customerOrderCode;

    /**
     * Warehouse and ship-to region data: filled by setHdrDateData and checkLineForWarehouse and
     * read through getARegionCode and getRegionDefaultTime when setDateTime converts a date.
     */
    protected Nug warehouseCode = null;

    String shipTo = "";
    String shipToCus = "";
    String whRegionCode = "";
    String stRegionCode = "";
    String defaultWhTime = "";
    String defaultStTime = "";

    /**
     * Current action code. delete() sets Chg_Action for crtHeader and switches to Del_Action
     * afterwards, so the session request uses Change while the later steps use the delete
     * variants.
     */
    String action;

    /**
     * header holds the work header row read by qryHeader; headerElements and lineElements hold the
     * field/xpath pairs that mashHeader copies from the message.
     */
    Nug header;
    Nug lineElements;
    Nug headerElements;

    Nug curLine;
    int headLines;

    /**
     * Mapsets passed to mashHeader; lineMapset is rebuilt for every line in chgLines.
     */
    protected Nug headerMapset;
    protected Nug lineMapset;


    /**
     * Fallback user when the security data has no User element; clear() upper-cases whichever one
     * is chosen.
     */
    Nug defUserId = new Nug(" ", luser);
    Nug userId = defUserId;
    public Nug headMap = new Nug("ECH", lECH);
    public Nug lineMap = new Nug("ECL", lECL);
    public Nug specialLineWorkMap = new Nug("ECS", lECSW);
    MsgXCtrl locMsgX = null;
    Nug security = null;

    PreparedStatement pscheckZef;

    /**
     * salesgetList is built as getList, Criteria, Equal. After a successful create, change or
     * delete, the order code goes into salesEqual, the message's Resultset replaces the request's,
     * and the request is passed to execDB.
     */
    Nug salesgetList;
    NugCur ncsalesgetList;
    Nug salesEqual;
    Nug pi = null;
    /**
     * Parser and calendar for handleAClass, created on first use and then reused; applyPattern is
     * called before each parse so the shared parser never keeps an earlier pattern.
     */
    SimpleDateFormat sdf;
    GregorianCalendar gc;

    String requestDate = "";
    String requestTime = "";

    boolean calledSYS664;

    /**
     * Builds the per-instance maps once. The EchMap and EclMap element lists come from the loaded
     * map, and the getList template is set up so that later calls only swap the Equal value and
     * the result set.
     */
    public WMSalesOrder()
    {

        lineAlias = Lug.really("SalesOrderLine");

        locMsgX = FactMsgX.getFactMsgXInst();
        // pi is the instruction map for BODNAME; setElementMapset and getExceptionFromPi both read
        // from it.
        pi = locMsgX.getFactMap().factLoadMap(Lug.really(BODNAME));

        headerMapset = new Nug("ECH", lMaps);
        headerMapset.insTail(headMap);

        headerElements = new Nug("ECH", lMaps);
        lineElements = new Nug("ECL", lMaps);

        // Both element lists must be filled before any call reaches mashHeader or
        // checkHeaderElement, which walk them.
        setElementMapset(headerElements, "EchMap", pi);

        setElementMapset(lineElements, "EclMap", pi);

        salesgetList = new Nug("getList", getListType);

        ncsalesgetList = new NugCur(salesgetList);
        Nug salesCriteria = new Nug("", lcriteria);
        salesgetList.insTail(salesCriteria);

        salesEqual = new Nug("", lequal);
        salesCriteria.insTail(salesEqual);

    }

    /**
     * Resets the per-document codes, action, header row, current line and line count before a new
     * message. Region codes and default times are not reset here; they keep their last values
     * until setHdrDateData or checkLineForWarehouse overwrite them.
     */
    @Override
    public void clear()
    {

        customerCode = null;
        customerOrderCode = null;
        action = null;

        header = null;
        curLine = null;
        headLines = 0;

        if ((userId = secStuff.getL(luser)) == null)
        {
            userId = defUserId;
        }
        // Creates a new element with the upper-cased text under the same label, e.g. "abc" becomes
        // "ABC".
        userId = new Nug(userId.eS().toUpperCase(), userId.eLabel());
    }

    // just in case the following are missing we set them to the current date
    protected Nug updateMsg(Nug msg)
    {
        // Only the top-level children are scanned. Each of the three header date labels that is
        // absent gets today's date as yyyy-MM-dd, inserted at the head, and setLineDates then does
        // the same for every Line child. A label that is present is left as it is, even when its
        // value is empty.
        NugCur ncmsg = new NugCur(msg);
        Nug n = null;
        boolean prbk = false;
        boolean sssd = false;
        boolean reqSD = false;
        String currentdate = getTodaysDate();
        while ((n = ncmsg.getNext()) != null)
        {
            if (n.eLabel() == lPriceBookDate)
            {
                prbk = true;
                continue;
            }
            if (n.eLabel() == lRequestShipDate)
            {
                reqSD = true;
                continue;
            }
            if (n.eLabel() == lScheduledShipDate)
            {
                sssd = true;
            }

        }

        if (prbk == false)
        {
            msg.insHead(new Nug(currentdate, lPriceBookDate));
        }
        if (sssd == false)
        {
            msg.insHead(new Nug(currentdate, lScheduledShipDate));
        }
        if (reqSD == false)
        {
            msg.insHead(new Nug(currentdate, lRequestShipDate));
        }
        setLineDates(msg, currentdate);
        return msg;
    }

    /**
     * Formats today's date in the default time zone as yyyy-MM-dd, the dashed form the BPCSDate
     * branch of handleAClass parses.
     */
    private String getTodaysDate()
    {
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern("yyyy-MM-dd");
        String s = sdf.format(new Date());

        return s;
    }

    /**
     * For each top-level child labelled Line, adds today's date for PriceBookDate, RequestDate and
     * ScheduledShippingDate when absent. The line labels differ from the header ones (RequestDate
     * against RequestShipDate, ScheduledShippingDate against ScheduledShipDate). Because each is
     * inserted at the head, PriceBookDate ends up first.
     */
    protected void setLineDates(Nug msg, String currentdate)
    {
        NugCur ncmsg = new NugCur(msg);
        Nug n = null;
        while ((n = ncmsg.getNext()) != null)
        {
            boolean prbk = false;
            boolean reqSD = false;
            boolean sudd = false;
            if (n.eLabel() == lLine)
            {
                if (n.getL(lPriceBookDate) != null)
                {
                    prbk = true;
                }
                if (n.getL(lRequestDate) != null)
                {
                    reqSD = true;
                }
                if (n.getL(lScheduledShippingDate) != null)
                {
                    sudd = true;
                }

                if (sudd == false)
                {
                    n.insHead(new Nug(currentdate, lScheduledShippingDate));
                }
                if (reqSD == false)
                {
                    n.insHead(new Nug(currentdate, lRequestDate));
                }
                if (prbk == false)
                {
                    n.insHead(new Nug(currentdate, lPriceBookDate));
                }

            }
        }
    }

    /**
     * Runs the full create chain. errorCode with errParm0 tells the caller which input was missing
     * or rejected. The order number is not taken from the input: it is read from bpcsMsg after
     * crtHeader, so crtHeader must run before updHeader and every later step that uses
     * customerOrderCode.
     */
    @Override
    public Nug create()
    {

        errParm0 = null;

        int rcode = 0;

        // Missing dates are filled in before the message is mapped, so the header and line rows
        // receive today's date for them.
        msg = updateMsg(msg);

        NugCur ncmsg = new NugCur(msg);

        action = Crt_Action;
        // A missing CustomerCode gives -106 and an unknown one gives the code from
        // checkCustomerCode; both name CustomerCode in errParm0.
        if ((customerCode = ncmsg.getL(lCustomerCode)) == null)
        {
            errorCode = -106;
            errParm0 = lCustomerCode;
        }
        else if ((errorCode = checkCustomerCode()) != 0)
        {
            errParm0 = lCustomerCode;
        }
        else
        {
            Nug line;
            // The line element is only checked for presence here; chgLines later walks every
            // element with this label.
            if ((line = ncmsg.getL(lineAlias)) == null)
            {
                errorCode = -106;
                errParm0 = lineAlias;
            }
            else if ((errorCode = crtHeader()) == 0)
            {
                // The order number comes from bpcsMsg after crtHeader's requests. Without it no
                // work row can be keyed, so -106 is reported and nothing further runs.
                if ((customerOrderCode = bpcsMsg.getL(lCustomerOrderCode)) == null)
                {
                    errorCode = -106;
                    errParm0 = lCustomerOrderCode;
                }
                else if ((rcode = updHeader()) == 0)
                {
                    if ((rcode = valHeader()) == 0)
                    {
                        chgLines();
                        if ((rcode = valLine(Crt_Action, null, null)) == 0)
                        {
                            post();

                            // Allocation runs only when the message's Allocate value is true; the
                            // false passed as default means an absent Allocate counts as false.
                            if (msg.getIA(lAllocate, false) == true)
                            {
                                allocate();
                            }

                            // The order number goes into the reply before the optional getList
                            // query runs.
                            retEnv.insTail(customerOrderCode);

                            Nug rs;
                            // With a Resultset in the message, the order number becomes the Equal
                            // criteria value relabelled with idType. The request's result set is
                            // replaced by the message's, and the getList is run through execDB
                            // with the map from getPI.
                            if ((rs = ncmsg.getL(lResultset)) != null)
                            {
                                salesEqual.replL(customerOrderCode);
                                customerOrderCode.aLabel(idType);
                                ncsalesgetList.replL(rs);
                                execDB(ncsalesgetList, getPI(salesgetList, lGetList));
                            }
                        }
                    }
                }
            }
        }
        return retEnv;
    }

    /**
     * Change flow. The order number is found through the header element list by
     * checkHeaderElement, must pass checkCustomerOrderCode, and is relabelled CustomerOrderCode so
     * the later buffers carry it under that label. The header, line and post steps then follow as
     * in create, without allocation.
     */
    @Override
    public Nug change()
    {
        errParm0 = null;

        int rcode = 0;

        NugCur ncmsg = new NugCur(msg);
        action = Chg_Action;
        ncmsg.diagnose();

        // Only a negative code from checkCustomerOrderCode stops the change; that method returns
        // either 0 or a negative code.
        if ((customerOrderCode = checkHeaderElement("hord", msg)) == null)
        {
            errorCode = -106;
            errParm0 = lCustomerOrderCode;
        }
        else if ((errorCode = checkCustomerOrderCode()) < 0)
        {
            errParm0 = lCustomerOrderCode;
        }
        else
        {
            customerOrderCode.aLabel(lCustomerOrderCode);
            if ((errorCode = crtHeader()) == 0)
            {
                updHeader();
                if ((rcode = valHeader()) == 0)
                {
                    chgLines();
                    if ((rcode = valLine(Chg_Action, null, null)) == 0)
                    {
                        post();

                        Nug rs;
                        if ((rs = ncmsg.getL(lResultset)) != null)
                        {
                            salesEqual.replL(customerOrderCode);
                            customerOrderCode.aLabel(idType);
                            ncsalesgetList.replL(rs);
                            execDB(ncsalesgetList, getPI(salesgetList, lGetList));
                        }
                        else
                        {
                            // Without a Resultset the reply carries the order number under the ID
                            // label.
                            retEnv.insTail(new Nug(customerOrderCode.eS(), lDocumentID));
                        }
                    }
                }
            }
        }
        return retEnv;
    }

    /**
     * Delete flow. crtHeader runs while action is still Chg_Action, so the session opens with the
     * Change request. action then becomes Del_Action, so valHeader sends PostDelete. The header
     * and line work rows are flagged, and an ORD701B PostDelete is sent with the order type, the
     * user and the order number.
     */
    @Override
    public Nug delete()
    {
        errParm0 = null;
        int rcode = 0;

        NugCur ncmsg = new NugCur(msg);
        action = Chg_Action;
        Nug x = null;
        boolean inhord = false;
        // The loop does not stop at the first match, so the last element labelled hord (ignoring
        // case) wins. inhord lets such an element take priority over CustomerOrderCode.
        while ((x = ncmsg.getNext()) != null)
        {
            if (x.eSLabel().equalsIgnoreCase("hord"))
            {
                customerOrderCode = x;
                inhord = true;
            }
        }

        if (!inhord && (customerOrderCode = ncmsg.getL(lCustomerOrderCode)) == null)
        {
            errorCode = -106;
            errParm0 = lCustomerOrderCode;
        }
        else if ((errorCode = checkCustomerOrderCode()) < 0)
        {
            errParm0 = lCustomerOrderCode;
        }
        else
        {
            customerOrderCode.aLabel(lCustomerOrderCode);
            if ((errorCode = crtHeader()) == 0)
            {
                action = Del_Action;
                updHeader();
                if ((rcode = valHeader()) == 0)
                {
                    // Flags the header work row for this order and crtType: CHSTS1 to CHSTS4
                    // become 0 and CHSTS5 becomes 1.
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

                    // The same flags for every line work row of the order, which also get LID set
                    // to ZL.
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


                    Nug laction = lPostDelete;
                    Nug buffy = new Nug(laction, lORD701B);
                    buffy.insTail(new Nug(crtType, lorderType));
                    buffy.insTail(userId);
                    buffy.insTail(customerOrderCode);

                    sendBpcs(buffy);

                    Nug rs;
                    if ((rs = ncmsg.getL(lResultset)) != null)
                    {
                        salesEqual.replL(customerOrderCode);
                        customerOrderCode.aLabel(idType);
                        ncsalesgetList.replL(rs);
                        execDB(ncsalesgetList, getPI(salesgetList, lGetList));
                    }
                    else
                    {
                        retEnv.insTail(customerOrderCode);
                    }
                }
            }
        }
        return (retEnv);
    }

    /**
     * Finds the message value for a header field by name. Each entry of headerElements gives a
     * field and an xpath; any prefix up to the first '.' (character code 46) is dropped from the
     * field. The first entry whose field equals the name, ignoring case, and whose xpath yields a
     * value wins; for example field ECH.HORD becomes HORD and matches "hord". Returns null when no
     * entry matches or every matching xpath is empty.
     */
    protected Nug checkHeaderElement(String field, Nug msg)
    {
        headerElements.diagnose();
        NugCur nc = new NugCur(headerElements);
        Nug n = null;
        Nug value = null;

        String fld = null;
        Nug xp = null;

        boolean found = false;

        while ((!found) && ((n = nc.getNext()) != null))
        {
            fld = n.getIA(lfield).eS();
            xp = n.getIA(lxpath);

            if (fld.indexOf(46) > -1)
            {
                fld = fld.substring(fld.indexOf(46) + 1);
            }

            value = getPathValue(msg, xp.eS(), null);
            if (fld.equalsIgnoreCase(field))
            {
                if (value != null)
                {
                    found = true;
                }
            }



        }
        if (found)
        {
            return value;
        }
        return null;
    }

    /**
     * Copies the element entries of one named instruction into mapS. Every child of pi whose name
     * attribute equals instrN, ignoring case, contributes each child of its first child, in order.
     * Children without a name attribute are skipped, and several matching instructions are all
     * appended. The cursor from getInst is released at the end.
     */
    protected void setElementMapset(Nug mapS, String instrN, Nug pi)
    {

        Nug instN = null;

        NugCur elN;
        Nug n;

        String insN = null;

        NugCur nc = NugCur.getInst(pi);
        while ((instN = nc.getNext()) != null)
        {

            if (instN.getIA(lname) != null)
            {
                insN = instN.getIA(lname).eS();
                if (insN.equalsIgnoreCase(instrN))
                {
                    elN = new NugCur(instN.getHead());
                    n = null;
                    while ((n = elN.getNext()) != null)
                    {
                        mapS.insTail(n);
                    }
                }
            }
        }
        nc.release();
    }

    /**
     * Rewrites the header work data. It reads the crtType row, takes HLINS as the existing line
     * count, and for change or delete messages first updates that row's status fields. The same
     * row, retyped to orderType with HSTAT V and overlaid with the message's header values, is
     * then inserted. Returns qryHeader's code when it is non-zero, otherwise 0.
     */
    public int updHeader()
    {
        int rcode = 0;

        // need the order number created by create order!

        if ((rcode = qryHeader(crtType)) != 0)
        {
            return rcode;
        }

        NugCur ncmsg = new NugCur(msg);
        ncmsg.clear();

        if (header != null)
        {
            Nug hl = header.getL(lhlins);
            if (hl != null)
            {
                headLines = hl.eI();
            }
        }
        else
        {
            headLines = 0;
        }

        // This branch tests msgLab, the message's own label, not action. The four fields are set
        // on the in-memory row as well as in the update, so the insert below also carries XHCHNG
        // 1, CHPRTP 1 and the CCTABL value; its HSTAT E is replaced by V before the insert.
        if (msgLab == lChange || msgLab == lDelete)
        {
            sq.clear();
            sq.addMap(headWorkLab);
            sq.addAction(lupdate);
            header.getHead().replL(new Nug("E", lhstat));
            header.getHead().replL(new Nug("1", lxhchng));
            header.getHead().replL(new Nug("1", lchprtp));
            header.getHead().replL(new Nug("      00", lcctabl));

            sq.addResultset(lhstat, "E");
            sq.addResultset(lxhchng, "1");
            sq.addResultset(lchprtp, "1");
            sq.addResultset(lcctabl, "      00");

            sq.addCriteriaEQ(lhord, customerOrderCode.eS());
            sq.addCriteriaEQ(lwktyor, crtType);

            execSQL(null);
        }

        // The inserted row is typed orderType, while the row it was copied from stays typed
        // crtType.
        header.getHead().replL(new Nug(orderType, lwktyor));
        header.getHead().replL(new Nug("V", lhstat));

        sq.clear();
        sq.addMap(headWorkLab);
        sq.addAction(lInsert);

        // Message values found at the header xpaths replace the matching columns before the row
        // becomes the insert's result set.
        mashHeader(ncmsg, header.getHead(), headerMapset, headerElements, null);

        sq.setResultSet(header.getHead());

        execSQL(null);

        return rcode;
    }

    /**
     * Used for lines when date/time conversion is on. A non-null warehouse replaces warehouseCode
     * and refreshes the warehouse region code and its default time; null leaves the earlier,
     * header-level values in place.
     */
    public void checkLineForWarehouse(Nug n)
    {
        if (n != null)
        {
            warehouseCode = n;
            whRegionCode = getWarehouseRegionCode(warehouseCode.eS());
            defaultWhTime = getDefaultTime(whRegionCode);
        }
    }

    // Looks up the warehouse and ship-to region codes and their default times
    // from the message, falling back to the header values
    public void setHdrDateData(NugCur ncmsg, Nug header)
    {
        // The message's own WarehouseCode and ShipToCode win over HWHSE and HSHIP from the header
        // row. The ship-to region needs both a ship-to and the header's CHSHCU customer; without
        // them stRegionCode and defaultStTime keep their earlier values.
        warehouseCode = ncmsg.getL(lWarehouseCode);
        Nug shipto = ncmsg.getL(lShipToCode);
        Nug shipToCus = header.getL(lCHSHCU);
        if (warehouseCode == null)
        {
            warehouseCode = header.getL(lHWHSE);
        }
        
        if (warehouseCode != null)
        {
            whRegionCode = getWarehouseRegionCode(warehouseCode.eS());
            defaultWhTime = getDefaultTime(whRegionCode);
        }

        if (shipto == null)
        {
            shipto = header.getL(lHSHIP);
        }
        if (shipto != null && shipToCus != null)
        {
            stRegionCode = getShipToRegionCode(shipToCus.eS(), shipto.eS());
            defaultStTime = getDefaultTime(stRegionCode);
        }
    }
    
    /**
     * Copies message values into the row potato. For each entry of elements, the value at its
     * xpath, resolved against the collection behind ncinputMsg, replaces the column named by the
     * entry's field with any prefix up to '.' removed. For example, field ECL.LPROD with a message
     * value of A100 sets LPROD to A100. A column is written only when a value is found, and
     * nothing is written unless factLoadMassMaps returns a mapset for insMapset.
     */
    public void mashHeader(NugCur ncinputMsg, Nug potato, Nug insMapset, Nug elements, NugCur nccIns)
    {
        NugCur ncpotato = new NugCur(potato);
        Nug mapset;

        if ((mapset = fm.factLoadMassMaps(insMapset)) != null)
        {
            // An empty first map means no column list was loaded, so getSOMapset reads the column
            // names from the table first.
            if (mapset.getHead().getHead() == null)
            {
                mapset = getSOMapset(insMapset);
            }
            new NugCur(mapset);
            ncinputMsg.clear();

            NugCur ncp = new NugCur(elements);
            Nug cFld = null;
            Nug fld = null;
            String sfld = null;
            Nug c;

            while ((c = ncp.getNext()) != null)
            {
                Nug in = getPathValue(ncinputMsg.getColl(), c.getIA(lxpath).eS(), null);
                if (in != null)
                {
                    fld = c.getIA(lfield);
                    sfld = fld.eS();
                    int k = sfld.indexOf(46);
                    if (k != -1)
                    {
                        cFld = new Nug("", Lug.Really(sfld.substring(k + 1)));
                    }
                    else
                    {
                        cFld = new Nug("", Lug.really(sfld));
                    }
                    cFld.aS(in.eS());
                    ncpotato.replL(cFld);
                }
            }
        }
    }

    /**
     * Opens the order session with three requests. SYS664 names program ORD700; SYS610B checks the
     * user; ORD702B carries the action's request label, crtType and whichever of the customer and
     * order codes are set. A negative code from either of the first two skips the rest. The method
     * returns the errorCode field rather than the local ecode.
     */
    public int crtHeader()
    {
        Nug laction = lCreate;
        if (action == Chg_Action)
        {
            laction = lChange;
        }
        else if (action == Del_Action)
        {
            laction = lDelete;
        }

        Nug buffy = new Nug(lCreate, lSYS664);
        buffy.insTail(new Nug("ORD700", lProgram));
        int ecode;
        if ((ecode = sendBpcs(buffy)) >= 0)
        {
            buffy = new Nug(lCreate, lSYS610B);
            buffy.insTail(new Nug("ORD700", lProgram));
            buffy.insTail(userId);
            if ((ecode = sendBpcs(buffy)) >= 0)
            {
                //  user is authorized ?
                buffy.eS();
                // The authorization answer is read from the same buffer that was sent. A value of
                // P, or no Authorized element at all, sets -108 and skips ORD702B.
                Nug authorized = buffy.getL(lAuthorized);
                if (authorized != null)
                {
                    if (authorized.eS().equalsIgnoreCase("P"))
                    {
                        errorCode = -108;
                        ecode = -108;
                    }
                }
                if (authorized == null)
                {
                    Lug.buzz("CrtHeader no authorized", buffy, "");
                    errorCode = -108;
                    ecode = -108;
                }

                if (ecode >= 0)
                {
                    buffy = new Nug(laction, lORD702B);
                    buffy.insTail(new Nug(crtType, lorderType));
                    if (customerCode != null)
                    {
                        buffy.insTail(customerCode);
                    }
                    if (customerOrderCode != null)
                    {
                        buffy.insTail(customerOrderCode);
                    }
                    ecode = sendBpcs(buffy);
                }
            }
        }
        return errorCode;
    }

    /**
     * Fills insMapset's first child with one entry per column of the table named by insMapset's
     * text, labelled by the column name. It runs SELECT * through a FactBug connection made with
     * cloned security data. Closing the Statement also closes its ResultSet under JDBC, and the
     * outer finally clears the busy flag even when the query fails. A SQLException is logged and
     * insMapset is returned with whatever columns were already added.
     */
    protected Nug getSOMapset(Nug insMapset)
    {
        try
        {
            Nug ss = (Nug) msgX.getSecStuff().clone();

            Nug ret = new Nug("", lEnvelope);
            FactBug b = FactBug.getFactBugInst(ss, ret);

            try
            {
                Statement stmt = b.getConnection().createStatement();
                try
                {
                    ResultSet rs = stmt.executeQuery("SELECT * FROM " + insMapset.eS());
                    ResultSetMetaData meta = rs.getMetaData();
                    int len = meta.getColumnCount();
                    String s = null;
                    for (int i = 0; i < len; i++)
                    {
                        s = meta.getColumnName(i + 1);
                        insMapset.getHead().insTail(new Nug(s, Lug.Really(s)));
                    }
                }
                finally
                {
                    stmt.close();
                }
            }
            finally
            {
                b.setBusy(false);
            }

        }
        catch (SQLException e)
        {
            Lug.buzz("SalesOrder could not load map:" + insMapset.eS());
        }
        return insMapset;
    }

    /**
     * Loads the ECHW row for the current order number and the given type into header, null
     * included. The return value is the errorCode field, which this method does not set.
     */
    public int qryHeader(String ktor)
    {
        header = execSQLStatement("SELECT * FROM ECHW WHERE ECHW.HORD= " + sqlValue(customerOrderCode.eS()) + "  AND WKTYOR=" + sqlValue(ktor));

        return errorCode;
    }

    /**
     * A null type falls back to crtType; curLine receives the ECLW row for the order, type and
     * line. Returns 0 in every case.
     */
    public int qryLine(String ktor, String theLine)
    {
        int rcode = 0;
        if (ktor == null)
        {
            ktor = crtType;
        }

        curLine = execSQLStatement("SELECT * FROM ECLW WHERE LORD=" + sqlValue(customerOrderCode.eS()) + " AND XTYOR=" + sqlValue(ktor) + " AND LLINE=" + sqlValue(theLine));
        return rcode;
    }

    // Renders a value as an SQL literal: numbers as they are, anything else as a quoted string
    private static String sqlValue(String s)
    {
        if (s == null)
        {
            return "NULL";
        }
        // Numeric detection uses the trimmed text, but quoting uses the original text with
        // embedded quotes doubled. So " 42 " gives 42, "-1.5" gives -1.5, "A'B " gives 'A''B ' and
        // null gives NULL. Values such as 1e3 or .5 do not match the pattern and are quoted.
        String v = s.trim();
        if (v.matches("[+-]?\\d+(\\.\\d+)?"))
        {
            return v;
        }
        return "'" + s.replace("'", "''") + "'";
    }

    /**
     * Sends ORD710B with the action's header request, orderType, Validate 1 and the order number,
     * then returns checkZef's code. The outcome therefore comes from ZEF, not from the send. A
     * delete uses PostDelete as its request label.
     */
    public int valHeader()
    {

        Nug laction = lValidateHeaderCreate;
        if (action == Chg_Action)
        {
            laction = lValidateHeaderChange;
        }
        else if (action == Del_Action)
        {
            laction = lPostDelete;
        }

        Nug buffy = new Nug(laction, lORD710B);
        buffy.insTail(new Nug(orderType, lorderType));
        buffy.insTail(new Nug(head_Validate, lvalidate));

        if (customerOrderCode != null)
        {
            buffy.insTail(customerOrderCode);
        }

        sendBpcs(buffy);
        return checkZef();
    }

    /**
     * Writes each line element of the message into the line work table. A line whose LLINE and
     * LineNumber are missing or not positive is new; a numbered line with at most one child is a
     * delete; any other numbered line is a change. New lines are built from the templates below
     * and inserted. Changed and deleted lines have their crtType row reread, overlaid with message
     * values and inserted again typed orderType. Returns the last code from qryLine or valLine.
     */
    public int chgLines()
    {
        int rcode = 0;
        int cnt = 0;
        // These template elements are shared by every new line. lprod, lqord and closqt are reset
        // at the start of each pass, and xlline and xorln are set to the new number.
        Nug lid = new Nug("  ", llid);

        Nug lord = new Nug(customerOrderCode.eS(), llord);
        Nug lprod = new Nug(" ", llprod);
        Nug lqord = new Nug("0", llqord);
        Nug closqt = new Nug("0", lclosqt);
        Nug xlline = new Nug(0, llline);
        Nug xorln = new Nug("0", lxorln);
        Nug xlchng = new Nug(" ", lxlchng);
        Nug xtyor = new Nug(orderType, lxtyor);

        Nug line;
        NugCur nclineMsg;

        Nug cval;

        NugCur ncmsg = new NugCur(msg);
        Nug c;
        Lug.buzz("Searching for Line Alias " + lineAlias.eS());


        Nug lineCode = null;

        int noteLineCnt = 0;
        Nug noteLine = new Nug(0, lLineCode);


        Nug linePI = new Nug("", Lug.Really("SalesOrderLine"));
        Nug eclM = new Nug(lMaps);
        eclM.insTail(lECL);

        Nug ob = new Nug(lOrderBy);
        ob.insTail(new Nug(lLineNumber));
        Nug rs = new Nug(lResultSet);
        rs.insTail(new Nug(lLineNumber));

        // Every ECLW row of the order, whatever its type; the first element of this result is what
        // changed and deleted lines start from.
        linePI = execSQLStatement("SELECT * FROM ECLW WHERE LORD=" + sqlValue(lord.eS()));



        if (linePI != null)
        {
            NugCur nclinePI = new NugCur(linePI.getHead());
            String mode;
            ncmsg.clear();
            while ((c = ncmsg.getNext()) != null)
            {
                // Matches either the configured lineAlias or the literal SalesOrderLine label,
                // ignoring case for the latter.
                if (c.eLabel() == lineAlias || c.eSLabel().equalsIgnoreCase("SalesOrderLine"))
                {
                    mode = Chg_Action;
                    lprod.aS(" ");
                    lqord.aS("0");
                    closqt.aS("0");



                    // LLINE takes priority over LineNumber. With neither, cnt is 0, so the line is
                    // numbered ++headLines and created.
                    if ((lineCode = c.getL(llline)) == null)
                    {
                        if ((lineCode = c.getL(lLineNumber)) == null)
                        {
                            cnt = 0;
                        }
                        else
                        {
                            cnt = lineCode.eI();
                        }
                    }
                    else
                    {
                        cnt = lineCode.eI();
                    }
                    if (cnt <= 0)
                    {
                        cnt = ++headLines;
                        mode = Crt_Action;
                    }
                    else
                    {
                        // a line carrying only its line number is a delete
                        int delCnt = 0;
                        // Counts the element's children. With a lone LineNumber child delCnt ends
                        // at 1 and the mode is Del_Action; with LineNumber plus any other field it
                        // reaches 2 and the mode stays Chg_Action.
                        Nug cdel = c.getHead();
                        while (cdel != null)
                        {
                            cdel = c.getNext();
                            delCnt++;
                        }
                        if (delCnt <= 1)
                        {
                            mode = Del_Action;
                        }
                    }
                    nclineMsg = new NugCur(c);

                    // Two mashHeader passes fill a new line, the first with the special line map
                    // and the second with the ECLW map. Between them, when conversion is on, the
                    // line's warehouse refreshes the region data.
                    if (mode.equalsIgnoreCase(Crt_Action))
                    {
                        line = new Nug(cnt, lineAlias);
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

                        lineMapset = new Nug("ECS", lMaps);
                        lineMapset.insTail(specialLineWorkMap);
                        mashHeader(nclineMsg, line, lineMapset, lineElements, nclinePI);

                        if (dateTimeEnabled == true)
                        {
                            checkLineForWarehouse(nclineMsg.getL(lWarehouseCode));

                        }

                        // write the new record
                        lineMapset = new Nug("ECLW", lMaps);
                        lineMapset.insTail(lineMap);
                        mashHeader(nclineMsg, line, lineMapset, lineElements, nclinePI);

                        // Notes are written for the new line number before LID and LORD are set
                        // for the insert; noteLine is one element reused for every line.
                        noteLine.aI(line.eI());
                        setNotes(customerOrderCode, noteLine, new NugCur(c));

                        // LID is set to CH and LORD is restated from the order number just before
                        // the insert into the line work table.
                        line.replL(new Nug("CH", llid));
                        line.replL(new Nug(lord.eS(), llord));
                        sq.clear();
                        sq.addMap(lineWorkLab);
                        sq.setResultSet(line);
                        sq.addAction(lInsert);

                        execSQL(null);
                    }
                    else
                    {
                        lineMapset = new Nug("ECSW", lMaps);
                        lineMapset.insTail(specialLineWorkMap);

                        line = new Nug(cnt, lineAlias);

                        // For change and delete, the row data comes from the first element of the
                        // order's existing line rows.
                        line = nclinePI.getColl();


                        lineMapset.insTail(lineMap);

                        mashHeader(nclineMsg, line, lineMapset, lineElements, nclinePI);

                        if ((cval = line.getHead()) != null)
                        {
                            sq.clear();
                            sq.addMap(lineWorkLab);
                            sq.setResultSet(line);
                            sq.addAction(lupdate);

                            sq.addCriteriaEQ(llord, customerOrderCode.eS());
                            sq.addCriteriaEQ(lxtyor, crtType);
                            sq.addCriteriaEQ(lineAlias, lineCode.eS());
                        }

                        // Rereads this line's crtType row into curLine and overlays message
                        // values. It is inserted again with XTYOR set to orderType, fixed XCTABL
                        // and WKFLAG values, and XLCHNG set blank for a change or to * for a
                        // delete.
                        if ((rcode = qryLine(crtType, lineCode.eS())) == 0)
                        {
                            if (dateTimeEnabled == true)
                            {
                                checkLineForWarehouse(curLine.getL(lLWHS));

                            }
                            mashHeader(nclineMsg, curLine.getHead(), lineMapset, lineElements, nclinePI);
                            sq.clear();
                            sq.addMap(lineWorkLab);
                            if ((cval = curLine.getHead().getL(lxtyor)) != null)
                            {
                                cval.aS(orderType);
                            }
                            if ((cval = curLine.getHead().getL(lxctabl)) != null)
                            {
                                cval.aS(" 01     ");
                            }
                            if ((cval = curLine.getHead().getL(lwkflag)) != null)
                            {
                                cval.aS("          ");
                            }
                            if (mode.equalsIgnoreCase(Chg_Action))
                            {
                                if ((cval = curLine.getHead().getL(lxlchng)) != null)
                                {
                                    cval.aS(" ");
                                }
                            }
                            else
                            {
                                if ((cval = curLine.getHead().getL(lxlchng)) != null)
                                {
                                    cval.aS("*");
                                }
                            }
                            sq.setResultSet(curLine.getHead());
                            sq.addAction(lInsert);
                            execSQL(null);

                        }
                        // A delete also validates the single line, passing its number as both
                        // FromLine and ToLine.
                        if (mode.equalsIgnoreCase(Del_Action))
                        {
                            line = new Nug(cnt, lineAlias);
                            rcode = valLine(Del_Action, line.eS(), line.eS());
                        
                        }

                    }
                    // The message element's own value becomes line's string. For new lines that is
                    // the assigned number, which allocate later carries over through cloneNoKids.
                    c.aS(line.eS());
                }
            }

        }
        return rcode;
    }

    /**
     * Sends ORD710B with the line request for act, orderType, Validate 2 and the order number.
     * Only for a delete are FromLine and ToLine added, each only when given. Returns checkZef's
     * code. act is matched by reference to choose the request label but by value for the delete
     * test.
     */
    public int valLine(String act, String fromLine, String toLine)
    {
        Nug laction = lValidateLineCreate;
        if (act == Chg_Action)
        {
            laction = lValidateLineChange;
        }
        else if (act == Del_Action)
        {
            laction = lValidateLineDelete;
        }

        Nug buffy = new Nug(laction, lORD710B);
        buffy.insTail(new Nug(orderType, lorderType));
        buffy.insTail(new Nug(line_Validate, lvalidate));
        if (customerOrderCode != null)
        {
            buffy.insTail(customerOrderCode);
        }

        if (act.equalsIgnoreCase(Del_Action))
        {
            if (fromLine != null)
            {
                buffy.insTail(new Nug(fromLine, lfromLine));
            }
            if (toLine != null)
            {
                buffy.insTail(new Nug(toLine, ltoLine));
            }
        }

        sendBpcs(buffy);

        return checkZef();
    }

    /**
     * Posts with two requests built on one buffer. The first is ORD710B with Validate 4, crtType
     * and the order number. The same buffer is then relabelled ORD701B with userId appended, so
     * ORD701B also receives the validate and order-type elements. Returns 0 in every case.
     */
    public int post()
    {
        int rcode = 0;

        Nug laction = lPostCreate;
        if (action == Chg_Action)
        {
            laction = lPostChange;
        }
        else if (action == Del_Action)
        {
            laction = lPostDelete;
        }

        Nug buffy = new Nug(laction, lORD710B);

        buffy.insTail(new Nug(post_Validate, lvalidate));
        buffy.insTail(new Nug(crtType, lorderType));
        if (customerOrderCode != null)
        {
            buffy.insTail(customerOrderCode);
        }

        sendBpcs(buffy);

        buffy.aO(laction);
        buffy.aLabel(lORD701B);
        buffy.insTail(userId);

        sendBpcs(buffy);

        return rcode;
    }

    /**
     * Sends one SFC732B Create request holding the order number and a childless copy of each
     * top-level lineAlias element. For new lines, chgLines has set that element's value to the
     * line number. Returns 0 in every case.
     */
    public int allocate()
    {

        int rcode = 0;

        Nug buffy = new Nug(lCreate, lSFC732B);

        if (customerOrderCode != null)
        {
            buffy.insTail(customerOrderCode);
        }

        Nug c;
        NugCur ncbarf = new NugCur(msg);
        while ((c = ncbarf.getNext()) != null)
        {
            if (c.eLabel() == lineAlias)
            {
                buffy.insTail(c.cloneNoKids());
            }
        }

        sendBpcs(buffy);

        return rcode;

    }

    /**
     * Converts one mapped value according to the class named on its map field, or Default when
     * none is given, and writes the result into ncoutBag. datatype recurses into the value's
     * children, BPCSDate and BpcsTime reformat dates and times, BpcsModel translates through a
     * value list, and any other class passes the text through. Nothing is written when strVal
     * stays null, as for datatype or an unmatched BpcsModel value.
     */
    public String handleAClass(NugCur nccmapField, NugCur ncmapset, Nug actVal, NugCur ncoutBag, boolean convert)
    {
        Nug aClass = nccmapField.getL(lclass);
        if (aClass == null)
        {
            aClass = defAClass;
        }

        String strVal = null;
        String regionCode = "";
        String curTime = "";

        if (aClass.eS().equalsIgnoreCase("datatype"))
        {
            NugCur ncactVal = new NugCur(actVal);
            Nug littleActVal;
            Nug littleMapField;
            NugCur nclittleMapField;
            // Each child of the value, except a Class child, is handled with the map field's child
            // of the same label; children with no matching map field produce nothing.
            while ((littleActVal = ncactVal.getNext()) != null)
            {
                if (littleActVal.eLabel() != lclass)
                {
                    if ((littleMapField = nccmapField.getL(littleActVal.eLabel())) != null)
                    {
                        nclittleMapField = new NugCur(littleMapField);
                        handleAClass(nclittleMapField, ncmapset, littleActVal, ncoutBag, convert);
                    }
                }

            }
        }
        else if (aClass.eS().equalsIgnoreCase("BPCSDate"))
        {
            String ds = actVal.eS();

            int dsl = ds.length();

            // get rid of the Z , it sometimes comes with the 2002-07-16Z as
            // an XML dateTime string...
            if (ds.indexOf("Z") > 0)
            {
                ds = ds.substring(0, ds.length() - 1);
                dsl = ds.length();
            }


            // Handle all zero dates
            if (ds.equalsIgnoreCase("00000000"))
            {
                // An all-zero date becomes today's date as yyyyMMdd, with month and day padded to
                // two digits, before the usual parsing.
                GregorianCalendar cal = new GregorianCalendar();
                String m = "";
                String dom = "";
                int month = cal.get(Calendar.MONTH) + 1;
                int day = cal.get(Calendar.DAY_OF_MONTH);

                if (month < 10)
                {
                    m = "0" + String.valueOf(month);
                }
                else
                {
                    m = String.valueOf(month);
                }
                if (day < 10)
                {
                    dom = "0" + String.valueOf(day);
                }
                else
                {
                    dom = String.valueOf(day);
                }

                ds = String.valueOf(cal.get(Calendar.YEAR)) + m + dom;
            }

            // pick the date/time separator for the parse pattern
            String t;
            // Text after a T is kept in curTime for setDateTime. A value with no T, or with T at
            // index 0, uses a space as the date/time separator in the pattern.
            int indie;
            if ((indie = ds.indexOf("T")) > 0)
            {
                t = "'T'";
                curTime = ds.substring(indie + 1);
            }
            else
            {
                t = "' '";
            }
            // correct the date dashes here as well 20030831->2003-08-31
            int sep = ds.indexOf("-");
            if (sep == -1 && ds.length() == 8)
            {
                ds = ds.substring(0, 4) + "-" + ds.substring(4, 6) + "-" + ds.substring(6);
            }
            // The length test uses dsl, taken before dashes were added, so an eight-digit date
            // keeps length 8 and parses with the date-only pattern once dashed. A value longer
            // than 10 characters must carry a time; yyyy-MM-ddTHH:mm:ss gives the pattern
            // yyyy-MM-dd'T'HH:mm:ss.
            String parsepup = "yyyy-MM-dd";
            if (dsl > 10)
            {
                parsepup = parsepup + t + "HH:mm:ss";
            }

            Lug.buzz("SalesOrder", "pattern " + parsepup + " " + ds);
            if (sdf == null)
            {
                sdf = new SimpleDateFormat();
            }
            sdf.applyPattern(parsepup);

            Date date;
            try
            {
                // SimpleDateFormat.parse reads a leading match and ignores trailing text, and the
                // default lenient mode rolls out-of-range fields over. A failed parse leaves
                // strVal as 0.
                date = sdf.parse(ds);
            }
            catch (ParseException pe)
            {
                date = null;
            }


            if (date != null)
            {
                if (gc == null)
                {
                    gc = new GregorianCalendar();
                }
                gc.setTime(date);
                int iy = gc.get(Calendar.YEAR);
                int im = gc.get(Calendar.MONTH) + 1;
                int id = gc.get(Calendar.DATE);
                Lug.buzz("SalesOrder", iy + "-" + im + "-" + id);

                // Builds yyyyMMdd from the parsed fields: month 7 and day 5 of year Y give Y
                // followed by 0705.
                String bdate = Integer.toString(iy);
                if (im < 10)
                {
                    bdate = bdate + "0";
                }
                bdate = bdate + im;
                if (id < 10)
                {
                    bdate = bdate + "0";
                }
                bdate = bdate + id;
                strVal = bdate;
            }
            else
            {
                strVal = "0";
            }

            // convert to the region's local date and time
            if (aClass.getIA(lDateTime) != null)
            {
                // BPCS access
                if (dateTimeEnabled == true)
                {
                    // The local date replaces strVal only when setDateTime finds a region code and
                    // the conversion returns 0.
                    strVal = setDateTime(aClass, strVal, curTime, ncoutBag);
                }
            }

            // handle the associated time fields
            NugCur nctimeMapField = null;
            NugCur ncassc = null;
            Nug assc;
            Nug time;
            Nug timeMapField;
            Nug fakeTime;
            // Each label under Associate is looked up in the mapset. When its map field's class is
            // BPCSTime (matched ignoring case, so it reaches the BpcsTime branch), a copy of the
            // time element carrying the full date text is handled. The time column is thus cut
            // from the same date-time value.
            if ((assc = nccmapField.getL(lassociate)) != null)
            {
                if (ncassc == null)
                {
                    ncassc = new NugCur(assc);
                }
                else
                {
                    ncassc.setColl(assc);
                }
                while ((time = ncassc.getNext()) != null)
                {
                    if ((timeMapField = sq.mapsSearch(time, ncmapset.getColl())) != null)
                    {
                        if (nctimeMapField == null)
                        {
                            nctimeMapField = new NugCur(timeMapField);
                        }
                        else
                        {
                            nctimeMapField.setColl(timeMapField);
                        }
                        Nug tclass;
                        if ((tclass = nctimeMapField.getL(lclass)) != null &&
                                tclass.eS().equalsIgnoreCase(lBPCSTime.eS()))
                        {
                            fakeTime = (Nug) time.clone();
                            fakeTime.aS(actVal.eS());
                            handleAClass(nctimeMapField, ncmapset, fakeTime, ncoutBag, convert);
                        }
                    }
                }
            }
        }
        else if (aClass.eS().equalsIgnoreCase("BpcsTime"))
        {
            // Parses as in BPCSDate but without the Z and all-zero handling. strVal becomes the
            // time as hour, then minutes and seconds padded to two digits, with the hour unpadded:
            // 9:05:07 gives 90507, 14:30:00 gives 143000 and a date-only value gives 00000.
            // strval2 becomes the date as yyyyMMdd for setDateTime.
            String ds = actVal.eS();
            String strval2 = "";

            int dsl = ds.length();

            // pick the date/time separator for the parse pattern
            String t;
            int indie;
            if ((indie = ds.indexOf("T")) > 0)
            {
                t = "'T'";
                curTime = ds.substring(indie + 1);
            }
            else
            {
                t = "' '";
            }
        
            String parsepup = "yyyy-MM-dd";
            if (dsl > 10)
            {
                parsepup = parsepup + t + "HH:mm:ss";
            }

            Lug.buzz("SalesOrder", "pattern " + parsepup + " " + actVal.eS());

            if (sdf == null)
            {
                sdf = new SimpleDateFormat();
            }
            sdf.applyPattern(parsepup);

            Date date;
            try
            {
                date = sdf.parse(actVal.eS());
            }
            catch (ParseException pe)
            {
                date = null;
            }

            if (date != null)
            {
                if (gc == null)
                {
                    gc = new GregorianCalendar();
                }
                gc.setTime(date);
                int ih = gc.get(Calendar.HOUR_OF_DAY);
                int im = gc.get(Calendar.MINUTE);
                int is = gc.get(Calendar.SECOND);

                int iy = gc.get(Calendar.YEAR);
                int imon = gc.get(Calendar.MONTH) + 1;
                int id = gc.get(Calendar.DATE);
                Lug.buzz("SalesOrder", ih + ":" + im + ":" + is);

                String bdate = Integer.toString(ih);
                if (im < 10)
                {
                    bdate = bdate + "0";
                }
                bdate = bdate + im;
                if (is < 10)
                {
                    bdate = bdate + "0";
                }
                bdate = bdate + is;

                strVal = bdate;

                String bdatey = Integer.toString(iy);
                if (imon < 10)
                {
                    bdatey = bdatey + "0";
                }
                bdatey = bdatey + imon;
                if (id < 10)
                {
                    bdatey = bdatey + "0";
                }
                bdatey = bdatey + id;

                strval2 = bdatey;

            }
            else
            {
                strVal = "0";
            }

            // convert to the region's local date and time
            if (aClass.getIA(lDateTime) != null)
            {
                // BPCS access
                if (dateTimeEnabled == true)
                {
                    // Here the date goes to setDateTime as the date and the hour-minute-second
                    // text as the time. The local time is written under the TimeField label, and
                    // afterwards strVal, the unconverted time, is still written under the map
                    // label.
                    strval2 = setDateTime(aClass, strval2, strVal, ncoutBag);
                }
            }

        }
        else if (aClass.eS().equalsIgnoreCase("BpcsModel"))
        {
            // The class element itself holds the allowed values. The first child whose text equals
            // the input, ignoring case, supplies its BpcsValue attribute, or an empty string when
            // that attribute is absent.
            NugCur ncac = aClass.getNCColl();
            Nug foundIt = null;
            Nug v;
            while (foundIt == null && (v = ncac.getNext()) != null)
            {
                if (v.eS().equalsIgnoreCase(actVal.eS()))
                {
                    foundIt = v;
                }
            }
            if (foundIt != null)
            {
                strVal = foundIt.getIA(lBpcsValue, "");
            }
        }
        else
        {
            strVal = actVal.eS();
        }
        Nug outLab;
        if (strVal != null)
        {
            // With convert true, the output is labelled by the map field's own text; otherwise it
            // keeps the label of the incoming value.
            Nug outLab1 = convert ? (outLab = Lug.Really(nccmapField.getColl().eS()))
                    : actVal.eLabel();
            Nug outVal = new Nug(strVal, outLab1);
            ncoutBag.replL(outVal);
        }

        Lug.buzz("SalesOrder", strVal);
        return strVal;

    }

    /**
     * Converts a date to the local date of the region chosen by the class's DateTime attribute.
     * With no region code, the date is returned unchanged. Otherwise an empty time is replaced by
     * the region's default time and the buffer from LxLocalDataArea.makeSys931 is sent. On a zero
     * code, the local date is returned and the local time is written to the out bag under the
     * label named by the class's TimeField attribute.
     */
    public String setDateTime(Nug aClass, String strVal, String curTime, NugCur ncoutBag)
    {
        String regionCode = getARegionCode(aClass);
        String defaultTime = getRegionDefaultTime(aClass);

        if (regionCode != null && regionCode.length() > 0)
        {
            if (curTime == null || curTime.length() == 0)
            {
                curTime = defaultTime;
            }

            Nug buffy = LxLocalDataArea.makeSys931(strVal, curTime, regionCode);
            // A null buffer skips the conversion and returns strVal as given.
            if (buffy != null)
            {
                sendBpcs(buffy);
                int err = LxLocalDataArea.getErrorCode(buffy);
                if (err == 0)
                {
                    strVal = LxLocalDataArea.getLocalDate(buffy);
                    String localtime = LxLocalDataArea.getLocalTime(buffy);
                    String field = aClass.getIA(lField).eS();
                    Nug outVal = new Nug(localtime, Lug.Really(field));
                    ncoutBag.replL(outVal);
                }
                else
                {
                    errorCode = -125; // could not translate
                }

            }
        }

        return strVal;
    }

    /**
     * Reached only when the DateTime attribute exists. REQUEST picks the warehouse region and
     * SHIPTO the ship-to region, ignoring case; any other value gives an empty code and so no
     * conversion.
     */
    public String getARegionCode(Nug aClass)
    {
        String regionCode = "";
        if (aClass.getIA(lDateTime).eS().equalsIgnoreCase("REQUEST"))
        {
            regionCode = whRegionCode;
        }
        else if (aClass.getIA(lDateTime).eS().equalsIgnoreCase("SHIPTO"))
        {
            regionCode = stRegionCode;
        }

        return regionCode;
    }

    /**
     * Mirrors getARegionCode, returning the matching default time or an empty string.
     */
    public String getRegionDefaultTime(Nug aClass)
    {
        String defaultTime = "";
        if (aClass.getIA(lDateTime).eS().equalsIgnoreCase("REQUEST"))
        {
            defaultTime = defaultWhTime;
        }
        else if (aClass.getIA(lDateTime).eS().equalsIgnoreCase("SHIPTO"))
        {
            defaultTime = defaultStTime;
        }

        return defaultTime;
    }

    /**
     * A ship-to of null or 0 selects the customer's region from RCM. Otherwise the EST row with
     * STADTP 1 is tried first, and STADTP 0 only when that gives an empty code.
     */
    public String getShipToRegionCode(String shipToCustomerCode, String shipTo)
    {
        String regionCode = "";
        Nug d = null;


        if ((shipTo == null) || (shipTo.equals("0")))
        {
            // if no ship to specified find the default & regionCode for the customer
            regionCode = checkCustomerShipTo(shipToCustomerCode);
        }
        else
        { // if one is specified find the active & regionCode
            regionCode = checkShipTo(shipToCustomerCode, shipTo, "1");
            if (regionCode == null || regionCode.length() == 0)
            {
                regionCode = checkShipTo(shipToCustomerCode, shipTo, "0");
            }
        }
        return regionCode;
    }

    /**
     * Reads RADFTM for the region from ZRA, where the last value returned wins, and formats it as
     * HH:mm:ss. 83000 becomes 08:30:00, 143000 becomes 14:30:00 and 0 becomes 00:00:00; any other
     * length, or no row, gives an empty string.
     */
    public String getDefaultTime(String regionCode)
    {
        String def = "";
        String zero = "00:00:00";
        String defaultTime = "";

        Nug d = null;

        sq.clear();
        sq.addAction(lQuery);
        sq.addMap(lZRA);
        sq.addCriteriaEQ(lRAKEY, regionCode);
        sq.addResultsetLabel(lDefaultTime);

        Nug retMsg = new Nug();

        execSQL(retMsg);

        NugCur c = new NugCur(retMsg.getHead());
        Nug n;
        while ((n = c.getNext()) != null)
        {
            def = n.eS();
        }

        // assume the time format is HHmmss
        if (def != null && def.length() == 5)
        {
            defaultTime = "0" + def.charAt(0) + ":" + def.substring(1, 3) + ":" + def.substring(3, 5);
        }
        else if (def != null && def.length() == 6)
        {
            defaultTime = def.subSequence(0, 2) + ":" + def.substring(2, 4) + ":" + def.substring(4, 6);
        }
        else if (def != null && def.equals("0"))
        {
            defaultTime = zero;
        }

        return defaultTime;
    }

    /**
     * Returns the customer's CMRGCD region from RCM, the last value returned when there are
     * several, or an empty string.
     */
    public String checkCustomerShipTo(String shipToCustomer)
    {
        String regionCode = "";
        Nug d = null;

        sq.clear();
        sq.addAction(lQuery);
        sq.addMap(lRCM);
        sq.addCriteriaEQ(lCCUST, shipToCustomer);
        sq.addResultsetLabel(lCMRGCD);

        Nug retMsg = new Nug();

        execSQL(retMsg);

        Nug top = retMsg.getHead();

        NugCur c = new NugCur(top);
        Nug n;
        while ((n = c.getNext()) != null)
        {
            regionCode = n.eS();
        }

        return regionCode;
    }

    /**
     * Looks up STRGCD in EST for the customer, the ship-to and address type sType; the last value
     * returned wins, and the result is empty when there is none.
     */
    public String checkShipTo(String shipToCustomer, String shipTo, String sType)
    {
        String regionCode = "";
        Nug d = null;

        sq.clear();
        sq.addAction(lQuery);
        sq.addMap(lEST);
        sq.addCriteriaEQ(lTCUST, shipToCustomer);
        sq.addCriteriaEQ(lTSHIP, shipTo);
        sq.addCriteriaEQ(lSTADTP, sType);
        sq.addResultsetLabel(lSTRGCD);

        Nug retMsg = new Nug();

        execSQL(retMsg);

        Nug top = retMsg.getHead();

        NugCur c = new NugCur(top);
        Nug n;
        while ((n = c.getNext()) != null)
        {
            regionCode = n.eS();
        }
        Lug.buzz("SHIPTO REGION CODE: " + regionCode);

        return regionCode;

    }

    /**
     * Returns WMRGCD for the warehouse from IWM, the last value returned, or an empty string when
     * no row comes back.
     */
    public String getWarehouseRegionCode(String warehouse)
    {
        Nug ret = null;
        Nug n = null;
        int rcode = 0;

        String regionCode = "";

        sq.clear();
        sq.addAction(lQuery);
        sq.addMap(lIWM);
        sq.addCriteriaEQ(lLWHS, warehouse);

        sq.addResultsetLabel(lWMRGCD);
        Nug retMsg = new Nug();

        if ((ret = execSQL(retMsg)) != null)
        {
        }

        NugCur c = new NugCur(retMsg.getHead());
        while ((n = c.getNext()) != null)
        {
            regionCode = n.eS();
        }

        return regionCode;
    }

    /**
     * Returns 0 when RCM has a row for the customer, -610 for an empty code or no row, and -101
     * when execSQL returns null. customerCode must be set; create checks this before the call.
     */
    public int checkCustomerCode()
    {
        int rcode = 0;
        if (customerCode.eS().equalsIgnoreCase(""))
        {
            return -610; // could not find customer code
        }

        sq.clear();
        sq.addAction(lQuery);
        sq.addMap(lRCM);
        sq.addCriteriaEQ(lCustomerCode, customerCode.eS());
        sq.addResultsetLabel(lCustomerCode);

        Nug retMsg = new Nug();
        Nug ret;
        if ((ret = execSQL(retMsg)) != null)
        {
            Nug partnr;
            if ((partnr = retMsg.getHead()) == null)
            {
                rcode = -610; // could not find customer code
            }
        }
        else
        {
            rcode = -101; // error reading from bpcs
        }
        return rcode;
    }

    /**
     * Replaces locMsgX with a new instance initialised with null arguments and given a clone of
     * the current security data.
     */
    protected void setLocMsgX()
    {
        Nug ss = null;
        locMsgX = FactMsgX.getFactMsgXInst();
        locMsgX.init(null, null, null, null, false, null);

        ss = (Nug) msgX.getSecStuff().clone();

        locMsgX.setSecStuff(ss);
    }

    /**
     * Runs a raw SQL statement by routing an Execute BpcsDoc that carries it through a separate
     * MsgXCtrl instance with its own envelope and cloned security data, then releases that
     * instance. The local retEnv is a fresh envelope, distinct from the document's retEnv field.
     * Returns routeMsg's result, which callers read as the result rows and which may be null.
     */
    public Nug execSQLStatement(String statement)
    {

        Nug r = null;

        Nug ss = (Nug) msgX.getSecStuff().clone();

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
     * Returns 0 when ECH has a row for the order whose HINUSE is present and not Y. It returns
     * -612 for an empty code or a first row without HORD, -611 when HINUSE is absent or Y, and
     * -101 when the statement returns null. Only the first row of the result is examined.
     */
    public int checkCustomerOrderCode()
    {

        int rcode = 0;
        if (customerOrderCode.eS().equalsIgnoreCase(""))
        {
            return -612; // could not find customer order code
        }

        Nug retMsg = null;
        Nug partnr = null;

        String stm = "SELECT * FROM ECH WHERE ECH.HORD=" + sqlValue(customerOrderCode.eS());

        if ((retMsg = execSQLStatement(stm)) != null)
        {

            if ((retMsg.getHead().getL(lHord)) == null)
            {
                rcode = -612; // could not find customer order code
            }
            else if ((partnr = retMsg.getHead().getL(lhord)) == null)
            {
                rcode = -612; // could not find customer order code
            }
            else
            {
                Nug inuse;
                if ((inuse = retMsg.getHead().getL(lHINUSE)) == null || inuse.eS().equalsIgnoreCase("Y"))
                {
                    rcode = -611; // can not use, it is in use
                }
            }

        }
        else
        {
            rcode = -101; // error reading from bpcs
        }
        return rcode;
    }

    /**
     * Returns 0 when ECH has the order with its in-use column equal to the inuse field (a single
     * space by default), -612 for an empty code or no such row, and -101 when execSQL returns
     * null.
     */
    public int checkInuseFlag()
    {
        int rcode = 0;
        if (customerOrderCode.eS().equalsIgnoreCase(""))
        {
            return -612; // could not find customer order code
        }

        sq.clear();
        sq.addAction(lQuery);
        sq.addMap(lECH);
        sq.addCriteriaEQ(lCustomerOrderCode, customerOrderCode.eS());
        sq.addCriteriaEQ(lInuse, inuse);
        sq.addResultsetLabel(lCustomerOrderCode);
        Nug retMsg = new Nug();
        Nug ret;
        if ((ret = execSQL(retMsg)) != null)
        {
            Nug partnr;
            if ((partnr = retMsg.getHead()) == null)
            {
                rcode = -612; // could not find customer order code
            }
        }
        else
        {
            rcode = -101; // error reading from bpcs
        }
        return rcode;
    }

    // Resolves a dot-separated path of labels against a message
    public Nug getPathValue(Nug fullMsg, String xpath, Nug value)
    {
        Nug r = null;
        Nug x = null;

        // The first token is matched against the labels of fullMsg's children. When a child
        // matches and tokens remain, the search recurses into it with the rest of the path and
        // keeps looping, so a later sibling with the same label can replace the value; a match on
        // the last token ends the search. For A.B.C the result is the first C under the last B,
        // inside the last A, that holds one. The value argument, null at every call here, is
        // returned when nothing matches.
        StringTokenizer tok = new StringTokenizer(xpath, ".");
        NugCur nc = new NugCur(fullMsg);
        String parent = tok.nextToken();
        boolean found = false;

        while (found == false && (x = nc.getNext()) != null)
        {
            if (x.eSLabel().equals(parent) && tok.hasMoreTokens())
            {
                int k = xpath.indexOf(46);
                if (k != -1)
                {
                    value = getPathValue(x, xpath.substring(k + 1), value);
                }
            }
            else if (x.eSLabel().equals(parent))
            {
                found = true;
                value = x;
            }
        }

        return value;
    }

    /**
     * Reads the validation messages ZEF holds for the order and derives the result. A message in
     * the action's exception list marked Ignore is skipped; another listed message gives -113 and
     * an unlisted one -114. Each is expanded through a SYS014C request and passed to setError, and
     * the code set last is the one returned. Any negative result appends the order number to msg
     * and sends an ORD701B Cancel. Returns 0 when no row raises an error.
     */
    public int checkZef()
    {


        int rcode = 0;

        sq.clear();
        sq.addAction(lQuery);
        sq.addMap(lZEF);
        sq.addCriteriaEQ(lefkey3, customerOrderCode.eS());
        sq.addCriteriaEQ(lefkey1, "0");

        sq.addResultsetLabel(lefmsid);

        Nug r;
        Nug row;
        Nug ef;
        Nug x = null;

        int errCnt = 0;

        sq.clear();
        sq.addMap(lZEF);
        sq.addCriteriaEQ(lefkey3, customerOrderCode.eS());

        Lug.buzz("Get ZEF");

        if ((r = execSQLStatement(
                "SELECT * from ZEF where EFKEY3= " + sqlValue(customerOrderCode.eS()))) != null)
        {

            // errCnt counts every row, including rows without EFMSID, and only decides whether the
            // ZEF rows for the order are deleted afterwards.
            for (row = r.getHead(); row != null; row = r.getNext())
            {
                errCnt++;
                if ((ef = row.getL(lefmsid)) != null)
                {
                    //  Do we know this message & should we continue handling or stop?
                    boolean dead = true;
                    boolean found = false;
                    Nug messy;

                    // The exception list is fetched again for every row. Under Del_Action,
                    // getExceptionFromPi finds no list and returns null.
                    Nug excpL = getExceptionFromPi();

                    NugCur ncexceptions = new NugCur(excpL);

                    while (found == false && (messy = ncexceptions.getNext()) != null)
                    {
                        if (messy.eS().equalsIgnoreCase(ef.eS()))
                        {
                            found = true;
                            Nug ignore = messy.getL(lignore);
                            if ((ignore != null) && (ignore.eBoo() == true))
                            {
                                Lug.buzz("Ignoring Exeception ", messy, "");
                                continue;
                            }

                            rcode = -113;
                            Nug buffy = new Nug(lCreate, lSYS014C);
                            buffy.insTail(new Nug(ef.eS(), lMessageId));
                            sendBpcs(buffy);
                            ef.aLabel(lError);
                            // The message id element is relabelled Error, and the children of the
                            // SYS014C reply in bpcsMsg are appended to it before setError.
                            for (x = bpcsMsg.getHead(); x != null; x = bpcsMsg.getNext())
                            {
                                ef.insTail(x);
                            }

                            setError(ef);
                            Lug.buzz("SalesOrder", retEnv, "Error Environment");
                        }
                    }

                    if (found == false)
                    {
                        rcode = -114;
                        Nug buffy = new Nug(lCreate, lSYS014C);
                        buffy.insTail(new Nug(ef.eS(), lMessageId));
                        buffy.insTail(new Nug("unknownd", lParameter));
                        sendBpcs(buffy);
                        ef.aLabel(lError);
                        if (bpcsMsg != null)
                        {
                            x = bpcsMsg.getHead();
                        }
                        for (; x != null; x = bpcsMsg.getNext())
                        {
                            ef.insTail(x);
                        }

                        setError(ef);
                    }
                }
            }
        }

        if (errCnt > 0)
        {
            sq.clear();
            sq.addMap(lZEF);
            sq.addAction(lDelete);
            sq.addCriteriaEQ(lefkey3, customerOrderCode.eS());

            execSQL(null);

        }
        // The cancel carries crtType, the user and the order number.
        if (rcode <= -1)
        {
            if (customerOrderCode != null)
            {
                msg.insTail(customerOrderCode);
                Lug.buzz("SalesOrder", "death to strangers " + customerOrderCode.eS());
                Nug buffy = new Nug(lCancel, lORD701B);

                buffy.insTail(new Nug(crtType, lorderType));
                buffy.insTail(userId);

                if (customerOrderCode != null)
                {
                    buffy.insTail(customerOrderCode);
                }
                sendBpcs(buffy);
            }
            else
            {
                Lug.buzz("SalesOrder", "death to strangers ");
            }

        }
        return rcode;
    }

    /**
     * Scans pi's instructions of type SNAPI. The first child's actionType selects change when
     * action is 2 or create when action is 1, and the Exceptions element is taken from that
     * child's first child. The last matching instruction wins; with no match, or any other action,
     * the result is null.
     */
    public Nug getExceptionFromPi()
    {
        NugCur nc = new NugCur(pi);
        Nug nxtI = null;
        Nug type = null;
        Nug actionType = null;
        Nug excpL = null;
        while ((nxtI = nc.getNext()) != null)
        {
            type = nxtI.getIA(ltype);
            if (type != null)
            {
                if (type.eS().equals("SNAPI"))
                {
                    actionType = nxtI.getHead().getIA(lactionType);
                    if (actionType != null)
                    {
                        if (actionType.eS().equalsIgnoreCase("change") && action.equals("2"))
                        {
                            excpL = nxtI.getHead().getHead().getL(lExceptions);
                        }
                        else if (actionType.eS().equalsIgnoreCase("create") && action.equals("1"))
                        {
                            excpL = nxtI.getHead().getHead().getL(lExceptions);
                        }
                    }
                }
            }
        }
        nc.clear();
        nc.release();
        return excpL;
    }
    /**
     * Labels for the note table ESNW and for the note fields that setNotes reads from the message
     * and writes as columns.
     */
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

    public Nug setNotes(Nug order, Nug lineNumber, NugCur ncmsg)
    {
        Nug retSet = null;
        Nug ack;
        Nug cl;

        Nug sequence; //If user does not set NoteSeqCode, then we set to loopSeq

        int loopSeq = 0;
        Nug saveNoteLine = null;

        ncmsg.clear();
        while ((cl = ncmsg.getNext()) != null)
        {
            if (cl.eLabel() == lNotes || cl.eLabel() == lNote || cl.eLabel() == lLineNote)
            {
                loopSeq++;

                if ((sequence = cl.getL(lNoteSeqCode)) == null)
                {
                    //line change
                    //Do delete ESNW for line 
                    sequence = new Nug(loopSeq, lNoteSeqCode);
                    // saveNoteLine is local and lineNumber is the same element for the whole call,
                    // so this delete of the line's existing notes runs at most once per call, and
                    // only under Chg_Action.
                    if (action == Chg_Action && lineNumber != saveNoteLine)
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
                

                //Is this Insert or Update 
                retSet = chkLineExist(lESNW, order, lineNumber, sequence);
                // chkLineExist's result is what this method returns. The addResultset calls below
                // follow it without clearing first, so they add to whatever it leaves set up.
                sq.addResultset(order);
                sq.addResultset(lineNumber);
                sq.addResultset(sequence);

                sq.addResultset(new Nug("SN", lInstanceStatus));
                sq.addResultset(new Nug(crtType, lOrderQuoteRma));

                Nug lontype;
                if (lineNumber.eI() == 0)
                {
                    lontype = new Nug("O", lNoteCode);
                }
                else
                {
                    lontype = new Nug("L", lNoteCode);
                }

                sq.addResultset(lontype);
                Nug text;
                if ((text = cl.getL(lDescription)) == null)
                {
                    text = new Nug(" ", lDescription);
                }

                sq.addResultset(text);

                if ((ack = cl.getL(lPrintOnAcknowledgement)) == null)
                {
                    ack = new Nug("Y", lPrintOnAcknowledgement);
                }

                sq.addResultset(ack);

                if ((ack = cl.getL(lPrintOnPickSlip)) == null)
                {
                    ack = new Nug("Y", lPrintOnPickSlip);
                }

                sq.addResultset(ack);

                if ((ack = cl.getL(lPrintOnInvoice)) == null)
                {
                    ack = new Nug("Y", lPrintOnInvoice);
                }

                sq.addResultset(ack);

                if ((ack = cl.getL(lPrintOnStatement)) == null)
                {
                    ack = new Nug("Y", lPrintOnStatement);
                }

                sq.addResultset(ack);

                execSQL(null);
                // The written note is removed from the message and the cursor rewound, so the scan
                // restarts on the remaining elements without skipping any.
                ncmsg.del();
                ncmsg.clear();
            }
        }
        ncmsg.clear();
        return retSet;
    }
    /**
     * Labels used as element, column and request names in the maps and buffers above. Several hold
     * text that differs from their field names: lECSW is ECS, lField is TimeField, lDefaultTime is
     * RADFTM and lDocumentID is ID.
     */
    public static Nug lCustomerCode = Lug.Really("CustomerCode");
    public static Nug lCustomerOrderCode = Lug.Really("CustomerOrderCode");
    public static Nug lLineCode = Lug.Really("LineCode");
    public static Nug lcriteria = Lug.Really("Criteria");
    public static Nug lequal = Lug.Really("Equal");
    public static Nug lupdate = Lug.Really("Update");
    public static Nug lvalue = Lug.Really("Value");
    public static Nug lvalidate = Lug.Really("Validate");
    public static Nug lHord = Lug.Really("HORD");
    public static Nug lECH = Lug.Really("ECH");
    public static Nug lECSW = Lug.Really("ECS");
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
     * Class handleAClass uses when a map field names none; its text, Default, matches no named
     * branch and so passes the value through.
     */
    public static Nug defAClass = new Nug("Default", lclass);
    public static Nug lhrdte = Lug.Really("HRDTE");
    public static Nug lassociate = Lug.Really("Associate");
    public static Nug lBPCSTime = Lug.Really("BPCSTime");
    public static Nug lclicua = Lug.Really("CLICUA");
    public static Nug lAllocate = Lug.Really("Allocate");
    public static Nug lORD710B = Lug.Really("ORD710B");
    public static Nug lORD701B = Lug.Really("ORD701B");
    public static Nug lORD702B = Lug.Really("ORD702B");
    public static Nug lSFC732B = Lug.Really("SFC732B");
    public static Nug lSYS664 = Lug.Really("SYS664");
    public static Nug lSYS014C = Lug.Really("SYS014C");
    public static Nug lSYS610B = Lug.Really("SYS610B");
    public static Nug lValidateHeaderCreate = Lug.Really("ValidateHeaderCreate");
    public static Nug lValidateHeaderChange = Lug.Really("ValidateHeaderChange");
    public static Nug lValidateHeaderDelete = Lug.Really("ValidateHeaderDelete");
    public static Nug lValidateLineCreate = Lug.Really("ValidateLineCreate");
    public static Nug lValidateLineChange = Lug.Really("ValidateLineChange");
    public static Nug lValidateLineDelete = Lug.Really("ValidateLineDelete");
    public static Nug lExceptions = Lug.Really("Exceptions");
    public static Nug lPostCreate = Lug.Really("PostCreate");
    public static Nug lPostChange = Lug.Really("PostChange");
    public static Nug lPostDelete = Lug.Really("PostDelete");
    public static Nug lCancel = Lug.Really("Cancel");
    public static Nug lAuthorized = Lug.Really("Authorized");
    public static Nug lInuse = Lug.Really("Inuse");
    public static Nug lHINUSE = Lug.Really("HINUSE");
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
    public static Nug lname = Lug.Really("name");
    public static Nug lhid = Lug.Really("HID");
    public static Nug lfield = Lug.Really("field");
    public static Nug lxpath = Lug.Really("xpath");
    public static Nug lWMSalesOrderInbound = Lug.Really("WMSalesOrderInbound");
    public static Nug lReply = Lug.Really("Reply");
    public static Nug lId = Lug.Really("C");
    public static Nug lLineNumber = Lug.Really("LineNumber");
    public static Nug ltype = Lug.Really("type");
    public static Nug lactionType = Lug.Really("actionType");
    public static Nug lResultSet = Lug.Really("ResultSet");
    public static Nug lDocumentID = Lug.Really("ID");
    public static Nug lEnvelope = Lug.Really("Envelope");
}
