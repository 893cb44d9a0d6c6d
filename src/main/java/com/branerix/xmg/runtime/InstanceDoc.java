package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

/**
 * @bmethod <body> The Instance Doc maintains the <br>
 *          pool of BPCS connection environments. It receives<br>
 *          queries on the range of bpcs connections, the bpcs connection<br>
 *          details and provides means of configuring the set of bpcs <br>
 *          connections that can be used at runtime.</body>
 */
public class InstanceDoc extends BpcsDoc
{
    /**
     * @bproperty Instance, NugWithLevel
     */
    public static Nug lInstance = Lug.Really("Instance");

    public static Nug lEqual = Lug.Really("Equal");

    /**
     * @bmethod_title get, List Of Bpcs Connection Environments
     *
     * @see BpcsDoc.getList()
     * @return possible error nugget @see FactMap.factLoadMap(Nug lProp)
     */
    @Override
    public Nug getList()
    {

        Nug rCode = null;
        Nug instance = null;

        // The loaded instance map is added to retEnv. rCode is always null.
        if ((instance = this.fm.factLoadMap(lInstance)) != null)
            retEnv.insTail(instance);

        return rCode;
    }
    /**
     * @bmethod_title get, Bpcs Connection Environment
     * This is incorrect it should be main element
     * and line and detail
     * @see BpcsDoc.get()
     */
    public Nug get()
    {
        Nug rCode = null;
        Nug crit;
        Nug theIns;
        Nug it;

        // With an Instance in Criteria only the matching instance is returned, and nothing is added when
        // there is no match. Without it, the full list is returned.
        if ((crit = msg.getL(lCriteria)) != null
                && (theIns = crit.getLR(lInstance)) != null)
        {
            if ((it = this.getInst(theIns)) != null)
            {
                this.retEnv.insTail(it);
            }
        }

        else
        {
            rCode = getList();
        }

        return rCode;
    }
    /**
     * @bmethod_title create, Bpcs Connection Environment
     * this is incorrect it should be main and <br>
     * the main's child the line and the line's children detail <br>
     * each in their own element.
     *
     * @see BpcsDoc.create()
     */
    @Override
    public Nug create()
    {
        Nug chgIns = msg.getL(lInstance);
        Nug it;
        Nug instances;
        Nug rCode = null;

        // An instance is added only when no instance of that name exists. A duplicate is silently
        // ignored.
        if (chgIns != null && (it = getInst(chgIns)) == null)
        {
            if ((instances = fm.factLoadMap(lInstance)) != null)
            {
                NugCur ncinstances = instances.getNCColl();
                // This changes only the loaded map. save() is what writes the maps back to the
                // jar.
                ncinstances.insTail(chgIns);
                Lug.buzz("Instan",ncinstances.getColl(),"");

            }
        }

        return rCode;
    }
    /**
     * @bmethod_title delete, Bpcs Connection Environment
     * this is incorrect it should be main and <br>
     * the main's child the line and the line's children detail <br>
     * each in their own element.
     * @see BpcsDoc.delete()
     */
    @Override
    public Nug delete()
    {
        Nug rCode = null;
        Nug crit;
        Nug equal;
        Nug ins;
        Nug it;
        Nug instances;
        boolean found = false;

        if ((crit = msg.getL(lCriteria)) != null
                && (equal = crit.getL(lEqual)) != null
                && (ins = equal.getL(lInstance)) != null)
        {
            if ((instances = fm.factLoadMap(lInstance)) != null)
            {
                NugCur ncinstances = instances.getNCColl();

                // The loop stops on the first case-insensitive name match, leaving the cursor on
                // it for del().
                while (!found && (it = ncinstances.getNext()) != null)
                    if (it.eS().equalsIgnoreCase(ins.eS()))
                    {
                        found = true;
                    }

                if (found)
                    ncinstances.del();
            }
        }

        return rCode;
    }
    /**
     * Finds the configured instance whose name matches the given one.
     * @param ins
     * @return the matching instance or null
     */
    private Nug getInst(Nug ins)
    {
        Nug rCode = null;

        Nug it;
        Nug instances;
        // Names are compared ignoring case, and the first match wins.
        if(ins != null && (instances = fm.factLoadMap(lInstance)) != null)
        {
            NugCur ncins = new NugCur(instances);
            while(rCode == null && (it = ncins.getNext()) != null )
                if(it.eS().equalsIgnoreCase(ins.eS()) )
                    rCode = it;
        }

        return rCode;
    }
    /**
     * @bmethod  change, Bpcs Connection Environment
     * this is incorrect it should be main and line and detail.
     * @see BpcsDoc.change()
     */
    @Override
    public Nug change()
    {
        Nug chgIns = msg.getL(lInstance);
        Lug.buzz("change ",chgIns,"");

        Nug rCode = null;;
        Nug it = null;

        // Nothing changes when the named instance does not exist.
        if(chgIns != null && (it = getInst(chgIns)) != null)
        {
            NugCur ncins = it.getNCColl();
            NugCur ncchgIns = chgIns.getNCColl();
            Nug c;
            while((c=ncchgIns.getNext()) != null)
                ncins.replL(c);
        }

        Lug.buzz("change ",it,"");
        return rCode;
    }

    public static Nug lInstanceRef = Lug.Really("InstanceRef");

    /**
     * @bmethod_title Save, Set This Runs Bpcs Connection Environment Active and Others Inactive
     * this is incorrect it should be main and line and detail.
     * Currently it is only doing the line. @see BpcsDoc.save()
     */
    @Override
    public Nug save()
    {
        Nug rCode = null;

        Nug sec;
        Nug inStuff;
        Nug msg;
        Nug inInst;

        FactMap fm = this.fm;
        FactMap fm1 = this.fm;
        // The jar maps must be set from the mass collection before reJar writes them.
        FactMap.setJarMaps(FactMap.getMass().getColl());
        // writes the maps back to the jar
        this.fm.reJar();

        sec = this.getMsgXCtrl().getSecStuff().getL(lInstanceRef);
        Lug.buzz("", this.getMsgXCtrl().getSecStuff(), "");
        // When secStuff carries an InstanceRef, the instance of that name is looked up and passed
        // to handleHost.
        if (sec != null)
        {
            msg = new Nug("Logon", lBpcsDoc);
            msg.insTail(new Nug(sec.eS(), lInstance));
            inInst = null;
            inStuff = this.fm.factLoadMap(lInstance);
            if (inStuff != null && (inInst = inStuff.getStr(sec.eS(), true)) != null)
            {
                this.getMsgXCtrl().handleHost(inInst);
            }

        }
        Lug.buzz("", this.getMsgXCtrl().getSecStuff(), "");
        return rCode;
    }
}
