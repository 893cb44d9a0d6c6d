/*
 * Edits an in-memory collection of jar maps, taken from fm.getJarMaps(), using the top-level
 * entries of msg, and reports maps back through retEnv. Each editing method pairs a msg entry with
 * the jar entry of the same label and then adds, merges, removes or replaces children. getList
 * either copies every map without children or loads only the requested maps and attaches typed
 * MetaData to the columns of "Dictionary" maps. save writes the jar maps out. The editing and
 * listing methods return null.
 */
package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

public class SSAPI extends BpcsDoc {

	
	/**
	 * A msg entry with no jar counterpart is appended whole; otherwise its children are appended
	 * to the jar entry without checking for existing matches.
	 */
	@Override
	public Nug create() {
		Nug rCode = null;
		
		NugCur ncM = new NugCur( msg );
		
		Nug mDoc;
		NugCur ncmDoc = new NugCur( );
		Nug jDoc;
		NugCur ncjDoc;
		
		
		NugCur ncj = fm.getJarMaps( );
		
		Nug jDocLab;
	
		ncjDoc = new NugCur( );
		
		while ( (mDoc = ncM.getNext( ) ) != null ) {
			jDoc = ncj.getL( mDoc.eLabel( ) );
			if ( jDoc == null ) {
				ncj.insTail( mDoc );
			} else {
				// The two cursors are reused for each matched pair by pointing them at new
				// collections.
				ncmDoc.setColl( mDoc );
				ncjDoc.setColl( jDoc );
		
				while ( (jDocLab = ncmDoc.getNext( ) ) != null )
					ncjDoc.insTail( jDocLab );
			}
		}
		
		return rCode;
	}

	/**
	 * A msg entry with no children removes the jar entry just found by label; otherwise each child
	 * removes at most one matching jar child.
	 */
	@Override
	public Nug delete() {
		Nug rCode = null;
		NugCur ncM = new NugCur( msg );
		Nug theIns;
		Nug jDocLab;
		Nug putIn;
		Nug gotcha;
		
		Nug it = null;
		NugCur nctheIns;
		NugCur ncit;
		NugCur ncIn = fm.getJarMaps( );
		
		while ( (theIns = ncM.getNext( ) ) != null ) {
			it = ncIn.getL( theIns.eLabel( ) );
			if ( it == null ) {
				continue;
			} 
			putIn = theIns.getHead( );
			if ( putIn == null ) {
				 ncIn.del( );
				continue;
			}
			ncit = new NugCur( it );
			nctheIns = new NugCur( theIns );
			while ( ( putIn = nctheIns.getNext( ) ) != null ) {
				ncit.clear( );
				gotcha = null;
				while ( gotcha == null && ( jDocLab = ncit.getNext( ) ) != null ) {
					// Labels are compared by reference with ==, and strings are compared ignoring
					// case.
					if ( jDocLab.eLabel( ) == putIn.eLabel( ) 
							&& jDocLab.eS( ).equalsIgnoreCase( putIn.eS( ) ) ) {
						gotcha = jDocLab;
						ncit.del( );
					}
				}
			}
		}
		
		return rCode;
	}

	/**
	 * Works as an upsert: each msg child first removes the first matching jar child, then is
	 * appended, so a changed child ends up at the tail.
	 */
	@Override
	public Nug change() {
		Nug rCode = null;
		
		NugCur ncM = new NugCur( msg );
		
		Nug mDoc;
		NugCur ncmDoc = new NugCur( );
		Nug mDocLab;
		Nug jDocLab;
		Nug jDoc;
		NugCur ncjDoc;
		
		NugCur ncj = fm.getJarMaps( );
		Nug gotcha = null;
	
		ncjDoc = new NugCur( );
		
		while ( (mDoc = ncM.getNext( ) ) != null ) {
			Lug.buzz( "SSAPI change ", mDoc, "");
			jDoc = ncj.getL( mDoc.eLabel( ) );
			if ( jDoc == null ) {
				ncj.insTail( mDoc );
			} else {
				ncmDoc.setColl( mDoc );
				ncjDoc.setColl( jDoc );
		
				while ( (mDocLab = ncmDoc.getNext( ) ) != null ) {
				
					gotcha = null;
					ncjDoc.clear( );
					while ( gotcha == null 
							&& (jDocLab = ncjDoc.getNext( ) ) != null ) {
						// A leaf msg child matches on label alone; a child with its own children
						// must also match the string, ignoring case.
						Nug kids = mDocLab.getHead( );
						if ( jDocLab.eLabel( ) == mDocLab.eLabel( )
							&& ( kids == null 
								|| jDocLab.eS( ).equalsIgnoreCase( mDocLab.eS( ) ) ) ) {
							ncjDoc.del( );
							gotcha = jDocLab;
						}
					}
					ncjDoc.insTail( mDocLab );
				}
			}
		}
		
		return rCode;
	}

	/**
	 * Each msg entry replaces the jar entry that has the same label.
	 */
	@Override
	public Nug replace() {
		Nug rCode = null;
		
		NugCur ncM = new NugCur( msg );
		Nug theIns;
		NugCur ncIn = fm.getJarMaps( );
		
		while ( (theIns = ncM.getNext( ) ) != null ) {
			ncIn.replL( theIns );
		}
		
		return rCode;
	}

	public Nug get() {
		return getList( );
	}

	/**
	 * Without Criteria, every map is loaded and copied into retEnv without children; with
	 * Criteria, only the maps listed under Equal are loaded.
	 */
	@Override
	public Nug getList() {
		Nug rCode = null;
		
		Nug crit = msg.getL( lcriteria );
		Nug maps = null;
		Nug eq;
		Nug cur;
		NugCur nc;
		NugCur ncmaps;
		Nug aMap;
		Nug c;
		Nug rc;
		
		Lug.buzz( "Msg in", msg, "" );
		if ( crit != null ) {
			if ( (eq = crit.getL( lequal ) ) != null ) {

				aMap = eq.getHead( );
				while ( aMap != null ) {
					if ( maps == null )
						maps = new Nug( 0, lmaps );
					maps.insTail( aMap );
					aMap = eq.getNext( );
				}
			}
			if ( maps != null ) {
				fm.factLoadTmpMaps( maps, retEnv );
			
				ncmaps = retEnv.getNCColl( );
				while ( ( cur = ncmaps.getNext( ) ) != null ) {
				
					// Only maps whose string is "Dictionary" receive column metadata.
					if ( cur.eS( ).equalsIgnoreCase( "Dictionary" ) ) {
						sq.clear( );
						sq.addMap( cur.eLabel( ) );
						bug = getSQL( );
						if ( bug != null ) {
							sq.checkInit( bug );
								
							nc = new NugCur( sq.getMaps( ).getHead( ) );
							// stops at the first column the map does not hold
							while ( ( c = nc.getNext( ) ) != null
									&& ( rc = cur.getL( c.eLabel( ) ) ) != null ) {
									
								// The clone keeps the column's own TellMe node unchanged while the
								// copy is relabelled, typed and hung under the matching map
								// column.
								Nug m = (Nug) c.getTellMe( ).clone( );
								Nug dbt;
								if ( ( dbt = m.getL( lDbType ) ) != null ) {
									m.aLabel( lMetaData );
									setType( m );
									rc.insTail( m );
								} else
									Lug.buzz( "Invalid db type", c, "Ignored" );
							}
						
						}
					}
				}
			}
		} else {
			Nug tmpEnv = new Nug( 0, lmaps );
			fm.factLoadTmpMaps( null, tmpEnv );

			Nug myMass = tmpEnv;
			NugCur ncmyMass = new NugCur( myMass);
			while ( ( aMap = ncmyMass.getNext( ) ) != null )
				retEnv.insTail( aMap.cloneNoKids( ) );
		}
		
		return rCode;
	}

	@Override
	public Nug save() {
		// Returns whatever fm.reJar() produces.
		Nug rCode = fm.reJar( );
		return rCode;
	}

	/**
	 * Writes a Java type name under Type, chosen from the JDBC code in DbType and the summed
	 * Length and Fraction.
	 */
	private void setType ( Nug t ) {
		
		
		t.aOrgType( "", 2 );
		
		t.getL( lDbType ).eS( );
		
		int type = t.getL( lDbType ).eI( );
		int frac = 0;
		// Fraction is optional and counts as 0, but Length is read unconditionally.
		if ( t.getL( lFraction ) != null )
			frac = t.getL( lFraction ).eI( );
		int len = t.getL( lLength ).eI( );
		// For example, DECIMAL with length 15 and fraction 2 sums to 17 and becomes BigDecimal,
		// while length 12 with fraction 2 sums to 14 and becomes double.
		boolean bd = frac + len >= 17;
		boolean ll = frac + len >= 10;
		switch ( type ) {
		case 91: 
			t.replL( new Nug( "Date", lType ) );
			break;
		case java.sql.Types.BIGINT: 
			t.replL( new Nug ( "long", lType ) );
			break;
		case java.sql.Types.DECIMAL: 
		case java.sql.Types.DOUBLE: 
			   if ( bd ) {
				   t.replL( new Nug ( "BigDecimal", lType ) );
			   } else {
				   t.replL( new Nug ( "double", lType ) );
			   }
			break;
		case java.sql.Types.NUMERIC: 
			// For example, NUMERIC with length 9 and no fraction sums to 9, which is below 10, so
			// it becomes int.
			if ( ll ) {
				t.replL( new Nug ( "long", lType ) );
			} else {
				t.replL( new Nug ( "int", lType ) );
			}
			break;
		
		case java.sql.Types.BIT:
			t.replL( new Nug ( "boolean", lType ) );
			break;
	
		case java.sql.Types.CHAR:
			t.replL( new Nug ( "String", lType ) );
			break;
		case java.sql.Types.VARCHAR:
			t.replL( new Nug ( "String", lType ) );
			break;
		case java.sql.Types.INTEGER:
			if ( ll ) {
				t.replL( new Nug ( "long", lType ) );
				// Only INTEGER also sets the node's own string to the type name.
				t.aS( "long" );
			} else {
				t.replL( new Nug ( "int", lType ) );
				t.aS( "int" );
			}
			break;
		case java.sql.Types.SMALLINT:
			t.replL( new Nug ( "int", lType ) );
			break;
		case java.sql.Types.BINARY:
			t.replL( new Nug ( "byte", lType ) );
			break;
			 
		// Any code not listed falls back to String.
		default:
			t.replL( new Nug ( "String", lType ) );
		}
		
	}
	
	
	/**
	 * Shared label nodes, used as lookup and replacement keys in getL and replL.
	 */
	public static Nug linstance = Lug.Really( "Instance" );
	public static Nug lcriteria = Lug.Really( "Criteria" );
	public static Nug lmaps = Lug.Really( "Maps" );
	public static Nug lequal = Lug.Really( "Equal" );
	public static Nug lSSAPI = Lug.Really( "SSAPI" );
	public static Nug lDbType = Lug.Really( "DbType" );
	public static Nug lLength = Lug.Really( "Length" );
	public static Nug lFraction = Lug.Really( "Fraction" );
	public static Nug lMetaData = Lug.Really( "MetaData" );
	public static Nug lType = Lug.Really( "Type" );

}
