package com.branerix.xmg.lx;

import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.BpcsDoc;

/**
 * Title: Optiva - DESCRIPTION: This class serves as a way to route the FS docs
 * to the Business Decision Engine for processing.
 */
public class Optiva extends BpcsDoc {

	/**
	 * Labels from xml file
	 */
	public final static Nug lUser = Lug.Really( "User" );
	public final static Nug lHost = Lug.Really( "Host" );
	public final static Nug lPassword = Lug.Really( "Password" );

	/** Label for P_INV100B1 member */
	public final static Nug lInv100B1 = Lug.Really( "INV100B1" );
	/** Label for P_BOM500B1 member */
	public final static Nug lBom500B1 = Lug.Really( "BOM500B1" );
	/** Xml mapset label */
	public final static Nug lDoc = Lug.Really( "Doc" );
	/** Xml mapset label */
	public final static Nug lLxProp = Lug.Really( "LxProp" );
	/** Xml mapset label */
	public final static Nug lType = Lug.Really( "LTYPE" );
	/** BPCS error number */
	public final static Nug lErrNum = Lug.Really( "BPERRN" );
	/** BPCS error description */
	public final static Nug lErrDes = Lug.Really( "BPERRD" );
	/** Item label used in the transaction */
	public final static Nug lItem = Lug.Really( "Item" );
	/** String version of the Fs transaction */
	public final static Nug lFsxml = Lug.Really( "fsxml" );
	/** Format Master label Used in the XMManagers */
	public final static Nug lFsFormula = Lug.Really( "FSFORMULA" );
	/** Formula Componet label Used in the XMManagers */
	public final static Nug lComponent = Lug.Really( "FSFORMULAINGR" );
	/** Formula Table -Lines stored here label Used in the XMManagers */
	public final static Nug lZBI = Lug.Really( "ZBI" );
	/** Xml mapset label */
	public final static Nug lOptiva = Lug.Really( "Optiva" );
	/** Xml mapset label */
	public final static Nug lChild = Lug.Really( "Child" );
	/** BPCS label necessary for the pcml run */
	public final static Nug lW2Parm = Lug.Really( "W2PARM" );
	/** Xml mapset label */
	public final static Nug lKey = Lug.Really( "Key" );
	/** BPCS label necessary for the pcml run */
	public final static Nug lBIDRAW = Lug.Really( "BIDRAW" );
	/** BPCS label necessary for the pcml run */
	public final static Nug lBIPROD = Lug.Really( "BIPROD" );
	/** BPCS label necessary for the pcml run */
	public final static Nug lBPDRAW = Lug.Really( "BPDRAW" );
	/** BPCS label necessary for the pcml run */
	public final static Nug lBPPROD = Lug.Really( "BPPROD" );
	/** BPCS label necessary for the pcml run */
	public final static Nug lBIERRN = Lug.Really( "BIERRN" );
	/** BPCS label necessary for the pcml run */
	public final static Nug lBIERRD = Lug.Really( "BIERRD" );
	/** BPCS label necessary for the pcml run */
	public final static Nug lP1RTPR = Lug.Really( "P1RTPR" );
	/** BPCS label necessary for the pcml run */
	public final static Nug lP1PROCFLAG = Lug.Really( "P1PROCFLAG" );
	/** BPCS label necessary for the pcml run */
	public final static Nug lP1TYPEFLAG = Lug.Really( "P1TYPEFLAG" );
	/** BPCS label necessary for the pcml run */
	public final static Nug lIMITYP = Lug.Really( "IMITYP" );
	/** BPCS label necessary for the pcml run */
	public final static Nug lIMCLAS = Lug.Really( "IMCLAS" );
	/** BPCS label necessary for the pcml run */
	public final static Nug lIMPLC = Lug.Really( "IMPLC" );
	/** BPCS label necessary for the pcml run */
	public final static Nug lIMERRN = Lug.Really( "IMERRN" );
	/** BPCS label necessary for the pcml run */
	public final static Nug lIMERRD = Lug.Really( "IMERRD" );
	/** Item document UOM label */
	public final static Nug lPurchasingUnitCode = Lug.Really( "purchasingUnitCode" );
	/** Item document UOM label */
	public final static Nug lSellingUOM = Lug.Really( "sellingUOM" );
	/** Item document UOM label */
	public final static Nug lPricingUOM = Lug.Really( "pricingUOM" );
	/** Item document UOM label */
	public final static Nug lCatchWeightUOM = Lug.Really( "catchWeightUOM" );
	/** BPCS label necessary for the pcml run */
	public final static Nug lIMUOM = Lug.Really( "IMUOM" );
	/** Result row label */
	public final static Nug lLine = Lug.Really( "Line" );

	public Nug lineWorkLab = lZBI;
	public Nug key = null;

	/** Total of lines in the transaction */
	int lineCount = 0;

	/** USER ID for BPCS connection */
	String user = null;
	/** PASSWORD for BPCS connection */
	String password = null;
	/** HOST server for BPCS connection */
	String host = null;

	Nug errDir = null;

	DirectoryPublisher dirPub = null;

	/**
	 * Overridden method
	 * 
	 * @param m
	 *            Message incomming
	 * @param mLab
	 *            Place to write error messages if needed.
	 * @param rEnv
	 *            Message returned
	 * @return null pointer
	 */

	@Override
	public Nug routeMsg( Nug m, Nug mLab, Nug rEnv ) {
		super.routeMsg( m, mLab, rEnv );

		Nug sec = getSecStuff();
		host = sec.getL( lHost ).eS();
		password = sec.getL( lPassword ).eS();
		errDir = sec.getL( lError );

		if( dirPub == null ) {
			dirPub = new DirectoryPublisher( errDir, null );
		}

		invokePcml( m );

		return null;
	}

	/**
	 * Builds the Bpcs call for the incoming document, sends it and writes any
	 * returned errors to the error directory.
	 * <p>
	 * @param m
	 *            Message incomming
	 */

	public void invokePcml( Nug m ) {

		Nug h = m.getHead();
		Nug b = null;

		if( h.eLabel().eS().equalsIgnoreCase( "FSITEM" )) {

			/** ITEM MASTER NBDE INVOKE */
			key = null;
			b = new Nug( lCreate, lInv100B1 );

			insertHeader( b, h );
			b.insTail( new Nug( " ", lP1RTPR ));
			b.insTail( new Nug( " ", lP1PROCFLAG ));
			b.insTail( new Nug( " ", lP1TYPEFLAG ));
			b.insTail( new Nug( " ", lIMITYP ));
			b.insTail( new Nug( " ", lIMCLAS ));
			b.insTail( new Nug( " ", lIMPLC ));
			b.insTail( new Nug( " ", lIMERRN ));
			b.insTail( new Nug( " ", lIMERRD ));

			sendBpcs( b );

			if( b.getL( lIMERRN ) != null && b.getL( lIMERRN ).eS() != null && b.getL( lIMERRN ).eS().length() > 2
			        && b.getL( lIMERRD ) != null ) {

				Nug errNug = new Nug( " ", lMessageDetails );
				errNug.insTail( new Nug( b.getL( lIMERRD ).eS(), lMessage ));
				errNug.insTail( new Nug( b.getL( lIMERRN ).eS(), lMessageId ));
				h.insTail( errNug );

				Nug p = new Nug( " ", lFsxml );
				p.insTail( h );

				dirPub.writeFile( h.eLabel().eS(), p, errDir );

			} else {
				Nug lxdoc = null;
				if( b.getL( lP1PROCFLAG ).eI() == 1 ) {
					if( b.getL( lP1TYPEFLAG ).eI() == 1 ) {
						lxdoc = new Nug( "Create", lItem );
					} else {
						lxdoc = new Nug( "Change", lItem );
					}

					convertToBde( h, b, lxdoc );
					addUOM( lxdoc, b.getL( lIMUOM ));
					getMsgXCtrl().routeMsg( lxdoc );
				}
			}
		} else { //BILL OF MATERIALS
			lineCount = countLines( h );
			b = new Nug( lCreate, lBom500B1 );
			b.insTail( new Nug( "1", lW2Parm ));
			b.insTail( new Nug( " ", Lug.Really( "BPERRN" )));
			b.insTail( new Nug( lineCount, Lug.Really( "BPOCCR" )));
			b.insTail( new Nug( " ", Lug.Really( "BPERRD" )));
			insertHeader( b, h );
			insertLinesToZbi( m );
			sendBpcs( b );

			if( b.getL( lErrNum ) != null && b.getL( lErrNum ).eS() != null && b.getL( lErrNum ).eS().length() > 2
			        && b.getL( lErrDes ) != null ) {

				Nug errNug = new Nug( " ", lMessageDetails );
				errNug.insTail( new Nug( b.getL( lErrDes ).eS(), lMessage ));
				errNug.insTail( new Nug( b.getL( lErrNum ).eS(), lMessageId ));
				h.insTail( errNug );
				addLineErrors( h, b );
				removeLines( b );
				Nug p = new Nug( " ", lFsxml );
				p.insTail( h );
				dirPub.writeFile( h.eLabel().eS(), p, errDir );

			}

		}

	}

	public void addUOM( Nug lxdoc, Nug uom ) {
		if( uom != null ) {
			String value = uom.eS();
			lxdoc.insTail( new Nug( value, lPurchasingUnitCode ));
			lxdoc.insTail( new Nug( value, lSellingUOM ));
			lxdoc.insTail( new Nug( value, lPricingUOM ));
			lxdoc.insTail( new Nug( value, lCatchWeightUOM ));
		}
	}

	/**
	 * Method for counting the number of lines in a transaction - number will be
	 * used in the pcml invoke this number is sent as a field to BPCS
	 * <p>
	 * 
	 * @param h
	 *            The message incomming.
	 * @return int number of Lines to process.
	 */

	public int countLines( Nug h ) {

		NugCur nc = new NugCur( h );
		Nug n = null;
		int cnt = 0;

		while(( n = nc.getNext() ) != null ) {
			if( n.eLabel() == lComponent ) {
				++cnt;
			}
		}

		return cnt;
	}

	/**
	 * Method for patching the header to the pcml to be sent to Bpcs
	 * <p>
	 * 
	 * @param b
	 *            new label to be sent to Bcps
	 * @param h
	 *            Where the pieces will be derived from to populate "b"
	 */

	public void insertHeader( Nug b, Nug h ) {
		Nug c = null;
		Nug d = null;
		Nug temp = null;

		nccPI.clear();
		while(( c = nccPI.getNext() ) != null ) {
			d = c.getIA( lDoc );
			if( d != null && h.eLabel().eS().equals( d.eS() )) {
				Nug n = h.getL( Lug.Really( c.eLabel().eS() ));
				if( n != null ) {
					if( c.getIA( lKey ) != null ) {
						key = new Nug( n.eS(), Lug.Really( c.getIA( lKey ).eS() ));
					}
					temp = Lug.Really( c.eS() );
					b.insTail( new Nug( n.eS(), temp ));
					temp.del();
				}
			}
		}
	}

	/**
	 * Reads the line errors stored in ZBI for the formula and adds them to the
	 * message
	 * <p>
	 * 
	 * @param h
	 *            message that was sent to Bpcs
	 * @param b
	 *            message returned from Bpcs
	 */

	public void addLineErrors( Nug h, Nug b ) {
		sq.clear();
		sq.addMap( lZBI );
		sq.addAction( lQuery );
		sq.addCriteriaEQ( lBIDRAW, b.getL( lBPDRAW ).eS() );
		sq.addCriteriaEQ( lBIPROD, b.getL( lBPPROD ).eS() );
		sq.addResultsetLabel( lBIERRN );
		sq.addResultsetLabel( lBIERRD );

		Nug retMsg = new Nug();

		execSQL( retMsg );

		NugCur nc = new NugCur( retMsg );

		Nug e = null;

		while(( e = nc.getNext() ) != null ) {
			if( e.eLabel() == lLine ) {
				if( e.getL( lBIERRN ).eS().length() > 2 ) {
					Nug errNug = new Nug( " ", lMessageDetails );
					errNug.insTail( new Nug( e.getL( lBIERRD ).eS(), lMessage ));
					errNug.insTail( new Nug( e.getL( lBIERRN ).eS(), lMessageId ));
					h.insTail( errNug );
				}
			}
		}

	}

	/**
	 * If the Bpcs message is in error Clean up the ZBI table.
	 * <p>
	 * 
	 * @param b
	 *            message returned from Bpcs
	 */

	public void removeLines( Nug b ) {
		sq.clear();
		sq.addMap( lZBI );
		sq.addAction( lDelete );
		sq.addCriteriaEQ( lBIDRAW, b.getL( lBPDRAW ).eS() );
		sq.addCriteriaEQ( lBIPROD, b.getL( lBPPROD ).eS() );
		execSQL( null );
	}

	/**
	 * Place lines necessary to run the Bpcs message in ZBI.
	 * <p>
	 * 
	 * @param c
	 *            messagreceived from the Xm engine.
	 */

	public void insertLinesToZbi( Nug c ) {

		Nug lineWork = new Nug( " ", lMaps );
		lineWork.insTail( new Nug( " ", lZBI ));

		fm.factLoadMassMaps( lineWork );
		Nug n;
		NugCur nc = new NugCur( c.getHead() );

		while(( n = nc.getNext() ) != null ) {
			if( n.eLabel() == lComponent ) {
				nccPI.clear();
				Nug n2;

				sq.clear();
				sq.addMap( lZBI );
				sq.addAction( lInsert );

				while(( n2 = nccPI.getNext() ) != null ) {
					Nug child = n2.getIA( lChild );
					if( child != null ) {
						int i = n2.eLabel().eS().lastIndexOf( "_" );
						if( i > -1 ) {
							Nug x = n.getL( Lug.Really( n2.eLabel().eS().substring( 0, i ) ));
							if( x != null && n2.eS() != null ) {
								if( key != null ) {
									sq.addResultset( key );
								}
								sq.addResultset( new Nug( x.eS(), Lug.Really( n2.eS() ) ) );
							}
						}
					}
				}
				execSQL( null );
			}
		}
	}

	/**
	 * Copies the mapped values of the Bpcs message into the label lxdoc.
	 * <p>
	 * 
	 * @param h
	 *            Original message from Form Master
	 * @param b
	 *            Message converted into vocabulary that the BDE understands
	 * @param lxdoc
	 *            New - repackaged label
	 */

	public void convertToBde( Nug h, Nug b, Nug lxdoc ) {
		Nug c = null;
		Nug n = null;
		Nug prop = null;
		Nug nn = null;

		nccPI.clear();

		while(( c = nccPI.getNext() ) != null ) {
			if( c.getIA( lDoc ) != null ) {
				String dn = c.getIA( lDoc ).eS();
				prop = c.getIA( lLxProp );
				if( h.eLabel().eS().equals( dn ) && prop != null ) {
					n = b.getL( Lug.Really( c.eS() ));
					if( n != null ) {
						nn = Lug.Really( prop.eS() );
						lxdoc.insTail( new Nug( n.eS(), nn ));
					}
				}
			}
		}

		if( c != null ) {
			c.del();
		}
		if( n != null ) {
			n.del();
		}
		if( prop != null ) {
			prop.del();
		}
		if( nn != null ) {
			nn.del();
		}
	}
}
