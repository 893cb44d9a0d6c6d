package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.FormatTranslator;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

/**
 * Launches the BpcsDocInt class named in a message
 * and runs it on its own thread.
 */
public class BpcsIXElf implements Runnable, BpcsDocInt
{
  boolean           debug = false;
  Nug               cMsg ;
  BpcsDocInt        delegate ;
  private DataInputStream   inputStream ;
  private DataOutputStream  outputStream ;
  private Thread            workerThread ;
  BpcsDocInt        xmlProcessor ;
  FormatTranslator translator = new FormatTranslator(false) ;
  MsgXCtrl msgController ;
  
  /**
   * Reset all internal references.
   */
  @Override
  public void clear() {
    inputStream = null ;
    outputStream = null ;
    xmlProcessor = null ;
  }

  @Override
  public BpcsDocInt getXMLProcessor(){
  	return xmlProcessor;
  }
  
  @Override
  public void setXMLProcessor( BpcsDocInt processor ) {
    xmlProcessor = processor ;
  }

  @Override
  public void init( InputStream input ) {
  }
  
  /**
   * Routes the message through the shared message
   * controller, creating the controller on first use.
   */
  @Override
  public InputStream recvXMLDoc( InputStream input ) {
  	InputStream bais = null;
	  if ( msgController == null ) {
      msgController = FactMsgX.getFactMsgXInst() ;
      msgController.init(null, null, null, null, debug, null);
	  }
	  bais = msgController.routeMsg(input) ;
  	return bais ;
  }

  @Override
  public InputStream sendXMLDoc( InputStream input ) {
    return null ;
  }

  /**
   * Loads the class named by the message's Class element
   * and starts a thread that hands it the rest of the message.
   */
  public void init( Nug msg ) {
    int result = 0 ;
    Nug envelope ;
    String className ;

    Nug whatClass = msg.getL(lclass) ;
    if ( whatClass != null ) {
      className = whatClass.eS() ;
        Lug.buzz("BpcsIXElf", "Attempt to load " + className) ;
      try {
        delegate = Class.forName(className, false, BpcsIXElf.class.getClassLoader())
            .asSubclass(BpcsDocInt.class).newInstance();
        for ( envelope=msg.getHead()
              ; envelope != null && envelope.eLabel() == lclass
              ; envelope=msg.getNext() ) {
        }
        cMsg = envelope ;
        if ( envelope != null ) {
          workerThread = new Thread(this) ;
          workerThread.start() ;
        }
      } catch (InstantiationException e) {
        result = 2 ;
        Lug.buzz("BpcsIXElf", "Unable to instantiate " + className + ": " + e) ;
      } catch (IllegalAccessException e) {
        result = 1 ;
        Lug.buzz("BpcsIXElf", "Unable to access " + className + ": " + e) ;
      } catch (ClassNotFoundException e ) {
        result = 3 ;
        Lug.buzz("BpcsIXElf", "Unable to find " + className + ": " + e) ;
      }
    }
  }
  
  public static Nug lclass = Lug.Really("Class");

  /**
   * Passes the message as XML to the loaded document class,
   * with this object as its XML processor.
   */
  @Override
  public void run() {
    String xml = translator.toEntireXString(cMsg, false);  	
    delegate.setXMLProcessor(this);
    ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes());
    delegate.init(bais);
    Lug.buzz("BpcsIXElf", "Thread is Done" + cMsg.eLabel().eS());
  }
}
