package com.branerix.xmg.perfruntime;

import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.BpcsDoc;
import com.branerix.xmg.runtime.MsgXCtrl;
import java.util.StringTokenizer;

public class BodMaker extends BpcsDoc {
	
	private NugCur rootC = null;
	
	public static final Nug lStatement = Lug.Really("Statement");
	public static final Nug lsql = Lug.Really("sql");	
	public static final Nug lElements = Lug.Really("Elements");		
	
	
	public static final Nug lCondition = Lug.Really("Condition");
	public static final Nug lWorkElement = Lug.Really("WorkElement");	
	public static final Nug lSQLFailure = Lug.Really("SQLFailure");		
	public static final Nug lSQLSuccess = Lug.Really("SQLSuccess");		
	public static final Nug llooptype = Lug.Really("looptype");		
	
	

	public static final Nug lBpcsDoc = Lug.Really("BpcsDoc");		
	public static final Nug lCollection = Lug.Really("Collection");
	public static final Nug lXID = Lug.Really("XID");	
	public static final Nug lMessages = Lug.Really("Messages");	
	public static String EXECUTE = "Execute";
	
	
	private Expression expC = new Expression();
	private HugeBodEntry hugeBodEntry = null;
	private String noun = null;
	boolean processingHeader = false;
	StaxWriter staxWriter;
	StaxWriter hugeBod_staxWriter;
	boolean startStax = false;
	Nug lxOutMsg = null;
	
	public boolean pathExists(String xpath, Nug theParent){
		
		String s = xpath;
		if(s.startsWith("(") && s.endsWith(")")){
			s = s.substring(1, s.length()-1);
		}
		int k = s.lastIndexOf('.');
		String last = s.substring(k+1);
		StringTokenizer st = new StringTokenizer(s,".");
		Nug p = theParent;
		boolean found = false;
		while(st.hasMoreTokens()){
			String tok = st.nextToken();
			Nug lS = Lug.really(tok);
			if(p == null){
				continue;
			}
			if( p.getL(lS) != null){
				if(tok.equalsIgnoreCase(last))
					found = true;
				p = p.getL(lS); 
			} 
		}
		return found;
	}

	public synchronized Nug executeSql(Nug sqlI, Nug resultSets, Nug inbound){
		boolean done = false;
		NugCur nc = NugCur.getInst(sqlI);
		Nug next = null;
		boolean isUpdate = false;
		while((next = nc.getNext()) != null){
			if(next.eLabel() == lStatement){	
				
				String sql = null;
				if(next.getIA(lsql) != null)
					sql = next.getIA(lsql).eS();
				else
					sql = next.eS();
				
				String upcsql = sql.toUpperCase();
				Nug sqlF = next.getL(lSQLFailure);
				Nug sqlS = next.getL(lSQLSuccess);
				
				String subSql = null;
				
				if(rootC != null)
					subSql = expC.fetchSubstitutedData(sql,null,resultSets, inbound, rootC.getColl(), lxOutMsg);
				else
					subSql = expC.fetchSubstitutedData(sql, null, resultSets, inbound,null, lxOutMsg);
								
				String up = subSql.toUpperCase();

				String from = expC.getFrom(sql);
				
				Nug lFrom = Lug.really(from);
				int where = up.indexOf(" WHERE");
				boolean valid = true;
				if(where != -1){

					valid = IsWherevalid(up, null, resultSets, sql, sqlF, lFrom);
				
				}
				up = null;
				if(valid == false)
					continue;
				
				if(upcsql.startsWith("INSERT") || upcsql.startsWith("UPDATE"))
					isUpdate = true;
				else 
					isUpdate = false;
				
				Nug env = new Nug("", lBpcsDoc);
				Nug statement = new Nug(subSql, lStatement);
				Nug collection = new Nug("1", lCollection);
				Nug execmsg = new Nug(EXECUTE, lBpcsDoc);
				execmsg.insTail(statement);
				if(isUpdate == false)
					execmsg.insTail(collection);
				MsgXCtrl msgx = addToList();
				Nug retenv = new Nug();
				msgx.getBpcsDoc().routeMsg( execmsg, lExecute, retenv);
						
				Nug temp = null;
				
				
				Nug keep = retenv;
				if(keep != null){
					done = false;
					int cnt = 0;
				
					while(!done  && (temp = moreRows(msgx, lFrom)) != null){
						if(isUpdate == true && cnt > 0){
							done = true;
						}
						if(temp.getHead() == null && isUpdate == false){
							done = true;
						}
						if(done && cnt == 0 && isUpdate == false){
							temp = makeNoRows(temp, subSql, sqlF);
							resultSets = addToResultSet(temp, resultSets);
							Log.addLog(322, resultSets, "BodMaker:executeSql", temp);
						}
						else if(done && isUpdate == true){
							env = new Nug("rows", lFrom);
							if(keep != null && keep.getHead().getL(lMessageDetails) != null){ 
								if(keep.getHead().eLabel() == lXID && this.dupKeyMsg(keep)){
								}
								temp = addSuccess(sqlF, temp);
							}
							else
								temp = addSuccess(sqlS, temp);
							env.insTail(temp);
							resultSets = addToResultSet(env, resultSets);
							
						}
						else if(!done  && isUpdate == false){
							
				
							temp = addSuccess(sqlS, temp);
							env.insTail(temp);
							resultSets = addToResultSet(env, resultSets);
							Log.addLog(322, resultSets, "BodMaker:executeSql", env);
							env.delAll();
							cnt++;
							
						}
						else if(isUpdate == true){
							cnt++;
							env.delAll();
						}
						msgx = getLastMsgX();
					}
					env = null;
				}
				removeLast();
			}
		}
		nc.release();
		return resultSets;
	}
	public synchronized Nug executeSql(Nug element, Nug parent, Nug child, Nug sqlI, Nug results, Nug resultSets, Nug inbound, Nug passN, Nug lines){
		boolean done = false;
		NugCur nc = NugCur.getInst(sqlI);
		Nug next = null;
		boolean isUpdate = false;
		while((next = nc.getNext()) != null){
			if(next.eLabel() == lStatement){	
				String sql = null;
				if(next.getIA(lsql) != null)
					sql = next.getIA(lsql).eS();
				else
					sql = next.eS();
				String upcsql = sql.toUpperCase();
				Nug keep = null;
				
				Nug sqlF = next.getL(lSQLFailure);
				Nug sqlS = next.getL(lSQLSuccess);
				Nug cond = next.getL(lCondition);
				Nug wrkEl = null;
				wrkEl = next.getL(lWorkElement);
				if(cond == null && passN.eBoo()){
					cond = element.getL(lCondition);
				}
				String subSql = null;
				subSql = expC.fetchSubstitutedData(sql,results,resultSets, inbound, rootC.getColl(), lines);
									
					
				String up = subSql.toUpperCase();
				int where = up.indexOf(" WHERE");	
				
				String from = expC.getFrom(sql);
				Nug lFrom = Lug.really(from);
				
				boolean valid = true;
				if(where != -1)
					valid = IsWherevalid(up, null, resultSets, sql, sqlF, lFrom );
				up = null;
				if(valid == false)
					continue;
				if(upcsql.startsWith("INSERT") || upcsql.startsWith("UPDATE"))
					isUpdate = true;
				else
					isUpdate = false;
				Nug execmsg = new Nug(EXECUTE, lBpcsDoc);
				Nug statement = new Nug(subSql, lStatement);
				Nug collection = new Nug("1", lCollection);
				Nug ret = null;
				execmsg.insTail(statement);
				if(isUpdate == false)
					execmsg.insTail(collection);
				
				
				MsgXCtrl msgx = addToList();
				Nug retenv = new Nug();
				msgx.getBpcsDoc().routeMsg( execmsg, lExecute, retenv);
						
				if(isUpdate)
					keep = retenv;
				else
					ret = retenv;
				Nug temp = null;
				
				
				if(ret != null || keep != null){
					done = false;
					int cnt = 0;
				
			
					temp = moreRows(msgx, lFrom);
					
					do{
						if(((temp == null || temp.getHead() == null) && isUpdate == false)){
							done = true;
						}
						if(done && cnt == 0 ){
							temp = makeNoRows(temp, subSql, sqlF);
							
							if(processingHeader == false && results != null){

								results = addToResultSet(temp, results);
							}else{
								resultSets = addToResultSet(temp, resultSets);
							}
							if(cond != null)
								child = doMyCondition(parent, element, cond, cond, child, results, resultSets, inbound, passN, lines);
							Log.addLog(322, resultSets, "BodMaker:executeSql", temp);
						}
						else if(!done){
							Nug env = new Nug("rows", lFrom);
							temp = addSuccess(sqlS, temp);
							env.insTail(temp);
							if(processingHeader == false && results != null){
								results = addToResultSet(env, results);
							}else{
								resultSets = addToResultSet(env, resultSets);
							}
							if(cond != null)
								child = doMyCondition(parent, element, cond, cond , child, results, resultSets, inbound, passN, lines);
							if(wrkEl != null){
								child = processMe(parent, element, child, next, results, resultSets, inbound, passN, lines);
							}
							Log.addLog(322, resultSets, "BodMaker:executeSql", env);
							msgx = getLastMsgX();
							temp = moreRows(msgx, lFrom);
							env.delAll();
							env = null;
							cnt++;
							if((isUpdate == true && cnt > 0) || temp == null || temp.getHead() == null){
								done = true;
							}
						}
					}
					while(!done);
				}
				removeLast();
			}
		}
		nc.release();
		return child;
	}
	public synchronized Nug executeSql(Nug sqlI, Nug results, Nug resultSets, Nug inbound, Nug lines){
		boolean done = false;
		NugCur nc = NugCur.getInst(sqlI);
		Nug next = null;
		boolean isUpdate = false;
		while((next = nc.getNext()) != null){
			if(next.eLabel() == lStatement){
				
				String sql = null;
				if(next.getIA(lsql) != null)
					sql = next.getIA(lsql).eS();
				else
					sql = next.eS();
				
				String upcsql = sql.toUpperCase();
				Nug sqlF = next.getL(lSQLFailure);
				Nug sqlS = next.getL(lSQLSuccess);
				
				String subSql = null;
				if(rootC != null)
					subSql = expC.fetchSubstitutedData(sql,results,resultSets, inbound, rootC.getColl(), lines);
				else
					subSql = expC.fetchSubstitutedData(sql,results,resultSets, inbound, null, lines);
								
				String from = expC.getFrom(sql);
				Nug lFrom = Lug.really(from);
				
				if(upcsql.startsWith("INSERT") || upcsql.startsWith("UPDATE") )
					isUpdate = true;
				else
					isUpdate = false;
				String up = subSql.toUpperCase();
				int where = up.indexOf(" WHERE");
				boolean valid = true;
				if(where != -1){
	
					valid = IsWherevalid(up, null, resultSets, sql, sqlF, lFrom );
					
				}
				up = null;
				if(valid == false)
					continue;
				Nug execmsg = new Nug(EXECUTE, lBpcsDoc);
				Nug statement = new Nug(subSql, lStatement);
				Nug collection = new Nug("1", lCollection);
				execmsg.insTail(statement);
				if(isUpdate == false)
					execmsg.insTail(collection);
				MsgXCtrl msgx = addToList();
				Nug retenv = new Nug();
				msgx.getBpcsDoc().routeMsg(execmsg,  lExecute, retenv);
						
				Nug temp = null;
				Nug keep = retenv;
				if(keep != null){
					done = false;
					int cnt = 0;
				
					while(!done && (temp = moreRows(msgx, lFrom)) != null){
						if(isUpdate == true && cnt > 0){
							done = true;
						}
						if(temp.getHead() == null)
							done = true;
						if(done && cnt == 0 && isUpdate == false){
							temp = makeNoRows(temp, sql, sqlF);
							
			
							if(processingHeader == false && results != null)
								results = addToResultSet(temp, results);
							else
								resultSets = addToResultSet(temp, resultSets);
							Log.addLog(322, resultSets, "BodMaker:executeSql", temp);
						}
						else if(done && isUpdate == true){
							Nug env = new Nug("rows", lFrom);
							if(keep != null && keep.getHead() != null && keep.getHead().getL(lMessageDetails) != null){
								if(keep.getHead().eLabel() == lXID && this.dupKeyMsg(keep)){
								}
								temp = addSuccess(sqlF,temp);
							}
							else
								temp = addSuccess(sqlS, temp);
							env.insTail(temp);
							if(processingHeader == false && results != null)
								results = addToResultSet(env, results);
							else
								resultSets = addToResultSet(env, resultSets);
							env.delAll();
							env = null;
						}
						else if(!done  ){
							Nug env = new Nug("rows", lFrom);
							
				
							temp = addSuccess(sqlS, temp);
							env.insTail(temp);
							if(processingHeader == false && results != null){
								results = addToResultSet(env, results);
								Log.addLog(322, results, "BodMaker:executeSql", env);
							}
							else{
								resultSets = addToResultSet(env, resultSets);
								Log.addLog(322, resultSets, "BodMaker:executeSql", env);
							}
							msgx = getLastMsgX();
							env.delAll();
							env = null;
							cnt++;
						}
					}
				}
				keep = null;
		
				removeLast();
			}
		}
		nc.release();
		return resultSets;
	}
	public boolean dupKeyMsg(Nug keep){
		Nug error = keep.getHead().getL(lMessageDetails);
		Nug nxt = null;
		boolean dup = false;
		if(error != null){
			error = error.getL(lError);
			if(error !=null){
				NugCur nc = NugCur.getInst(error.getL(lMessages));
				while(dup == false && (nxt = nc.getNext()) != null){
					if(nxt.eS().indexOf("Duplicate key value specified") != -1){
						dup =true;
					}
				}
				nc.release();
			}
		}
		return dup;
	}
	public synchronized Nug buildLineSql(Nug sqlI, Nug resultSets, Nug inbound){
		boolean done = false;
		NugCur nc = NugCur.getInst(sqlI);
		Nug next = null;
		Nug temp = null;
		done = false;
		Nug results = new Nug("", lBpcsDoc);
		Nug elements = null;
		if(sqlI.getL(lElements) != null)
			elements = (Nug)sqlI.getL(lElements).clone();
		int cnt = 0;//used to determine if you have processed a row from sql
		while(!done && (next = nc.getNext()) != null){
			if(next.eLabel() == lStatement){
				
				String sql = null;
				if(next.getIA(lsql) != null)
					sql = next.getIA(lsql).eS();
				else
					sql = next.eS();
				Nug looptype = next.getIA(llooptype);
				if(looptype.eS().equals("forloop")){
					String subSql = expC.fetchSubstitutedData(sql, results,resultSets, inbound, rootC.getColl(), lxOutMsg);
					String from = expC.getFrom(sql);
					Nug lFrom = Lug.really(from);
							
					String up = subSql.toUpperCase();
					int where = up.indexOf(" WHERE");
					boolean valid = true;
					if(where != -1){
	
						valid = IsWherevalid(up, null, resultSets, sql, null, lFrom );
						
					}
					up = null;
					if(valid == false){
						done = true;
						continue;
					}
					Nug execmsg = new Nug(EXECUTE, lBpcsDoc);
					Nug statement = new Nug(subSql, lStatement);
					Nug collection = new Nug("1", lCollection);
					execmsg.insTail(statement);
					execmsg.insTail(collection);
					MsgXCtrl lineMsgx = addToList();
					Nug retenv = new Nug();
					lineMsgx.getBpcsDoc().routeMsg(execmsg,  lExecute, retenv);
							
		
					if(elements != null && retenv != null){
				
						temp = moreRows(lineMsgx, lFrom);
						
						do{
							if(temp.getHead() == null)
								done = true;
							else{
								cnt++;
							
								processingHeader = false;
							}
							if(startStax == false && !done){
								startStaxWriter();
							}
							
							if((cnt > 0 && !done)){
								results.insTail(temp);
								
								results = getChildData(nc, results, resultSets, inbound);
								
								Log.addLog(322, results, "BodMaker:buildlinesql", temp);		
				
								 //start new coll for each line
								NugCur lineC = new NugCur(new Nug("", lBpcsDoc));
			
								buildLineBod(elements, results, resultSets, inbound, null, null, lineC.getColl());
								Log.addLog(322, lineC.getColl(),"BodMaker:buildlinesql");													
								if(hugeBodEntry != null){										
									hugeBodEntry.setLineCount(lineC.getColl());
									if(hugeBodEntry.getBatchLineCount() > hugeBodEntry.getBatchSize()){
										if(hugeBodEntry.getBatchSequence() > 1){
											hugeBod_staxWriter.closeLines();
											hugeBod_staxWriter = null;
										}
										hugeBodEntry.incrementSequence();
										startHugeBodStax(hugeBodEntry.getBatchSequence());
										hugeBodEntry.resetLineCount();
									}
								}
								if(startStax == true && (hugeBodEntry == null || hugeBodEntry.getBatchSequence() == 1)){
									staxWriter.addLine(lineC.getColl());
								}else{
									hugeBod_staxWriter.addLine(lineC.getColl());
								}
								
								nc.clear();
								results.delAll();
								
								
								
								if(!done){
									lineMsgx = getLastMsgX();
									temp = moreRows(lineMsgx, lFrom);
								}
								if(temp == null || temp.getHead() == null){
									done = true;
								}
								lineC = null;
							}
							
						}
						while(!done);
						
					}
					execmsg = null;
					removeLast();
				}
			}
		}
		elements = null;
		nc.release();
		return resultSets;
	}
	
	public synchronized Nug buildLineSql(Nug sqlI, Nug elements, Nug resultSets, Nug inbound){
		boolean done = false;
		
		Nug cond = sqlI.getL(lCondition);
		if(cond != null){
			sqlI = fetchConditionInstruction(sqlI, null , resultSets, inbound);
			sqlI = sqlI.getHead();
		}
		NugCur nc = NugCur.getInst(sqlI);
		Nug next = null;
		Nug temp = null;
		done = false;
		Nug results = new Nug("", lBpcsDoc);
		int cnt = 0;//used to determine if you have processed a row from sql
		String sql = "";
		while(!done && (next = nc.getNext()) != null){
			if(next.eLabel() == lStatement){	
				Nug stm = next.getIA(lsql);
				
				if(stm != null){
					sql = next.getIA(lsql).eS();
				}else{
					sql = next.eS();
				}
				
				Nug looptype = next.getIA(llooptype);
				
				
				
				if(looptype != null && looptype.eS().equals("forloop")){
					
					
					String subSql = expC.fetchSubstitutedData(sql, resultSets, inbound);
					String from = expC.getFrom(sql);						
					Nug lFrom = Lug.really(from);
							
					String up = subSql.toUpperCase();
					int where = up.indexOf(" WHERE");
					boolean valid = true;
					if(where != -1){
	
						valid = IsWherevalid(up, results, resultSets, sql, null, lFrom );
						
					}
					up = null;
					if(valid == false){
						done = true;
						continue;
					}
					Nug execmsg = new Nug(EXECUTE, lBpcsDoc);
					Nug statement = new Nug(subSql, lStatement);
					Nug collection = new Nug("1", lCollection);
					execmsg.insTail(statement);
					execmsg.insTail(collection);
	
					MsgXCtrl lineMsgx = addToList();
					Nug retenv = new Nug();
					lineMsgx.getBpcsDoc().routeMsg(execmsg,  lExecute, retenv);
							
					if(elements != null && retenv != null){
				
						temp = moreRows(lineMsgx, lFrom);
						
						do{
							if(temp.getHead() == null)
								done = true;
							else{
								cnt++;
							
								processingHeader = false;
							}
							if(!done){
								if(startStax == false  ){
									startStaxWriter();
								}
								if((cnt > 0 && !done) || (cnt == 0 && done)){
									results.insTail(temp);
				
									results = getChildData(nc, results, resultSets, inbound);
									
									NugCur lineC = new NugCur(new Nug("", lBpcsDoc));
				
									Nug lines = buildLineBod(elements, results, resultSets, inbound, null, null, lineC.getColl());
																		
									Log.addLog(311, lines, "BodMaker:readlines");
									if(startStax == true  ){
										staxWriter.addLine(lineC.getColl());
									}
									
									if(hugeBodEntry != null && (hugeBodEntry.getBatchLineCount() > hugeBodEntry.getBatchSize())){
										hugeBodEntry.incrementSequence();
									}	
									lines = null;
									nc.clear();
									results.delAll();
									
									
									
									if(!done){
										lineMsgx = getLastMsgX();
										temp = moreRows(lineMsgx, lFrom);
									}
									if(temp == null || temp.getHead() == null){
										done = true;
									}
									lineC = null;
								}
							}
							if(cnt == 0 && done){
								System.out.println("Nolines:" + noun);				
								rootC.getColl().diagnose();
								Log.addLog(0, "SQL data:no lines could be created: " + noun + ": " + subSql);	
																			
							}
						}
						while(!done);
					}
					execmsg = null;
					removeLast();
				}
			}
		}
		elements = null;
		nc.release();
		return resultSets;
	}
	
}
