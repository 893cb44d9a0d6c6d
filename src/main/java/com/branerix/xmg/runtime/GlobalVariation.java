package com.branerix.xmg.runtime;

import com.branerix.xmg.inoutbox.XIDDao;
import com.branerix.xmg.nug.Nug;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class is responsible for the business logic that provides unique
 * identifiers for Variations.
 */
public class GlobalVariation {

    private static GlobalVariation gv = null;
    private static int current = 0;
    private static String [] variations = null;
    private static String lastStamp = null;
    private static int issued = 0;

    private GlobalVariation()
    {
        if (variations == null)
        {
            // The table holds "01" to "09", then "10" to "100". Single digits are padded to two
            // characters.
            variations = new String[100];
            for(int i = 0; i < 100; i++)
            {
                // add a heading zero to the first 9 elements
                // to ensure a 2 digit count of strings to join
                // together.
                if(i < 9)
                {
                    variations[i] = "0".concat(String.valueOf(i+1));
                }
                else
                    variations[i] = String.valueOf(i+1);
            }
        }
    }

    private static String getVariationId()
    {
        String num;
        // make only one
        if(gv == null)
        {
            gv = new GlobalVariation();
        }

        // The index wraps at 99, so only entries 0 to 98 are used: "01" to "99" repeat, and "100"
        // is never returned.
        if(current == 99)
            current = 0;

        num = variations[current];

        ++current;

        return num;
    }

    public synchronized static long updateXID(Nug sridNug, Nug security, String noun) {
        return XIDDao.updateXID(sridNug, security, noun);
    }

    /**
     * This method is responsible for the business logic that
     * provides unique identifiers for Variations
     *
     */
    public synchronized static String getDateTimeVariationId() {
        String num = null;
        Date d4 = new Date();
        SimpleDateFormat sdf1 = new SimpleDateFormat();
        // "SSS" gives zero-padded milliseconds of 3 digits, so the stamp is 17 characters long.
        sdf1.applyPattern("yyyyMMddHHmmssSSS");
        num = sdf1.format(d4);
        // Once 99 ids share one 16-digit stamp, wait for the next stamp so the counter
        // cannot repeat within a stamp.
        while (num.substring(0, 16).equals(lastStamp) && issued >= 99)
            num = sdf1.format(new Date());
        if (!num.substring(0, 16).equals(lastStamp)) {
            lastStamp = num.substring(0, 16);
            issued = 0;
        }
        ++issued;
        int len = num.length();
        // The stamp is normalized to 16 digits by dropping the last digit ("…123" becomes "…12").
        if(len == 17)
            num = num.substring(0,num.length()-1);
        else if (len == 16)
            num = num.substring(0,num.length());
        else if (len == 15)
            num = num.substring(0,14) + "0" + num.substring(14);
        // Adding the two-digit counter gives an 18-character id. Ids sharing one 16-digit stamp
        // differ only by the counter.
        num += getVariationId();
        return num;
    }


}
