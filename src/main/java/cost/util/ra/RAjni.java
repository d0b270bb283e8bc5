/*
 * Loads the native library rajni and exposes native message-queue and repository-put calls; the
 * constructor opens the named queue and prints the outcome.
 */
package cost.util.ra;

public class RAjni
{
	static
	{
		System.loadLibrary("rajni");
	}

	public native boolean RAInitMQ(String qname);
	public native void RAFinishMQ();
	public native boolean RAPutRepo(String root,String path,String[] indata);

	public RAjni(String qname)
	{
		System.out.println("Esito apertura MQ: "+RAInitMQ(qname));
	}

	public static void main(String[] args) {
		RAjni rajni = new RAjni(args[0]);
			String[] val=new String[3];
			val[0]="uno";
			val[1]="due";
			val[2]="tre";
			System.out.println("Ritorno: "+rajni.RAPutRepo("prova","ppp",val));
	}
}
