package com.branerix.xmg.perfruntime;

import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.BpcsDoc;
import com.branerix.xmg.runtime.FactMsgX;
import com.branerix.xmg.runtime.LXGlobalElements;
import com.branerix.xmg.runtime.LxLocalDataArea;
import com.branerix.xmg.runtime.MsgXCtrl;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BodMaker extends BpcsDoc {
	public static final Nug lname = Lug.Really("name");
	public static final Nug lStatement = Lug.Really("Statement");
	public static final Nug lsql = Lug.Really("sql");
	public static final Nug lElement = Lug.Really("Element");
	public static final Nug lxpath = Lug.Really("xpath");
	public static final Nug lCondition = Lug.Really("Condition");
	public static final Nug lSqlDefinition = Lug.Really("SqlDefinition");
	public static final Nug lSQLFailure = Lug.Really("SQLFailure");
	public static final Nug lSQLSuccess = Lug.Really("SQLSuccess");
	public static final Nug llooptype = Lug.Really("looptype");
	public static final Nug ldatabaseVariable = Lug.Really("databaseVariable");
	public static final Nug ldefaultValue = Lug.Really("defaultValue");
	public static final Nug lSqlResultSetVariable = Lug.Really("SqlResultSetVariable");
	public static final Nug lDefaultTenant = Lug.Really("DefaultTenant");
	public static final Nug lLXVersion = Lug.really("LXVersion");
	public static final Nug lLXReleaseNumber = Lug.really("LXReleaseNumber");
	public static final Nug lEnvelope = Lug.Really("Envelope");
	public static final Nug lLXGlobal = Lug.Really("LXGlobal");
	public static final Nug lCriteria = Lug.Really("Criteria");
	public static final Nug lReverseLanguage = Lug.Really("ReverseLanguage");
	public static final Nug lDefaultLanguage = Lug.Really("DefaultLanguage");
	public static final Nug lDefaultAccountingEntity = Lug.Really("DefaultAccountingEntity");
	public static final Nug lEqual = Lug.Really("Equal");
	public static final Nug lBpcsDoc = Lug.Really("BpcsDoc");
	public static final Nug lCollection = Lug.Really("Collection");
	public static final Nug lpass = Lug.Really("pass");
	public static String EXECUTE = "Execute";
	private NugCur rootC = null;
	private MsgXCtrl rsMsgx = null;
	private Nug baseLanguage = null;
	private Expression expC = new Expression();
	private String noun = null;
	private static boolean EXIT_PI = false;
	private NugCur msgxv = null;
	Nug lxOutMsg = null;

	public synchronized Nug getChildData(NugCur statementC, Nug results, Nug resultSets, Nug inbound) {
		Nug nxt = null;
		Nug childData = results;
		while ((nxt = statementC.getNext()) != null) {
			Nug looptype = nxt.getIA(llooptype);
			if (nxt.eLabel() == lStatement && (looptype == null || !looptype.eS().equals("forloop"))) {
				String sql = "";
				if (nxt.getIA(lsql) != null) {
					sql = nxt.getIA(lsql).eS();
				} else {
					sql = nxt.eS();
				}
				Nug sqlS = nxt.getL(lSQLSuccess);
				Nug sqlF = nxt.getL(lSQLFailure);
				String subSql = null;
				subSql = expC.fetchSubstitutedData(sql, results, resultSets, inbound);
				String up = subSql.toUpperCase();
				int where = up.indexOf(" WHERE");
				String from = expC.getFrom(sql);
				Nug lFrom = Lug.really(from);
				boolean valid = true;
				if (where != -1) {
					valid = IsWherevalid(up, results, resultSets, sql, sqlF, lFrom);
				}
				up = null;
				if (valid) {
					Nug execmsg = new Nug(EXECUTE, lBpcsDoc);
					Nug statement = new Nug(subSql, lStatement);
					Nug collection = new Nug("1", lCollection);
					execmsg.insTail(statement);
					execmsg.insTail(collection);
					MsgXCtrl rsMsgx = addToList();
					Nug retenv = new Nug();
					rsMsgx.getBpcsDoc().routeMsg(execmsg, lExecute, retenv);
					if (retenv != null) {
						boolean done = false;
						Nug res = null;
						int cnt = 0;
						while (!done && (res = moreRows(rsMsgx, lFrom)) != null) {
							if (res.getHead() == null) {
								done = true;
								if (cnt == 0 && res != null) {

									res = makeNoRows(res, sql, sqlF);
									Log.addLog(311, res, "getChildData");
									if (res != null && res.getHead() != null) {
										childData = updateResults(childData, res.getHead());
									}
								}
							} else {
								res = addSuccess(sqlS, res);
								Log.addLog(311, res, "getChildData");
								childData = updateResults(childData, res);
								cnt++;
							}
							rsMsgx = getLastMsgX();
						}
					}
					removeLast();
				}
			}
		}
		return childData;
	}

	public synchronized Nug makeNoRows(Nug temp, String sql, Nug sqlF) {
		temp = updateNoRows(temp, sql);
		String defaultValue = "Failed";
		String varS = "SQLErrorCode";
		if (sqlF != null) {
			Nug dbVar = sqlF.getL(lSqlResultSetVariable).getIA(ldatabaseVariable);
			Nug defVal = sqlF.getL(lSqlResultSetVariable).getIA(ldefaultValue);
			defaultValue = defVal.eS();
			varS = dbVar.eS();
			int k = varS.indexOf(".");
			if (k != -1) {
				varS = varS.substring(k + 1);
			}
		}
		if (temp != null && temp.getHead() != null)
			temp.getHead().insTail(new Nug(defaultValue, Lug.really(varS)));
		return temp;
	}

	public Nug addSuccess(Nug sqlS, Nug temp) {

		Nug dbVar = null;
		Nug defVal = null;
		String varS = "SQLErrorCode";
		String defaultVal = "Success";
		if (sqlS != null) {
			dbVar = sqlS.getL(lSqlResultSetVariable).getIA(ldatabaseVariable);
			defVal = sqlS.getL(lSqlResultSetVariable).getIA(ldefaultValue);
			if (defVal != null) {
				defaultVal = defVal.eS();
			} else {
				Log.addLog(0, "addSuccess:Missing defaultValue", sqlS, temp, "BodMaker");
			}
			varS = dbVar.eS();
			int k = varS.indexOf(".");
			if (k != -1) {
				varS = varS.substring(k + 1);
			}
		}
		temp.insTail(new Nug(defaultVal, Lug.really(varS)));
		return temp;
	}

	public Nug updateResults(Nug results, Nug newRes) {
		NugCur nc = NugCur.getInst(results);
		Nug nxt = null;
		boolean found = false;
		while (!found && (nxt = nc.getNext()) != null) {
			if (nxt.eLabel() == newRes.eLabel() && newRes.getHead() != null) {
				NugCur cc = NugCur.getInst(newRes);
				Nug c = null;
				found = true;
				while ((c = cc.getNext()) != null) {
					if (nxt.getL(c.eLabel()) != null) {
						nxt.getL(c.eLabel()).aS(c.eS());
					} else {
						nxt.insTail(c);
					}
				}
			} else if (nxt.eLabel() == newRes.eLabel()) {
				nxt.aS(newRes.eS());
				found = true;
			}
		}
		if (!found && results != null) {
			results.insTail(newRes);
		}
		nc.release();
		return results;
	}

	public synchronized Nug processSqlDefinition(Nug sqlDefI, Nug resultSets, Nug inbound) {
		NugCur nc = NugCur.getInst(sqlDefI);
		Nug child = null;
		if (sqlDefI.eLabel() == lElement) {
			Nug xp = sqlDefI.getIA(lxpath);
			String path = xp.eS();
			String chd = path.substring(path.lastIndexOf(".") + 1);
			Nug chldN = Lug.Really(chd);
			child = new Nug("", chldN);
		}
		Nug next = null;
		Nug env = new Nug("", lBpcsDoc);
		String sql = null;
		while ((next = nc.getNext()) != null) {
			if (!EXIT_PI && next.eLabel() == lSqlDefinition) {
				Nug statementI = next.getL(lStatement);
				sql = statementI.eS();
				if (sql != null && statementI.getIA(lsql) != null) {
					sql = statementI.getIA(lsql).eS();
				}
				Nug sqlF = statementI.getL(lSQLFailure);
				Nug sqlS = statementI.getL(lSQLSuccess);
				String subSql = null;
				if (rootC != null) {
					subSql = expC.fetchSubstitutedData(sql, null, resultSets, inbound, rootC.getColl(), lxOutMsg);
				} else {
					subSql = expC.fetchSubstitutedData(sql, null, resultSets, inbound, null, lxOutMsg);
				}
				String up = subSql.toUpperCase();
				int where = up.indexOf(" WHERE");
				String from = expC.getFrom(sql);
				Nug lFrom = Lug.really(from);
				boolean valid = true;
				if (where != -1) {
					valid = IsWherevalid(up, null, resultSets, sql, sqlF, lFrom);
				}
				up = null;
				if (valid) {
					Nug execmsg = new Nug(EXECUTE, lBpcsDoc);
					Nug statement = new Nug(subSql, lStatement);
					Nug collection = new Nug("1", lCollection);
					execmsg.insTail(statement);
					execmsg.insTail(collection);
					MsgXCtrl rsMsgx = addToList();
					Nug retenv = new Nug();

					rsMsgx.getBpcsDoc().routeMsg(execmsg, lExecute, retenv);
					Nug myret = retenv;
					if (myret != null) {
						Nug temp = null;
						boolean done = false;
						int cnt = 0;
						while (!EXIT_PI && !done && (temp = moreRows(rsMsgx, lFrom)) != null) {
							if (temp.getHead() == null) {
								done = true;
								if (cnt == 0) {
									temp = makeNoRows(temp, sql, sqlF);
									Log.addLog(322, null, subSql, temp);
									resultSets = addToResultSet(temp, resultSets);
								}
							} else {
								temp = addSuccess(sqlS, temp);
								env.insTail(temp);
								resultSets = addToResultSet(env, resultSets);
								Log.addLog(322, null, subSql, env);
								if (statementI.getL(lCondition) != null) {
									processConditionedSql(statementI, null, resultSets, inbound);
								}
								env.delAll();
								cnt++;
							}
							rsMsgx = getLastMsgX();

						}
					}
					sql = null;
					removeLast();
				}
			}
		}
		nc.release();
		env = null;
		return resultSets;
	}

	public synchronized Nug processSqlDefinitionStatement(Nug sqlDefI, Nug resultSets, Nug inbound) {
		NugCur nc = NugCur.getInst(sqlDefI);
		Nug child = null;
		if (sqlDefI.eLabel() == lElement) {
			Nug xp = sqlDefI.getIA(lxpath);
			String path = xp.eS();
			String chd = path.substring(path.lastIndexOf(".") + 1);
			Nug chldN = Lug.Really(chd);
			child = new Nug("", chldN);
		}
		Nug next = null;
		Nug env = new Nug("", lBpcsDoc);
		while ((next = nc.getNext()) != null) {
			if (next.eLabel() == lStatement) {
				Nug statementI = next;
				String sql = statementI.eS();
				Nug cond = next.getL(lCondition);
				if (statementI.getIA(lsql) != null && sql.trim().length() == 0) {
					sql = statementI.getIA(lsql).eS();
				}
				Nug sqlF = statementI.getL(lSQLFailure);
				Nug sqlS = statementI.getL(lSQLSuccess);
				String subSql = expC.fetchSubstitutedData(sql, resultSets, inbound);
				String up = subSql.toUpperCase();
				int where = up.indexOf(" WHERE");
				String from = expC.getFrom(sql);
				Nug lFrom = Lug.really(from);
				boolean valid = true;
				if (where != -1) {
					valid = IsWherevalid(up, null, resultSets, sql, sqlF, lFrom);
				}
				up = null;
				// an invalid statement skips the removeLast() below as well
				if (!valid) {
					continue;
				}
				Nug execmsg = new Nug(EXECUTE, lBpcsDoc);
				Nug statement = new Nug(subSql, lStatement);
				Nug collection = new Nug("1", lCollection);
				execmsg.insTail(statement);
				execmsg.insTail(collection);
				if (child == null) {
					child = lFrom;
				}
				MsgXCtrl rsMsgx = addToList();
				Nug retenv = new Nug();
				rsMsgx.getBpcsDoc().routeMsg(execmsg, lExecute, retenv);
				if (retenv != null) {

					Nug temp = null;
					boolean done = false;
					int cnt = 0;

					temp = moreRows(rsMsgx, lFrom);
					do {
						if (temp == null || temp.getHead() == null) {
							done = true;
						}
						if (done && cnt == 0) {

							temp = makeNoRows(temp, sql, sqlF);
							resultSets = addToResultSet(temp, resultSets);
							Log.addLog(322, null, subSql, temp);
						} else {
							if (temp != null) {
								temp = addSuccess(sqlS, temp);
								env.insTail(temp);
								resultSets = addToResultSet(env, resultSets);
								Log.addLog(322, null, subSql, env);
							}
							cnt++;
							env.delAll();
						}
						if (cond != null) {
							processConditionedSql(statementI, null, resultSets, inbound);
						}
						if (!done) {
							rsMsgx = getLastMsgX();
							temp = moreRows(rsMsgx, lFrom);
							if (temp == null || temp.getHead() == null) {
								done = true;
							}
						}
					} while (!done);
				}
			}
			
			removeLast();
		}
		env = null;
		nc.release();
		return resultSets;
	}

	public void processConditionedSql(Nug sqlStatement, Nug results, Nug resultSets, Nug inbound) {
		NugCur nc = NugCur.getInst(sqlStatement);
		boolean pass = false;
		Nug nxt = null;
		Nug passN = new Nug("false", lpass);

		while (!EXIT_PI && (nxt = nc.getNext()) != null) {
			if (nxt.eLabel() == lCondition) {
				pass = processSingleCondition(nxt, null, resultSets, inbound, passN);

				if (!pass && passN.eBoo()) {

					passN.aBoo(pass);
				}
			}
		}
		nc.release();
	}

	public Nug addResults(Nug results, Nug child) {
		if (results != null && results.getHead() != null && results.eLabel() == lEnvelope) {
			results = results.getHead();
			if (results.eS().equalsIgnoreCase("GetNext") && results.getHead() != null) {
				results = results.getHead();
				results.aLabel(child);
			} else if (results.eS().equalsIgnoreCase("GetNext")) {
				results.insTail(new Nug("NOROWS", child));
				results = results.getHead();
			}
		}
		return results;
	}

	public synchronized NugCur makeGlobalData() {
		NugCur resultSets = NugCur.getInst(new Nug("", lEnvelope));
		resultSets.insTail(new Nug("", lBpcsDoc));
		resultSets.getL(lBpcsDoc).insTail(new Nug("", lLXGlobal));
		String revLan = LXGlobalElements.getElement("LXGlobal.ReverseLanguage");
		String acctEnt = LXGlobalElements.getElement("LXGlobal.AccountingEntity");
		String lxVersion = LXGlobalElements.getElement("LXGlobal.LXVersion");
		String lxrelease = LXGlobalElements.getElement("LXGlobal.LxReleaseNumber");
		String defLang = LXGlobalElements.getElement("LXGlobal.DefaultLanguage");
		String tenant = LXGlobalElements.getElement("LXGlobal.DefaultTenant");
		resultSets.getL(lBpcsDoc).getL(lLXGlobal).insTail(new Nug(revLan, lReverseLanguage));
		resultSets.getL(lBpcsDoc).getL(lLXGlobal).insTail(new Nug(acctEnt, lDefaultAccountingEntity));
		resultSets.getL(lBpcsDoc).getL(lLXGlobal).insTail(new Nug(defLang, lDefaultLanguage));
		resultSets.getL(lBpcsDoc).getL(lLXGlobal).insTail(new Nug(tenant, lDefaultTenant));
		resultSets.getL(lBpcsDoc).getL(lLXGlobal).insTail(new Nug(tenant, lDefaultTenant));
		resultSets.getL(lBpcsDoc).getL(lLXGlobal).insTail(new Nug(lxVersion, lLXVersion));
		resultSets.getL(lBpcsDoc).getL(lLXGlobal).insTail(new Nug(lxrelease, lLXReleaseNumber));
		baseLanguage = resultSets.getL(lBpcsDoc).getL(lLXGlobal).getL(lReverseLanguage);
		return resultSets;
	}

	public synchronized void makeConnection(Nug security) {
		rsMsgx = FactMsgX.getFactMsgXInst();
		rsMsgx.init(null, null, null, null, false, null);
		rsMsgx.setSecStuff(security);
		msgxv = NugCur.getInst(new Nug("", Lug.really(noun)));
	}

	public void closeConnection(MsgXCtrl msgx) {
		msgx.release();
		msgx = null;
	}

	public synchronized Nug moreRows(MsgXCtrl msgx, Nug child) {
		Nug execmsg2 = new Nug("GetNext", lBpcsDoc);
		Nug retenv = new Nug();
		msgx.getBpcsDoc().routeMsg(execmsg2, lGetNext, retenv);
		Nug results = msgx.getBpcsDoc().getRetEnv();
		if (results.getHead() != null) {
			results = results.getHead();
		}
		results.aLabel(child);
		return results;
	}

	public synchronized Nug makeActionCriteria(String changedate, Nug inbound, Nug ovA) {
		Nug lmethod = Lug.really("method");
		if (inbound.getL(lCriteria) == null) {
			if(inbound.getIA(lname)==null)
				return null;
			String mym = inbound.getIA(lname).eS();
			inbound.setIA(new Nug(mym, lmethod));
		}
		Nug lActionCriteria = Lug.Really("ActionCriteria");
		Nug lactionCode = Lug.Really("actionCode");
		Nug lActionExpression = Lug.Really("ActionExpression");

		Nug action = inbound.getIA(lmethod);
		if (action == null) {
			if (ovA != null && !ovA.eS().equalsIgnoreCase("none")) {
				action = ovA;
			} else if (inbound.getIA(lactionCode) != null) {
				action = inbound.getIA(lactionCode);
			}
		}
		if (action != null) {
			action.aLabel(lactionCode);
			if (ovA != null && !action.eS().equals(ovA.eS()) && !ovA.eS().equalsIgnoreCase("none")) {
				action.aS(ovA.eS());
			}
		} else {

			if (inbound.getL(lCriteria).getL(lEqual).getL(lactionCode) != null) {
				action = inbound.getL(lCriteria).getL(lEqual).getL(lactionCode);
				if (ovA != null && !action.eS().equals(ovA.eS()) && !ovA.eS().equalsIgnoreCase("none")) {
					action.aS(ovA.eS());
				}
			}

		}
		Nug ActionCriteria = new Nug("", lActionCriteria);
		Nug actionexpression = new Nug("", lActionExpression);
		Nug lChangeStatus = Lug.really("ChangeStatus");
		Nug lCode = Lug.really("Code");
		Nug lDescription = Lug.really("Description");
		Nug lEffectiveDateTime = Lug.really("EffectiveDateTime");
		Nug lReasonCode = Lug.really("ReasonCode");
		Nug lReason = Lug.really("Reason");
		Nug lStateChange = Lug.really("StateChange");
		Nug lFromStateCode = Lug.really("FromStateCode");
		Nug lToStateCode = Lug.really("ToStateCode");
		Nug lChangeDateTime = Lug.really("ChangeDateTime");
		Nug lNote = Lug.really("Note");
		actionexpression.setIA(action);
		ActionCriteria.insTail(actionexpression);
		Nug changestatus = new Nug("", lChangeStatus);
		changestatus.insTail(new Nug("", lCode));
		changestatus.insTail(new Nug("", lDescription));
		changestatus.insTail(new Nug(changedate, lEffectiveDateTime));
		changestatus.insTail(new Nug("", lReasonCode));
		changestatus.insTail(new Nug("", lReason));
		changestatus.insTail(new Nug("", lStateChange));
		changestatus.getL(lStateChange).insTail(new Nug("", lFromStateCode));
		changestatus.getL(lStateChange).insTail(new Nug("", lToStateCode));
		changestatus.getL(lStateChange).insTail(new Nug(changedate, lChangeDateTime));
		changestatus.getL(lStateChange).insTail(new Nug("", lDescription));
		changestatus.getL(lStateChange).insTail(new Nug("", lNote));
		ActionCriteria.insTail(changestatus);
		return ActionCriteria;
	}

	public String addLeading0(int len, String val) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < len; i++) {
			buf.append("0");
		}
		return buf.toString() + val.trim();
	}

	public String getUTCDate() {
		Date d = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat();

		sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ss");

		String s = sdf.format(d);
		String currentDate = s.substring(0, s.indexOf("T"));
		String currentTime = s.substring(s.indexOf("T") + 1);

		String ds = null;
		Nug buffy = LxLocalDataArea.makeSys913Add(currentDate, currentTime);
		if (buffy != null) {

			setMsgXCtrl(rsMsgx);
			sendBpcs(buffy);
			int err  = LxLocalDataArea.getErrorCode(buffy);
			if(err == 0){
				ds = LxLocalDataArea.getFormattedDate(buffy) + "T" + LxLocalDataArea.getFormattedTime(buffy) + "Z";
			}

			buffy = null;
		}
		return ds;
	}

}
