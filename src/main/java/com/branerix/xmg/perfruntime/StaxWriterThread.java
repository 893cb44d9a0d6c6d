package com.branerix.xmg.perfruntime;

import com.branerix.xmg.nug.Nug;

public class StaxWriterThread implements Runnable {
    public StaxWriter stax;
    public Nug line;

    public StaxWriterThread() {
    }

    public void execute(StaxWriter swriter, Nug line) {
        stax = swriter;
        this.line = (Nug) line.clone();
        Thread t = new Thread(this);
        t.start();
        try {
            // The new thread is joined, so each line is written, in order, before execute returns.
            t.join();
        } catch (Exception e) {
        }
    }

    @Override
    public void run() {
        stax.addLine(line);

    }

}
