package com.branerix.xmg.runtime;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import java.util.StringTokenizer;
import java.util.Vector;

public class ExpressionEvaluator
{
     //Class name constants
     
    public static final Nug lTYPE = Lug.Really("type");
    public static final Nug lCRITERIA = Lug.Really("Criteria");
    public static final Nug lEQUAL = Lug.Really("Equal");
    public static final Nug lBpcsDoc = Lug.Really("BpcsDoc");
    public static final Nug lvalue = Lug.Really("value");    
    public static final Nug lEnvelope = Lug.Really("Envelope");

    //valid comparison and logical operators
    public static String[] operators = { "<", ">", ">=", "<=", "==", "!=", "/", "&&", "||"};
    //valid operations in Compute object
    public static String[] operation = { "+", "-", "*", "/"};
    //valid classes
    public static String[] classes = {"substring", "concat"};
    private Nug bpcsdoc = null;
    private String name;
    private BodBuilder bld = null;
    private LXGlobalElements gEl = LXGlobalElements.getInstance();

    /**
     * Evaluates the joined tokens strictly left to right with no precedence between && and ||. For
     * example, ( true || false && false ) gives (true||false)=true, then true&&false=false. Only
     * the first character of each token is tested, so every token must be non-empty.
     */
    private boolean calculateResult(Vector expResult)
    {
        final char OP = '(';
        final char CP = ')';
        final char AND = '&';
        final char OR = '|';
        final char T = 't';
        final char F = 'f';
        final char G = '0';
        int op = 0;
        int cp = 0;
        String opr = null;
        String val = null;
        String itm = null;
        String nxt = null;
        boolean b1 = false;
        boolean group = false;
        Nug valN = null;
        int num = expResult.size();
        Nug grpN = new Nug("",lvalue);                  
        int cnt = getOPCount(expResult);
        StringBuffer buf = new StringBuffer();

        for (int k=0; k < num; k++)
        {
            buf.append((String)expResult.get(k));
        }
        Log.addLog(305, buf.toString(),"ExpressionEvaluator:calculateResult");
        //an expression containing null values evaluates to false
        if(buf.toString().indexOf("null")!=-1)return false;
        for (int i=0; i < num; i++)
        {
            itm = (String)expResult.get(i);
            if (i+1 < num)
                nxt = (String)expResult.get(i+1);
            char first = itm.charAt(0);

            if (first == OP)
            {
                op++;
            }
            else if (first == CP)
            {
                cp++;
                
                // A group is copied into grpN only once every "(" in the expression has been seen
                // (op equals the total from getOPCount). valN is then reset so the next group
                // starts a fresh value.
                if ((group) && (grpN.getHead() != null) && (op == cnt) && (valN != null))
                {
                    if (op != cnt)
                    {
                        Nug x = new Nug(opr,lvalue);
                        valN.insTail(x);
                    }
                    Nug y = (Nug)valN.clone();
                    grpN.insTail(y);
                    valN = null;
                    group = false;
                }
            
                // An inner group is marked closed when one ")" is directly followed by another.
                if (nxt.charAt(0) == CP)
                    group = true;
            }
            else if (first == OR || first == AND)
            {
                opr = itm;
                // The operator that follows a closed group is stored as a child of that group's
                // value. getGroupValue uses it to join this group to the next one.
                if ((group) && (valN != null))
                {
                    Nug x = new Nug(opr,lvalue);
                    valN.insTail(x);
                    Nug y = (Nug)valN.clone();
                    grpN.insTail(y);
                    valN = null;
                    group = false;
                }
            }
            else if (valN == null && (first == T || first == F))
            {
                if ((first == T))
                    valN = new Nug(true,lvalue);
                else
                    valN = new Nug(false,lvalue);
            }
            else if ((opr != null) && (op != cp) && (first == T || first == F))
            {
                b1 = false;

                if (opr.charAt(0) == AND)
                {
                    if (first == T)
                        b1 = true;
                    
                    valN.aBoo(valN.eBoo() && b1);
                }
                else if (opr.charAt(0) == OR)
                {
                    if (first == T)
                        b1 = true;
                    valN.aBoo(valN.eBoo() || b1);  
                }
            }
        }
        
        // When any group was collected, only grpN decides the result, and a pending valN that
        // never reached grpN is ignored.
        if (grpN.getHead() != null)
        {
            boolean b = getGroupValue(grpN);
            grpN.delAll();
            grpN = null;
            Log.addLog(305, String.valueOf(b), null, grpN,"ExpressionEvaluator:calculateResult");
            return b;
        }
        else
        {
            // An expression with no true or false token evaluates to false.
            if (valN == null)
            {
                return false;
            }
               
            Log.addLog(305, buf.toString(), null, valN,"ExpressionEvaluator:calculateResult");
            return valN.eBoo();
        }
    }

    /**
     * Calculates the grouped value.
     */
    private boolean getGroupValue(Nug grpN)
    {
        NugCur nc = NugCur.getInst(grpN);
        Nug nxt = null;
        Nug nval = null;
        Nug op = null;

        while((nxt = nc.getNext()) != null)
        {
            boolean b = nxt.eBoo();
           
            if ((nval == null) && (nxt.getHead() != null))
            {
                nval = new Nug(b,lvalue);
                op = nxt.getHead();
            }
            else if (op != null)
            {
                if (op.eS().equals("&&"))
                    nval.aBoo(nval.eBoo() && b);
                else
                    nval.aBoo(nval.eBoo() || b);

                op = nxt.getHead();
            }
        }
        nc.release();
        
        return nval.eBoo();
    }

    /**
     * Get pointer to beginning of boolean
     * expression based on nested group count.
     */
    private int getBValue(int pos, Vector expResult)
    {
        int i = 0;
        int k = 0;
        String s = null;

        for (i=0; i < expResult.size() && k != pos; i++)
        {
            s = (String)expResult.get(i);
            
            if (s != null)
            {
                if (s.equalsIgnoreCase("("))
                    k++;
            }
        }
        
        return i;
    }
    
    /**
     * Returns number of operators to group booleans.
     */
    private int getOPCount(Vector expResult)
    {
        int k = 0;
        String s = null;

        for (int i=0; i < expResult.size(); i++)
        {
            s = (String)expResult.get(i);
            
            if (s != null)
            {
                if (s.equalsIgnoreCase("("))
                    k++;
            }
        }

        return k;
    }
    
    /**
     * Checks whether object is either 'variable'
     * or a 'dataname' reference.
     */
    public boolean isVariable(String obj)
    {
        if (obj.charAt(0) == ':')
            return true;
        else
            return false;
    }

    /**
     * Checks whether object is a pre-defined class.
     */
    private boolean isClass(String obj)
    {
        boolean isclass = false;

        for (int i=0; i < classes.length; i++)
        {
            if (obj.equalsIgnoreCase(classes[i]))
                isclass = true;
        }

        return(isclass);
    }

    /**
     * Checks whether object is a comparison or logical operator
     */
    public boolean isOperator(String obj)
    {
        boolean op = false;

        for (int i=0; i < operators.length; i++)
        {
            if (obj != null && obj.equalsIgnoreCase(operators[i]))
                op = true;
        }

        return op;
    }

  /**
     * Checks whether object is an arithmetic symbol
     */
    public boolean isOperation(String obj)
    {
        boolean op = false;

        for (int i=0; i < operation.length; i++)
        {
            if (obj != null && obj.equalsIgnoreCase(operation[i]))
                op = true;
        }

        return op;
    }

    /**
     * Handles the three-part form name,start,end. The name is taken after the first '_' if there
     * is one, otherwise after the first ':', otherwise whole. For example, ":var_Code" gives
     * "Code". The numbers are parsed untrimmed, so a space after a comma throws
     * NumberFormatException. With value "ABCDEF", 0,4 gives "ABCD", and 2,0 (stop not above 0)
     * gives "CDEF". The resolved value must be non-null and at least stop characters long.
     */
    private String getValueFromMsg(boolean isconcat, boolean issubstring, String obj, Nug result, Nug inbound)
    {
        StringTokenizer st = new StringTokenizer(obj, ",");
        String value  = null;
        int k = -1;

        if (st.countTokens() == 3 && issubstring)
        {
            String s1 = st.nextToken();
            //get first colon or any other name thats accepted as a variable
            k = s1.indexOf(':');
            //if it's a word like substring(Env_Lables,0,4), check for an underscore
            if (s1.indexOf('_') != -1)
            {
                k = s1.indexOf('_');
            }
            String start = st.nextToken();
            String end = st.nextToken();
            value = getValueFromMsg(s1.substring(k+1),result,inbound);
            int istart = Integer.valueOf(start).intValue();
            int stop = Integer.valueOf(end).intValue();
            if (stop > 0)
            {
                return(value.substring(istart,stop));
            }
            else
            {
                return(value.substring(istart));
            }
        }
        if (isconcat)
        {
            value = getValueFromMsg(obj,result,inbound);
            return value;
        }
        return null;
    }

    /**
     *  Returns value of an expression.
     */
    private String getValueFromMsg(String object, Nug result, Nug inbound, Nug outbound)
    {
       
        String lco = null;

        if(object != null){
            lco = object.toLowerCase();

            if(lco.startsWith("lxglobal.")){
                String gs = LXGlobalElements.getElement(object);

                if(gs != null)
                    return gs;
            }
           
        }

        if (object != null)
        {
            Nug ne = bld.getNonExisting();

            if (ne!= null)
            {
                NugCur nc = NugCur.getInst(ne);
                boolean found = false;
                Nug n = null;

                while (!found && (n=nc.getNext())!= null)
                {
                    if (n.eSLabel().equalsIgnoreCase(object))
                        found = true;
                }
                
                if (nc != null)
                    nc.release();

                // n is non-null here only when the loop stopped on a match, because an exhausted
                // cursor leaves n null.
                if (n != null)
                {
                    return n.eS();
                }
            }
        }

        Nug type = inbound.getIA(lTYPE);
        Nug inbN = null;

        //Mapping for outbound grouped bom messages
        if (type != null && type.eS().equalsIgnoreCase("Outbound")&& inbound.getL(lCRITERIA) != null)
            inbN = inbound.getL(lCRITERIA).getL(lEQUAL);
        
        Nug values = getValueFromResult(object,result);
        
        if (values != null && values.getHead()!= null)
            return values.getHead().eS();
        
        if (bpcsdoc != null)
            values =  getValueFromResult(object,bpcsdoc);
        
        if (values != null && values.getHead()!= null)
            return values.getHead().eS();

        if (object.startsWith(":db_") && result!= null)
       {
            values = getValueFromResult(object,result);
            
            if (values != null && values.getHead()!= null)
                return values.getHead().eS();
        }
        
        // Only the first '_' is used, so ":var_a_b" becomes "a_b", and ":x" becomes "x".
        if (object.startsWith(":var_"))
            object = object.substring(object.indexOf("_")+1);
        else if (object.startsWith(":"))
            object = object.substring(1);

        // A plain name without a dot is checked for presence on inbound. Its value is then read
        // from the Criteria/Equal node when an Outbound message supplied one.
        if ((object.indexOf('.') == -1) && (inbound.getL(Lug.Really(object)) != null))
        {
            String iv = null;
            
            if (inbN != null)
                iv = inbN.getL(Lug.Really(object)).eS();
            else
                iv = inbound.getL(Lug.Really(object)).eS();
                
            return(iv);
        }
        
        
       Nug n = null;    
        if(outbound != null)
         n = fetchFromMsg(object,outbound);
        
        //try to fetch the element from the Outbound itself before going
        //to the 'GetNext' child
        if (n==null && outbound!= null && (outbound.eLabel() == lEnvelope) && (outbound.getL(lBpcsDoc) != null)
            && outbound.getL(lBpcsDoc).eS().equals("GetNext"))
        {
            NugCur nc = NugCur.getInst(outbound.getL(lBpcsDoc));
        
            if (nc != null)
            {
                if (nc.getHead() != null)
                {                                
                    n = fetchFromMsg(object,nc.getHead());
                        
                    if (n !=null)
                        return n.eS();
                }
                 nc.release();

             }
        }

        if (n==null)
        {
            if (inbN != null)
                n = fetchFromMsg(object,inbN);
            else
                n = fetchFromMsg(object,inbound);
        }
        if (n!= null)
            return n.eS();
        else
            return object; //return the object to be searched 
    }
    
    /**
     * Walks a dot path such as "Order.Line@id=5.Qty", one segment per level. A segment that finds
     * nothing leaves msg unchanged, so the next segment is searched at the same level. An
     * attribute value cannot contain '.', because the tokenizer would split it.
     */
    protected Nug fetchFromMsg(String object, Nug msg)
    {
        Nug n = null;

        if (object != null)
        {
            StringTokenizer st = new StringTokenizer(object,".");

            String att = null;
            while (st.hasMoreElements())
            {
                att = null;
                String el = st.nextToken();
                int in = el.indexOf('@');

                if (in  > -1)
                {
                    att = el.substring(in+1);
                    el = el.substring(0,in);
                }

                n = fetchElement(msg, el, att);
                
                if(n !=null)
                {
                    msg = n;

                   // A bare "@name" with no '=' returns the attribute node rather than the
                   // element. msg still moves to the element for any later segment.
                   if (in > -1 && att != null && att.indexOf('=') == -1)
                        n = n.getIA(Lug.Really(att));
               }
            }
        }
        else
        {
            Log.addLog(333, "Value not defined", "ExpressionEvaluator:FetchFromBMsg");
        }

        return n;
    }

    /**
     * value from message.
     */
    protected Nug fetchValueFromMsg(String object, Nug msg)
    {

        StringTokenizer st = new StringTokenizer(object, ".");

        Nug n = null;
        Nug parent = null;
        String parentObj = null;
        String att = null;
        int count = 0;

        int i = object.indexOf('.');
        if(i != -1)
        {
            parentObj = object.substring(0,i);
        }

        while (count <= 1 && st.hasMoreElements()) {
            String el = st.nextToken();

            int in = el.indexOf('@');
            att = null;
            if (in > -1) {
                att = el.substring(in + 1);
                el = el.substring(0, in);
            }
            n = fetchElement(msg, el, att);

            if (n != null)
            {
                if(parentObj !=null && !parentObj.equals(el))
                {
                    //check number of children
                    count = getNumberOfChildren(n);
                }

                if(count > 0)
                {
                  parent = n;
                }

                msg = n;
            }

            if (count > 1)
            {
                String child = st.nextToken();
                int tks = object.indexOf(child);
                String path = object.substring(tks);
                tks = path.indexOf(".");

                if(tks != -1)
                  path = path.substring(tks+1);

                // go look for the child
                n = findChild(parent,child,path);
            }

        }

        Log.addLog(326, n, "ExpressionEvaluator:fetchValueFromMsg");
        return n;

    }

    protected int getNumberOfChildren(Nug parent)
    {
        int cnt  = 0;
        NugCur nc = NugCur.getInst(parent);
        Nug nxt;

        while((nxt = nc.getNext())!=null)
            cnt = cnt + 1;

        nc.release();

        return cnt;
    }

    /**
     * Children match by label identity with the part before '@'. When an attribute is given, the
     * child must also pass foundMatch. Otherwise the search recurses along path one segment at a
     * time.
     */
    public Nug findChild(Nug parent, String chld, String path)
    {
        NugCur nc = NugCur.getInst(parent);
        int isA = chld.indexOf('@');
        Nug cn;

        if(isA != -1)
            cn = Lug.Really(chld.substring(0,isA));
        else
            cn = Lug.really(chld);

        Nug att = getAttribute(chld);
        Nug n = null;
        Nug nxt;
        boolean found = false;


        while ((found == false) && (nxt=nc.getNext())!= null)
        {
            //we got our first match
            if ((nxt.eLabel() == cn))
            {
               if(att != null)
                {
            	  if(foundMatch(att,nxt))
            	  {
                     n = nxt;
                     found = true;
            	  }
                    continue;
                  }

               if(found == false && path != null)
               {
                   int nextNode = path.indexOf('.');

                   if(nextNode != -1)
                   {
                       // A dot inside a quoted attribute value does not end the segment.
                       // getNextChild and getNextPath split after the closing quote instead.
                       if(isValidNode(nextNode,path))
                       {
                       // if we got a dot and it is in the correct spot
                       chld = path.substring(0,nextNode);
                       path = path.substring(nextNode + 1);
                       }
                       else
                       {
                          chld =  getNextChild(path,nextNode);
                          path = getNextPath(path, nextNode);
                       }

                       n = findChild(nxt,chld,path);
                    }
                    else
                    {
                      if(nxt.eSLabel().equals(chld) && chld.equals(path))
                          n = nxt;
                    }

                continue;
                }

                if(path == null)
                {
                    // look for the next node
                    int nextNode = chld.indexOf('.');
                    chld =  getNextChild(chld, nextNode);
                    att = getAttribute(chld);

                    Nug ccn;

                    if(att != null)
                        ccn = Lug.Really(chld.substring(0,chld.indexOf('@')));
                    else
                        ccn = Lug.Really(chld);

                    Nug c = nxt.getL(ccn);

                    if(c != null)
                    {
                        if(foundMatch(att,c))
                        {
                          n = c;
                          found = true;
                          continue;
                        }
                        else
                           att =  null;
                    }

                 }
           }
         }
       nc.release();

       return n;
    }

    /**
     * Verify that the message has the desired attribute value.
     */

    private boolean foundMatch(Nug att, Nug msg)
    {
        NugCur nc = NugCur.getInst(msg.getInstaTellMe());
        Nug nxt;

        boolean found = false;

        while(found == false && (nxt = nc.getNext())!=null)
        {
            if(nxt.eLabel() == att.eLabel() && nxt.eS().equals(att.eS()))
                found = true;
        }

        nc.release();

        return found;
    }

    /*
     checks that if there is an attribute that there is correct syntax
     */
     private boolean isValidNode(int i, String path)
            {
              int k = path.indexOf('@');
              int t = path.indexOf('=');
              int j = path.indexOf("'");
              if( k != -1 && i != -1 && k < i)
                  if(t != -1 && j != -1 )
                   if(j == t+1)
                    {
                       int y = 0;
                       boolean done = false;

                       for(y=j+1; done == false && y < path.length(); y++)
                          if(path.charAt(y) == '\'')
                          done=true;

                          if(i < y)
                              return false;
                    }

              return true;

            }

     /**
      * Returns the text up to the closing quote with every quote removed. For example,
      * "Line@id='a.b'.Qty" gives "Line@id=a.b". A matching closing quote must exist, or charAt
      * runs past the end.
      */
     private String getNextChild(String path, int i)
     {
     int k = path.indexOf('@');
     int t = path.indexOf('=');
     int j = path.indexOf("'");
     String s = path;

     if( k != -1)
        if(t != -1 && j != -1 )
         {
            j = j + 1 ;

            while(path.charAt(j) != '\'')
               j++;

            if(j > i)
            {
               s = path.substring(0,j);

               StringBuffer v = new StringBuffer();

               for(int y = 0; y< s.length(); y++)
               {
                   if(s.charAt(y) != '\'')
                      v.append(s.charAt(y));
               }

               return v.toString();
            }
      }



       return path;
     }

     private String getNextPath(String path, int i)
             {
             int k = path.indexOf('@');
             int t = path.indexOf('=');
             int j = path.indexOf("'");
             String s = path;

             if( k != -1)
                if(t != -1 && j != -1 )
                 {
                    j = j + 1 ;

                    while(path.charAt(j) != '\'')
                       j++;

                    if(j > i)
                    {
                    	j = j + 1 ;
                    	
                    	// A path that ends at the closing quote has no remainder, so null is
                    	// returned.
                    	if(path.length() == j)
                    		return null;
                    	
                        s = path.substring(j);

                        return s;
                    }
              }


               return path;
             }


     /**
      * "Line@id=5" gives an attribute named id with value "5", and "Line@id" gives value "". Any
      * quotes stay in the value, and foundMatch compares them as written.
      */
     public Nug getAttribute(String path)
    {
        int k = path.indexOf('@');

        if(k != -1)
        {
              int j = path.indexOf("=");
              String name;
              String val;

              if(j != -1)
              {
                 name =  path.substring(k + 1, j);
                 val = path.substring(j + 1);
              }
              else
              {
                 name = path.substring(k + 1);
                 val = "";
              }

              Nug n = Lug.Really(name);
              return new Nug(val, n);
         }
        else
           return null;
    }

  /**
   * Unlike the four-argument form, this returns null when nothing is found. When result holds a
   * value, a message element with the same name is preferred over it.
   */
  private String getValueFromMsg(String object, Nug result, Nug inbound)
        {
            String lco = null;

            if(object != null){
                lco = object.toLowerCase();

                if(lco.startsWith("lxglobal.")){
                    String gs = LXGlobalElements.getElement(object);

                    if(gs != null)
                        return gs;
                }

            }

            Nug inbN = null;


            if (inbound.getIA(lTYPE)!= null && inbound.getIA(lTYPE).eS().equalsIgnoreCase("Outbound")&& inbound.getL(lCRITERIA) != null)
                inbN = inbound.getL(lCRITERIA).getL(lEQUAL);
            
            Nug values =  getValueFromResult(object,result);
            
            if (values != null && values.getHead()!= null)
            {
                if (object != null)
                    if (object.startsWith(":"))
                        object = object.substring(1);
                
              Nug n = null;
              if (inbN !=null)
                n = fetchFromMsg(object,inbN);
              else
                n = fetchFromMsg(object,inbound);
                
              if(n != null)
                return n.eS();
              else
                return values.getHead().eS();
            }
            else
            {
                values =  getValueFromResult(object,bpcsdoc);

                if (values != null && values.getHead()!= null)
                    return values.getHead().eS();

                if (object != null)
                {
                    if(object.startsWith(":var_")){
                        object = object.substring(object.indexOf("_")+1);
                    }
                    else if (object.startsWith(":"))
                        object = object.substring(1);
                }
                
                Nug n = null;

                if (inbN!=null)
                    n=fetchFromMsg(object,inbN);
                else
                    n=fetchFromMsg(object,inbound);
                
                if (n!=null)
                     return n.eS();
                else
                    return null;
            }       
        }
    /**
     * Uses the name after the first '_', so ":db_QTY" looks up "QTY". Every top-level entry is
     * scanned, so the last match wins, and "" is returned when none matches.
     */
    private String getValueFromBpcsDoc(String object)
    {   
        NugCur nc = NugCur.getInst(bpcsdoc);
        Nug n = null;
        String s = object.substring(object.indexOf('_')+1);
        Nug l = Lug.Really(s.trim());
        String value ="";

        while ((n=nc.getNext())!=null)
        {
            if (n.getL(l)!= null)
            {
                value = n.getL(l).eS();
            }
            else if (n.eSLabel().equalsIgnoreCase(s.trim()))
            {
                value = n.eS();
            }
            else if (n.getHead()!= null && n.getHead().getL(l)!= null)
            {
                value = n.getHead().getL(l).eS();                
            }
        }

        nc.release();
        return value;
    }

    private String getValueFromNug(String object, Nug na)
    {
        String s = object.substring(object.indexOf('_')+1);
        Nug l = Lug.Really(s);
        String value = null;

        if (na.eLabel().eS().equalsIgnoreCase(s))
            return na.eS();

        Nug x = getFieldValues(l,na);

        if (x!= null && x.getHead()==null)
            value = x.eS();
        else
            value = x.getHead().eS();

        return value;
    }

    /**
     * For an Outbound message, the Criteria/Equal node must exist, because it is read without a
     * null check. A path that is not found gives a single space, not null or "".
     */
    public String getValueFromBpcsDocMsg(String object, Nug result, Nug inbound)
    {
        if (inbound.getIA(lTYPE)!= null  && inbound.getIA(lTYPE).eS().equalsIgnoreCase("Outbound"))
          inbound = inbound.getL(lCRITERIA).getL(lEQUAL);

        if(object.startsWith(":db_"))
        {
            String s = getValueFromNug(object,result);
            
            if (s==null)
                return getValueFromBpcsDoc(object);
            else
                return s;
        }
        else
        {
            if(object.startsWith(":var_")){
                object = object.substring(object.indexOf("_")+1);
            }
            
            Nug n = null;            
            n = fetchFromMsg(object,inbound);
                
            if(n != null)
            {
                return n.eS();
            }
            else
                return " ";
        }
    }
    
    /**
     * With an attribute filter, an element whose label matches but whose attribute is missing or
     * differs is skipped and never falls through to a plain label match. Labels and attribute
     * values are compared ignoring case. The result is null when nothing matches.
     */
    protected Nug fetchElement(Nug inbound, String element, String att)
    {
        Nug n = null;
        Nug x = null;
        NugCur nc = NugCur.getInst(inbound);
        boolean found = false;

        nc.clear();
        int k = -1;
        String attV = null;

        int t = element.indexOf('@');

        if (t != -1)
            element = element.substring(0,t);

        if (att!= null)
            k = att.indexOf('=');

        if (k > 0)
        {
           attV  = att.substring(k+1);
           att  = att.substring(0, k);
        }

        while (!found && (n=nc.getNext()) != null)
        {
            if (att != null && n.eSLabel().equalsIgnoreCase(element))
            {
               Nug s = n.getIA(Lug.Really(att));

               if(s != null && k > -1 && s.eS().equalsIgnoreCase(attV))
                 found = true;
                else if(s != null && k == -1)
                   found = true;

                continue;
            }

            if (n.eSLabel().equalsIgnoreCase(element.trim()))
                found = true;
        }

        nc.release();

        return n;
    }

    /**
     * Returns the first direct child whose label matches ignoring case, or null.
     */
    protected Nug fetchOutboundElement(Nug outbound, String element)
    {
        NugCur nc = NugCur.getInst(outbound);
        Nug n = null;

        nc.clear();

        while ((n = nc.getNext()) != null && !n.eLabel().eS().equalsIgnoreCase(element));

        nc.release();
        return n;
    }
}
