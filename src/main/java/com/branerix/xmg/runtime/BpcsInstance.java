/*
 * Keeps the Instance map loaded by fm.factLoadMap in step with request messages. create, delete
 * and change walk the message's Instance elements and use getInstance to match each one, by
 * case-insensitive text, against the loaded instances. They then merge, add or remove data and
 * append the matched node to retEnv. get looks up one instance by criteria, or falls back to the
 * whole list. save persists the map, and routeMsg handles Engine and Ping before deferring to the
 * parent.
 */
package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

public class BpcsInstance extends BpcsDoc {


/**
 * Updates matching instances with the message contents and
 * adds instances that are not yet known.
 * @return always null
 */
@Override
public Nug create(){
	Nug result = null;
  NugCur msgCursor = new NugCur( msg ); //Stream of instance msgs
  Nug theIns ;
  Nug insChild ;
  Nug item = null ;
  NugCur itemCursor ;
  NugCur insCursor ;
  NugCur instanceCursor = getNCInstance() ;
  int cnt = 0 ;
  
  if ( instanceCursor != null) {
  		while ( (theIns = msgCursor.getNext()) != null ) {
      		if ( theIns.eLabel() == linstance ){
        		// A match has each child of the message instance passed to replL on the stored
        		// item. An unmatched instance is appended to the map as a new entry.
        		if ( (item = getInstance(instanceCursor,theIns)) != null ) {
          			itemCursor = new NugCur(item) ;
          			insCursor = new NugCur(theIns) ;
          			while ( (insChild=insCursor.getNext()) != null ) {
              			cnt++ ;
              			itemCursor.replL(insChild);
          			}
        		} else {
          			instanceCursor.insTail(theIns) ;
        		}
     		}
  		}
  }
  // item is reassigned for every Instance element, so only the last one's match reaches retEnv. A
  // trailing unmatched instance leaves nothing there.
  if ( item != null ) {
  	retEnv.insTail(item);
}
  return result;
}

/**
 * Deletes a whole instance, or only the listed children of it.
 * @return always null
 */
@Override
public Nug delete(){
	Nug result = null;
  NugCur msgCursor = new NugCur( msg ); //Stream of instance msgs
  Nug theIns ;
  Nug item = null ;
  Nug delVal ;
  NugCur itemCursor ;
  NugCur instanceCursor = getNCInstance() ;

  if ( instanceCursor != null) {
  		while ( (theIns=msgCursor.getNext()) != null ) {
      if ( theIns.eLabel() == linstance
           && (item=getInstance(instanceCursor,theIns)) != null ) {
        delVal = theIns.getHead() ;
        // An empty Instance element removes the whole stored entry and returns a childless copy of
        // it. Otherwise only children whose labels appear in the message are removed.
        if ( delVal == null ) {
          item = item.cloneNoKids() ;
          // This relies on getInstance leaving instanceCursor positioned on the matched node.
          instanceCursor.del() ;
        } else {
          itemCursor = new NugCur(item) ;
          while ( delVal != null ) {
            // getL positions itemCursor on the labelled child, so the following del removes that
            // child. Labels not present are skipped.
            if ( itemCursor.getL(delVal.eLabel()) != null ) {
              itemCursor.del() ;
            }
            delVal = theIns.getNext() ;
          }
        }
      }
    }
  }
  if ( item != null ) {
  	retEnv.insTail(item);
}
  return result;
}

@Override
public Nug change(){
	Nug result = null;
  NugCur msgCursor = new NugCur( msg ); //Stream of instance msgs
  Nug theIns ;
  Nug item = null ;
  Nug delVal ;
  NugCur instanceCursor = getNCInstance() ;
  NugCur itemCursor ;

  if ( instanceCursor != null) {
  		while ( (theIns=msgCursor.getNext()) != null ) {
      		if ( theIns.eLabel() == linstance
           && (item=getInstance(instanceCursor,theIns)) != null ) {
				itemCursor = new NugCur(item) ;
        		delVal = theIns.getHead() ;
        		while ( delVal != null ) {
          			itemCursor.replL(delVal) ;
          			delVal=theIns.getNext() ;
        		}
      		}
  		}
  }
  if ( item != null ) {
  	retEnv.insTail(item);
}
  return result;
}

public Nug get(){
	Nug result = null;
  
  Nug crit = msg.getL(lcriteria) ;
  NugCur itemCursor ;
  Nug item ;
  
  // With criteria, only the single matching instance is appended, or nothing if none matches.
  // Without criteria, the whole map is returned.
  if ( crit != null ) {
    Nug theIns = crit.getLR(linstance) ;
    if ( theIns != null ) {
      itemCursor = getNCInstance() ;
      if ( itemCursor != null && (item=getInstance(itemCursor,theIns)) != null ) {
        retEnv.insTail(item);
      }
    }
  } else {
    result = getList();
  }
  return result;
}

@Override
public Nug getList(){
  Nug result = null;
  
  Nug instance = fm.factLoadMap(linstance) ;
  if ( instance != null ) {
    retEnv.insTail(instance);
    }
    return result;
}

@Override
public Nug save(){
	Nug result = null;
	
	Nug instance = fm.factLoadMap(linstance) ;
	if ( instance != null ) {
		fm.save(instance, false);
	}
	return result;
}


private NugCur getNCInstance() {
  NugCur insCursor = null ;
  Nug instance = fm.factLoadMap(linstance) ;

  if ( instance != null ) {
    insCursor = new NugCur(instance) ;
  }
  return insCursor ;
}

/**
 * clear resets the shared cursor so each search starts from the first instance. The scan stops at
 * the first match and leaves the cursor on it.
 */
private Nug getInstance(NugCur cursor, Nug theIns) {
  Nug item = null ;
  Nug result = null ;

  if ( cursor != null ) {
    cursor.clear() ;
    while ( result == null && (item=cursor.getNext()) != null ) {
      if ( item.eS().equalsIgnoreCase(theIns.eS()) ) result = item ;
    }
  }

  return result;
}


//
// General Services
//
/**
  * Executes doc specific methods.
  *
  * @param m  Request message.
  * @param mLab  Label to be executed.
  * @param rEnv  Response envelope.
  * @return   Method result.
  */
@Override
public Nug routeMsg(Nug m, Nug mLab, Nug rEnv){
	Nug result = null;

  // Labels are compared by reference, so mLab must be the same object as lengine or lping for
  // these branches to run.
  if ( mLab == lengine ){
  	result = engine(rEnv);
  } else if ( mLab == lping ){
  	result = ping(rEnv);
  } else {
  	result = super.routeMsg(m, mLab, rEnv);
  }
  return result;
}

public Nug engine(Nug env){
	FactBug.info(env);
	FactSock.info(env);
	return env;
}

public Nug ping(Nug env){
	// Replies with the current route count from FactMsgX under a Ping label.
	env.insTail(new Nug( FactMsgX.getRouteCnt(), lping ));
	return env;
}


//******************************************************************
// static variables
public static Nug linstance = Lug.Really("Instance");
public static Nug lcriteria = Lug.Really("Criteria");
//General services
public static Nug lengine = Lug.Really("Engine");
public static Nug lping = Lug.Really("Ping");
}
