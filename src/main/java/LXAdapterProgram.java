/*
 * Builds XML request messages for warehouse and order transactions, sends each through an
 * ExternalMessage connector and turns the reply into a result string. The transactions are
 * purchase and resupply order receipts, cycle counts, inventory adjustments and transactions,
 * transfers, order line allocations and pick confirmations. Every transaction method follows the
 * same path: it reads the connector host, port, home and instance via getIBCConfigValues, trims
 * its arguments and strips zeros with trimLeadingZeros, and converts an implied-three-decimal
 * quantity where it has one. It then fills defaults such as today's date or a default user,
 * concatenates the message with escapeXml applied to argument values, sends it, and returns either
 * the ErrMsgId text from the reply or a success value. The methods share no state; each call
 * rereads the configuration file and builds its own ExternalMessage.
 */
import com.branerix.xmg.inoutbox.ExternalMessage;

import java.io.File;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All members are static and the class keeps no fields, so the transaction methods do not depend
 * on each other or on the order in which they are called.
 */
public class LXAdapterProgram { 
    
/**
 * Runs one sample inventory transaction: "0000000000037729" becomes group id "37729", quantity
 * "3000" with sign "+" becomes "3.000", the given txTypeCode "SH" means type code "065" is not
 * consulted, and the empty date becomes today's.
 */
public static void main(String[] args) 
{    
  String result="test";
	result=invTrans( "0000000000037729" , "CJGBODY", "QA", "LOC1","", "@@","00000000","0000","3000","+","","","065","LXUSER","","","SH","");
}

	/**
	 * Sends one purchase order receipt line and returns the order code stripped of leading zeros
	 * on success, or the ErrMsgId text when the reply carries one; both come back as plain
	 * strings. Every string argument must be non-null, since each is trimmed before use.
	 */
	public static String  poReceipt( String transactionGroupId, String purchaseOrderCode, String lineCode,String  warehouseCode,
		String locationCode,String  lotCode, String quantity,String sign,String  countryOfOrigin,String user,String txTypeCode) { 
		 String connectorHost=getIBCConfigValues("IBCConfig","Connectorhost");
		 // Integer.parseInt throws NumberFormatException when the lookup returns an empty string,
		 // which getIBCConfigValues does whenever the file or element cannot be read, so the
		 // method stops before any message is built.
		 int connectorPort=Integer.parseInt(getIBCConfigValues("IBCConfig","connectorInPort"));
		 String connectorHome=getIBCConfigValues("IBCConfig","connectorHome");
		 String connectorInst=getIBCConfigValues("IBCConfig","connectorInst");
		 System.out.println(connectorHome+"***"+connectorInst+"****"+connectorPort+"****"+connectorHost);
	
		// Trimming comes first because trimLeadingZeros only skips characters at the start, so
		// trailing spaces would otherwise remain in the value.
		transactionGroupId=transactionGroupId.trim();
		purchaseOrderCode=purchaseOrderCode.trim();
		lineCode=lineCode.trim();
		warehouseCode=warehouseCode.trim();
		locationCode=locationCode.trim();
		lotCode=lotCode.trim();
		countryOfOrigin=countryOfOrigin.trim();
		user=user.trim();
		txTypeCode=txTypeCode.trim();
    	quantity=quantity.trim();
 
    		 // Identifiers are sent without leading zeros; one made only of zeros stays as it is,
    		 // so "0000" is sent as "0000".
    		 transactionGroupId = trimLeadingZeros(transactionGroupId);
    		 purchaseOrderCode = trimLeadingZeros(purchaseOrderCode);
    		 lineCode = trimLeadingZeros(lineCode);
    		 quantity = trimLeadingZeros(quantity);
    // quantity carries three implied decimal places
    if(quantity.equals("")){
    	// An empty quantity becomes "0" with no decimal point and no sign, even when sign is "-".
    	quantity="0";
    }
    else{
    	while(quantity.length()<3) quantity="0"+quantity;
    	// After padding, the string has at least three characters, so quantityLength-3 is never
    	// negative; an all-zero input such as "000000" passes trimLeadingZeros unchanged and
    	// becomes "000.000".
    	int quantityLength=quantity.length();
    	// A value of fewer than three digits after zero stripping is padded with zeros, so "31"
    	// becomes ".031". "001500" becomes "1500" and then "1.500", and "500" becomes ".500" with
    	// no leading digit.
    	quantity=quantity.substring(0,(quantityLength-3))+"."+quantity.substring(quantityLength-3,quantityLength);
    	// Only a sign that is exactly "-" after trimming negates the value, giving for example
    	// "-1.500"; "+", blank or any other text leaves it positive.
    	if(sign.trim().equals("-")){
    		quantity="-"+quantity;
    	}
    }
    // A blank user is replaced with a fixed default user name before it goes into the logon block.
    if(user.trim().equals("")){
    	user="LXUSER";
    }
    
    // The message is a logon Connection block naming the configured instance and user, followed by
    // one POReceipt with a single ReceiptLine; allLines is fixed at 1 and adviceNote is sent
    // empty.
    String messageToSend="<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><Envelope><Connection actionType=\"logon\"><Instance>"+connectorInst+
    "<User>"+escapeXml(user)+"</User></Instance></Connection><POReceipt actionType=\"Create\">Create<txTypeCode>"+escapeXml(txTypeCode)+
    "</txTypeCode><allLines>1</allLines><adviceNote></adviceNote><purchaseOrderCode>"+escapeXml(purchaseOrderCode)+
    "</purchaseOrderCode><transactionGroupIdentifer>"+escapeXml(transactionGroupId)+"</transactionGroupIdentifer><ReceiptLine><lineCode>"+
    escapeXml(lineCode)+"</lineCode><locationCode>"+escapeXml(locationCode)+"</locationCode><quantityToReceive>"+escapeXml(quantity)+"</quantityToReceive><warehouseCode>"+
    escapeXml(warehouseCode)+"</warehouseCode><countryOfOrigin>"+escapeXml(countryOfOrigin)+"</countryOfOrigin><lotCode>"+
    escapeXml(lotCode)+"</lotCode></ReceiptLine></POReceipt></Envelope>";
    
    
    System.out.println("Sending request to LX : "+messageToSend);
    // A new ExternalMessage is built on each call from the four configuration values, and
    // sendMsgSender hands back the reply as a string that is then searched for the error tag.
    ExternalMessage em=new ExternalMessage(connectorHost,connectorPort,connectorHome,connectorInst,true,true);
    System.out.flush();
    String responce=em.sendMsgSender(messageToSend);
 System.out.flush();
    // an error reply yields the text of its ErrMsgId element
    if(responce.contains("<ErrMsgId>")){
    	
    	// The cut starts at the last opening tag and ends at the closing tag that follows it.
    	String r=responce.substring(responce.lastIndexOf("<ErrMsgId>"),responce.indexOf("</ErrMsgId>",responce.lastIndexOf("<ErrMsgId>")));
    	
		// The slice still begins with the ten-character opening tag "<ErrMsgId>", so substring(10)
		// leaves only the text: a reply ending "<ErrMsgId>E01</ErrMsgId>" yields "E01".
		return r.substring(10);
    }
   
  // Success is reported by returning the normalized order code, not the fixed word "Success" that
  // the inventory methods return.
  return ""+purchaseOrderCode;
  
}

/**
 * Sends one cycle count record, optionally with a container element, and returns "Success" or the
 * ErrMsgId text. Unlike the other transactions, the message has no Envelope or logon Connection
 * block, and TransactionType is fixed at Y.
 */
public static String  cycleCount( String transactionGroupId, 
		String item,String warehouse, String location,String  lotQms,
		String cycleSeqNo
		, String tranDate,String quantity,String sign,String um,
		String weight,String comment
		,String reserved12, String ibcFlag 
		, String reserved14, String reserved15, String containerFlag
		
		,String status, String container) { 
    // Stays empty unless containerFlag asks for the container element.
    String containerXml="";
	 String connectorHost=getIBCConfigValues("IBCConfig","Connectorhost");
	 int connectorPort=Integer.parseInt(getIBCConfigValues("IBCConfig","connectorInPort"));
	 String connectorHome=getIBCConfigValues("IBCConfig","connectorHome");
	 String connectorInst=getIBCConfigValues("IBCConfig","connectorInst");
	 System.out.println(connectorHome+"***"+connectorInst+"****"+connectorPort+"****"+connectorHost);

		transactionGroupId=transactionGroupId.trim();
		warehouse=warehouse.trim();
		location=location.trim();
		lotQms=lotQms.trim();
		cycleSeqNo=cycleSeqNo.trim();
		tranDate=tranDate.trim();
		quantity=quantity.trim();
		um=um.trim();
		// Weight loses its leading zeros but, unlike quantity, gets no decimal point inserted.
		weight=trimLeadingZeros(weight.trim());
		comment=comment.trim();
		reserved12 = reserved12.trim();
		ibcFlag = ibcFlag.trim();
		reserved14 = trimLeadingZeros(reserved14.trim());
		reserved15 = trimLeadingZeros(reserved15.trim());
		status = status.trim();
		container = container.trim();

		 transactionGroupId = trimLeadingZeros(transactionGroupId);
		 quantity = trimLeadingZeros(quantity);
    quantity=trimLeadingZeros(quantity.trim());
    // quantity carries three implied decimal places
    if(quantity.equals("")){
    	quantity="0";
    }
    else{
    	while(quantity.length()<3) quantity="0"+quantity;
    	int quantityLength=quantity.length();
    	// For example, quantity "12345" with sign "-" gives "12.345" and then "-12.345".
    	quantity=quantity.substring(0,(quantityLength-3))+"."+quantity.substring(quantityLength-3,quantityLength);
    	if(sign.trim().equals("-")){
    		quantity="-"+quantity;
    	}
    }
    // A blank transaction date defaults to today's date from the local clock in yyyyMMdd form:
    // eight digits with no separators.
    if(tranDate.trim().equals("")){
    	DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    	Date date = new Date();
    	tranDate=""+dateFormat.format(date);
    }
      
    // Item is escaped but never trimmed, so any surrounding spaces in it are sent as they are.
    String messageToSend="<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>"+
   
    "<CycleCount actionType=\"Add\">Add<TransactionType>Y</TransactionType><Item>"+escapeXml(item)+
    "</Item><Warehouse>"+escapeXml(warehouse)+"</Warehouse><Location>"+escapeXml(location)+
    "</Location><LotQMS>"+escapeXml(lotQms)+"</LotQMS><CycleSeqNo>"+escapeXml(cycleSeqNo)+"</CycleSeqNo><TranDate>"+escapeXml(tranDate)
    +"</TranDate><Quantity>"+escapeXml(quantity)+"</Quantity><UM>"+
    escapeXml(um)+"</UM><Comment>"+escapeXml(comment)+"</Comment><TransactionGroupIdentifer>"+escapeXml(transactionGroupId)+
    "</TransactionGroupIdentifer><IBCFlag>"+escapeXml(ibcFlag)+
    "</IBCFlag>";
    
    // Only the exact, untrimmed string "1" adds the container element, which repeats the formatted
    // quantity and unit of measure from the main record.
    if(containerFlag.equals("1")){
        containerXml="<CycleCountContainer>Add<Status>"+escapeXml(status)+
		"</Status><Container>"+escapeXml(container)+"</Container><UM>"+escapeXml(um)+"</UM><Weight>"+escapeXml(weight)+"</Weight><Quantity>"+escapeXml(quantity)+"</Quantity></CycleCountContainer>";
    }
    
    String temp="</CycleCount>";
    
    // The container element, when present, sits inside CycleCount just before its closing tag.
    messageToSend=messageToSend+containerXml+temp;
    System.out.println("Sending request to LX : "+messageToSend);
    ExternalMessage em=new ExternalMessage(connectorHost,connectorPort,connectorHome,connectorInst,true,true);
    System.out.flush();
    String responce=em.sendMsgSender(messageToSend);
    System.out.flush();
    // an error reply yields the text of its ErrMsgId element
    if(responce.contains("<ErrMsgId>")){
    	
    	String r=responce.substring(responce.lastIndexOf("<ErrMsgId>"),responce.indexOf("</ErrMsgId>",responce.lastIndexOf("<ErrMsgId>")));
    	
		return r.substring(10);
    }
   
  // Any reply without the error tag counts as success, whatever else it contains.
  return "Success";
  
}

/**
 * Posts one inventory adjustment, deriving the transaction type from a numeric type code, and
 * returns "Success" or the ErrMsgId text. Unlike invTrans, it always derives the type, sends no
 * TxDate, sends NumberOfContainers and PalletCode empty, and does not default a blank user.
 */
public static String  invAdjustment( String transactionGroupId, 
		String item,String warehouse, String location,String  lot,
		String reasonCode
		, String orderRef,String orderRefLine,String quantity,String sign,
		String containerCode,String containerType
		,String typeCode,String user) { 
	String connectorHost=getIBCConfigValues("IBCConfig","Connectorhost");
	int connectorPort=Integer.parseInt(getIBCConfigValues("IBCConfig","connectorInPort"));
	String connectorHome=getIBCConfigValues("IBCConfig","connectorHome");
	String connectorInst=getIBCConfigValues("IBCConfig","connectorInst");
	System.out.println(connectorHome+"***"+connectorInst+"****"+connectorPort+"****"+connectorHost);
	String spare="";
	// Starts as "A", which is also what any type code outside the five mapped values leaves in
	// place.
	String txTypeCode="A";
	System.out.println(connectorHome+"*****"+connectorInst);

	transactionGroupId=trimLeadingZeros(transactionGroupId.trim());
	warehouse=warehouse.trim();
	location=location.trim();
	lot=lot.trim();
	reasonCode=reasonCode.trim();
	orderRef=orderRef.trim();
	orderRefLine=orderRefLine.trim();
	user=user.trim();
	containerCode=containerCode.trim();
	containerType=containerType.trim();
	// map the numeric type code to the LX transaction type
	if(typeCode.trim().equals("175")){
	  txTypeCode="A";
	}
	else if(typeCode.trim().equals("215")){
	  						txTypeCode="SH";
	}
	else if(typeCode.trim().equals("205")){
	  txTypeCode="S";
	}
	else if(typeCode.trim().equals("065")){
	  txTypeCode="I";
	}
	
	  						else if(typeCode.trim().equals("095")){
	  txTypeCode="R";
	}
	// A blank container code or type is sent as a single space rather than as an empty element.
	if(containerType.equals("")){
		containerType=" ";
	}
	if(containerCode.equals("")){
		containerCode=" ";
	}
	// Quantity follows the same three-implied-decimal rule as the other methods: "7" pads to "007"
	// and becomes ".007".
	quantity=trimLeadingZeros(quantity.trim());
	// quantity carries three implied decimal places
	if(quantity.equals("")){
    	quantity="0";
    }
    else{
    	while(quantity.length()<3) quantity="0"+quantity;
    	int quantityLength=quantity.length();
    	quantity=quantity.substring(0,(quantityLength-3))+"."+quantity.substring(quantityLength-3,quantityLength);
    	if(sign.trim().equals("-")){
    		quantity="-"+quantity;
    	}
    }
    // The envelope carries one Inventory Post with the derived type code and the formatted
    // quantity in TxQty.
    String messageToSend="<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>"+
    "<Envelope><Connection actionType=\"logon\"><Instance>"+connectorInst+"<User>"+escapeXml(user)+"</User></Instance></Connection>"+
				    "<Inventory actionType=\"Post\">Post<TransactionGroupIdentifer>"+escapeXml(transactionGroupId)+"</TransactionGroupIdentifer><TxTypeCode>"+
				    escapeXml(txTypeCode)+"</TxTypeCode><ContainerCode>"+escapeXml(containerCode)+"</ContainerCode><ContainerType>"+escapeXml(containerType)+
				    "</ContainerType><ItemCode>"+escapeXml(item)+"</ItemCode><LocationCode>"+escapeXml(location)+
				    "</LocationCode><LotCode>"+escapeXml(lot)+"</LotCode><ReasonCode>"+escapeXml(reasonCode)+
				    "</ReasonCode><TxQty>"+escapeXml(quantity)+"</TxQty><WarehouseCode>"+escapeXml(warehouse)+"</WarehouseCode><OrderRefLine>"+escapeXml(orderRefLine)+"</OrderRefLine><OrderRef>"+
				    escapeXml(orderRef)+"</OrderRef><NumberOfContainers></NumberOfContainers><PalletCode></PalletCode></Inventory></Envelope>";
  
   
  System.out.println("Sending request to LX : "+messageToSend);
  ExternalMessage em=new ExternalMessage(connectorHost,connectorPort,connectorHome,connectorInst,true,true);
  System.out.flush();
  String responce=em.sendMsgSender(messageToSend);
  // The reply is printed here under the same label used for the outgoing request.
  System.out.println("Sending request to LX : "+responce);
  System.out.flush();
  // an error reply yields the text of its ErrMsgId element
  if(responce.contains("<ErrMsgId>")){
  	
  	String r=responce.substring(responce.lastIndexOf("<ErrMsgId>"),responce.indexOf("</ErrMsgId>",responce.lastIndexOf("<ErrMsgId>")));
  	
	return r.substring(10);
  }
 
return "Success";

}

/**
 * Posts one inventory transaction like invAdjustment, but with a caller-supplied transaction type,
 * date, number of containers and pallet code, and returns "Success" or the ErrMsgId text.
 */
public static String  invTrans( String transactionGroupId, 
		String item,String warehouse, String location,String  lot,
		String reasonCode
		, String orderRef,String orderRefLine,String quantity,String sign,
		String containerCode,String containerType
		,String typeCode,String user,String numberOfContainers,String palletCode,String txTypeCode,String txDate) { 
	 String connectorHost=getIBCConfigValues("IBCConfig","Connectorhost");
	 int connectorPort=Integer.parseInt(getIBCConfigValues("IBCConfig","connectorInPort"));
	 String connectorHome=getIBCConfigValues("IBCConfig","connectorHome");
	 String connectorInst=getIBCConfigValues("IBCConfig","connectorInst");
	 System.out.println(connectorHome+"***"+connectorInst+"****"+connectorPort+"****"+connectorHost);
	String spare="";

	transactionGroupId=trimLeadingZeros(transactionGroupId.trim());
	warehouse=warehouse.trim();
	location=location.trim();
	lot=lot.trim();
	reasonCode=reasonCode.trim();
	orderRef=orderRef.trim();
	orderRefLine=orderRefLine.trim();
	user=user.trim();
	containerCode=containerCode.trim();
	containerType=containerType.trim();
	numberOfContainers=numberOfContainers.trim();
	palletCode=palletCode.trim();
	txTypeCode=txTypeCode.trim();
	quantity = trimLeadingZeros(quantity.trim());
	// quantity carries three implied decimal places
	if(quantity.equals("")){
    	quantity="0";
    }
    else{
    	while(quantity.length()<3) quantity="0"+quantity;
    	int quantityLength=quantity.length();
    	quantity=quantity.substring(0,(quantityLength-3))+"."+quantity.substring(quantityLength-3,quantityLength);
    	if(sign.trim().equals("-")){
    		quantity="-"+quantity;
    	}
    }
     
	// without an explicit transaction type, derive it from the numeric type code
	if(txTypeCode.trim().equals("")){
    	// An explicit txTypeCode wins, and only a blank one is derived, using the same five-code
    	// mapping as invAdjustment; an unmapped code leaves it empty, so an empty TxTypeCode
    	// element is sent.
    	if(typeCode.trim().equals("175")){
      txTypeCode="A";
    }
								else if(typeCode.trim().equals("215")){
      txTypeCode="SH";
    }
								else if(typeCode.trim().equals("205")){
      txTypeCode="S";
    }
								else if(typeCode.trim().equals("065")){
      txTypeCode="I";
    }
    
      						else if(typeCode.trim().equals("095")){
      txTypeCode="R";
    }
				    }
	// A blank date becomes today's date in yyyyMMdd form.
	if(txDate.trim().equals("")){
    	DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    	Date date = new Date();
    	txDate=""+dateFormat.format(date);
    }
    
    // A blank container code or type is sent here as an empty element, not as the single space
    // invAdjustment uses.
    String messageToSend="<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>"+
    "<Envelope><Connection actionType=\"logon\"><Instance>"+connectorInst+"<User>"+escapeXml(user)+"</User></Instance></Connection>"+
				    "<Inventory actionType=\"Post\">Post<TransactionGroupIdentifer>"+escapeXml(transactionGroupId)+"</TransactionGroupIdentifer><TxTypeCode>"+
				    escapeXml(txTypeCode)+"</TxTypeCode><ContainerCode>"+escapeXml(containerCode)+"</ContainerCode><ContainerType>"+escapeXml(containerType)+
				    "</ContainerType><ItemCode>"+escapeXml(item)+"</ItemCode><LocationCode>"+escapeXml(location)+
				    "</LocationCode><LotCode>"+escapeXml(lot)+"</LotCode><ReasonCode>"+escapeXml(reasonCode)+"</ReasonCode><TxDate>"+escapeXml(txDate)+
				    "</TxDate><TxQty>"+escapeXml(quantity)+"</TxQty><WarehouseCode>"+escapeXml(warehouse)+"</WarehouseCode><OrderRefLine>"+escapeXml(orderRefLine)+"</OrderRefLine><OrderRef>"+
				    escapeXml(orderRef)+"</OrderRef><NumberOfContainers>"+escapeXml(numberOfContainers)+"</NumberOfContainers><PalletCode>"+escapeXml(palletCode)+"</PalletCode></Inventory></Envelope>";
    System.out.println("Sending request to LX : "+messageToSend);
    ExternalMessage em=new ExternalMessage(connectorHost,connectorPort,connectorHome,connectorInst,true,true);
    System.out.flush();
    String responce=em.sendMsgSender(messageToSend);
    System.out.flush();
    System.out.println("Responce From LX : "+responce);
    // an error reply yields the text of its ErrMsgId element
    if(responce.contains("<ErrMsgId>")){
    	
    	String r=responce.substring(responce.lastIndexOf("<ErrMsgId>"),responce.indexOf("</ErrMsgId>",responce.lastIndexOf("<ErrMsgId>")));
    	
		return r.substring(10);
    }
   
  return "Success";
  
}

/**
 * Sends a transfer of one item quantity between two warehouse locations as a single
 * TransferLocation line and returns "Success" or the ErrMsgId text; a blank user is not defaulted.
 */
public static String  invTransfer( String transactionGroupId, 
		String itemNumber,String fromWarehouse, String fromLoc, String toWarehouse, String toLoc,
		String lot
		, String transferDate,String quantity,String sign,String user
		, String container, String spare12) { 
	String connectorHost=getIBCConfigValues("IBCConfig","Connectorhost");
	int connectorPort=Integer.parseInt(getIBCConfigValues("IBCConfig","connectorInPort"));
	String connectorHome=getIBCConfigValues("IBCConfig","connectorHome");
	String connectorInst=getIBCConfigValues("IBCConfig","connectorInst");
	System.out.println(connectorHome+"***"+connectorInst+"****"+connectorPort+"****"+connectorHost);
	String spare="";

	transactionGroupId=trimLeadingZeros(transactionGroupId.trim());
	fromWarehouse=fromWarehouse.trim();
	fromLoc=fromLoc.trim();
	toWarehouse=toWarehouse.trim();
	toLoc=toLoc.trim();
	lot=lot.trim();
	user=user.trim();
	container=container.trim();
	transferDate=transferDate.trim();
	spare12=spare12.trim();
	quantity=quantity.trim();
	quantity = trimLeadingZeros(quantity);
	// quantity carries three implied decimal places
	if(quantity.equals("")){
    	quantity="0";
    }
    else{
    	while(quantity.length()<3) quantity="0"+quantity;
    	int quantityLength=quantity.length();
    	quantity=quantity.substring(0,(quantityLength-3))+"."+quantity.substring(quantityLength-3,quantityLength);
    	if(sign.trim().equals("-")){
    		quantity="-"+quantity;
    	}
    }
    // A blank transfer date defaults to today's date as eight digits in yyyyMMdd form.
    if(transferDate.trim().equals("")){
    	DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    	Date date = new Date();
    	transferDate=""+dateFormat.format(date);
    }
    
    // The from and to warehouses sit on the InventoryTransfer header, while the from and to
    // locations, lot, container and quantity sit on the line.
    String messageToSend="<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>"+
    "<Envelope><Connection actionType=\"logon\"><Instance>"+connectorInst+"<User>"+escapeXml(user)+"</User></Instance></Connection>"+
				    "<InventoryTransfer actionType=\"Create\">Create<FromWarehouse>"+escapeXml(fromWarehouse)+"</FromWarehouse>>"+
				    "<ToWarehouse>"+
				    escapeXml(toWarehouse)+"</ToWarehouse><TransferDate>"+escapeXml(transferDate)+
				    "</TransferDate><TransactionGroupIdentifer>"+escapeXml(transactionGroupId)+"</TransactionGroupIdentifer><TransferLocation actionType=\"Create\">"+
				    "<ItemNumber>"+escapeXml(itemNumber)+"</ItemNumber><Lot>"+escapeXml(lot)+"</Lot><Container>"+escapeXml(container)
				    +"</Container><FmLoc>"+escapeXml(fromLoc)+"</FmLoc><ToLoc>"+escapeXml(toLoc)+
				    "</ToLoc><Quantity>"+escapeXml(quantity)+"</Quantity></TransferLocation></InventoryTransfer></Envelope>";
    System.out.println("Sending request to LX : "+messageToSend);
    ExternalMessage em=new ExternalMessage(connectorHost,connectorPort,connectorHome,connectorInst,true,true);
    System.out.flush();
    String responce=em.sendMsgSender(messageToSend);
    System.out.flush();
    // an error reply yields the text of its ErrMsgId element
    if(responce.contains("<ErrMsgId>")){
    	
    	String r=responce.substring(responce.lastIndexOf("<ErrMsgId>"),responce.indexOf("</ErrMsgId>",responce.lastIndexOf("<ErrMsgId>")));
    	
		return r.substring(10);
    }
   
  return "Success";
  
}

/**
 * Creates or replaces the allocation of a quantity from one location, lot and container to a
 * customer order line, and returns "Success" or the ErrMsgId text.
 */
public static String  coAllocations( String transactionGroupId, 
		String itemCode,String actionFlag, String orderCode, String lineCode, String locationCode,
		String lotCode, String container, 
		String allocatedQty, String sign, String date, String user, String spare12) { 
	String connectorHost=getIBCConfigValues("IBCConfig","Connectorhost");
	int connectorPort=Integer.parseInt(getIBCConfigValues("IBCConfig","connectorInPort"));
	String connectorHome=getIBCConfigValues("IBCConfig","connectorHome");
	String connectorInst=getIBCConfigValues("IBCConfig","connectorInst");
	System.out.println(connectorHome+"***"+connectorInst+"****"+connectorPort+"****"+connectorHost);
	String spare="";

	// Both tags default to Create and are swapped together below, so the header and its line
	// always carry the same action.
	String outerTag="<COLineAllocation actionType=\"Create\">Create";
	String innerTag="<COALine actionType=\"Create\">";
	transactionGroupId=trimLeadingZeros(transactionGroupId.trim());
	actionFlag=actionFlag.trim();
	locationCode=locationCode.trim();
	lotCode=lotCode.trim();
	user=user.trim();
	container=container.trim();
	spare12=spare12.trim();
	allocatedQty = allocatedQty.trim();
	allocatedQty = trimLeadingZeros(allocatedQty);
	// A blank user takes the fixed default name.
	if(user.equals("")){
    	user="LXUSER";
    }
	// quantity carries three implied decimal places
	if(allocatedQty.equals("")){
    	allocatedQty="0";
    }
    else{
    	while(allocatedQty.length()<3) allocatedQty="0"+allocatedQty;
    	int quantityLength=allocatedQty.length();
    	allocatedQty=allocatedQty.substring(0,(quantityLength-3))+"."+allocatedQty.substring(quantityLength-3,quantityLength);
    	if(sign.trim().equals("-")){
    		allocatedQty="-"+allocatedQty;
    	}
    }
    if(date.trim().equals("")){
    	DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    	Date d = new Date();
    	date=""+dateFormat.format(d);
    }
    
    
    // flag "0" replaces an existing allocation instead of creating one
    if(actionFlag.equals("0")){
    	// Any flag other than exactly "0" after trimming, including a blank one, keeps Create.
    	outerTag="<COLineAllocation actionType=\"Replace\">Replace";
    	innerTag="<COALine actionType=\"Replace\">";
    }
    
    
    
    // ItemCode, OrderCode and LineCode are escaped but are neither trimmed nor stripped of zeros.
    String messageToSend="<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>"+
    "<Envelope><Connection actionType=\"logon\"><Instance>"+connectorInst+"<User>"+escapeXml(user)+"</User></Instance></Connection>"+outerTag+
				    "<ItemCode>"+escapeXml(itemCode)+"</ItemCode><OrderCode>"+escapeXml(orderCode)+"</OrderCode><LineCode>"+escapeXml(lineCode)
				    +"</LineCode><TransactionGroupIdentifer>"+escapeXml(transactionGroupId)+"</TransactionGroupIdentifer>"+innerTag+
				    "<LotCode>"+escapeXml(lotCode)+"</LotCode><LocationCode>"+escapeXml(locationCode)+
				    "</LocationCode><Container>"+escapeXml(container)+"</Container><AllocatedQty>"+escapeXml(allocatedQty)+"</AllocatedQty></COALine></COLineAllocation></Envelope>";
    System.out.println("Sending request to LX : "+messageToSend);
    ExternalMessage em=new ExternalMessage(connectorHost,connectorPort,connectorHome,connectorInst,true,true);
    System.out.flush();
    String responce=em.sendMsgSender(messageToSend);
    System.out.flush();
    // an error reply yields the text of its ErrMsgId element
    if(responce.contains("<ErrMsgId>")){
    	
    	String r=responce.substring(responce.lastIndexOf("<ErrMsgId>"),responce.indexOf("</ErrMsgId>",responce.lastIndexOf("<ErrMsgId>")));
    	
		return r.substring(10);
    }
   
  return "Success";
  
}

/**
 * Sends one resupply order receipt line and returns the resupply order code, stripped of leading
 * zeros, on success, or the ErrMsgId text. Unlike poReceipt, it also sends the transaction type,
 * reason code and date, and it does not print the outgoing message.
 */
public static String  roReceipt( String transactionGroupId, 
		String resupplyOrderCode,String lineCode,String  warehouseCode,
		String locationCode,String  lotCode, String quantity,String sign,
		String user,String transactionType,String transactionDate,String reasonCode) { 
	 String connectorHost=getIBCConfigValues("IBCConfig","Connectorhost");
	 int connectorPort=Integer.parseInt(getIBCConfigValues("IBCConfig","connectorInPort"));
	 String connectorHome=getIBCConfigValues("IBCConfig","connectorHome");
	 String connectorInst=getIBCConfigValues("IBCConfig","connectorInst");
	 System.out.println(connectorHome+"***"+connectorInst+"****"+connectorPort+"****"+connectorHost);

	transactionGroupId=transactionGroupId.trim();
	resupplyOrderCode=resupplyOrderCode.trim();
	lineCode=lineCode.trim();
	warehouseCode=warehouseCode.trim();
	locationCode=locationCode.trim();
	lotCode=lotCode.trim();
	lotCode=lotCode.trim();
	user=user.trim();
	quantity = quantity.trim();
	transactionType = transactionType.trim();
	reasonCode=reasonCode.trim();
 
    		 transactionGroupId = trimLeadingZeros(transactionGroupId);
    		 resupplyOrderCode = trimLeadingZeros(resupplyOrderCode);
    		 lineCode = trimLeadingZeros(lineCode);
    		 quantity = trimLeadingZeros(quantity);
    
    		 // quantity carries three implied decimal places
    		 if(quantity.equals("")){
    	quantity="0";
    }
    else{
    	while(quantity.length()<3) quantity="0"+quantity;
    	int quantityLength=quantity.length();
    	quantity=quantity.substring(0,(quantityLength-3))+"."+quantity.substring(quantityLength-3,quantityLength);
    	if(sign.trim().equals("-")){
    		quantity="-"+quantity;
    	}
    }
    if(user.trim().equals("")){
    	user="LXUSER";
    }
    // A blank transaction date becomes today's date in yyyyMMdd form.
    if(transactionDate.trim().equals("")){
    	DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    	Date date = new Date();
    	transactionDate=""+dateFormat.format(date);
    }
    
				    
    String messageToSend="<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><Envelope><Connection actionType=\"logon\"><Instance>"+connectorInst+
    "<User>"+escapeXml(user)+"</User></Instance></Connection><ROReceipt actionType=\"Create\">Create<transactionType>"+escapeXml(transactionType)+
    "</transactionType><reasonCode>"+escapeXml(reasonCode)+"</reasonCode><transactionDate>"+escapeXml(transactionDate)+
    "</transactionDate><resupplyOrderCode>"+escapeXml(resupplyOrderCode)+"</resupplyOrderCode><transactionGroupIdentifer>"+escapeXml(transactionGroupId)+"</transactionGroupIdentifer><RORLine><lineCode>"+
    escapeXml(lineCode)+"</lineCode><locationCode>"+escapeXml(locationCode)+"</locationCode><warehouseCode>"+
    escapeXml(warehouseCode)+"</warehouseCode><quantityToReceive>"+
    escapeXml(quantity)+"</quantityToReceive><lotCode>"+
    escapeXml(lotCode)+"</lotCode></RORLine></ROReceipt></Envelope>";
   
   
  ExternalMessage em=new ExternalMessage(connectorHost,connectorPort,connectorHome,connectorInst,true,true);
  System.out.flush();
  String responce=em.sendMsgSender(messageToSend);
  System.out.flush();
  
  // an error reply yields the text of its ErrMsgId element
  if(responce.contains("<ErrMsgId>")){
	  	
  	String r=responce.substring(responce.lastIndexOf("<ErrMsgId>"),responce.indexOf("</ErrMsgId>",responce.lastIndexOf("<ErrMsgId>")));
  	
	return r.substring(10);
  }
 
return ""+resupplyOrderCode;

}


/**
 * Confirms the pick of one customer order line in a warehouse, with no quantity, and returns the
 * order code stripped of leading zeros, or the ErrMsgId text.
 */
public static String  coShipment( String customerOrderCode,String lineCode,String  warehouseCode,
		String user) { 
	
	 String connectorHost=getIBCConfigValues("IBCConfig","Connectorhost");
	 int connectorPort=Integer.parseInt(getIBCConfigValues("IBCConfig","connectorInPort"));
	 String connectorHome=getIBCConfigValues("IBCConfig","connectorHome");
	 String connectorInst=getIBCConfigValues("IBCConfig","connectorInst");
	 System.out.println(connectorHome+"***"+connectorInst+"****"+connectorPort+"****"+connectorHost);

customerOrderCode=customerOrderCode.trim();
lineCode=lineCode.trim();
warehouseCode=warehouseCode.trim();
user=user.trim();
	 
	 customerOrderCode = trimLeadingZeros(customerOrderCode);
	 lineCode = trimLeadingZeros(lineCode);
 
 if(user.trim().equals("")){
 	user="LXUSER";
 }
 
				 
 // The stripped customer order code fills three elements (upperCustomerOrderCode, the header
 // customerOrderCode and the line customerOrderCode), and XIBCFlag is fixed at 1.
 String messageToSend="<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><Envelope><Connection actionType=\"logon\"><Instance>"+connectorInst+
 "<User>"+escapeXml(user)+"</User></Instance></Connection><PickLineConfirm  actionType=\"Create\">Create<warehouseCode>"+escapeXml(warehouseCode)+
 "</warehouseCode><upperCustomerOrderCode>"+escapeXml(customerOrderCode)+"</upperCustomerOrderCode><customerOrderCode>"+
 escapeXml(customerOrderCode)+"</customerOrderCode><ConfirmLine actionType=\"Create\"><lineCode>"+escapeXml(lineCode)+
 "</lineCode><customerOrderCode>"+escapeXml(customerOrderCode)+
 "</customerOrderCode><XIBCFlag>1</XIBCFlag></ConfirmLine></PickLineConfirm ></Envelope>";
   
   
 System.out.println("Sending request to LX : "+messageToSend);
 ExternalMessage em=new ExternalMessage(connectorHost,connectorPort,connectorHome,connectorInst,true,true);
 System.out.flush();
 String responce=em.sendMsgSender(messageToSend);
System.out.flush();

 // an error reply yields the text of its ErrMsgId element
 if(responce.contains("<ErrMsgId>")){
 	
 	String r=responce.substring(responce.lastIndexOf("<ErrMsgId>"),responce.indexOf("</ErrMsgId>",responce.lastIndexOf("<ErrMsgId>")));
 	
	return r.substring(10);
 }

return ""+customerOrderCode;
 
}


// strips leading zeros and spaces; a value made only of them is returned unchanged
public static String trimLeadingZeros(String stringArg)
	    {
		// r starts as the whole input, so an empty string or one made only of zeros and spaces
		// comes back unchanged: "  0042" returns "42", while "0 0" returns "0 0".
		String r = stringArg;
	    	for (int i = 0; i < stringArg.length(); i++)
	 	        {
	      	  char c = stringArg.charAt(i);
	      	  // Character.isSpaceChar accepts Unicode space separators but not tabs or line
	      	  // breaks, so a leading tab stops the scan.
	      	  if (c != '0' && !Character.isSpaceChar(c))
	      	  {
	      		  r = stringArg.substring(i);
	      		  break;
	      	  }
	 	        }
	    	return r;
	    }

// encodes a value for use as XML element text
private static String escapeXml(String value)
{
	// String.valueOf turns a null argument into the text "null" instead of throwing.
	String s = String.valueOf(value);
	// The capacity starts at the input length, and the builder grows past it as entities are
	// appended.
	StringBuilder sb = new StringBuilder(s.length());
	for (int i = 0; i < s.length(); i++) {
		char c = s.charAt(i);
		// Only these five characters are replaced and all others are copied unchanged, so "A&B"
		// becomes "A&amp;B".
		switch (c) {
		case '&': sb.append("&amp;"); break;
		case '<': sb.append("&lt;"); break;
		case '>': sb.append("&gt;"); break;
		case '"': sb.append("&quot;"); break;
		case '\'': sb.append("&apos;"); break;
		default: sb.append(c);
		}
	}
	return sb.toString();
}

/**
 * Returns the text of the first child element named child inside the first element named parent in
 * ibcConfig.xml on the classpath. It returns an empty string when the resource is missing, not a
 * plain file, unparsable, or lacks the element or its text. The file is parsed anew on every call.
 */
public static String getIBCConfigValues(String parent,String child)
{
	
	//Get ibcConfig.xml from the classpath root

	URL url=LXAdapterProgram.class.getResource("/ibcConfig.xml");
	// Stays empty unless a value is found, so any caught exception ends in an empty result.
	String hostName="";
	try{
		// url is null when the resource is absent; the resulting NullPointerException from getPath
		// is caught below.
		File fXmlFile = new File(url.getPath());
	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	// These two features stop the parser from resolving external entities while it reads the file.
	dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
	Document doc = dBuilder.parse(fXmlFile);

	// normalize merges adjacent text nodes, so the first child of the element holds its whole
	// text.
	doc.getDocumentElement().normalize();

	NodeList nList = doc.getElementsByTagName(parent);
	
	// the text of the child element under the first matching parent element
	for (int temp = 0; temp < nList.getLength(); temp++) {

	Node nNode = nList.item(temp);

	if (nNode.getNodeType() == Node.ELEMENT_NODE) {

	Element eElement = (Element) nNode;
	NodeList hNameN = eElement.getElementsByTagName(child);
	// A missing child element leaves el null, and the next line then throws, which the catch turns
	// into an empty result.
	Element el = (Element) hNameN.item(0);
	NodeList textFNList = el.getChildNodes();
	// The text is returned untrimmed, so spaces around a port number make parseInt fail in the
	// callers.
	hostName=textFNList.item(0).getNodeValue();
	// The break keeps only the first parent element's value.
	break;
}}
	}
	catch(Exception e){
		// The stack trace goes to standard error, and the method still returns normally.
		e.printStackTrace();
	}
	return hostName;
}
}
