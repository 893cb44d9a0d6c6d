/*
 * Holds an IBM i connection and data queue, both obtained from LxQueueListener using the host,
 * user, password, library and queue name given at construction. It also reads and writes a numeric
 * state kept in a data area in the same library, named after the queue with "DA" appended. The
 * constructor calls init only when an instance node is given; otherwise the connection and queue
 * stay null.
 */
package com.branerix.xmg.runtime;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.CharacterDataArea;
import com.ibm.as400.access.DataQueue;
import com.ibm.as400.access.DataQueueEntry;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.IllegalObjectTypeException;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.ibm.as400.access.QSYSObjectPathName;
import com.branerix.xmg.lx.LxQueueListener;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;

import java.io.IOException;
import java.util.Vector;

public class EventRouter {

    // Globals

    public static final Nug lHost = Lug.Really("Host");
    public static final Nug lQueueLib = Lug.Really("QueueLib");
    public static final Nug lUser = Lug.Really("User");
    public static final Nug lPassword = Lug.Really("Password");
    public static final Nug lQueueName = Lug.Really("QueueName");

    AS400 sys;
    DataQueue dq;
    DataQueueEntry dqe;
    LxQueueListener queueListener;

    String defInstance;
    String user = "";
    String password = "";
    String eqLib = "";
    String host = "";
    String qName = "";
    String lxDA = "";
    String ofqueuepath = "";
    Vector ofEvents;

    /**
     * A non-null qLib overrides the instance's QueueLib. Host, User and Password must be present
     * on the instance. With no queue name, qName and lxDA both stay empty.
     */
    public EventRouter(Nug instance, Nug lxQueueName, Nug qLib) {

        if(instance != null) {

            if (instance.getL(lQueueLib) != null) eqLib = instance.getL(lQueueLib).eS();

            host = instance.getL(lHost).eS();
            user = instance.getL(lUser).eS();
            password = instance.getL(lPassword).eS();

            if (qLib != null) eqLib = qLib.eS();
            if(lxQueueName != null) {
                qName = lxQueueName.eS();
                lxDA = qName + "DA";
            }


            init();
        }

    }

    public String getHost() {
        return host;
    }

    /**
     * Sets the listener, queue and connection; the getters return null until this has run.
     */
    public void init() {
        queueListener = new LxQueueListener(host, user, password, eqLib, qName);
        dq = queueListener.getDataQueue();
        sys = queueListener.getAS400Connection();

    }

    public AS400 getAS400Connection() {
        return sys;
    }

    public DataQueue getDataQueue() {
        return dq;
    }


    /**
     *  Reads the queue state from the first character of the queue's data area.
     */
    public int getQueueState() {
        // Reads one character at position 0 and parses it. The checked exceptions listed are
        // printed or ignored and give 0, but a non-digit character raises NumberFormatException to
        // the caller.
        QSYSObjectPathName path = new QSYSObjectPathName( eqLib, lxDA, "DTAARA" );
        CharacterDataArea dataArea = new CharacterDataArea( sys, path.getPath() );
        String data = "0";
        try {
            data = dataArea.read( 0, 1 );
            return Integer.valueOf(data).intValue();
        }
        catch( AS400SecurityException e64 ){
            System.out.println("Could Not read "+qName+" DA.");
        }
        catch( ErrorCompletingRequestException e64 ){
            System.out.println(e64.getMessage());
        }
        catch( IllegalObjectTypeException e64 ){
            System.out.println(e64.getMessage());
        }
        catch( InterruptedException e64 ){
            System.out.println(e64.getMessage());
        }
        catch( IOException e64 ){
        }
        catch( ObjectDoesNotExistException e64 ){
        }

        return 0;
    }

    /**
     *  Writes the queue state to the queue's data area.
     *
     *  @param state int
     */
    public void setQueueState(int state) {

        // Writes the decimal text of state at position 0. Only 0 to 9 read back intact, since
        // getQueueState reads one character: 12 reads back as 1. Failures are printed and not
        // rethrown.
        QSYSObjectPathName path = new QSYSObjectPathName( eqLib, lxDA, "DTAARA" );
        CharacterDataArea dataArea = new CharacterDataArea( sys, path.getPath() );
        try {
            dataArea.write(String.valueOf(state),0);
        }
        catch( AS400SecurityException e64 ){
            System.out.println("Could Not read "+qName+" DA.");
        }
        catch( ErrorCompletingRequestException e64 ){
            System.out.println(e64.getMessage());
        }
        catch( InterruptedException e64 ){
            System.out.println(e64.getMessage());
        }
        catch( IOException e64 ){
            System.out.println(e64.getMessage());
        }
        catch( ObjectDoesNotExistException e64 ){
            System.out.println(e64.getMessage());
        }
    }

}
