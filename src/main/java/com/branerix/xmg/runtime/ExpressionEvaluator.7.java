package com.branerix.xmg.runtime;

import com.branerix.xmg.inoutbox.BatchEntry;
import com.branerix.xmg.inoutbox.BatchEntryDao;
import com.branerix.xmg.nug.FormatXML;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

/**
 * This class executes the run time instruction stream embedded within Expression nuggets. 
 */

public class ExpressionEvaluator
{
	/**
	 * This <code>Nug</code> is a singleton reference holding the <code>Nug</code> for the string "Instruction".
	 */
	final public static Nug lINSTRUCTION = Lug.Really( "Instruction" );
	/**
	 * This <code>Nug</code> is a singleton reference holding the <code>Nug</code> for the string "name".
	 */
	final public static Nug lNAME = Lug.Really( "name" );
	/**
	 * This <code>Nug</code> is a singleton reference holding the <code>Nug</code> for the string "type".
	 */
	final public static Nug lTYPE = Lug.Really( "type" );
	final public static Nug lElement = Lug.Really( "Element" );
	/**
	 * This <code>Nug</code> is a singleton reference holding the <code>Nug</code> for the string "Elements".
	 */
	final public static Nug lELEMENTS= Lug.Really("Elements");
	final public static Nug lvalue = Lug.Really( "value" );
	final public static Nug lremoveElement = Lug.really( "removeElement" );
	final public static Nug lEnvelope = Lug.Really( "Envelope" );
	final public static Nug lMapping= Lug.Really("Mapping");
	
	/**
	 * This <code>Nug</code> is a singleton reference holding the <code>Nug</code> for the string "HugeBodEntry".
	 */
	final public static Nug lHugeBodEntry = Lug.Really("HugeBodEntry"); 
	final public static Nug lBatchIdentifier = Lug.Really("BatchIdentifier");
	final public static Nug lbatchMode = Lug.Really("batchMode");
	final public static Nug lBatchSize = Lug.Really("BatchSize");
	final public static Nug lsetHugeBodMessageType = Lug.Really("setHugeBodMessageType");
	final public static Nug lbatchSizeField = Lug.Really("batchSizeField");
	final public static Nug lreleaseAll = Lug.Really("releaseAll");
	final public static Nug lsetReleaseAll = Lug.Really("setReleaseAll");
	final public static Nug lsetBodStatus = Lug.Really("setBodStatus");
	final public static Nug lThreadPool = Lug.really("ThreadPool");
	final public static Nug lHugeBodSettings = Lug.really("HugeBodSettings");
	final public static Nug lLinesPerBatch = Lug.Really("LinesPerBatch");
	final public static Nug lCountElements = Lug.really("CountElements");
	
	/**
	 * This <code>Nug</code> holds the inbound document with the batch size and batch identifier.
	 */
	private Nug bpcsdoc = null;
	
	/**
	 * this holds an outbound BOD.
	 */
	private Nug outbound = null;
	
	/**
	 * Used as the label that selects this noun's entry under HugeBodSettings.
	 */
	private String noun;

	private SOAPIHandler handler;
	/**
	 * This <code>BatchEntry</code> is used to hold the batch entry.
	 */
	private BatchEntry be = null;
	private Nug security = null;
	private Nug fortressId = null;
	
	/**
	 * This <code>OutboundEvent</code> is used to send outbound BODs.
	 */
	private OutboundEvent obE = null;

	/**
	 * This method synchs two branches or trees in an XML message, child by child in order.
	 * @param parent The cursor over the tree being synched into.
	 * @param newInb The cursor over the tree being synched from.
	 */
	public void updateMe( NugCur parent, NugCur newInb)
	{
		Nug nxt = null;
		Nug cld = null;
		// Children are paired by position. A child that has children of its own is merged
		// recursively, a leaf takes the new value, and extra new children are appended at the
		// tail.
		while((nxt=newInb.getNext()) != null)
		{
			
			cld = parent.getNext();			
			if(cld != null)
			{
				if(cld.getHead() != null)
					updateMyChild(cld,nxt);
				else
					cld.aS(nxt.eS());
			}
			else
				parent.insTail( nxt );
		}
	}

	// only update if the element labels match
	public void updateMyChild(Nug newP, Nug newD)
	{
		NugCur nc = NugCur.getInst(newD);
		NugCur p = null;
		Nug d = null,
				n = null;
		if(newP.eSLabel().equals(newD.eSLabel()))
		{
			while((d=nc.getNext()) != null)
			{
				if(p == null)
					p = NugCur.getInst(newP);
				n = p.getNext();
				if(n != null && n.eSLabel().equals(d.eSLabel()) && n.getHead() == null)
				{
					Nug att = n.getInstaTellMe();
					Nug att2 = d.getInstaTellMe();
					if(att != null && att2 != null)
					{
						NugCur ac = NugCur.getInst(att);
						Nug y = null;
						boolean found = true;
						// n takes d's value only if every attribute of n exists on d with an equal
						// value. If either side has no attributes, the value is copied without
						// this check.
						while(found && ((y = ac.getNext()) != null))
						{
							Nug a2 = att2.getL(Lug.really(y.eSLabel()));
			
							if(a2 != null && a2.eS().equals(y.eS()))
							{
								found = true;
							}
							else
								found = false;
						}
						ac.release();
						if(found)
							n.aS(d.eS());
		
					}
					else
						n.aS(d.eS());
				}
				else
					doChildren(n, d);
			}
			nc.release();
			if(p != null)
				p.release();
		}
	}
	
	public void doChildren(Nug par, Nug newS)
	{
		NugCur p = null;
		Nug d = null;
		
		// Either argument may be null, which does nothing. This covers a missing counterpart
		// passed from updateMyChild.
		if(newS != null && par != null)
		{
			if(newS.eSLabel().equals(par.eSLabel()))
			{
				NugCur nc = NugCur.getInst(newS);
				while((d=nc.getNext()) != null)
				{
					if(p == null)
						p = NugCur.getInst(par);
					Nug n = p.getNext();
					if(n != null && d != null && n.eSLabel().equals(d.eSLabel()) && n.getHead() == null)
					{
						Nug att = n.getInstaTellMe();
						Nug att2 = d.getInstaTellMe();
						if(att != null && att2 != null)
						{
							NugCur ac = NugCur.getInst(att);
							Nug y = null;
							boolean found = true;
							while(found && ((y = ac.getNext()) != null))
							{
								Nug a2 = att2.getL(Lug.really(y.eSLabel()));
				
								if(a2 != null && a2.eS().equals(y.eS()))
								{
									found = true;
								}
								else
									found = false;
							}
							ac.release();
							if(found)
								n.aS(d.eS());
						}
						else
							n.aS(d.eS());
					}
				}
				nc.release();
				if(p != null)
					p.release();
			}
		}
	}
	
	/**
	 * elOrder drives the walk. oldInb is advanced one child per entry in elOrder, so oldInb must
	 * have at least that many children in the same order, or orig is null.
	 */
	public void updateInbound(Nug newInb, Nug oldInb, Nug elOrder)
	{
		// first make sure what is the order of the children in the top level.
		NugCur ordC = NugCur.getInst(elOrder);
		NugCur ncb = NugCur.getInst(oldInb);
		NugCur ncN = NugCur.getInst(newInb);
		
		Nug o = null,
				orig = null,
				ni = null;
		while((o = ordC.getNext()) != null)
		{
			boolean found = false;
			orig = ncb.getNext();
			if(orig.eSLabel().equals(o.eSLabel()))
			{
				while(!found && (ni = ncN.getNext()) != null)
				{
					if(ni.eSLabel().equals(o.eSLabel()))
					{
						NugCur ncO = NugCur.getInst(orig);
						NugCur niO = NugCur.getInst(ni);
						updateMe(ncO, niO);
						found = true;
						ncO.release();
						niO.release();
					}	
				}
				// If no match is found after the cursor's current position, the cursor is cleared
				// and newInb is scanned again.
				if(!found)
				{
					ncN.clear();
					while(!found && (ni=ncN.getNext()) != null)
					{
						if(ni.eSLabel().equals(o.eSLabel()))
						{
							NugCur ncO = NugCur.getInst(orig);
							NugCur niO = NugCur.getInst(ni);
							
							updateMe(ncO, niO);	
							found = true;
						}
					}
				}
			}
		}
		ordC.release();
		ncb.release();
		ncN.release();		
	}
	
	
	protected Nug getMatchFromNew(Nug match, Nug newInb)
	{
		NugCur nc = NugCur.getInst(newInb);
		Nug n = null;
		boolean found = false;
		while(!found && (n = nc.getNext()) != null)
		{
			if(n.eLabel() == match.eLabel())
				found = true;
		}
		nc.release();
		// Returns null when no child has match's label. Labels are compared by reference, like the
		// singleton label Nugs above.
		return n;
	}
	
	// finds the next child with the same label whose attributes agree with those of match.
	protected Nug getMatchFromNew(Nug match, NugCur nc)
	{
		Nug n = null;
		boolean found = false;
		//iterate through this list. if it has come to this if then it wants to be synched with forsure.
		 Nug att = match.getInstaTellMe();
		 
		while(!found && (n = nc.getNext()) != null)
		{
			if(n.eLabel() == match.eLabel())
			{		
				Nug na = n.getInstaTell();
				//if the have attributes then do the following
				if(att != null && na != null)
				{
					NugCur nc2 = NugCur.getInst(att);
					Nug x = null;
					found = true;
					while(found && (x = nc2.getNext()) != null)
					{
						Nug c = na.getL(Lug.Really(x.eSLabel()));
						if(c != null)
						{
							if(c.eS().equals(x.eS()))
							{
								found = true;
							}
							else
								found = false;
						}
					}
					nc2.release();
				}
				else found = true;
			}
		}

		// Returns null when no child matches. The cursor is left at the match and is not released
		// here, because the caller owns it.
		return n;
	}
	
	public void processNestedChild(Nug loopel, Nug foreach, Nug inbound, Nug condition)
	{
		
		// loopel must contain a dot. Without one, indexOf gives -1 and substring throws
		// StringIndexOutOfBoundsException. The text before the first dot names the top-level
		// parent element.
		String parent = loopel.eS().substring(0,loopel.eS().indexOf('.'));
	
		NugCur nc = NugCur.getInst(inbound);
		
		// create a temprory Nug to hold the children values for processing
		Nug temp = new Nug("", inbound.eLabel());
		
		String childc = loopel.eS();
		StringTokenizer st = new StringTokenizer(childc, ".");
		
		Nug nxt = null;
		
		// put the children in the temp nugget minus the loop child.(will be added when removed below.)
		Nug lparent = Lug.Really(parent);
		
		Nug myorder = new Nug( "", lvalue );
		while((nxt=nc.getNext()) != null)
		{
			if(nxt.eLabel() != lparent)
			{
				temp.insTail((Nug)nxt.clone());
			}
			// set up order because books has to be in order of its children.
			myorder.insTail( new Nug( "", Lug.really( nxt.eSLabel() ) ) );
		}	
		nc.clear();
		Nug tnxt =null;

		int count = 0;
		Nug cpy = null;
		NugCur ccI = NugCur.getInst(condition);
		while((nxt = nc.getNext()) != null)
		{
			if(nxt.eSLabel().equalsIgnoreCase(parent))
			{
				// Keeps the parent first in temp when it was first in the inbound document.
				if( myorder.getHead().eSLabel().equalsIgnoreCase( parent ) )
					temp.insHead((Nug)nxt.clone());
				else
					temp.insTail((Nug)nxt.clone());
				Nug y = temp;
				boolean done = false;
				while(st.hasMoreTokens())
				{
					String s = st.nextToken();
						
					if(!s.equalsIgnoreCase(foreach.eS()))
					{
						
						tnxt = y.getL(Lug.Really(s));
						if(tnxt != null)
							y = tnxt;
						else
						{
							done = true;
						}
					}
					else
					{
						if(!done)
						{
					
							cpy = (Nug)tnxt.clone();
							//clone it up
							Nug lcpy = Lug.really(s); 
							// Every repeated foreach child is removed from the working copy. They
							// are then put back one at a time, and the conditions are run and
							// merged into inbound for each.
							while(tnxt.getL(Lug.really(s)) != null)
							{
									
								y.delL(Lug.Really(s));
								
								count++;
							}
					 			
							NugCur ncc = NugCur.getInst(cpy);
							
							Nug n = null;
							for(int i=0;i<count;i++)
							{
								n = cpy.delL(lcpy);
								if( n.eSLabel().equalsIgnoreCase( s ) )
									y.replL(n);
								Nug nxt3 = null;
								
								while( ( nxt3 = ccI.getNext() ) != null )
								{
									
									processCondition( nxt3, true, temp );	
									updateInbound(temp, inbound, myorder);
								}
							}
							
							y = null;
							if(ncc != null) ncc.release();
						}
					}
					
				}	
			}
		}
		
		nc.release();
		
		ccI.release();
		
		temp = null;
		cpy = null; tnxt = null;
	}
	
	public boolean istop(Nug order, Nug p)
	{
		NugCur nc = NugCur.getInst(order);
		
		Nug n = null;
		
		boolean istop = false;
		while((n=nc.getNext()) != null)
		{
			// True when any entry in order is the same label Nug as p's label.
			if(n == p.eLabel())
				istop = true;
		}
		nc.release();
		return istop;
	}
	
	public int getElementCount(Nug loopel)
	{
		int i = 0;
		String s = loopel.eS();
		for(int k=0;k<s.length();k++)
		{
			if(s.charAt(k) == '.')
			i++;
		}
		// Returns the number of dot-separated parts. For example, "a.b.c" gives 3.
		return ++i;
	}

	public void processTheEntry(Nug currentCondition, Nug inbound)
	{
		Nug usable = currentCondition.getIA(lsetBodStatus);
		Nug release = currentCondition.getIA(lsetReleaseAll);
		
		Nug mode = currentCondition.getIA(lbatchMode);
		
        // Only an exact "UpdateHeader" falls through to set-up, release or send. "insert" and
        // "SendOutbox" are matched ignoring case, and any other mode does nothing.
        if( mode != null && !mode.eS().equals("UpdateHeader"))
		{
        	if(mode.eS().equalsIgnoreCase("insert"))
        		insertHugeBod(currentCondition, inbound);
        	else if(mode.eS().equalsIgnoreCase("SendOutbox"))
        		sendOutbox(currentCondition, inbound);
		}
		else// either set up, release or send to the batch.
		{
			Nug batchSize = currentCondition.getIA(lbatchSizeField);
			Nug type = currentCondition.getIA(lsetHugeBodMessageType);
			// A batch is set up only for a non-blank batch size that is not the literal text
			// "null", and only when the message type is exactly "Outbound".
			if(batchSize != null && batchSize.eS().trim().length() > 0 && !batchSize.eS().equals("null") && type != null && type.eS().equals("Outbound") )
			{
				checkForOveride(batchSize);
				initializeBatchEntry(batchSize.eI(), type.eS(), mode, currentCondition);
			}
			else
			if(release != null && release.eS().equals("true") && usable != null  && usable.eS().equals("Usable"))
			{
				releaseBatch(inbound);
			}	
			else
		   	if(usable != null && usable.eS().equals("Usable"))
		   		sendToBatch(inbound, outbound, true);
			else
				sendToBatch(inbound, outbound, false);
		}
	}

	// check to see if there is an override to the batch size
	protected void checkForOveride(Nug batchInfo)
	{
		FactMap fm = new FactMap();
		Nug top = fm.factLoadMap(lThreadPool);
		NugCur nc = NugCur.getInst(top.getL(lHugeBodSettings));
		Nug nm = Lug.Really(noun);
		Nug n = null;
		
		while((n=nc.getNext()) != null)
		{
			// If several settings entries carry the noun's label, the last one's LinesPerBatch
			// wins. The passed Nug is updated in place, so the caller reads the new size from it.
			if(n.eLabel() == nm)
				batchInfo.aI(n.getL(lLinesPerBatch).eI());
		}
		
		top = null;
		fm = null; 
		
		nc.release();
		
	}
	
	public void initializeBatchEntry(int batchSize, String msgT, Nug mode, Nug currentCondition)
	{
		// A batch identifier is reserved before the entry is built, even when fortressId is null
		// and no entry is created.
		int id = getBatchId();

		boolean isHeader = mode != null && mode.eS().equalsIgnoreCase("UpdateHeader")? true : false;
		Nug elNames = new Nug("", lELEMENTS);
			
		NugCur nc = NugCur.getInst(currentCondition);
		if(nc.getL(lElement) != null)
			getChildElementsToCount(currentCondition, elNames);
		nc.release();

		if(fortressId != null)
		{
	      	//set up the forId in a generic way.
			Nug forId = security.getL(Lug.Really("LXComponentLID"));
			//set up entry.
			be = BatchEntry.getInst();
			// A new entry always starts at sequence 1, and setBatchField resets its abort flag,
			// lines per batch and count to zero.
			be.initialize(1, id, false, forId.eS(), elNames, batchSize, msgT, isHeader);
			setBatchField(be, 1);
		}
	}

	public void releaseBatchEntry()
	{
		// be must already be set by initializeBatchEntry.
		be.release();
	}

	public void releaseBatch(Nug inbound)
	{
		be.releaseAllToOutbox(be.getBatchIdentifier(), security, handler.getSQL().getConnection());
		be.clearBod();
		be.releaseEntry();
	}
	
	public void sendToBatch(Nug inbound, Nug outbound, boolean outbox)
	{
		// Does nothing until initializeBatchEntry has created an entry. The abort flag is reset
		// before every send.
		if(be != null)
		{
			be.setBatchAbort(0);
			sendBatch(inbound, outbound, outbox);
		}
	}
	
	protected void setBatchField(BatchEntry be, int seq)
	{
		be.setBatchAbort(0);
		be.setBatchBodId(null);
		be.setBatchSequence(seq);
		be.setNumLinesPerBatch(0);
		be.setBatchCount(0);
	}
	
	public int getBatchId()
	{
		return getNextBatchIdentifier();
	}
	
	public FactBug getAConnection(Nug retMsg)
	{	
		FactBug fb = FactBug.getFactBugInst(security, retMsg);
		int i = 0;
		// At most four connection attempts are made: the first plus three retries. The result may
		// still be unconnected or null.
		while(fb != null && ! fb.connected() && i < 3)
		{
			fb = FactBug.getFactBugInst(security, retMsg);
			i++;
		}	
		return fb;
	}

	/**
	 * Synchronized so that two callers in this JVM do not read and increment the SOABATCH counter
	 * at the same time. Returns 1 when security is null or no counter row exists yet, and 0 on an
	 * encoding or read failure.
	 */
	public synchronized int getNextBatchIdentifier()
	{
		Nug retMsg = new Nug("", lEnvelope);
		int i = 1;
		if(security != null)
		{
			FactBug fb = getAConnection(retMsg);
			String sql = "";
			try
			{
				if(fb != null && fb .connected())
				{
					Statement st1 = fb.getConnection().createStatement();
					st1.setCursorName("ZPACUR");
					sql = "SELECT DATA from ZPA WHERE PKEY = 'SOABATCH' FOR UPDATE OF DATA";
					ResultSet r = st1.executeQuery(sql);
					if(r.next()) // if this result has something in it then we have set the key value.
					{
						InputStream is = new ByteArrayInputStream(r.getBytes(1));
						// DATA is read as bytes and decoded with the EBCDIC code page cp037 before
						// being parsed as an integer.
						InputStreamReader isr = new InputStreamReader(is, "cp037");
						BufferedReader br = new BufferedReader(isr);
						String dizzy = br.readLine();
						i = Integer.valueOf(dizzy.trim()).intValue();
						i++;
						// The cursor was opened as ZPACUR on a SELECT ... FOR UPDATE, so WHERE
						// CURRENT OF writes back to the same locked row. For example, a stored 41
						// is read, written back as 42, and 42 is returned.
						String sql3 = "UPDATE ZPA set DATA="+String.valueOf(i)+" where CURRENT OF ZPACUR";
						PreparedStatement ps = fb.getConnection().prepareStatement(sql3);
						ps.execute();
						ps.close();
						st1.close();
						r.close();
					}
					else
					{
						//just check that there is not already
						//a batch entry for the key
						Nug resultSet = execSQLStatement
							("SELECT COUNT(1) FROM ZPA WHERE PKEY='SOABATCH' AND IDPA='BA'");
						if(resultSet != null && resultSet.getHead() != null)
						{
							Nug results = resultSet.getHead();
							// The counter row is created only when none exists. The method then
							// returns the default of 1 as the first batch.
							if (results.eI() == 0) // nothing exists, so insert
							{
								sql = "INSERT into ZPA (IDPA, PKEY,DATA) VALUES ('BA','SOABATCH',1)";
								execSQLStatement(sql);
							}
						}
						// in either case is the default first batch
						//that has to be sent
					}
					
				}
				fb.setBusy(false);
			}
			catch(SQLException e)
			{
				// An SQLException restarts the whole lookup on a fresh connection.
				i = getNextBatchIdentifier();
			}
			catch(UnsupportedEncodingException e)
			{
				fb.setBusy(false);
				i = 0;
			}
			catch(IOException e)
			{
				i = 0;
				fb.setBusy(false);
			}
		}
		return i;
	}

	protected void getChildElementsToCount(Nug current, Nug elNames)
	{
		NugCur nc = NugCur.getInst(current);
		Nug t = null,
				nxt = null;
		while((nxt=nc.getNext()) != null)
		{
			t = nxt.getIA(lTYPE);
			if(t != null && t.eS().equalsIgnoreCase("ChildElement"))
			{
				elNames.insTail(new Nug("", Lug.Really(nxt.getIA(lNAME).eS())));
			}	
		}
		nc.release();
	}
	
	
	// collects the elements to count from the fact file settings for this noun, if there are any.
	public boolean checkForOverrideElements(Nug elNames)
	{
		FactMap fm = new FactMap();
		Nug map = fm.factLoadMap(lThreadPool);
		NugCur nc = NugCur.getInst(map.getL(lHugeBodSettings));
		Nug l = Lug.really(noun);
		boolean found = false;
		Nug n = null;
		
		while((n=nc.getNext()) != null)
		{
			if(n.eLabel() == l)
			{
				// Returns true when the noun's settings entry has a CountElements child, whose
				// children are appended to elNames.
				NugCur nce = NugCur.getInst(n.getL(lCountElements));
				if(nce != null)
				{
					found = true;
					Nug y = null;
					while((y=nce.getNext())!= null)
						elNames.insTail(y);
				}
				nce.release();
			}
		}
	
		map = null;
		fm = null;
		nc.release();
	
		return found;
	}
	// adds a fixed UserArea with load properties under the ShipmentHeader.
	public void insertFakeOne(Nug inbound, int sequence)
	{
		Nug userA = Lug.really("UserArea");
		Nug property = Lug.really("Property");
		Nug nameV = Lug.Really("NameValue");
		Nug name = Lug.really("name");
		
		Nug att = new Nug("wm.LoadID", name);
		Nug att2 = new Nug("wm.LoadSequence", name);
		Nug att3 = new Nug("wm.LoadSize", name);
		Nug shipHead = Lug.really("ShipmentHeader");
		
		// Adds a UserArea under ShipmentHeader holding wm.LoadID, wm.LoadSequence and wm.LoadSize
		// properties. ShipmentHeader must exist in inbound.
		Nug load = new Nug(5555, nameV);
		Nug seq = new Nug(sequence, nameV);
		Nug batchS = new Nug(2, nameV);
		load.setIA(att);
		seq.setIA(att2);
		batchS.setIA(att3);
		
		Nug p =new Nug("", userA);
		Nug prop = new Nug("", property);
		prop.insTail(load);
		Nug prop2 = new Nug("", property);
		prop2.insTail(seq);
		Nug prop3 = new Nug("", property);
		prop3.insTail(batchS);
		p.insTail(prop);
		p.insTail(prop2);
		p.insTail(prop3);
	
		inbound.getL(shipHead).insTail(p);
	}
	
	public void sendOutbox(Nug batchInst, Nug inbound)
	{
		
		FormatXML formatT = FormatXML.getInst();
				
		Nug releaseAll = batchInst.getL(lHugeBodEntry).getIA(lreleaseAll);
		
		Nug batchsize = bpcsdoc.getL(lBatchSize);
		Nug security = this.security;
		Nug batchId = bpcsdoc.getL(lBatchIdentifier);
		
		// Runs only when the HugeBodEntry carries a releaseAll attribute. bpcsdoc must hold
		// BatchSize and BatchIdentifier.
		if(releaseAll != null)
		{
			// to send it out.
			OutboundEvent obE = new OutboundEvent();

			// Entries are read by sequence 1 through BatchSize. For example, a size of 3 reads
			// sequences 1, 2 and 3.
			for(int i=0;i<batchsize.eI();i++)
			{
				
				BatchEntry bentry = BatchEntry.getInst();
				BatchEntry entry = bentry.extractEntry(batchId.eS(), i+1,  security);
				
				
				Nug extinbound = formatT.xRead(entry.getXml());
				
				Nug outBIns = batchInst.getL(lHugeBodEntry).getL(lINSTRUCTION);
				NugCur nc = NugCur.getInst(batchInst);
				Nug nxt = null;
				while((nxt=nc.getNext()) != null)
				{
					
					// Outbound instructions and the HugeBodEntry itself are skipped. Every other
					// child is wrapped in an Envelope and applied to the rebuilt message.
					if(nxt.eLabel() == lINSTRUCTION && nxt.getIA(lTYPE) != null && nxt.getIA(lTYPE).eS().equalsIgnoreCase("outbound"))
						continue;
					else if(nxt.eLabel() == lHugeBodEntry)
						continue;
					Nug n = new Nug("", lEnvelope);
					n.insTail(nxt);
					processCondition(n,true, extinbound);
				}
				
				if( outBIns.getL( lMapping )!= null )
				{
					processMapping(outBIns.getL(lMapping), extinbound);
				}
				
				obE.sendModifiedMessage(extinbound, outBIns, entry,  security);
				bentry.release();
				nc.clear();
				nc.release();
			}
			// The stored batch entries are deleted only after every sequence has been sent.
			BatchEntryDao.deleteBatchEntry(batchId.eS(), security);
			obE.clear();
			obE = null;
		}
		formatT.release();
	}
	
	public void processMapping(Nug bodM, Nug msg)
	{
		//This is where mapping for the BOD takes place.
		NugCur nc = NugCur.getInst(bodM);
		Nug n = null;
		while((n=nc.getNext())!=null)
		{
			Nug l = Lug.Really(n.getIA(lNAME).eS());
			// Only mapping entries with a removeElement attribute act. Each one removes every
			// direct child of msg with that name.
			if(n.getIA(lremoveElement)!= null)
			{
				removeElementFromBod(l, msg);
			}
		}
		nc.release();
	}
	
	public void removeElementFromBod(Nug el, Nug msg)
	{
		NugCur nc = NugCur.getInst(msg);
		Nug n = null;
		while((n=nc.getNext()) != null)
		{
			if(n.eLabel() == el)
			{
				// Only direct children are matched, and every match is deleted.
				nc.del();				
			}
		}
		nc.release();
	}

}
