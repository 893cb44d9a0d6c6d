package com.branerix.xmg.runtime;

import com.branerix.xmg.inoutbox.BatchEntry;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import java.util.Stack;
import java.util.StringTokenizer;

public class ExpressionEvaluator
{
    public static final Nug lSTATEMENT = Lug.Really( "Statement" );
    public static final Nug lVALUE = Lug.Really( "value" );
    public static final Nug lBpcsDoc = Lug.Really( "BpcsDoc" );
    public static final Nug lMessageDetails = Lug.Really( "MessageDetails" );
    public static final Nug llooptype = Lug.Really( "looptype" );
    public static final Nug lwidget = Lug.Really( "widget" );
    public static final Nug lfield = Lug.Really( "field" );
    public static final Nug llocaterow = Lug.Really( "locaterow" );
    public static final Nug lsql = Lug.Really( "sql" );
    public static final Nug lEnvelope = Lug.Really("Envelope");

    public static final Nug lStatement = Lug.really("Statement");
    public static final Nug lCollection = Lug.really("Collection");
    private Nug loopme;
    private Nug loopchild;
    private Nug gotoinstruction;
    private Nug bpcsdoc = null;
    private Nug tempBpcsDoc = null;
    private Nug outbound = null;
    protected Stack temp;
    private String name;
    private SOAPIHandler handler;
    private BatchEntry be = null;
    private Nug security = null;
    protected MsgXCtrl rsMsgx = null;



    protected Nug getInboundToSearch(String searchFor, Nug inboundMessage)
    {
        StringTokenizer st = new StringTokenizer(searchFor, ".");
        Nug inb = inboundMessage;
        String s = null;

        while (st.hasMoreTokens())
        {
            s = st.nextToken();

            if (st.hasMoreTokens())
                inb = fetchElement(inb, s, null);
        }
        return inb;
    }
    
    // return changed chd
    // version with Nug chd directly input
    public Nug updateChild(String sql, Nug chld, Nug msg, Nug x, Nug statement)
    {

        Nug sqlvalues = new Nug();
        Nug p = null;

        makeSql(chld, sql, msg, x, sqlvalues);

        if ((sqlvalues != null) && (sqlvalues.getHead() != null))
        {
            NugCur sqlc = sqlvalues.getNCColl();

            while ((p = sqlc.getNext()) != null)
            {
                Nug rs = execSQLStatement(p.eS());

                if (statement.getIA(lwidget) != null)
                {
                    String name = statement.getIA(lwidget).eS();

                    if (name.equalsIgnoreCase("concatnotes"))
                    {
                        String fld = null;
                        String locrow = "first";

                        if (statement.getIA(lfield) != null)
                            fld = statement.getIA(lfield).eS();

                        if (statement.getIA(llocaterow) != null)
                            locrow = statement.getIA(llocaterow).eS();

                        Nug temp = SoaWidget.ConcatNotes(rs, fld, locrow);

                        if ((temp != null) && (temp.getHead() != null))
                            chld.insTail(temp);
                    }
                }
                else
                {
                    if ((chld != null) && (rs != null) && (rs.getHead() != null) && (rs.getHead().getL(lMessageDetails) == null))
                        chld.insTail(rs);
                }
            }
            sqlvalues.del();
            sqlvalues = null;
        }
        return chld;
    }


    public Nug fetchData(String sql, Nug bpcsdoc, Nug x, Nug msg)
    {
        Nug temp = new Nug();
        NugCur ncbd = NugCur.getInst(bpcsdoc);
        Nug y = null;
        Nug p = null;
        boolean processed = false;

        while ((sql != null) && (sql.trim().length() > 0) && (y = ncbd.getNext()) != null && (!processed))
        {
            if ( y.getHead() == null)
            	y = bpcsdoc;
            
            if ( y.eLabel() == BodBuilder.lNonExisting )
            {
            	Nug cpy = (Nug)y.clone();
            	y.delAll();
            	ncbd.insTail(cpy);
            	ncbd.clear();
            	cpy = null;
            	continue;
            }
            
            Nug sqlvalues = new Nug("", lEnvelope);
            makeSql(y, sql, msg, x, sqlvalues);

            if ((sqlvalues != null) && (sqlvalues.getHead() != null))
            {
            	NugCur sqlc = NugCur.getInst(sqlvalues);

                while ((p = sqlc.getNext()) != null && p.eS() != null)
                {
                    Log.addLog(312, p.eS(), "ExpressionEvalutor:sql");

            		Nug rs = execSQLStatement(p.eS().trim());
                    if ((rs != null) && (rs.getHead() != null) && (rs.getHead().getL(lMessageDetails) == null))
                    {
                        temp.insTail(rs);
                        processed = true;
                    }
                    else
                        processed = true;
                }
                sqlvalues.del();
                sqlc.release();
            }
        }

        ncbd.release();
        return temp;
    }


    public String fetchSubstitutedData(String sql, Nug bpcsdoc, Nug x, Nug msg)
    {
        Nug temp = new Nug();
        NugCur ncbd = NugCur.getInst(bpcsdoc);
        Nug y = null;
        Nug p = null;
        boolean processed = false;
        boolean done = false;
        while ((!done) && (sql != null) && (sql.trim().length() > 0) && (y = ncbd.getNext()) != null && (!processed))
        {
            if ( y.getHead() == null)
            	y = bpcsdoc;
            
            if ( y.eLabel() == BodBuilder.lNonExisting )
            {
            	Nug cpy = (Nug)y.clone();
            	y.delAll();
            	ncbd.insTail(cpy);
            	ncbd.clear();
            	cpy = null;
            	continue;
            }
            
            Nug sqlvalues = new Nug("", lEnvelope);
            makeSql(y, sql, msg, x, sqlvalues);
    
            if ((sqlvalues != null) && (sqlvalues.getHead() != null))
            {
            	NugCur sqlc = NugCur.getInst(sqlvalues);
                if (((p = sqlc.getNext()) != null) && (p.eS() != null))
                {
            		done = true;
            		sql = p.eS();
                }
                sqlvalues.del();
                sqlc.release();
            }
        }
        ncbd.release();
        return sql;
    }

    public Nug getSqlData(String sql, Nug bpcsdoc, Nug msg, Nug x)
    {
        if (loopme != null)
        {
        	loopme.delAll();
        	loopme = null;
        }

        loopme = new Nug("", lEnvelope);

        Nug loopchild = null;
        Nug p = null;
        NugCur sqlc = NugCur.getInst();

        if (rsMsgx == null)
        {
            rsMsgx = FactMsgX.getFactMsgXInst();
            rsMsgx.init(null, null, null, null, false, null);
            rsMsgx.setSecStuff(security);
        }

        int batchs = 0;

        if ( be != null )
        	batchs = be.getBatchSize();

        if ((batchs > 0) && (be.getBatchSequence() > 1))
        {
            loopchild = rsMsgx.getRetEnv();

            if (loopchild.eLabel() == lEnvelope)
                loopchild = loopchild.getHead().getHead();
        }
        else
            loopchild = fetchRowFromCollection();


        if ((loopchild == null) || ((loopchild != null) && (isEmpty(loopchild))))
        {
        	Nug sqlvalues = new Nug("", lEnvelope);
            makeSql(bpcsdoc, sql, msg, x, sqlvalues);

            if ((sqlvalues != null) && (sqlvalues.getHead() != null))
            {
                sqlc = sqlvalues.getNCColl();


                while ((p = sqlc.getNext()) != null)
                {
                    Nug execmsg = new Nug("", lBpcsDoc);
                    Nug statement = new Nug("", lStatement);
                    statement.aS(p.eS());

                    Nug collection = new Nug("1", lCollection);
                    execmsg.aS("execute");
                    execmsg.insTail(statement);
                    execmsg.insTail(collection);
                    rsMsgx.routeMsg(execmsg);
                    execmsg.delAll();
                    execmsg = null;

                    Nug rs = fetchRowFromCollection();

                    if (rs != null)
                    {
                        String fr = getFrom(sql);

                        if ((fr != null) && (rs.eLabel() == lBpcsDoc))
                        {
                            if ((loopme != null) && (loopme.getL(lBpcsDoc) == null))
                                loopme.insTail( new Nug("", lBpcsDoc));

                            rs.aLabel(Lug.Really(fr));
                            rs.setIA(new Nug(fr, loopchild));
                        }

                        loopme.getL(lBpcsDoc).insTail(rs);
                    }
                }
                sqlvalues.del();
                sqlvalues = null;

                if ((loopme != null) && (loopme.getHead() != null))
                {
                    loopchild = loopme.getHead();
                    loopme.delHead();
                }
            }
        }

        return loopchild;
    }


    	public String getFrom(String sql)
	    {
	        String up = sql.toUpperCase();
	        StringBuffer frm = new StringBuffer();
	        int fi = up.indexOf("FROM ");
	        int ws = up.indexOf("WHERE ");
	        int us = up.indexOf("UNION");
	        boolean done = false;
	
	        if ((ws == -1) && (us != -1))
	            ws = us;
	        else
	            if (ws == -1)
	                ws = fi + 2;
	
	        if (fi < ws)
	        {
	            int start = fi + 5;
	            boolean foundFirst = false;
	
	            for (int i = start; !done && (i < ws); i++)
	            {
	                if (foundFirst && ((sql.charAt(i) == ',') || (sql.charAt(i) == ' ')))
	                    done = true;
	                else
	                    if (sql.charAt(i) != ' ')
	                    {
	                        if (!foundFirst)
	                            foundFirst = true;
	
	                        frm.append(sql.charAt(i));
	                    }
	            }
	            return frm.toString();
	        }
	        return null;
	    }

    protected boolean isEmpty(Nug loopchild)
    {
        boolean empty = false;
        if((loopchild == null) || (loopchild.getHead() == null))
        	empty = true;
        	
        return empty;
    }

    public Nug fetchRowFromCollection()
    {
        Nug execmsg = new Nug("", lBpcsDoc);
        execmsg.aS("GetNext");
        
        if ( rsMsgx == null )
        	return null;
        	
        rsMsgx.routeMsg(execmsg);

        if (loopchild != null)
        {
        	loopchild.delAll();
        	loopchild = null;
        }

        Nug loopchild = rsMsgx.getRetEnv();  

        if (loopchild != null && loopchild.getHead() != null)
        	loopchild = loopchild.getHead();

        if (loopchild != null && loopchild.getL(lBpcsDoc) != null)
            loopchild = loopchild.getL(lBpcsDoc);

        execmsg = null;
	    return loopchild;
    }

    public void deleteChild()
    {
        NugCur nc = NugCur.getInst(loopme.getHead());
        Nug xx;
        while ((xx = nc.getNext()) != null)
            if (xx.getHead() != null)
            {
                xx.delAll();
                break;
            }
        nc.release();
    }




    public SOAPIHandler getSoapi()
    {
        return handler;
    }

    public Nug getNextChild(Nug msg, Nug bucket)
    {
    	if ( gotoinstruction != null )
    	{
	        if (loopchild != null)
	        	loopchild.delAll();
	        	
	        loopchild = null;
	        loopchild =  fetchRowFromCollection();
	        
	        if ( bucket != null && !isEmpty( loopchild ) )
  			{
  				loopchild.aLabel( Lug.Really(bucket.eS()));
  				Nug s = new Nug( "0", lBpcsDoc );
  	    		s.insTail(loopchild);
  	    		loopchild = s;
  			}
  			
  			if ( isEmpty( loopchild ) )
  			{
  				loopchild = null;
  			}
  		
	        if (loopchild != null)
	        {
	            NugCur instc = NugCur.getInst(gotoinstruction.getHead());
	            Nug p;
	
	            while ((loopchild != null) && ((p = instc.getNext()) != null))
	            {
	                String sql = null;
	
	                if ((p.eLabel() == lSTATEMENT) && (p.getIA(llooptype) != null) &&
	                        (p.getIA(llooptype).eS().equalsIgnoreCase("foreachloop")) &&
	                        (loopchild != null))
	                {
	                    if ((p.getIA(lsql) == null) && (p.getIA(llooptype) != null) && (p.eS() != null) &&
	                            (p.eS().trim().length() > 0))
	                    {
	                        sql = p.eS();
	                    }
	                    else if (p.getIA( lsql ) != null)
	                    	sql = p.getIA(lsql).eS();
	
	
	                    Nug sqlvalues = new Nug();
	                    makeSql(loopchild, sql, msg, outbound, sqlvalues);
	
	                    if ((sqlvalues != null) && (sqlvalues.getHead() != null))
	                    {
	                        NugCur sqlc = NugCur.getInst(sqlvalues);
	                        Nug sqls;
	
	                        while ( ((sqls = sqlc.getNext()) != null) && (sqls.eS().trim().length() > 0) )
	                        {
	                            Nug rs = execSQLStatement(sqls.eS());
	
	                            if (p.getIA(lwidget) != null)
	                            {
	                                String field = p.getIA(lfield).eS();
	                                String locrow = p.getIA(llocaterow).eS();
	                                String wid = p.getIA(lwidget).eS();
	
	                                if (wid.equalsIgnoreCase("concatnotes"))
	                                {
	                                    Nug temp = SoaWidget.ConcatNotes(rs, field, locrow);
	
	                                    if ((temp != null) && (temp.getHead() != null))
	                                        loopchild.insTail(temp);
	                                }
	                            }
	                            else
	                            {
	                                if ((loopchild != null) && (rs != null) && (rs.getHead() != null))
	                                {
	                                	if (tempBpcsDoc != null)
	                            	    {
	                            		    inTempBpcsDoc(rs, tempBpcsDoc);
	                            		    inTempBpcsDoc(rs, loopchild);
	                                	}
	                                	else
	                                    loopchild.insTail(rs);
	                            	}
	                            }
	                            rs = null;
	                        }
		        			sqlvalues.delAll();
	                        sqlvalues = null;
	                        sqlc.release();
	                    }
	                }
	            }
	
	            instc.clear();
	            instc.release();
	        }

		    if (loopchild != null)
		    {
		    	updateTempBpcsDoc(tempBpcsDoc, loopchild);
		    	updateChild(tempBpcsDoc, loopchild);
		    }
		    
		    rsMsgx.setRetEnv( null );
            handler.getMsgXCtrl().setRetEnv( null );
	        if (loopchild == null)
	        {
	        	rsMsgx.release();
	        	rsMsgx = null;
	        }
               
	        return loopchild;
        }
        else
        {
        	rsMsgx.setRetEnv( null );
        	rsMsgx.release();
        	rsMsgx = null;
	        return null;
    	}
    }

    public void inTempBpcsDoc( Nug rs, Nug tempBpcsDoc )
    {
    	NugCur nc = NugCur.getInst(tempBpcsDoc);
    	Nug hd = rs.getHead();
    	boolean found = false;
    	Nug n;
    	
    	while ( hd != null && ( n = nc.getNext() ) != null )
    	{
    		if ( n.eLabel() == hd.eLabel() &&
    		     n.eI()     == hd.eI()     )
    	    {
    			NugCur hdC = NugCur.getInst( hd );

    			Nug s;
    			while ( ( s = hdC.getNext() ) != null )
    			{
				    Nug t = n.getL( s.eLabel() );
				    if ( t != null )
				    	t.aS(s.eS());
				    else
                        n.insTail(s);
			    }
                hdC.release();
                found = true;
    	    }
    	}
		
	    if ( !found )          
		    nc.insTail(hd);
    		
        nc.release();
        
        return;
	}

    public String makeInboundVariable(Nug loop, String sql, Nug inbound, Nug outbound)
    {
        StringBuffer buffer = new StringBuffer();
        
        int k = sql.indexOf(":var_");
        
        if ( k == -1)
        	k = sql.indexOf(":");
                
        int apos = -1;
        String ss = null;
        String s = null;
        boolean done = false;
        String value = null;
        int i = 0;

        while ((k > 0) && (!done))
        {
			for (int x = i; x < k; x++)
	        {
	        	char c = sql.charAt( x );
	        	if ( c == '\n')
	        		buffer.append(" ");
	        	else	
	            	buffer.append(sql.charAt(x));
	        }
            s = sql.substring(k);
            
            int end = s.indexOf(' ');

            if ((s.startsWith("'") || (sql.substring(k - 1).startsWith("'"))))
            {
                end = s.indexOf("'");
                apos = 1;
            }

            if (end == -1)
                ss = s.substring(0);
            else
                ss = s.substring(0, end);

            if (ss.indexOf("_") > -1)
                ss = ss.substring(ss.indexOf('_') + 1);
            else
                if (ss.indexOf(':') != -1)
                    ss = ss.substring(ss.indexOf(':') + 1);
            
			String ssx = removeSpecialCharacters( ss );
            value = getValueFromMsg(ssx, loop, inbound, outbound);

            if (value == null)
            {           
                done = true;
                break;
            }

            value = setInternalApos(value);

            buffer.append(value);

            if (apos > -1)
                buffer.append("'");

            i = 0;
            if ((s.indexOf(' ') == -1) && (s.indexOf(')') == -1))
            {
                sql = "";
                k = 0;
                continue;
            }
            else
            {
                int ep = s.indexOf(')');
                int si = s.indexOf(' ');
                int ki = s.indexOf('\n');

                if ((si >= ki) && (ki != -1))
                {
                    buffer.append(" ");
                    sql = s.substring(s.indexOf('\n') + 1);
                }
                else
                    if (((ep != -1) && (ep < si)) || (si == -1))
                        sql = s.substring(s.indexOf(')'));
                    else
                        sql = s.substring(s.indexOf(' '));
            }
            k = sql.indexOf(":");
            apos = -1;
        }

        if ( value == null )
        	return null;
        
        return buffer.toString() + sql;
    }
    
    
    public String setInternalApos( String value )
    {
    	StringBuffer buf = new StringBuffer();
    	
    	for ( int i = 0; i < value.length(); i++ )
    	{
    		if ( value.charAt( i ) == '\'' )
    			buf.append('\'');
    		buf.append( value.charAt( i ) );
    	}
    	
    	return buf.toString();
    }
    
    public String removeSpecialCharacters( String variable )
    {
    	StringBuffer buffer = new StringBuffer();
    	
    	for ( int i = 0; i < variable.length(); i++)
    	{
    		char c = variable.charAt(i);
    		
    		if ( (c == ' ') ||
    			 (c == '\n') ||
    			 (c == ')') ||
    			 (c == '\r'))
    			break;
    			
    		buffer.append(c);
    	}
    	return buffer.toString();
    }

    public void makeSql(Nug y, String sql, Nug inbound, Nug outbound, Nug sqlvalues)
    {
        int k = sql.indexOf(":var_");           
		String value = null;
		
        if (k > -1)
        {
            value = makeInboundVariable(y, sql, inbound, outbound);

            if ( value != null )
	            sqlvalues.insTail(new Nug(value, lVALUE));
        }
        else
        {           
            value = makeInboundVariable(y, sql, inbound, outbound);

            if ( value != null )
				sqlvalues.insTail(new Nug(value, lVALUE));
            else
                makeDbVariables(y, sql, y, sqlvalues);
        }
    }


    public void makeDbVariables(Nug lineData, String sql, Nug y, Nug sqlvalues)
    {
        if (y != null)
        {
            Nug temp = (Nug) y.clone();
            
            if ( lineData != null && bpcsdoc != null )
            {
            	temp.delAll();
            	temp = (Nug) bpcsdoc.clone();
            	
            	if ( !lineData.eSLabel().equalsIgnoreCase("bpcsdoc") )
            	{
            		insertDoc( lineData, false );
            		temp.insTail(lineData);
            	}
            }
            
            int k = sql.indexOf(":");
            int apos = sql.indexOf("':");
            StringTokenizer st = new StringTokenizer(sql, ":");
            StringBuffer buffer = new StringBuffer();
            int i = 0;

            String column = null;
            String var = null;
	        Nug values;
	            
            if (k == -1)
            {
                sqlvalues.insTail(new Nug(sql, lVALUE));
                return;
            }

            for (int j = 0; (j < st.countTokens() - 1) && (k != -1); j++)
            {
                for (i = 0; (i < k) && (k >= 0); i++)
                    buffer.append(sql.charAt(i));

                column = sql.substring(k);

                int end = column.indexOf(' ');

                if (apos > -1)
                    end = column.indexOf("'");

                if (end == -1)
                    var = column.substring(0);
                else
                    var = column.substring(0, end);

                if (var.indexOf("_") > -1)
                    var = var.substring(var.indexOf('_') + 1);
                else
                    if (k >= 0 )
                        var = var.substring(k+1);
                        

				values = getValueFromResult(var, temp);

                if ((values != null) && (values.getHead() != null))
                {
                	NugCur nc = values.getNCColl();
                	Nug c = null;
                	NugCur nc1 = sqlvalues.getNCColl();
                	nc1.clear();
                	nc1 = null;
					String prev = null;
                	Nug v;
                	
                	while ((v = nc.getNext()) != null)
                	{
                		boolean processme = !(v.eS().equalsIgnoreCase(prev));
                		
                		if ( c == null || !( c.eSLabel().equalsIgnoreCase( v.eSLabel() ) ) )
                		{
                    	    buffer.append(setInternalApos(v.eS()));
							c = (Nug)v.clone();
							prev = v.eS();
                    	}
                    	
                    	if ( apos > -1 && processme )
                            buffer.append("'");
                    }
                    
                    i = 0;

                    if ((column != null) && (column.indexOf(' ') > -1))
                        sql = column.substring(column.indexOf(' '));
                    else
                        sql = "";
                    k = sql.indexOf(":");
                    if ( k == -1 )
                    {
                    	buffer.append( sql );
                    	sqlvalues.insTail(new Nug(buffer.toString(), lVALUE));
                    }
                }
            }
            if ( temp != null )
            {
            	temp.delAll();
            	temp = null;
            }
        }
    }

}
