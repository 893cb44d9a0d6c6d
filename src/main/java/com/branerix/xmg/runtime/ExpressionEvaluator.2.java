package com.branerix.xmg.runtime;

import com.branerix.xmg.inoutbox.BatchEntry;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Stack;
import java.util.StringTokenizer;

public class ExpressionEvaluator {
	
	public static final Nug		 EXECUTE_INSTRUCTION 				= Lug.Really ("ExecuteInstruction");
	public static final Nug		 lNAME 								= Lug.Really ("name");
	public static final Nug		 lTYPE 								= Lug.Really("type");
	public static final Nug		 lSTATEMENT 						= Lug.Really("Statement");
	public static final Nug		 lEXECUTE_WORK_ELEMENT 				= Lug.Really("ExecuteWorkElement");
	public static final Nug		 lADD_ELEMENT						= Lug.Really("addElement");
	public static final Nug		 lXPATH 							= Lug.Really("xpath");
	public static final Nug		 lVALUE 							= Lug.Really("value");
	public static final Nug		 lCALCULATE_VALUE 					= Lug.Really("calculateValue");
	public static final Nug		 lELEMENTS							= Lug.Really("Elements");
	public static final Nug		 lBpcsDoc 							= Lug.Really ("BpcsDoc");
	public static final Nug		 lMessageDetails 					= Lug.Really ("MessageDetails");
		
    public static final Nug 	llooptype 							= Lug.Really("looptype");
    public static final Nug 	lwidget 							= Lug.Really("widget");
    public static final Nug 	lfield 								= Lug.Really("field");
    public static final Nug 	llocaterow 							= Lug.Really("locaterow");
    public static final Nug 	lsql 								= Lug.Really("sql");
    public static final Nug 	lVariables 							= Lug.Really("Variables");
    public static final Nug 	lvariableType 						= Lug.Really("variableType");
    public static final Nug 	lvalue 								= Lug.Really("value");
    public static final Nug 	ldefaultValue 						= Lug.Really("defaultValue");
    public static final Nug 	lEnvelope 							= Lug.Really("Envelope");
    public static final Nug 	lWorkElements 						= Lug.Really("WorkElements");
    public static final Nug 	lStatement 							= Lug.really("Statement");
    public static final Nug 	lSqlResultSet 						= Lug.really("SqlResultSet");
    public static final Nug 	lSQLFailure 						= Lug.Really("SQLFailure");
	public static final Nug		 lSQLSuccess 					= Lug.Really("SQLSuccess");
    public static final Nug 	lSqlResultSetVariable 				= Lug.really("SqlResultSetVariable");
	
	public static final Nug		 lexpressionRule 				= Lug.Really("expressionRule");
	public static final Nug		 ldatabaseVariable 				= Lug.really("databaseVariable");
	public static final Nug		 lSQLERRORCODE 					= Lug.really("SQLErrorCode");
	public static final Nug		 lxpath 						= Lug.really("xpath");

    private Nug loopme;
    private Nug loopchild;
    private Nug gotoinstruction;
    private Nug bpcsdoc = null;
    private Nug tempBpcsDoc = null;
    private Nug outbound = null;
    private Nug header = null;
    protected Stack temp;
    private String noun;
    private String currentExpression = null;

    private SOAPIHandler handler;
    private BatchEntry be = null;
    private BodBuilder bld = null;
    private Nug security = null;




	public Nug fetchExpression(Nug n) {
		if(n.getIA(lNAME) != null && n.eLabel() == ExpressionEvaluator.EXECUTE_INSTRUCTION) {
			return fetchInstruction(n.getIA(lNAME).eS(), 5);
		}
		return null;
	}
    


    public void syncData() {
        if (tempBpcsDoc != null && bpcsdoc != null) {
            NugCur nc = NugCur.getInst(tempBpcsDoc);
            Nug nxt = null;
            while((nxt = nc.getNext()) != null) {
                updateBD(nxt);
            }
            nc.release();
        }
    }

    public void updateBD(Nug n) {
        boolean hasc = n != null &&  n.getHead() != null;
        NugCur nc = NugCur.getInst(bpcsdoc);
        Nug nxt = null;
        boolean found = false;
        while (!found && (nxt = nc.getNext()) != null) {
            if (nxt.eLabel() == n.eLabel()) {
                found = true;
            }
        }
        nc.release();
        if (!found) {
            bpcsdoc.insHead(n);
        }
        if (found && hasc) {
            NugCur nt = NugCur.getInst(n);
            Nug c = null;
            while ((c = nt.getNext()) !=null) {
                if (nxt.getL(c.eLabel()) == null) {
                    nxt.insTail(c);
                }
            }
            nt.release();
        }

    }

    public Nug processSqlStatement(Nug instN,
                                            Nug msg,
                                            Nug resultset) {

        Nug ins = (Nug)instN.clone();
        NugCur nc = NugCur.getInst(ins);
        Nug current = null;
        Nug statement = null;
        Nug p = null;
        Nug x = null;
        boolean isresltset = instN.eLabel() == lSqlResultSet;
        boolean isSqlDef = instN.eLabel() == BodBuilder.lSqlDefinition;
        String sql = null;
        syncData();

        if (isSqlDef) {
            resetGotoInstruction(ins);
        }
        while (nc != null &&  (statement = nc.getNext()) != null ) {

            if (statement.eLabel() == ExpressionEvaluator.lSTATEMENT) {
                Nug sqla = statement.getIA(lsql);
                Nug wrkEl = statement.getL(BodBuilder.lWorkElement);

                //check for type = sqlerrorcode
                boolean sqlErr = false;
                if (wrkEl != null) {
                    NugCur weAL = NugCur.getInst(wrkEl);
                    Nug type = weAL.getL(lTYPE);
                    sqlErr = type != null &&
                            type.eS().equals("Sqlerrorcode");
                    weAL.release();
                }

                Nug widget = statement.getIA(lwidget);
                sql = makeSqlStatment(sqla, statement, msg);
                x = getOutbound();
                Nug looptype = statement.getIA(llooptype);
                if (bpcsdoc != null && bpcsdoc.getHead() == null && tempBpcsDoc != null) {
                    bpcsdoc = (Nug) tempBpcsDoc.clone();
                    x = bpcsdoc;
                }

                if (bpcsdoc.getNCColl().getHead() != null) {

                    boolean isForLoop = looptype != null && looptype.eS().equalsIgnoreCase("forloop");
                    boolean isIterateRows = looptype != null && looptype.eS().equalsIgnoreCase("iteraterows");

                    Nug isloopme = null;
                    if (loopme != null)
                        loopme.getNCColl().getHead();

                    if (looptype != null && (isForLoop || isIterateRows) ||
                            (isloopme != null && instN.getIA(llooptype).eS().equalsIgnoreCase("true")  && loopme != null)) {
                        loopchild = setLoopData(looptype,
                                                sql, instN, msg, x, loopme, statement);
                    }
                    else if(widget !=null) {
                        fetchWidgetData(widget,
                                        sql, msg, x, statement);
                    }
                    else {
                        current = fetchSqlData(sql, bpcsdoc, x, msg, statement, sqlErr, wrkEl);
                    }
                }/** end if(bpcsdoc.getNCcoll la) **/ else {
                    current = fetchGenSqlStatement(sql, wrkEl, statement,
                                                    msg, sqlErr, x, widget);
                } /** end else(bpcsdoc.getNCcoll la) **/
            }
			else if (statement.eLabel() == lEXECUTE_WORK_ELEMENT) {
				Nug val = statement.getIA(lVALUE);
				if (val !=  null && statement.getIA(lADD_ELEMENT) != null &&
						statement.getIA(lCALCULATE_VALUE) != null) {
					String value = val.eS();
					currentExpression = value;
					createStack();
					// evaluate the value based on the rule
					value = getCalculatedValue(bpcsdoc, msg);
					// add the value back into the inbound message
					addToInbound(statement.getIA(lXPATH).eS(), msg, value);
				}
			}
            else if (statement.eLabel() == ExpressionEvaluator.lELEMENTS) {
                Nug elements = statement;
                Nug namespacedata = getNamespace();
                if (statement.getIA(llooptype) != null &&
                        statement.getIA(llooptype).eS().
                                                equalsIgnoreCase("true") ) {

                    Nug temp;
                    int batchs = 0;
                    int batchseq = 0;
                    if (be != null) {
                        batchs = be.getBatchSize();
                        batchseq = be.getBatchSequence();
                    }
                    if (batchs > 0 && batchseq > 1) {
                        temp = new Nug("", ExpressionEvaluator.lEnvelope);
                        temp.insHead(header);
                        header = temp;
                    }
                    else {
                        if (header != null) {
                            temp = header;
                        }
                        else{
                            temp = getOutbound();
                        }
                        header = outbound;
                    }
                    if (loopchild != null && loopchild.getL(ExpressionEvaluator.lBpcsDoc) != null && loopchild.getL(ExpressionEvaluator.lBpcsDoc).eS().equalsIgnoreCase("getnext")) {
                        loopchild = loopchild.getL(ExpressionEvaluator.lBpcsDoc);
                    }
                    if (loopchild != null) {

                        loopchild = updateTempBpcsDoc(bpcsdoc, loopchild);

                    }
                    outbound = bld.makeLineBod(temp, loopchild, elements, noun,
                                                        namespacedata, msg, this,
                                                        header,
                                                        security, be);
                    setOutbound(outbound);
                    if (batchs > 0) {
                        NugCur mc = NugCur.getInst(outbound);
                        boolean done = false;
                        Nug n;
                        while (!done && (n = mc.getNext()) != null) {
                            if (n.eLabel() == temp.getHead().eLabel()) {
                                header.replL(n);

                                done = true;
                            }
                        }
                        mc.release();
                        header =
                                (Nug) header.getHead().clone();
                    }
                    temp = null;
                } else {
                    tempBpcsDoc = makeBpcsData(msg, bpcsdoc);
                    header = makeHeader(bpcsdoc, outbound, msg, elements, namespacedata);
                    setOutbound(header);
                }
                elements = null;
                namespacedata = null;
                handler.getMsgXCtrl().setRetEnv(null);
            }

        else if (!isresltset && statement.eLabel() == EXECUTE_INSTRUCTION) {
			Nug n = fetchInstruction(statement.getIA(lNAME).eS(), 5);
			processCondition(n, false, msg);
        }
        } /** while */
        nc.release();
        ins = null;
		return current;
	}

    public void resetGotoInstruction(Nug sqlDefInst) {
        Nug fst = sqlDefInst.getL(lStatement);
        Nug looptype = fst.getIA(llooptype);
        if (looptype != null &&
                looptype.eS().equalsIgnoreCase("forloop") &&
                gotoinstruction != null) {
            gotoinstruction.delAll();
            gotoinstruction.insTail(sqlDefInst);
        }
    }

    public String makeSqlStatment(Nug sqla, Nug statement,
                                   Nug msg) {
        String sql = null;

        if (sqla != null) {

                sql = sqla.eS();
            if (statement.getL(lVariables) != null) {
               sql = replaceVariablesInSql(statement, msg, sql);

            }


        } else {
            sql = statement.eS();
        }
        return sql;
    }

    public Nug setLoopData(Nug looptype,
                                    String sql,
                                    Nug instN,
                                    Nug msg,
                                    Nug bd,
                                    Nug loopme,
                                    Nug statement) {

        boolean isForLoop = looptype != null && looptype.eS().equalsIgnoreCase("forloop");
        boolean isIterateRows = looptype != null && looptype.eS().equalsIgnoreCase("iteraterows");

        Nug loopT = instN.getIA(llooptype);
        if ((isForLoop || isIterateRows)) {

            if (tempBpcsDoc == null) {
                tempBpcsDoc = bpcsdoc;
            }
            loopchild = getSqlData(sql, tempBpcsDoc, msg, bd);
            if (loopchild != null) {

            insertDoc(loopchild, false);
            }
        } else if (loopme != null && loopme.getNCColl().getHead() !=
                     null &&
                     loopT.eS().equalsIgnoreCase("true") ) {
            loopchild = updateChild(sql, loopchild, msg, bd, statement);
        } /** end else if(loopme... **/

        return loopchild;
    } /** end method **/

    public void fetchWidgetData(Nug widget, String sql, Nug msg,
                                 Nug x,
                                 Nug statement){

        Nug rs;
        boolean concatNotes = widget.eS().equalsIgnoreCase("concatnotes") ;
        if (concatNotes) {
            rs = execSQLStatement(parseSqlStatement(sql, msg , x));
            if (rs != null && rs.getHead() != null) {
                Nug fld = statement.getIA(lfield);
                Nug locRow = statement.getIA(llocaterow);
                Nug temp = null;
                if (fld != null && locRow != null) {
                    temp = SoaWidget.ConcatNotes(rs, fld.eS(), locRow.eS());
                }
                else {
                    temp = SoaWidget.ConcatNotes(rs, fld.eS(), "first"); //default locaterow to "first"
                }
                if (temp != null && temp.getHead() != null && temp.getHead().eS() != null)
                insertDoc(temp, false);
            }
            rs = null;
        }

    }

	public Nug fetchSqlData(String sql, Nug bd, Nug x,
									 Nug msg, Nug statement,
									 boolean sqlErr, Nug wrkEl) {
		Nug sqlF = statement.getL(lSQLFailure);

		Nug sqlS = statement.getL(lSQLSuccess);
		Nug error = null;
		Nug temp = fetchData(sql, bd, x, msg);
		if (sqlErr) {
			error =
					new Nug(0, Lug.Really(wrkEl.getIA(lvalue).eS()));
		}
		String t = getFrom(sql);
		if (temp != null && temp.getHead() != null) {
			temp = temp.getHead();
		}
		if (sqlErr) {
			temp.insTail(error);
		}
		if ((sqlF != null && temp.getHead() == null)) {
			if (t != null && t.trim().length() > 0) {
				temp = addSqlSInst(sqlF, temp);
				temp = temp.getHead();
			} else if (sqlS != null) {
				temp = getValFromSuccess(sqlS);
			}
		} 
		else if (sqlF != null &&
					temp.getL(lMessageDetails) != null) {
			temp = addSqlSInst(sqlF, temp);
		} 
		else if (sqlS != null && temp.getHead() != null) {
			temp = addSqlSInst(sqlS, temp);
		}
		else if (temp.getHead() == null) {
			temp = makeErrorFromStatement(sql, temp);
		}
		insertDoc(temp, false);
		
		if(statement.getL(lWorkElements) != null) {
			setStatementWorkElements(statement, msg , temp);
		}
		else if (wrkEl != null && wrkEl.getIA(lTYPE).
				equals("Sqlerrorcode")) {
			error.aI(100);
			temp.insTail(error);
			insertDoc(temp, false);
		}
		
		Log.addLog(310, sql, temp, null,
				"ExpressionEvaluator:processSqlStatement");
		
		return temp;
	}
    
    protected Nug getValFromSuccess (Nug suc) {
		Nug dbvar = suc.getHead().getIA(ldatabaseVariable);
		Nug val = suc.getHead().getIA(ldefaultValue);
		Nug ret = null;
		int k = dbvar.eS().indexOf('.');
		if (k != -1) {
			String tab = dbvar.eS().substring(0, k);
			ret = new Nug("", Lug.really(tab));
			String var = dbvar.eS().substring(k + 1);
			ret.insHead(new Nug(val.eS(), Lug.really(var)));
			return ret;
		}
		return suc;
    }
    
	protected Nug makeErrorFromStatement(String sql,
		Nug temp){

		String lower = sql.toLowerCase();
		String from = getFrom(sql);
		int sel = lower.indexOf("select");
		int frm = lower.indexOf("from");
		int all = lower.indexOf(" * ");
		Nug chld = null;
		chld = new Nug("", Lug.Really(from));
		String ss,lab;
		if(sel == 0) {
			ss = sql.substring(7, frm);
			int comma = ss.indexOf(',');

				if(comma == -1 && isCount(ss)) {
					chld = setCount(chld, ss);
				}
				else if(all != -1 && sel < all && all < frm) {
					 chld = addAll(chld);
				}
				else {
				StringTokenizer st = new StringTokenizer(ss, ",");
				String t=null;
				int per = -1;
				lab = null;
				while(st.hasMoreElements()) {
				t = st.nextToken().trim();
				per = t.indexOf('.');
				if(isCount(t)) {
					chld = setCount(chld, t);
				}
				else if(isAs(t)) {
						chld = setAs(chld, t);				 	
				}
				else if(isSUBS(t) || per != -1) {
						if ((!t.startsWith(from)) || per == -1) {
							continue;
						}
						lab = t.substring(per + 1);
						if (!areDigits(lab))
						 chld.insTail(new Nug(" ", Lug.Really(lab)));
					}
					else if(!areDigits(t)) {
						chld.insTail(new Nug(" ", Lug.Really(t)));
					}
				}
				}
		}
		
		if(chld.getHead() != null)
		    temp.insTail(chld);
		return temp;
	}
    
    private Nug addAll(Nug child) {
    	
		Nug retMsg = new Nug();
		FactBug bug = getAConnection(retMsg);
		if (bug != null) {
			try {
				Statement st1 = bug.getConnection().createStatement();
				String sql = "SELECT * FROM " + child.eSLabel();
				ResultSet rs = st1.executeQuery(sql);
				ResultSetMetaData rsMetaData = rs.getMetaData();
				int numberOfColumns = rsMetaData.getColumnCount();
				String col = null;
				for (int i = 1; i <= numberOfColumns; i++) {
					col = rsMetaData.getColumnName(i);
					child.insTail(new Nug(" ", Lug.Really(col)));
				}
				rs.close();
				st1.close();
				bug.release();
			}
			catch (Exception e) {
				Log.addLog(310, child, "AddAll:ExpressionEvaluator");
			}
		}
    	return child;
    }

    
    private boolean isSUBS(String tok) {
    	String lower = tok.toLowerCase();
    	if(lower.indexOf("substr(") != -1)
    		return true;
    	else
    		return false;
    }
    
    private boolean isAs(String tok) {
    	String lower = tok.toLowerCase();
    	if(lower.indexOf(" as ") != -1)
    		return true;
    	else
    		return false;
    }
    
    private Nug setAs(Nug chld, String tok) {
    	String lower = tok.toLowerCase();
    	int ind = lower.indexOf(" as ");
    	if(ind != -1) {
	    	String s = tok.substring(ind+4);
	    	int k = s.indexOf('.');
	    	if(k == -1) {
	    		chld.insTail(new Nug("", Lug.Really(s.trim())));
	    	}
	    	else {
	    		s = s.substring(k+1);
	    		chld.insTail(new Nug("", Lug.Really(s.trim())));
	    	}
	    }
    	return chld;
    }
    
    private boolean isCount(String tok) {
    	String lower = tok.toLowerCase();
    	if(lower.indexOf("count(") != -1)
    		return true;
    	else
    		return false;
    }
    
	private Nug setCount(Nug chld, String sql) {
		String lower = sql.toLowerCase();
		int ind = lower.indexOf("count(");
		String s = sql.substring(ind);
		int asi = lower.indexOf(" as ");
		if(asi != -1) {
			s = sql.substring(asi + 4);
			chld.insTail(new Nug(0, Lug.Really(s.trim())));
		}
		return chld;
	}

    public Nug addSqlEInst(Nug sqlE, Nug reply) {
        NugCur nc = NugCur.getInst(sqlE);
        Nug nxt = null;
        if (reply == null) {
            reply = new Nug();
        }
        if (reply.getHead() == null) {
            reply.insHead(new Nug("Execute", ExpressionEvaluator.lBpcsDoc));
        }
        while((nxt = nc.getNext()) != null) {
            if (nxt.eLabel() != ExpressionEvaluator.lBpcsDoc) {
	  	        if (nxt.eLabel() == ExpressionEvaluator.lSqlResultSetVariable) {
    	            Nug vart = nxt.getIA(lvariableType);
					Nug expR = nxt.getIA(lexpressionRule);
    	            Nug defValue = nxt.getIA(ldefaultValue);
    	            Nug var = nxt.getIA(ldatabaseVariable);
					Nug xpa = nxt.getIA(lxpath);
    	            if (vart != null && vart.eS().equalsIgnoreCase("SQLERRORCODE")) {
						Nug x = new Nug(lSQLERRORCODE);
						if (var != null) {
							x.aS(var.eS());
						}
						if (expR != null) {
							x.insTail(new Nug(expR.eS(), lexpressionRule));
						}
						reply.getL(ExpressionEvaluator.lBpcsDoc).insHead(x);
					}
                    else if (defValue != null && var != null && vart != null && vart.eS().equalsIgnoreCase("database")) {
	                int in = var.eS().indexOf('.');
	                if (in != -1) {
		                Nug varL = Lug.Really(var.eS().substring(in + 1));
	                    Nug rowL = Lug.Really(var.eS().substring(0,
	                        in));
	                    Nug row = new Nug("0", rowL);
	                    row.insTail(new Nug(defValue.eS(), varL));
	                    reply.getL(ExpressionEvaluator.lBpcsDoc).insHead(row);
	                }
	                else {
		            Nug varL = Lug.Really(var.eS());
		            reply.getL(ExpressionEvaluator.lBpcsDoc).insHead(new Nug(defValue, varL));
		        }
		    }
                }/** end if(nxt.label... **/
            }/** end if(nxt.label... **/
        }/** end while **/
        nc.release();
        return reply;
    }

}
