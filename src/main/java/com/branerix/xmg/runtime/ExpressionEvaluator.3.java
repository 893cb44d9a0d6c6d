package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Stack;
import java.util.StringTokenizer;

public class ExpressionEvaluator {
	public static final Nug lNAME = Lug.Really("name");
	public static final Nug lTYPE = Lug.Really("type");
	public static final Nug lXPATH = Lug.Really("xpath");
    public static final Nug lCRITERIA  = Lug.Really("Criteria");
    public static final Nug lEQUAL     = Lug.Really("Equal");
    public static final Nug lBpcsDoc   = Lug.Really("BpcsDoc");
    public static final Nug lMessageDetails   = Lug.Really("MessageDetails");
    public static final Nug lfield  = Lug.Really("field");
    public static final Nug llocaterow  = Lug.Really("locaterow");

    public static final Nug lVariables = Lug.Really("Variables");
    public static final Nug lvariableType = Lug.Really("variableType");
    public static final Nug lvalue = Lug.Really("value");
    public static final Nug ldefaultValue = Lug.Really("defaultValue");
    public static final Nug lCurrentElement = Lug.Really("CurrentElement");

	public static final Nug ltranslation = Lug.Really("translation");
	public static final Nug lverb = Lug.Really("verb");
	public static final Nug lsubstring = Lug.Really("substring");
	public static final Nug lWorkElements  = Lug.Really("WorkElements");
    public static final Nug lparentSearch = Lug.Really("parentSearch");
    public static final Nug llocation = Lug.Really("location");
    public static final Nug laccountingEntity = Lug.Really("accountingEntity");
    public static final Nug lSQLFailure = Lug.Really("SQLFailure");
    public static final Nug lSQLSuccess = Lug.Really("SQLSuccess");

    public static final Nug lSqlResultSetVariable = Lug.really("SqlResultSetVariable");
    public static final Nug lexpressionRule = Lug.Really("expressionRule");
    public static final Nug ldatabaseVariable = Lug.really("databaseVariable");
    public static final Nug lxpath = Lug.really("xpath");
    public static final Nug lEqual = Lug.really("Equal");



    private Nug bpcsdoc  = null;
    private Nug outbound = null;

    protected Stack temp;
    private String noun;

    private LXBODTranslation lxbodT = null;
	private BodBuilder bld = null;
	private Nug security = null;


    public Nug addSqlSInst(Nug sqlS,Nug reply)
    {

    	NugCur nc = NugCur.getInst(sqlS);
    	Nug nxt = null;
    	NugCur ncR = null;
    	Nug newChld  = null;

    	if (reply != null && reply.getHead()== null ) {
    		reply.insHead(new Nug("",lBpcsDoc));
    	}
    	while ((nxt = nc.getNext())!=null)
    	{
    		if (nxt.eLabel() == lSqlResultSetVariable) {

    			Nug vart = nxt.getIA(lvariableType);
    			Nug expR = nxt.getIA(lexpressionRule);
    			Nug defValue = nxt.getIA(ldefaultValue);
    			Nug var = nxt.getIA(ldatabaseVariable);
    			String dbname = null;
    			String table  = null;
    			Nug xpath = nxt.getIA(lxpath);
    			Nug row = null;
    			Nug e =null;
    			int k = -1;

    			if (vart!=null && vart.eS().equalsIgnoreCase("database")) {
    				if (var!= null)
    					k =var.eS().indexOf('.');
    				if (k!=-1)
    				  row = Lug.Really(var.eS().substring(0,k) );
    				if (row != null) {
        				if (reply.eLabel()==row && reply.getL(lMessageDetails)!=null)
        				{
        					reply.delL(lMessageDetails);
        					Nug v = new Nug(defValue.eS(),Lug.really(var.eS().substring(k+1)));
        					reply.insTail(v);
        					return reply;

        				}
    					if (reply.eLabel() != lBpcsDoc && reply.getL(lBpcsDoc)== null ) {
    						reply.insTail(new Nug("",lBpcsDoc));
    					}

    		    		if (reply.eLabel() == lBpcsDoc)
    		    			e = reply.getL(row);
    		    		else
    						e = reply.getL(lBpcsDoc).getL(row);
    		    		dbname = var.eS().substring(k+1);
    		    		table = var.eS().substring(0,k);


    				}
    				else {
    					row = Lug.really(var.eS());
        				e = reply.getL(lBpcsDoc).getL(row);
            			dbname = var.eS();
            			table = dbname;
    				}
    			Nug n = null;

    			boolean found = (e!=null);
    			if (!found) {
    					if (expR!=null && (!expR.eS().equalsIgnoreCase("AddElementIfNotBlank") && !expR.eS().equalsIgnoreCase("NeverAddElement"))) {

    						if (defValue != null) {
    							e = reply.getL(lBpcsDoc);
    							// a qualified variable gets its own table element holding the default value
    							if (e!=null && !table.equalsIgnoreCase(dbname)) {
                						Nug t =  new Nug("",Lug.really(table));
                						t.insTail(new Nug(defValue.eS(),Lug.really(dbname)));
                						e.insHead(t);
                				}
    						}
    					}
    				continue;

    			}
    			else {

    				if (expR!=null && (expR.eS().equalsIgnoreCase("AddElementIfNotBlank") || expR.eS().equalsIgnoreCase("NeverAddElement"))) {
    					if (e.eS().trim().length()==0)
    						e.del();
            			continue;
    				}
    				else
    				if (defValue!=null) {
    					if (e.getL(Lug.Really(dbname))!= null)

    						e.getL(Lug.Really(dbname)).aS(defValue.eS());
    					else
    						e.insTail(new Nug(defValue.eS(),Lug.really(dbname)));
    					continue;
    				}
    			}
    			}


    		}

    	}
    	nc.release();
    	return reply;
    }

    public synchronized Nug fetchGenSqlStatement(String sql, Nug wrkEl,
    		Nug statement,Nug msg, boolean sqlErr,Nug x, Nug widget)
    {
    	Nug rs = null;
    	Nug error = null;
    	Nug sqlF = statement.getL(lSQLFailure);
    	Nug sqlS= statement.getL(lSQLSuccess);

    	if (sqlErr) {
           	error = new Nug(0,Lug.Really(wrkEl.getIA(lvalue).eS()));
    	}

      	 String mySqlS = parseSqlStatement(sql,msg,x);
         Log.addLog(325, mySqlS, "SubstitutedsqL" );

         rs = execSQLStatement(mySqlS);


         if (rs!=null && rs.getHead()!=null) {

        	if ( statement.getL(lWorkElements)!=null && !sqlErr) {
        		setStatementWorkElements(statement,msg,rs);
        		insertDoc(rs, false);
        	}
        	else
        	if (widget !=null && widget.eS().equalsIgnoreCase("concatnotes")) {
        		Nug temp = SoaWidget.ConcatNotes(rs,statement.getIA(lfield).eS(),statement.getIA(llocaterow).eS());
        		insertDoc(temp, false);
        	}
        	else {
        		insertDoc(rs, false);
        	}
        }
        else
        if (sqlErr) {
        	rs.insTail(error);
    		insertDoc(rs, false);
        }

        if (sqlF!=null && rs!=null && rs.getHead()== null) {
        	rs = addSqlSInst(sqlF,rs);
        	insertDoc(rs, false);
        }
        else
        if (sqlS!=null && rs!=null && rs.getHead()!=null) {
        	rs = addSqlSInst(sqlS,rs);
        	insertDoc(rs, false);
        }
        return rs;

    }

    public void updateChild(Nug bd,Nug newChild)
    {
       	NugCur nc = NugCur.getInst(bd);
    	Nug n = null;
    	boolean found =false;

    	while ( !found && (n=nc.getNext())!=null)
    	{
    		if (n.eLabel() == newChild.eLabel()) {
    			NugCur nc2 = new NugCur(n);
    			Nug c=null;
    			while ((c=nc2.getNext())!=null) {
    	        	Nug lab = Lug.really(c.eSLabel());
    	        	if (newChild.getL(lab) == null)
      	        		newChild.insTail(c);


    	        }
    			found = true;
    			nc.del();
    			nc.insHead(newChild);

    		}
    	}
    	nc.release();
    }

    public Nug updateTempBpcsDoc(Nug bpcsDoc,Nug loopchld)
    {
       	NugCur ncBD = NugCur.getInst(bpcsDoc);
       	Nug n ;
    	while ( (n=ncBD.getNext()) !=null)
    	{
           	NugCur ncLC = NugCur.getInst(loopchld);
           	Nug lc;
           	boolean added = false;
           	while ((lc = ncLC.getNext()) !=null)
           	{
           		if (n.eLabel() == lc.eLabel() && n.getHead()!=null && n.eI() == lc.eI() )
           		{
           			NugCur ncCE = NugCur.getInst(n);
           			Nug nce;
               		while ((nce = ncCE.getNext())!= null)
               		{
               			Nug ce = lc.getL(nce.eLabel());
               			if (ce == null)
               				lc.insTail(nce);


               		}

               		added = true;
               		ncCE.release();
           		}
           		else if (n.eLabel() == lc.eLabel())
           		{
           			added = true;
           		}

           	}
           	if (added == false)
           	{
           		ncLC.insTail(n);
           	}
           	if (ncLC!= null)
           	{
           		ncLC.release();
           	}




    	}
    	ncBD.release();
    	return loopchld;

    }



    public boolean matchedValues(Nug currentEl, Nug match)
    {
    	NugCur nc = NugCur.getInst(match);
    	Nug n;
    	boolean found = true;

    	while ((n=nc.getNext())!=null) {
    		Nug nx = currentEl.getL(n.eLabel());
    		if (nx == null || !nx.eS().equalsIgnoreCase(n.eS()))
    			found = false;

    	}
    	if (nc!= null) nc.release();
    	return found;
    }

    public String replaceVariablesInSql(Nug statement, Nug msg, String sql) {

    	NugCur sc = NugCur.getInst(statement.getL(lVariables));
    	Nug x = null;

        while ((x = sc.getNext()) != null) {


        	Nug tr = x.getIA(ltranslation);
        	Nug varName = x.getIA(lNAME);
			Nug elname = x.getIA(lXPATH);
			Nug type = x.getIA(lTYPE);
			Nug value= x.getIA(lvalue);
			Nug defV = x.getIA(ldefaultValue);
			String myname = null;

			if (elname != null)
				myname = elname.eS();

			if (tr != null  && type != null && elname!=null ) {

				String s = null;

				if (type.eS().equalsIgnoreCase("inbound")) {

					value = fetchInboundTranslation(x,msg);

				if (!tr.eS().equalsIgnoreCase("none")) {
					msg.replL(new Nug(value.eS(), Lug.Really(elname.eS())));
				}
				else {
					if (value ==null || (value.eS().trim().length()==0 || value.eS().equalsIgnoreCase(myname)))
						if (defV.eS().equalsIgnoreCase("*BLANK") || defV.eS().equalsIgnoreCase("blank") || defV.eS().equalsIgnoreCase("*blank") || defV.eS().equalsIgnoreCase("null"))
							value.aS(" ");
						else
						value.aS(defV.eS());
				}
					sql = makeSubstitution(value, varName, sql);
				} else
				if (type.eS().equalsIgnoreCase("constant")) {
					sql = makeSubstitution(value, varName, sql);
				} else if (type.eS().equalsIgnoreCase("dataelement")) {
					s = getBodTranslation(s, lxbodT, x);
					value.aS(s);
					sql = makeSubstitution(value, varName, sql);
				} else if ((type.eS().equals("Location") || type.eS().equals("AccountingEntity") ||
						    type.eS().equals("TenantId"))) {
					s = getVerbId(type.eS(),msg);

					value.aS(s);
					sql = makeSubstitution(value, varName, sql);
				} else if (type.eS().equalsIgnoreCase("currentelement")) {
					Nug cel = statement.getL(lCurrentElement).getHead();

					if (tr != null) {

						if (tr.eS().equalsIgnoreCase("none") & elname!=null)
							s= cel.eS();
						else
						if (tr.eS().equalsIgnoreCase("Location")) {
							s = cel.getIA(llocation).eS();
						} else if (tr.eS().equalsIgnoreCase("accountingentity")) {
							s = cel.getIA(laccountingEntity).eS();
						}
					}
					value.aS(s);
					sql = makeSubstitution(value, varName, sql);
				}
			}

        }
    	if (sc!=null) sc.release();
        return sql;

    }


    public Nug fetchInboundTranslation(Nug x, Nug msg) {

    	Nug tr = x.getIA(ltranslation);
    	Nug elname = x.getIA(lXPATH);
    	Nug value = x.getIA(lvalue);
    	Nug substr = x.getIA(lsubstring);
    	Nug parent = x.getIA(lparentSearch);
    	String s = (":var_" + elname.eS());


    	if (s.indexOf('@') != -1) {
    		s = getNodeFromAttribute(elname.eS(), msg, parent);
    	}
    	else
    		s = getValueFromMsg(s, null, msg, outbound);

    	if (s != null) {

    		if (tr.eS().equalsIgnoreCase("true") || tr.eS().equalsIgnoreCase("dataelement")) {
    			s = getBodTranslation(s, lxbodT, x);

    		}

    		if (substr != null && substr.eS().trim().length() > 0) {
    			String sv = substr.eS();
    			int k = sv.indexOf(',');
    			if (k == -1)
    				s = s.substring(Integer.valueOf(sv));
    			else {
    				int fir = Integer.valueOf(sv.substring(0, k));
    				int lst = Integer.valueOf(sv.substring(k + 1));

    				s = s.substring(fir, lst);
    			}
    		}
    	}
        value.aS(s);
    	return value;

    }

    public Nug fetchInboundTranslation(Nug x, Nug msg, Nug defV) {

    	Nug tr = x.getIA(ltranslation);
    	Nug elname = x.getIA(lXPATH);
    	Nug value = x.getIA(lvalue);
    	Nug substr = x.getIA(lsubstring);
    	Nug parent = x.getIA(lparentSearch);
    	String s = (":var_" + elname.eS());


    	if (s.indexOf('@') != -1) {
    		s = getNodeFromAttribute(elname.eS(), msg, parent);
    	}
    	else
    		s = getValueFromMsg(s, null, msg, outbound);

    	if (s != null) {

//    		A blank element comes back as the element name; the default value is used instead

    		if (s.equalsIgnoreCase(elname.eS()) && defV!= null && !defV.eS().equalsIgnoreCase("null")) {
    			if (defV.eS().equalsIgnoreCase("BLANK") || defV.eS().equalsIgnoreCase("BLANK"))
    				defV.aS(" ");
    			s = defV.eS();

    		}


    		if (tr.eS().equalsIgnoreCase("true") || tr.eS().equalsIgnoreCase("dataelement")) {
    			s = getBodTranslation(s, lxbodT, x);

    		}

    		if (substr != null && substr.eS().trim().length() > 0) {
    			String sv = substr.eS();
    			int k = sv.indexOf(',');
    			if (k == -1)
    				s = s.substring(Integer.valueOf(sv));
    			else {
    				int fir = Integer.valueOf(sv.substring(0, k));
    				int lst = Integer.valueOf(sv.substring(k + 1));

    				s = s.substring(fir, lst);
    			}
    		}
    	}


        value.aS(s);
    	return value;

    }


    public Nug makeBpcsData(Nug msg, Nug bpcsdoc) {

		if (msg.getL(lCRITERIA) != null && msg.getL(lCRITERIA).getL(lEQUAL) != null) {
			Nug head = msg.getL(lCRITERIA).getL(lEQUAL);
			NugCur nc = NugCur.getInst(head);
			Nug nxt = null;
			while ((nxt = nc.getNext()) != null) {
				bpcsdoc.insTail(nxt);
			}
			nc.release();

		}

        bpcsdoc.aI(1);
        return bpcsdoc;
    }

    public Nug makeTempData(Nug msg, Nug bpcsdoc) {

		Nug tempBpcsDoc = null;

    	NugCur nc1 = bpcsdoc.getNCColl();

		//		Make temp bpcsdoc

		if (bpcsdoc.getL(lBpcsDoc) != null) {
			nc1 = bpcsdoc.getL(lBpcsDoc).getNCColl();

		}
		Nug n1 = null;
		if (tempBpcsDoc == null)
			tempBpcsDoc = new Nug("", lBpcsDoc);

		while ((n1 = nc1.getNext()) != null) {

			tempBpcsDoc.insTail(n1);

		}

		if (bpcsdoc.getL(lEQUAL) != null) {
			tempBpcsDoc.insTail(bpcsdoc.getL(lEQUAL));
		}


        bpcsdoc.aI(1);
        return tempBpcsDoc;
    }

    protected Nug makeHeader(Nug bpcsdoc,Nug out, Nug msg, Nug elements, Nug namespacedata)
    {
	   	Nug outbound = bld.makeBod(out,bpcsdoc,elements,noun,namespacedata,null,msg,this,null,security);
	   	if (bpcsdoc.getL(lverb) != null)
	   		outbound.insTail(bpcsdoc.getL(lverb));
	   	return outbound;
    }


    public void setOutbound(Nug out)
    {
    	outbound = out;
    }

    public String getTime()
    {
    	SimpleDateFormat sdf = new SimpleDateFormat();
    	sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ss");
     	String s = sdf.format(new Date());
     	return s;
    }

    public void insertDoc(Nug temp,boolean insHead)
     {

    	 if (bpcsdoc != null)
    	 {
         	NugCur nc2 = NugCur.getInst(bpcsdoc);
    		insertDoc(temp,nc2,insHead);
    		if (nc2!= null)
    			nc2.release();
    	 }
     }

     public void insertDoc(Nug newone,NugCur nc2,boolean insHead)
     {
    	 Nug nxt;
    	 Nug elN = newone.getHead();

    	 if (elN==null)
    		 return;

    	 boolean found = false;


    	 if (bpcsdoc != null && bpcsdoc.getHead() == null)
         {
     		if (insHead) {
     			bpcsdoc.insHead(newone.getHead());
     		}
     		else {
     			if (newone.eLabel() ==  lEqual) {
     	           	NugCur nc = NugCur.getInst(newone);

     	            Nug c = null;

     	            while ((c = nc.getNext()) != null) {
     	            	bpcsdoc.insTail(c);
     	            }
     	            nc.release();


     			}
     			else
     				bpcsdoc.insTail(newone.getHead());

     		}
         }
     	 else
     	 if (bpcsdoc != null) {
    			while (elN!=null && (nxt= nc2.getNext())!=null)
    			{
                		if (elN!=null && (nxt.eLabel() ==elN.eLabel() && nxt.eI() == elN.eI())) {
                    	        NugCur nc = NugCur.getInst(elN);
                    			found = true;

                                Nug n;

                                while ((n=nc.getNext())!=null)
                                {
                                   Nug cn = nxt.getL(n.eLabel());
                                    if (cn != null) {
                                        cn.aS(n.eS());
                                    }
                                    else {
                                        nxt.insTail( n);
                                    }

                                }
                                nc.release();

                		}
    					else
                		if (nxt.eLabel()== lBpcsDoc) {
                			nc2 = new NugCur(nxt);
                			insertDoc(newone,nc2,insHead);
                		}

    			}
    			if (found==false || elN.getHead() == null) {
                	if (elN.getHead() == null) {
                		insertAll(newone,nc2);


                	}
                	else
                	if (found==false) {
                    	if (insHead)

                    		nc2.insHead(elN);
                    	else
                    		nc2.insTail(elN);
            		}

                }


    	 }
    }





     public void removeDoc()     {
 		synchronized(this) {
  		 	bpcsdoc.delAll();
 		}
     }


      public void insertAll(Nug insDoc,NugCur bpcsC)
      {
         NugCur nc = NugCur.getInst(insDoc);
         Nug n;
         bpcsC.clear();
         while ((n=nc.getNext())!=null)
         {
            boolean found = false;
            bpcsC.clear();
             Nug y;
            while ((y=bpcsC.getNext())!=null)
            {
                if ((y.eLabel() == n.eLabel()))
                 {
                     y.aS(n.eS());
                    found = true;
                 }
            }
            if (found == false) {
                bpcsC.insHead(n);
        		}

        }
        if (nc != null)
            nc.release();
    }

    public void setStatementWorkElements(Nug statement,Nug inbound,Nug resultSet)
    {
    	NugCur wrkelN = NugCur.getInst(statement.getL(lWorkElements));
    	Nug n = null;
    	while (wrkelN != null &&  (n=wrkelN.getNext())!=null && inbound!=null && resultSet!=null)
    	{
    		setWorkElement(n,inbound,resultSet);
    	}
    	wrkelN.release();
    }

    public String getNodeFromAttribute(String xpath, Nug inbMsg, Nug parentS)
	{

	    String searchM = null;
	    String valueS = null;
	    if (parentS !=null) {
	        Nug cn = null;
	        searchM = parentS.eS();


	        int ind = searchM.lastIndexOf('.');

	         Nug inbS = getInboundToSearch(searchM, inbMsg);

	          if (ind!=-1)
	            searchM = searchM.substring(ind+1);

	         String ch =  xpath.substring( xpath.lastIndexOf('.') + 1);
	         int ati = ch.indexOf('@');
	         if (ati!=-1) {
	        	 cn = Lug.Really(ch.substring(0,ati));
	         }
	         else
	        	 cn = Lug.really(ch);

	        Nug pn =Lug.Really(searchM);
	        if (inbS!=null)
	        {
	            NugCur nc = NugCur.getInst(inbS);
	            Nug parent = null;
	            boolean match = false;
	            Nug x = null;

	            while (match == false &&  (parent=nc.getNext())!=null)
	            {

	            	if (parent.eLabel()==pn) {
	                    x = parent.getL(cn);
	                    if (x == null && parent.getHead()!= null)
	                    {
	                    	// see if we can find cn as a child
	                    	NugCur nc2 = NugCur.getInst(parent);
	                    	Nug t = null;
	                    	boolean found = false;
	                    	while (found == false && (t=nc2.getNext())!=null) {

	                        	if (t.eLabel()==cn) {
	                        		x = t;
	                        		found = true;
	                        	}
	                        	else
	                        		nc2.setColl(t);
	                    	}
	                    	nc2.release();


	                    }
	                	if (x!=null)
	                	{
	                		if (ati != -1) {

	                			StringTokenizer st1 = new StringTokenizer(ch.substring(ati),"@");
	                			String at = null;

		                		while (st1.hasMoreTokens())
	                			{
	                				String value = null;
	                				at = st1.nextToken();
	                				int eq =  at.indexOf('=');
	                				Nug atn = Lug.Really(at);
	                				if (eq != -1) {
	                					atn =  Lug.Really(at.substring(0,eq));
	                					value = at.substring(eq+1);
	                					if (x.getIA(atn)!= null && x.getIA(atn).eS().equalsIgnoreCase(value)) {
	                						 match =  true;
	                					}
	                					else
	                						match = false;

	                				}
	                				else
	                					if (x.getIA(atn)!= null)
	                						match =  true;
	                			}

	                		}
	                		else
	                		match = true;
	                	}
	            	}
	           }
	           nc.release();
	           if (match) {
	            	 return x.eS();
	           }


	         }
	      }

	     return valueS;
    }

}
