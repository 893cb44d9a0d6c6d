package com.branerix.xmg.webtop;

import java.util.Hashtable;

/**
 * This establishes a system where templates can be held, assigned, accessed, etc.
 * Running in a single JVM means we only ever have one set of templates i.e. singleton. In short
 * don't make an instance of this class, get one by using 'getInstance()'
 **/
public class MessageTemplateManager
{

    /**
     * One shared instance per class loader, created lazily by getInstance.
     */
    private static volatile MessageTemplateManager instance = null;
    private static Hashtable templates;

    public static MessageTemplateManager getInstance()
    {
        // The check is repeated inside the lock so that two threads racing past the first test
        // still create only one instance.
        if (MessageTemplateManager.instance == null)
        {
            synchronized (MessageTemplateManager.class)
            {
                if (MessageTemplateManager.instance == null)
                {
                    MessageTemplateManager.instance = new MessageTemplateManager();
                }
            }
        }
        return MessageTemplateManager.instance;
    }

    /**
     * Private so an instance cannot be created directly
     **/
    private MessageTemplateManager()
    {
        // The table is static but is filled here, so it exists only once getInstance has been
        // called.
        MessageTemplateManager.templates = new Hashtable();
    }

    /**
     * @param aName - the name/identifier to a template you want to get
     * @return the template value for the given name/identifier
     **/
    public Object getTemplate(String aName)
    {
        // Returns null for a name that was never set. A null name throws, because Hashtable
        // rejects null keys.
        return MessageTemplateManager.templates.get(aName);
    }

    /**
     * @param aName - the name/identifier to a template you want to set
     * @param aTemplate - the value for the given name/identifier
     */
    public void setTemplate(String aName, Object aTemplate)
    {
        // Hashtable also rejects a null template value. Setting an existing name replaces its
        // template.
        synchronized (MessageTemplateManager.class)
        {
            MessageTemplateManager.templates.put(aName,aTemplate);
        }
    }
}
