/*
 * Base class for a channel. It numbers outgoing records and queues them for the transport threads,
 * keeps sent records for resending, and checks incoming sequence numbers, answering with ACK and
 * NAK meta records. Subclasses supply the transport through the Spec methods. Init parses the
 * settings, creates the buffers and then calls SpecInit, which may start threads that call
 * GetRecord and PutRecord. Queue changes lock sendbuff, and resend-buffer changes lock redobuff.
 */
package cost.icom;

import cost.util.ChameleonOutputStream;
import cost.util.Record;
import cost.util.ServerChameleonInputStream;
import cost.util.ServerTriplet;

import java.util.Vector;

public abstract class ICOMchannel  {

  public final static int MAXFLAGS = 10;

  public final static int FLAG_SYNCH    = 0;
  public final static int FLAG_ALIVE    = 1;
  public final static int FLAG_CRYPTO   = 2;
  public final static int FLAG_RECOVERY = 3;
  public final static int FLAG_RESEND   = 4;

  public final static int FLAG_FREE_5   = 5;
  public final static int FLAG_FREE_6   = 6;
  public final static int FLAG_FREE_7   = 7;
  public final static int FLAG_FREE_8   = 8;
  public final static int FLAG_FREE_9   = 9;

  public final static int MODE_ANSREQ = 1;
  public final static int MODE_SEQ_NO = 2;
  public final static int MODE_SEQ_OK = 4;

  public final static int SEQ_ONTIME = 0;
  public final static int SEQ_MISSED = 1;
  public final static int SEQ_RESEND = 2;

  public InterCOM ic;
  public boolean[] flag;

  public int    cnum;
  public char   type;

  public char    cprtype;
  public int     cprlevel;

  public String g_args;
  public String g_flags;
  public String g_compr;

  /**
   * Last sequence number received in order; -1 means the next expected number is 0.
   */
  public int     in_seqnok = -1;
  public long    lastrecv;
  public long     cryptokey = 0;
  public boolean  connstatus = false;

  private int    out_seqno;
  /**
   * Records already handed out, kept only when FLAG_RESEND is set, so they can be sent again after
   * a NAK.
   */
  private Vector redobuff;
  private Vector sendbuff;

  /**
   * An in-order record whose seqno is a multiple of ackrate triggers an ACK. ackrate is recomputed
   * per time window and held between 16 and 4096.
   */
  int    ackrate  = 128;
  int    actrpm   = -1;
  int    cntrpm   = 0;
  long   rpmset   = 0;
  long   naksent  = 0;

  public int variant = 10;
  public int alivedelay = 10000;

  public ICOMchannel() {

    type = InterCOM.ICOM_CHN_UNDEF;

    flag = new boolean[MAXFLAGS];
    for (int i=0;i<MAXFLAGS;i++) flag[i] = false;

    cprtype  = InterCOM.ICOM_COMP_DELTA;

    cprlevel = 1;
    lastrecv = System.currentTimeMillis();

  }

  public void SetInterCOM(InterCOM i) {
    ic = i;
  }

  // SPEC methods
  public abstract void SpecInit(String args)
    throws InterCOMException ;

  public abstract void SpecClose() throws Throwable;

  public abstract void UpdateHealth();

  public abstract boolean WriteReady();

  public abstract void Poll4Write();

  public abstract void Reset(ServerTriplet t,
                             ServerChameleonInputStream c,
                             ChameleonOutputStream o);

  public boolean SetCryptoKey(long k) {
    cryptokey = k;
    return flag[FLAG_CRYPTO];
  }

  public void Init(int cnum,
                   String proto,
                   String compr,
                   String args)
         throws InterCOMException {

    this.cnum    = cnum;
    this.g_args  = proto;
    this.g_flags = args;
    this.g_compr = compr;


    // The first letter of compr is the compression type, so compr must not be empty. For delta,
    // the rest is parsed as the level, which stays 1 if it is missing or not a number.
    cprtype = g_compr.charAt(0);
    switch (cprtype) {
      case InterCOM.ICOM_COMP_DELTA:
        cprlevel = 1;
        try {
          cprlevel =
            Integer.parseInt(g_compr.substring(1));
        }
        catch(Exception e) {}
      break;
      default:
    }

    // Each of the first ten characters of args sets the flag at that index when it is '1'. For
    // example, "0010" sets only FLAG_CRYPTO.
    for (int i=0;i<MAXFLAGS && i<args.length();i++) {
      flag[i] = (args.charAt(i)=='1');
    }
    if (flag[FLAG_RESEND]) {
      redobuff = new Vector();
      in_seqnok = -1;
      out_seqno = 0;
    }
    sendbuff = new Vector();

    // SpecInit runs last because it may start threads that use sendbuff and redobuff.
    SpecInit(proto);

  }

  public void Close() {

    // Any Throwable, including one from SpecClose, is swallowed; if that happens, the buffers are
    // left as they are.
    try {
      SpecClose();
      if (flag[FLAG_RESEND]) {
        redobuff.removeAllElements();
      }
      sendbuff.removeAllElements();
    } catch (Throwable t) {}
  }

  public void SendMeta(Record r)
         throws InterCOMException {
    // Meta records get the META# prefix and seqno -2, so they use no sequence number and reach the
    // receiver's user without ACK or NAK accounting.
    synchronized (sendbuff) {
      r.tagName = "META#" + r.tagName;
      r.seqno   = -2;
      sendbuff.addElement(r);
    }
  }

  public int Send(Record r)
         throws InterCOMException {
    synchronized (sendbuff) {
      r.seqno = out_seqno++;
      sendbuff.addElement(r);
    }
    return r.seqno;
  }

  public Record Transaction(Record r)
         throws InterCOMException  {

    throw new InterCOMException(
      "Transaction not yet implemented"
    );
  }

  public Record HowAreYou() {

    UpdateHealth();

    Record h = new Record(4);
    h.tagName  = "META#HEALTH";
    h.seqno    = -2;
    h.fieldValues[0] = connstatus ? "1":"0";
    h.fieldValues[1] = "";
    h.fieldValues[2] = "";
    h.fieldValues[3] = "";

    return h;

  }

  public boolean IsThereRec() {
    return ic.user.CanAccept(cnum);
  }

  public Record GetRecord() {
    Record s = null;
    synchronized (sendbuff) {
      // Queued records (meta, ACK, NAK and resends) go before new user records. A user record is
      // numbered only when it is taken. A stream-mode record (FL_STRMN) is returned unnumbered and
      // is not kept for resending.
      if (sendbuff.isEmpty()) {
        s = ic.user.Accept(cnum);
        if (s != null) {
          if ((s.flags&Record.FL_STRMN)==Record.FL_STRMN) return s;
          s.seqno = out_seqno++;
          if ((s.flags&Record.FL_TRACE)==Record.FL_TRACE) {
            ic.user.IComLog(true,"RECORD TRACE: InterCOM channel "+cnum+" receives SEQNO = "+s.seqno+" record "+s);
          }
        }
      }
      else {
        s = (Record) sendbuff.firstElement();
        sendbuff.removeElementAt(0);
      }
    }

    if (s==null) return null;
    if (flag[FLAG_RESEND]) {
      synchronized (redobuff) {
        if ((s.flags&Record.FL_TRACE)==Record.FL_TRACE) {
          ic.user.IComLog(true,"RECORD TRACE: InterCOM channel "+cnum+" adds record SEQNO = "+s.seqno+" to RESEND buffer");
        }
        redobuff.addElement(s);
        // The resend buffer holds at most 10000 records; the oldest one is dropped first.
        if (redobuff.size()>10000)
          redobuff.removeElementAt(0);
      }
    }
    return s;
  }

  public synchronized void PutRecord(Record r) {

    int     ev  = 0;
    long    now;
    Record  w;

    // Stream-mode records skip the alive, resend and sequence checks and go straight to the user
    // with event 0.
    if ((r.flags&Record.FL_STRMN)==Record.FL_STRMN) {
      ic.user.Notify(cnum,ev,r);
      return;
    }

    now      = System.currentTimeMillis() ;
    //
    // Check Alive-Delay
    //
    if (flag[FLAG_ALIVE]) {
      // A gap above twice alivedelay (20000 ms by default) is reported as META#STATUS DELAY with
      // the excess. For example, 25000 ms since the last record gives "5000".
      if ((now - lastrecv) >
           (alivedelay << 1)
      ) {
        w = new Record(2);
        w.tagName  = "META#STATUS";
        w.seqno    = -2;
        w.fieldValues[0] = "DELAY";
        w.fieldValues[1] = Long.toString(
                   now - lastrecv - (alivedelay << 1)
                 );
        ic.user.Notify(cnum,ev,w);
      }
      lastrecv = now;
    }
    //
    // Check if NAK request from other party
    //
    if (flag[FLAG_RESEND]) {
      if ((r.tagName.startsWith("META#")) &&
          (r.tagName.equals("META#NAK") ||
           r.tagName.equals("META#ACK") ||
           r.tagName.equals("META#ENDBLK")||
           r.tagName.equals("META#KILL"))
         ) {
         try {
            // Field 0 is the peer's last in-order number. Records up to it are dropped from the
            // resend buffer, and for a NAK all remaining records move to sendbuff to be sent again
            // in order.
            int ackno = Integer.parseInt(r.fieldValues[0]);
            synchronized (redobuff) {
              while (!redobuff.isEmpty() &&
                (((Record) redobuff.firstElement()).
                 seqno <= ackno)) {
                redobuff.
                 removeElementAt(0);
              }
              if (r.tagName.equals(
                    "META#NAK")) {
                synchronized (sendbuff) {
                  System.out.println("NAK "+ackno);
                  for (int i=0;i<redobuff.size();i++) {
                    sendbuff.addElement(redobuff.elementAt(i));
                  }
                  redobuff.removeAllElements();
                }
              }
            }
          } catch (Exception e) {e.printStackTrace();}
      }
    }

    //
    // Check sequencing on meta info
    //
    if (r.seqno<0) {
      // seqno -1 marks the ACK, NAK, ENDBLK and KILL records, which end here; other negative
      // numbers reach the user unsequenced.
      if (r.seqno == -1) return;
    }
    else {
      cntrpm++;
      // now >> 14 changes every 16384 ms, so records are counted per window of about 16 s. The
      // first window only sets actrpm.
      if (rpmset != now >> 14) {
        rpmset = now >> 14;
        if (actrpm < 0) {
          actrpm=cntrpm;
        }
        else {
          actrpm = ackrate = cntrpm;
        }
        cntrpm = 0;
        // Example: 40 records in a window gives ackrate 40, 5 gives 16, and 10000 gives 4096.
        if (ackrate < 16) ackrate = 16;
        if (ackrate > 4096) ackrate = 4096;
      }
      // With ackrate 128 and in_seqnok 127, record 128 queues an ACK carrying 127, and then
      // in_seqnok becomes 128. Older numbers give event 2, and a gap gives event 1.
      if (r.seqno==(in_seqnok+1)) {
        if ((r.seqno % ackrate) == 0) {
          w = new Record(1);
          w.tagName  = "META#ACK";
          w.seqno    = -1;
          w.fieldValues[0] = Integer.toString(in_seqnok);
          synchronized (sendbuff) {
            sendbuff.addElement(w);
          }
        }
        in_seqnok ++;
      }
      else
      if (r.seqno<(in_seqnok+1)) {
        ev = 2;
      }
      else {
        ev = 1;
        // NAK carries the last in-order number, so the other side resends everything after it.
        // NAKs are 10 s apart, which gives the resend time to arrive without holding the channel.
        if (flag[FLAG_RESEND] && now - naksent >= 10000) {
          naksent = now;
          w       = new Record(1);
          w.tagName  = "META#NAK";
          w.seqno    = -1;
          w.fieldValues[0] = Integer.toString(in_seqnok);
          synchronized (sendbuff) {
            System.out.println("NAK - "+w);
            sendbuff.addElement(w);
          }
        }
      }
    }
    ic.user.Notify(cnum,ev,r);
  }
}
