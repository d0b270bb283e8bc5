package cost.util.rex;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/** A connection between two RExecutor ends; Record and Template read and write on dis/dos. */
public class RexConnector
{
	public DataInputStream dis;
	public DataOutputStream dos;
}
