package com.branerix.xmg.msghandler;

/*====================================FactInstBase.java===================================*/
/**
 * FactInstBase.java - FactInstBase is the base instance class used for base class functionality.
 */
public class FactInstBase {
    
   
    protected boolean isBusy;
    protected long usedCnt;

    {
        isBusy = true;
    }

    public boolean getBusy() {
        return isBusy;
    }
    /**
     * setBusy -> sets the busy flag; counts each release.
     *
     * @param busy 
     */
    public void setBusy(boolean busy) {
        if (!busy) {
            if (this.usedCnt == Long.MAX_VALUE) {
                this.usedCnt = 0L;
            } else {
                this.usedCnt ++;
            }
        }
        this.isBusy = busy;
    }

    public void release() {
        this.setBusy(false);
    }
}

/*--------------------------------end FactInstBase.java-------------------------------*/
