/*
 * Works out once whether the host reports this product level as installed. It splits a fixed
 * version string into version, feature and type parts. It places them in an "Add" request keyed by
 * a program nugget and sends that through a BpcsDoc. The doc is driven by a freshly initialised
 * MsgXCtrl. It then reads the installed flag back from the same request nugget. getInstance runs
 * the check on its first call only, and getInfo returns the cached result.
 */
package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;

public class LXCVerInfo extends BpcsDoc {

    private static String versionString = "V8R3  _5101_I";
    private static LXCVerInfo instance = null;
    private static Nug programKey = Lug.Really("SYS618B");
    private static Nug versionKey = Lug.Really("W1VERSION");
    private static Nug featureKey = Lug.Really("W1FEATURE");
    private static Nug licTypeKey = Lug.Really("W1LICTYP");
    private static Nug installedKey = Lug.Really("W1INSTALLED");
    private static boolean licensed = false;

    private LXCVerInfo() {}

    /**
     * Creates the single instance and runs the check only on the first call; later calls ignore
     * secStuff and return the cached instance.
     */
    public static LXCVerInfo getInstance(Nug secStuff) {
        if(instance == null) {
            instance = new LXCVerInfo();
            checkInstalled(secStuff);
        }
        return instance;
    }

    public static boolean getInfo(Nug secStuff) {
        if (instance == null)
            getInstance(secStuff);
        return licensed;
    }

    private static void checkInstalled(Nug secStuff) {
        String verPart = getVersionPart(versionString, 'v');
        String featPart = getVersionPart(versionString, 'f');
        String typePart = getVersionPart(versionString, 't');
        Nug request = buildAddRequest(verPart, featPart, typePart);
        request = sendBpcs2(request, secStuff);
        // The flag is read from the request nugget itself after sending; only a value of 1 sets
        // licensed, and any other value clears it.
        int installed = request.getL(installedKey).eI();
        if (installed == 1)
            licensed = true;
        else
            licensed = false;
    }

    private static Nug sendBpcs2(Nug request, Nug security) {
        BpcsDoc doc = new BpcsDoc();
        Nug retEnv = new Nug();
        MsgXCtrl ctrl = FactMsgX.getFactMsgXInst();
        ctrl.init(null, null, null, null, false, null);
        ctrl.setSecStuff(security);
        ctrl.setRetEnv(retEnv);
        doc.setMsgXCtrl(ctrl);
        doc.setRetEnv(retEnv);
        doc.sendBpcs(request);
        ctrl.release();
        return request;
    }

    private static Nug buildAddRequest(String version, String feature,
                                       String licType) {
        Nug add = new Nug("Add", programKey);
        add.insTail(new Nug(version, versionKey));
        add.insTail(new Nug(feature, featureKey));
        add.insTail(new Nug(licType, licTypeKey));
        // A blank placeholder for the installed flag that checkInstalled later reads.
        add.insTail(new Nug(" ", installedKey));
        return add;
    }

    /**
     * Splits on the first and last underscore: for "V8R3  _5101_I", 'v' gives "V8R3  " with its
     * trailing spaces, 'f' gives "5101" and 't' gives "I"; any other letter returns the whole
     * text.
     */
    private static String getVersionPart(String text, char part) {
        String ret = null;
        int first = text.indexOf('_');
        int last = text.lastIndexOf('_');
        if (part == 'v') // version
            ret = text.substring(0, first);
        else if (part == 'f') {// feature level
            String rest = text.substring(first + 1);
            int second = rest.indexOf('_');
            ret = rest.substring(0, second);
        } else if (part == 't') // type
            ret = text.substring(last + 1);
        else // it's the original string, not a valid part indicator
            ret = text;

        return ret;
    }
}
