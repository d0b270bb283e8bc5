/*
 * Represents one tuple (a tag name, positional string field values, an optional byte payload and
 * header values) and converts it to and from several binary and text encodings. Each Send overload
 * has a matching reader (a constructor or Recv2) that must consume the same field order. The
 * RexConnector layout carries the string key and an optional SourceInfo trailer. The
 * DataInputStream and ChameleonInputStream layouts put flags first, and the Send2/Recv2 pair uses
 * its own length-prefixed strings. The template-aware overloads encode a record as differences
 * from a template array agreed beforehand, so sender and receiver must hold the same templates at
 * the same indexes. The flags word is shared state: writers rewrite its alive, delta and
 * source-info bits before output, and readers derive alive and the optional sections from it.
 */
package cost.util;

import cost.util.rex.RexConnector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Fields are public and are read or changed directly by callers. Every Send overload also changes
 * flags as a side effect, so a record's flags after sending may differ from before.
 */
public class Record  implements Serializable, Cloneable
{
	/**
	 * Mirrors the alive field: every reader here derives alive from this bit, and every writer
	 * sets or clears it from alive before writing flags.
	 */
	public final static int FL_ALIVE = 0x1;
	public final static int FL_SUBST = 0x2;	
	public final static int FL_FIELD = 0x4;
	public final static int FL_TRANS = 0x8;
	public final static int FL_ADDED = 0x10;
	public final static int FL_REQAN = 0x20;	
	/**
	 * Marks the template-difference encoding; the plain writers clear it, and the template readers
	 * branch on it.
	 */
	public final static int FL_DELTA = 0x40;
	public final static int FL_TRACE = 0x80;
	/**
	 * When set, the DataOutputStream layout omits ts, sid and seqno, and the DataInputStream
	 * readers fill them locally; the Chameleon layouts always carry them regardless.
	 */
	public final static int FL_STRMN = 0x100;
	public final static int FL_SYNCH = 0x200;
	/**
	 * Signals a SourceInfo trailer in the RexConnector layout; the other writers clear it because
	 * their layouts have no place for one.
	 */
	public final static int FL_SINFO = 0x400;
	public final static int FL_EXSYN = 0x800;
	
	public final static String EMPTYSTRING = "";
	/**
	 * Separator placed between values by toValues and CalcStrKey.
	 */
	public final static String KEYSYNCH = "\u0016";

	/**
	 * Caps the initial capacity of field lists and payload arrays, so a large declared count does
	 * not allocate everything before the data arrives.
	 */
	private final static int CHUNK = 8192;

	/**
	 * Identifies the user, module and gate a record came from. As an inner class, each instance is
	 * bound to an enclosing Record. Its wire form is three writeUTF strings in the order user,
	 * module, gate, and the stream constructor reads them back in that same order.
	 */
	public class SourceInfo implements Serializable
	{
		final String userName;
		final String srcModule;
		final String srcGate;
		
		//--------------------------------------------------------------------------
		public SourceInfo(String userName, String srcModule, String srcGate)
		//--------------------------------------------------------------------------
		{
			this.userName = userName;
			this.srcModule = srcModule;
			this.srcGate = srcGate;
		}

		//--------------------------------------------------------------------------
		public SourceInfo(DataInputStream DIS) throws IOException, EOFException
		//--------------------------------------------------------------------------
		{
			userName = DIS.readUTF();
			srcModule = DIS.readUTF();
			srcGate = DIS.readUTF();
		}
		
		//--------------------------------------------------------------------------
		public void Send(DataOutputStream DOS) throws Exception
		//--------------------------------------------------------------------------
		{
			// All three strings must be non-null here, since writeUTF does not accept null.
			DOS.writeUTF(userName);
			DOS.writeUTF(srcModule);
			DOS.writeUTF(srcGate);
		}
		
		//--------------------------------------------------------------------------
		public String getUser() 
		//--------------------------------------------------------------------------
		{
			// A null user becomes an empty string; getGate and toString print a null part as the
			// text null.
			return userName == null ? "" : userName;
		}
		
		//--------------------------------------------------------------------------
		public String getGate()
		//--------------------------------------------------------------------------
		{	
			// Joins module and gate with a colon, e.g. module A and gate 7 give A:7.
			return srcModule + ":" + srcGate;
		}
		
		//--------------------------------------------------------------------------
		public String toString()
		//--------------------------------------------------------------------------
		{	
			return "User:" + userName + " on " + srcModule + ":" + srcGate;
		}
	}

	/**
	 * Names the record type; the delta writers only consider templates with an equal tag.
	 */
	public String tagName = EMPTYSTRING;
	/**
	 * Bit set of the FL_ constants.
	 */
	public int flags = 0;
	/**
	 * Set from the clock by most constructors; readers replace it with the local time for
	 * streaming records in the DataInputStream layout.
	 */
	public long ts;
	public boolean alive;
	public int sid;
	public int seqno;
	/**
	 * Carried only by the RexConnector and Send2/Recv2 layouts; the other readers leave it empty.
	 */
	public String strkey = EMPTYSTRING;	
	/**
	 * Positional values; for delta encoding, their count and positions must line up with a
	 * template's.
	 */
	public String[] fieldValues;	
	/**
	 * Optional binary payload. Null and an empty array are both written as length 0, and both read
	 * back as null.
	 */
	public byte[] buffer = null;
	public SourceInfo sinfo = null;
	/**
	 * Not carried by any stream or text format in this class, and not copied by Copy.
	 */
	public String answer = EMPTYSTRING;

	//--------------------------------------------------------------------------
	public Record() 
	//--------------------------------------------------------------------------	
	{
		// Leaves ts at 0, alive false and fieldValues null, so a caller must fill fieldValues
		// before any Send, toString or Copy.
		tagName = EMPTYSTRING;		
		fieldValues = null;
		flags = 0;
		strkey = EMPTYSTRING;		
		buffer = null;
		sinfo = null;
		answer = EMPTYSTRING;
	}

	//--------------------------------------------------------------------------
	public Record(int numOfFields) 
	//--------------------------------------------------------------------------	
	{
		tagName = EMPTYSTRING;
		// Slots start as null. The Rex writer maps null to an empty string, but the other writers
		// and trimFields need every slot filled.
		fieldValues = new String[numOfFields];
		ts = System.currentTimeMillis();
		alive = true;
		sid = 0;
		seqno = 0;
	}
	
	//--------------------------------------------------------------------------
	public Record(int numOfFields, String tagName) 
	//--------------------------------------------------------------------------	
	{
		this.tagName = tagName;
		this.fieldValues = new String[numOfFields];
		this.ts = System.currentTimeMillis();
		this.alive = true;
		this.sid = 0;
		this.seqno = 0;
	}
	
	//--------------------------------------------------------------------------
	public Record(int numOfFields, long parea, boolean alive) 
	//--------------------------------------------------------------------------	
	{
		// The long argument becomes the timestamp; tagName keeps its empty initial value.
		this.fieldValues = new String[numOfFields];
		this.ts = parea;
		this.alive = alive;
		this.sid = 0;
		this.seqno = 0;
	}
	
	//--------------------------------------------------------------------------
	public Record(String [] fvalues) 
	//--------------------------------------------------------------------------	
	{
		tagName = EMPTYSTRING;
		// The caller's array itself is kept, so later changes through either reference are shared.
		fieldValues = fvalues;
		ts = System.currentTimeMillis();
		alive = true;
		sid = 0;
		seqno = 0;
	}

	//--------------------------------------------------------------------------
	private Record(Record R)
	//--------------------------------------------------------------------------
	{
		// Field values go into a new array, but buffer and sinfo are shared with the source and
		// answer is not copied. The source must have a non-null field array.
		tagName = R.tagName;
		fieldValues = new String[R.fieldValues.length];		
		for ( int i = 0; i < fieldValues.length; i++ )
			fieldValues[i] = R.fieldValues[i];
		flags = R.flags;
		ts = R.ts;
		alive = R.alive;
		sid = R.sid;
		seqno = R.seqno;
		strkey = R.strkey;
		buffer = R.buffer;
		sinfo = R.sinfo;
	}	
	
	//--------------------------------------------------------------------------
	public Record(RexConnector rc) throws IOException ,EOFException
	//--------------------------------------------------------------------------
	{		
		try
		{
		// Order must match Send(RexConnector): tag, flags, ts, sid, seqno, strkey, fields,
		// payload, then SourceInfo only when FL_SINFO is set.
		tagName = rc.dis.readUTF();
		flags = rc.dis.readInt();		
		// Alive is not sent separately; it comes from the flag bit.
		alive = (flags & FL_ALIVE) == FL_ALIVE;
		ts = rc.dis.readLong();
		sid = rc.dis.readInt();
		seqno = rc.dis.readInt();
		strkey = rc.dis.readUTF();

		fieldValues = readFields(rc.dis);

		// A length of 0 or less yields a null buffer.
		int size = rc.dis.readInt();
		if ( size > 0 )
		{
			buffer = readBuffer(rc.dis, size);
		}
		else
			buffer = null;

		if ( (flags & FL_SINFO) == FL_SINFO )
		{
			sinfo = new SourceInfo(rc.dis);
		}
		else
			sinfo = null;
		}
		catch ( IOException ioe )		
		{
			// This prints whatever was decoded before the failure and rethrows the same exception,
			// an EOFException included.
			System.out.println("Read so far: " + (fieldValues == null || fieldValues.length == 0 ? "\"" + tagName + "\"" : toString()));	
			throw ioe;
		}
		
	}

	//--------------------------------------------------------------------------
	public Record(DataInputStream DIS) throws IOException ,EOFException
	//--------------------------------------------------------------------------
	{		
		// Flags come first in this layout because FL_STRMN decides whether ts, sid and seqno
		// follow the tag. No strkey or SourceInfo is read here.
		flags = DIS.readInt();		
		alive = (flags & FL_ALIVE) == FL_ALIVE;		
		tagName = DIS.readUTF();		
		if ( (flags & FL_STRMN) == FL_STRMN )
		{
			// Streaming records carry no header values, so the local receive time becomes the
			// timestamp.
			ts = System.currentTimeMillis();
			sid = 0;
			seqno = -1;   // ALERT: disabled seqno by setting it to -1
		}
		else
		{
			ts = DIS.readLong();
			sid = DIS.readInt();
			seqno = DIS.readInt();
		}

		fieldValues = readFields(DIS);

		int size = DIS.readInt();
		if ( size > 0 )
		{
			buffer = readBuffer(DIS, size);
		}
		else
			buffer = null;
	}

	//--------------------------------------------------------------------------
	public Record(DataInputStream DIS, Record[] templates) throws IOException, EOFException
	//--------------------------------------------------------------------------
	{		
		// Reads either the delta form written by Send(DataOutputStream, Record[]) or the plain
		// form. The receiver's templates array must hold the same templates at the same indexes,
		// and have the same length, as the sender's.
		flags = DIS.readInt();
		alive = (flags & FL_ALIVE) == FL_ALIVE;				
		if ( (flags & FL_DELTA) == FL_DELTA )
		{
			int size = 0;
			int sourceID = 0;
			// The index is on the wire only when more than one template slot exists; with a single
			// slot it is implied as 0.
			if ( templates.length > 1 )
				{
					sourceID = DIS.readInt();																
				}
			if ( sourceID < 0 || sourceID >= templates.length || templates[sourceID] == null )
				throw new IOException("Invalid template index: " + sourceID);
			// The delta form does not send the tag; it is taken from the chosen template.
			tagName = new String(templates[sourceID].tagName);
			ts = DIS.readLong();
			sid = DIS.readInt();
			seqno = DIS.readInt();
	
			// The field count also comes from the template and is not sent.
			fieldValues = new String[templates[sourceID].fieldValues.length];
			
			int sift = 0;
			int bits = 0;
			int bitmap = 0;
			for ( int i = 0; i < fieldValues.length; i++ )
			{					
			 	if ( (i & 0x1f) == 0 ) // every 32 fields a new bitmap follows
			 	{
			 		sift = i;
			 		bits = 0;
			 		bitmap = DIS.readInt();
			 	}
			 				 		
			 	// Bit (i mod 32) of the current bitmap says whether field i was sent; a clear bit
			 	// copies the template value. For example, with 40 fields and bitmaps 0x8 then 0x8,
			 	// fields 3 and 35 are read from the stream and the other 38 come from the
			 	// template.
			 	if ( ((bitmap >> bits) & 1) == 0 )
					fieldValues[i] = new String(templates[sourceID].fieldValues[i]);
			 	else
			 		fieldValues[i] = DIS.readUTF();
				
				bits++;
			}
		}
		else
		{
			// Plain form, with the same layout as the DataInputStream constructor, including the
			// FL_STRMN case.
			tagName = DIS.readUTF();

			if ( (flags & FL_STRMN) == FL_STRMN )
			{
				ts = System.currentTimeMillis();
				sid = 0;
				seqno = -1;  // ALERT: disabled seqno by setting it to -1
			}
			else
			{
				ts = DIS.readLong();
				sid = DIS.readInt();
				seqno = DIS.readInt();
			}

			fieldValues = readFields(DIS);
		}

		// Both forms end with the payload length and bytes.
		int size = DIS.readInt();
		if ( size > 0 )
		{
			buffer = readBuffer(DIS, size);
		}
		else
			buffer = null;
	}

	//--------------------------------------------------------------------------
	public Record(ChameleonInputStream CIS) throws IOException ,EOFException
	//--------------------------------------------------------------------------
	{			
		// Layout of Send(ChameleonOutputStream): flags, tag, ts, sid, seqno, fields, payload. The
		// header values are always present here, whatever FL_STRMN says.
		flags = CIS.readInt();		
		alive = (flags & FL_ALIVE) == FL_ALIVE;		
		tagName = CIS.readString();
		ts = CIS.readLong();
		sid = CIS.readInt();
		seqno = CIS.readInt();
		fieldValues = readFields(CIS);
		int size = CIS.readInt();
		if ( size > 0 )
		{
			buffer = readBuffer(CIS, size);
		}
		else
			buffer = null;
	}

	//--------------------------------------------------------------------------
	public Record(ChameleonInputStream CIS, Record[] templates) throws IOException, EOFException
	//--------------------------------------------------------------------------
	{
		// Mirrors the DataInputStream template reader with the Chameleon string encoding; its
		// plain branch always reads ts, sid and seqno.
		flags = CIS.readInt();
		alive = (flags & FL_ALIVE) == FL_ALIVE;				
		if ( (flags & FL_DELTA) == FL_DELTA )
		{
			int size = 0;
			int sourceID = 0;
			if ( templates.length > 1 )
			{
				sourceID = CIS.readInt();																
			}
			if ( sourceID < 0 || sourceID >= templates.length || templates[sourceID] == null )
				throw new IOException("Invalid template index: " + sourceID);
			tagName = new String(templates[sourceID].tagName);
			ts = CIS.readLong();
			sid = CIS.readInt();
			seqno = CIS.readInt();

			fieldValues = new String[templates[sourceID].fieldValues.length];

			int sift = 0;
			int bits = 0;
			int bitmap = 0;
			for ( int i = 0; i < fieldValues.length; i++ )
			{					
				if ( (i & 0x1f) == 0 ) // every 32 fields a new bitmap follows
				{
					sift = i;
					bits = 0;
					bitmap = CIS.readInt();
				}

				// Same bitmap rule as the DataInputStream reader: a set bit means the value
				// follows in the stream.
				if ( ((bitmap >> bits) & 1) == 0 )
					fieldValues[i] = new String(templates[sourceID].fieldValues[i]);
				else
					fieldValues[i] = CIS.readString();

				bits++;
			}
		}
		else
		{
			tagName = CIS.readString();

			ts = CIS.readLong();
			sid = CIS.readInt();
			seqno = CIS.readInt();

			fieldValues = readFields(CIS);
		}

		int size = CIS.readInt();
		if ( size > 0 )
		{
			buffer = readBuffer(CIS, size);
		}
		else
			buffer = null;
	}
	
	//--------------------------------------------------------------------------
	public Record(String segid, Template T)
	//--------------------------------------------------------------------------
	{
		//TODO: HANDLE RELATIONAL AREAS
		tagName = "META#TEMPLATE";
		ts = System.currentTimeMillis();
		sid = 0;

		if ( T != null )
		{
			alive = true;
			// Layout: segid, clearing, parea, field count, key count, then a name/type pair per
			// field, then one entry per key. For example, 3 fields and 1 key give 5 + 6 + 1 = 12
			// slots, with the key at slot 11.
			fieldValues = new String[5 + (T.numOfFields << 1) + T.numOfKeys];
			fieldValues[0] = segid;
			fieldValues[1] = Integer.toString(T.clearing);
			fieldValues[2] = Long.toString(T.parea);			
			fieldValues[3] = Integer.toString(T.numOfFields);
			fieldValues[4] = Integer.toString(T.numOfKeys);
			int i = 5;
			for ( int f = 0; f < T.numOfFields; f++ )
			{
				fieldValues[i++] = T.fieldNames[f];
				fieldValues[i++] = Integer.toString(T.fieldTypes[f]);
			}
			for ( int f = 0; f < T.numOfKeys; f++ )
				fieldValues[i++] = Integer.toString(T.keys[f]);
		}
		else
		{
			// Without a template, the record is marked not alive and carries only the segment id.
			alive = false;
			fieldValues = new String[1];
			fieldValues[0] = segid;
		}
	}
	
	//--------------------------------------------------------------------------
	public Record(String segid, INTemplate T)
	//--------------------------------------------------------------------------
	{
		//TODO: SPECIAL TUPLES FOR SPLIT AREA
		//TODO: HANDLE RELATIONAL AREAS
		tagName = "META#INTEMPLATE";
		ts = System.currentTimeMillis();
		sid = 0;

		if ( T != null )
		{
			alive = true;
			// Layout: segid, clearing, parea, field count, then six entries per field: name, type,
			// fill, attributes, constraint and default. For example, 2 fields give 4 + 12 = 16
			// slots.
			fieldValues = new String[4 + (T.numOfFields * 6)];
			fieldValues[0] = segid;
			fieldValues[1] = Integer.toString(T.clearing);
			fieldValues[2] = Long.toString(T.parea);			
			fieldValues[3] = Integer.toString(T.numOfFields);
			int i = 4;
			for ( int f = 0; f < T.numOfFields; f++ )
			{
				fieldValues[i++] = T.fieldNames[f];
				fieldValues[i++] = Integer.toString(T.fieldTypes[f]);
				fieldValues[i++] = Integer.toString(T.fieldFills[f]);
				fieldValues[i++] = Integer.toString(T.fieldAttrs[f]);
				fieldValues[i++] = T.fieldCnstr[f];		
				fieldValues[i++] = T.fieldDeflt[f];
			}
		}
		else
		{
			alive = false;
			fieldValues = new String[1];
			fieldValues[0] = segid;
		}
	}
		
	//--------------------------------------------------------------------------
	public Record(String str) 
	//--------------------------------------------------------------------------
	{
		// Parses the toSQLText shape: a colon-separated header of flags, ts, sid and field count
		// followed by comma-separated field lengths, then ';', the tag, ';' and the concatenated
		// values. Lengths, not separators, split the values. For example, 1:1000:5:2:3,2,;T;abcde
		// gives an alive record with ts 1000, sid 5, tag T and fields abc and de.
		int sep = str.indexOf(';');
		String tupleHeader = str.substring(0, sep);
		String tiddata = str.substring(sep+1);
		sep = tiddata.indexOf(';');
		tagName = tiddata.substring(0, sep);
		String buffer = tiddata.substring(sep+1);
				
		sep = tupleHeader.indexOf(':');
		flags = Integer.parseInt(tupleHeader.substring(0, sep));				
		alive = (flags & FL_ALIVE) == FL_ALIVE;
		tupleHeader = tupleHeader.substring(sep+1);
		
		sep = tupleHeader.indexOf(':');
		ts = Long.parseLong(tupleHeader.substring(0, sep));
		tupleHeader = tupleHeader.substring(sep+1);
		
		sep = tupleHeader.indexOf(':');
		sid = Integer.parseInt(tupleHeader.substring(0, sep));
		tupleHeader = tupleHeader.substring(sep+1);
		
		sep = tupleHeader.indexOf(':');
		int numfields = Integer.parseInt(tupleHeader.substring(0, sep));
		tupleHeader = tupleHeader.substring(sep+1);
		
		// seqno is not part of the text and stays 0.
		fieldValues = new String[numfields];
		for ( int i = 0; i < numfields; i++ )
		{
			int len;
			sep = tupleHeader.indexOf(',');
			// The last length may lack a trailing comma. When it has one, as toSQLText writes it,
			// the header is simply empty after the final field.
			if ( sep < 0 )
				len = Integer.parseInt(tupleHeader);
			else
			{
				len = Integer.parseInt(tupleHeader.substring(0, sep));
				tupleHeader = tupleHeader.substring(sep+1);
			}

			fieldValues[i] = buffer.substring(0, len);
			buffer = buffer.substring(len);
		}		
	}

	//--------------------------------------------------------------------------
	public void Send(RexConnector rc) throws Exception
	//--------------------------------------------------------------------------
	{
		// Field order must match the RexConnector constructor. Null fields are written as empty
		// strings, so they read back as empty rather than null.
		if ( alive )
			flags |= FL_ALIVE;
		else
			flags &= (~FL_ALIVE);
		
		rc.dos.writeUTF(tagName);
		rc.dos.writeInt(flags);
		rc.dos.writeLong(ts);
		rc.dos.writeInt(sid);
		rc.dos.writeInt(seqno);
		rc.dos.writeUTF(strkey);
		
		rc.dos.writeInt(fieldValues.length);
		for ( int i = 0; i < fieldValues.length; i++ )
			rc.dos.writeUTF(fieldValues[i] == null ? EMPTYSTRING : fieldValues[i]);
		if ( buffer == null )
			rc.dos.writeInt(0);
		else
		{
			rc.dos.writeInt(buffer.length);
			rc.dos.write(buffer, 0, buffer.length);
		}
		// SetSourceInfo is what sets this bit together with sinfo.
		if ( (flags & FL_SINFO) == FL_SINFO )
			sinfo.Send(rc.dos);
	}
	
	//--------------------------------------------------------------------------
	public void Send(DataOutputStream DOS) throws Exception
	//--------------------------------------------------------------------------
	{
		// Clears FL_DELTA and FL_SINFO on the record itself, because this layout carries neither a
		// template index nor SourceInfo, and a template reader branches on FL_DELTA.
		flags &= (~FL_DELTA);
		flags &= (~FL_SINFO);
		if ( alive )
			flags |= FL_ALIVE;
		else
			flags &= (~FL_ALIVE);
		
		DOS.writeInt(flags);
		DOS.writeUTF(tagName);
		
		// Streaming records omit ts, sid and seqno; the readers fill them locally.
		if ( (flags & FL_STRMN) == 0 )
		{
			DOS.writeLong(ts);
			DOS.writeInt(sid);
			DOS.writeInt(seqno);
		}
		// Every field must be non-null here, since writeUTF rejects null.
		DOS.writeInt(fieldValues.length);
		for ( int i = 0; i < fieldValues.length; i++ )
			DOS.writeUTF(fieldValues[i]);
		if ( buffer == null )
			DOS.writeInt(0);
		else
		{
			DOS.writeInt(buffer.length);
			DOS.write(buffer, 0, buffer.length);
		}
	}
	
	//--------------------------------------------------------------------------
	public boolean Send(DataOutputStream DOS, Record[] templates) throws Exception
	//--------------------------------------------------------------------------
	{
		// Returns true when the delta form was written and false when it fell back to the plain
		// form. Streaming records always use the plain form, because the delta form always carries
		// ts, sid and seqno.
		if ( templates == null || (flags & FL_STRMN) == FL_STRMN )
		{
			Send(DOS);
			return false;
		}
		
		int size = fieldValues.length;
		// Records with fewer than three fields are never delta-encoded.
		if ( size >= 3 )
		{			
			int found;
			int max = 0;
			int index = -1;			
			
			// Scanning stops at the first null slot, so templates must be packed from index 0. A
			// candidate needs the same tag and field count; the one with the most equal fields
			// wins, with ties going to the lower index.
			for ( int s = 0; s < templates.length && templates[s] != null; s++ )
				if ( size == templates[s].fieldValues.length )
				if ( tagName.equals(templates[s].tagName) )
				{
					found = 0;
					for ( int i = 0; i < size; i++ )			
						if ( fieldValues[i].equals(templates[s].fieldValues[i]) )
							found ++;
					// size >> 6 is size / 64 rounded down: with 100 fields at least 2 must match,
					// and with fewer than 64 fields one match is enough.
					if ( found > (size >> 6) && found > max ) // at least 1/64 is the same!
					{
						index = s;
						max = found;
					}
				}			
			
			if ( index >= 0 )
			{
				flags |= FL_DELTA;
				flags &= (~FL_SINFO);
				if ( alive )
					flags |= FL_ALIVE;
				else
					flags &= (~FL_ALIVE);
				
				DOS.writeInt(flags);
				
				// Written only with more than one slot, matching the reader's rule.
				if ( templates.length > 1 )
					DOS.writeInt(index);
				
				DOS.writeLong(ts);
				DOS.writeInt(sid);
				DOS.writeInt(seqno);
			
				// Fields go in groups of 32. For each group, a bitmap with bit k set for every
				// field that differs from the template is written, then the differing fields in
				// order. For example, with 40 fields where fields 3 and 35 differ, the output is
				// 0x8, field 3, 0x8, field 35.
				int upper = 0;
				int sift = 0;
				int bitmap = 0;
				for ( int i = 0; i < size; i++ )
				{					
				 	if ( (i & 0x1f) == 0 ) // % 32, sift is going to go from 0 to 31
				 	{
				 		upper = i;
				 		sift = 0;
						bitmap = 0;
				 	}
				 	if ( !fieldValues[i].equals(templates[index].fieldValues[i]) )
				 		bitmap |= (1<<sift);
				 	sift++;
				 	// A full group is flushed here and sift is reset, so the flush below only
				 	// handles a partial last group; when size is a multiple of 32, nothing remains
				 	// for it.
				 	if ( sift == 32 )
				 	{
				 		DOS.writeInt(bitmap);
						for ( int b = 0 ; b < 32 ; b++ ) 
						{
					 		int bit = ((bitmap >> b) & 1);
					 		if ( bit == 1 )
					 				DOS.writeUTF(fieldValues[upper+b]);
						}
						sift = 0;
				 	}					
				}
				
				// Flushes the final partial group, e.g. fields 32 to 39 of a 40-field record.
				if ( sift > 0 )
				{
					DOS.writeInt(bitmap);
					for ( int b = 0 ; b < sift ; b++ ) 
					{
				 		int bit = ((bitmap >> b) & 1);
				 		if ( bit == 1 )
				 				DOS.writeUTF(fieldValues[upper+b]);
					}
				}
				
				if ( buffer == null )
					DOS.writeInt(0);
				else
				{
					DOS.writeInt(buffer.length);
					DOS.write(buffer, 0, buffer.length);
				}
				
				return true;
			}
		}
		
		// No qualifying template: the plain form is written, which also clears FL_DELTA.
		Send(DOS);
		
		return false;
	}
	
	//--------------------------------------------------------------------------
	public void Send(ChameleonOutputStream COS) throws Exception
	//--------------------------------------------------------------------------
	{
		// Same as the DataOutputStream form, except strings use the Chameleon encoding and ts, sid
		// and seqno are written even for streaming records.
		flags &= (~FL_DELTA);
		flags &= (~FL_SINFO);
		if ( alive )
			flags |= FL_ALIVE;
		else
			flags &= (~FL_ALIVE);
		
		COS.writeInt(flags);
		COS.writeString(tagName);
		COS.writeLong(ts);
		COS.writeInt(sid);
		COS.writeInt(seqno);
		COS.writeInt(fieldValues.length);
		for ( int i = 0; i < fieldValues.length; i++ )
			COS.writeString(fieldValues[i]);
		if ( buffer == null )
			COS.writeInt(0);
		else
		{
			COS.writeInt(buffer.length);
			COS.write(buffer, 0, buffer.length);
		}
	}
	
	//--------------------------------------------------------------------------
	public boolean Send(ChameleonOutputStream COS, Record[] templates) throws Exception
	//--------------------------------------------------------------------------
	{
		// Unlike the DataOutputStream overload, streaming records may be delta-encoded here; the
		// Chameleon readers always read the header values, so both sides agree.
		if ( templates == null )
		{
			Send(COS);
			return false;
		}
		
		int size = fieldValues.length;
		if ( size >= 3 )
		{
			int found;
			int max = 0;
			int index = -1;			
				
			for ( int s = 0; s < templates.length && templates[s] != null; s++ )
				if ( size == templates[s].fieldValues.length )
				if ( tagName.equals(templates[s].tagName) )
				{
					found = 0;
					for ( int i = 0; i < size; i++ )			
						if ( fieldValues[i].equals(templates[s].fieldValues[i]) )
							found ++;
					if ( found > (size >> 6) && found > max ) // at least 1/64 is the same!
					{
						index = s;
						max = found;
					}
				}			
				
			if ( index >= 0 )
			{
				flags |= FL_DELTA;
				flags &= (~FL_SINFO);
				if ( alive )
					flags |= FL_ALIVE;
				else
					flags &= (~FL_ALIVE);
				
				COS.writeInt(flags);
				
				if ( templates.length > 1 )
					COS.writeInt(index);
				
				COS.writeLong(ts);
				COS.writeInt(sid);
				COS.writeInt(seqno);
			
				int upper = 0;
				int sift = 0;
				int bitmap = 0;
				// Same 32-field bitmap grouping and flushing as the DataOutputStream delta writer.
				for ( int i = 0; i < size; i++ )
				{					
				 	if ( (i & 0x1f) == 0 ) // % 32, sift is going to go from 0 to 31
				 	{
				 		upper = i;
				 		sift = 0;
						bitmap = 0;
				 	}
				 	if ( !fieldValues[i].equals(templates[index].fieldValues[i]) )
				 		bitmap |= (1<<sift);
				 	sift++;
				 	if ( sift == 32 )
				 	{
				 		COS.writeInt(bitmap);
						for ( int b = 0 ; b < 32 ; b++ ) 
						{
					 		int bit = ((bitmap >> b) & 1);
					 		if ( bit == 1 )
					 				COS.writeString(fieldValues[upper+b]);
						}
						sift = 0;
				 	}					
				}
				
				if ( sift > 0 )
				{
					COS.writeInt(bitmap);
					for ( int b = 0 ; b < sift ; b++ ) 
					{
				 		int bit = ((bitmap >> b) & 1);
				 		if ( bit == 1 )
				 				COS.writeString(fieldValues[upper+b]);
					}
				}
				
				if ( buffer == null )
					COS.writeInt(0);
				else
				{
					COS.writeInt(buffer.length);
					COS.write(buffer, 0, buffer.length);
				}
				
				return true;
			}
		}
	
		Send(COS);
		
		return false;
	}
	
	
	//--------------------------------------------------------------------------
	public String toString() 
	//--------------------------------------------------------------------------
	{
		// Needs at least one field, as the last one is appended without a trailing separator. For
		// example, tag T, alive, fields a and b give "T";[ALIVE];a;b.
		String out = "\"" + tagName + "\";";
		if ( alive )
			out += "[ALIVE];";
		else
			out += "[DEAD];";	
		for ( int i = 0; i < fieldValues.length - 1; i++ )
			out += fieldValues[i] + ";";
		return ( out + fieldValues[fieldValues.length-1] );
	}

	//--------------------------------------------------------------------------
	public String toValues() 
	//--------------------------------------------------------------------------
	{
		// Joins the fields with KEYSYNCH and, like toString, needs at least one field.
		String out = EMPTYSTRING;
		for ( int i = 0; i < fieldValues.length - 1; i++ )
			out += fieldValues[i] + KEYSYNCH;
		return ( out + fieldValues[fieldValues.length-1] );
	}

	//--------------------------------------------------------------------------
	public String toSQLText()
	//--------------------------------------------------------------------------
	{
		// Builds the header of flags, ts, sid, field count and per-field lengths, each followed by
		// its separator. It then appends the tag and the values with each apostrophe doubled;
		// seqno and strkey are not included.
		String header = Integer.toString(flags) + ':' + Long.toString(ts) + ':' + Integer.toString(sid) + ':' + Integer.toString(fieldValues.length) + ':';
		String data = ";" + tagName+";";
		for ( int i = 0; i < fieldValues.length; i++ )
		{
			header += Integer.toString(fieldValues[i].length()) + ',';
			data += Cast(fieldValues[i],"'","''");			
		}
		
		return ( header + data );
	}
	
	//--------------------------------------------------------------------------
	public String CalcStrKey(int[] keys)
	//--------------------------------------------------------------------------
	{
		// Joins the fields at the given positions, in the given order, with KEYSYNCH and removes
		// the last separator. For example, keys {2, 0} give field 2, separator, field 0, and an
		// empty key array gives an empty string. The result is returned, not stored in strkey.
		StringBuffer value = new StringBuffer();
		for ( int i = 0; i < keys.length; i++ )
			value.append(fieldValues[keys[i]]).append(KEYSYNCH);
		if ( value.length() > 0 )
			value.setLength(value.length() - KEYSYNCH.length());		
		return value.toString();
	}
	
	//--------------------------------------------------------------------------
	public Record Copy()
	//--------------------------------------------------------------------------
	{
		return new Record(this);
	}

	//--------------------------------------------------------------------------
	public void SetSourceInfo(String userName, String srcModule, String srcGate)
	//--------------------------------------------------------------------------
	{
		// The other writers clear this bit again, so only the RexConnector layout transmits the
		// SourceInfo.
		flags |= FL_SINFO;
		sinfo = new SourceInfo(userName, srcModule, srcGate);
	}
	
	//--------------------------------------------------------------------------
    public static String Cast(String item, String R, String S)
	//--------------------------------------------------------------------------
    {
        // Replaces every occurrence of R with S, scanning left to right without regular
        // expressions. Text produced by S is not rescanned, so Cast("it's", "'", "''") gives
        // it''s.
        String result = EMPTYSTRING;

        while ( true )
        {
        	int pos = item.indexOf(R);
        	if ( pos < 0 )
        		return ( result + item );
        	result += item.substring(0, pos) + S; 
        	item = item.substring(pos+R.length());
        }       
    }

	
	//--------------------------------------------------------------------------
	public void trimFields()
	//--------------------------------------------------------------------------
	{
		// Strips leading and trailing whitespace in place; every slot must be non-null.
		for ( int i = 0; i < fieldValues.length; i++ )
			fieldValues[i] = fieldValues[i].trim();		
	}	

	//--------------------------------------------------------------------------
	private static String[] readFields( DataInputStream DIS ) throws IOException
	//--------------------------------------------------------------------------
	{
		// A negative count is rejected. The list starts at most CHUNK entries large and grows as
		// strings arrive, so a huge declared count is not allocated before its strings are read.
		int size = DIS.readInt();
		if ( size < 0 )
			throw new IOException("Invalid field count: " + size);
		ArrayList<String> values = new ArrayList<String>(Math.min(size, CHUNK));
		for ( int i = 0; i < size; i++ )
			values.add(DIS.readUTF());
		return values.toArray(new String[values.size()]);
	}

	//--------------------------------------------------------------------------
	private static String[] readFields( ChameleonInputStream CIS ) throws IOException
	//--------------------------------------------------------------------------
	{
		int size = CIS.readInt();
		if ( size < 0 )
			throw new IOException("Invalid field count: " + size);
		ArrayList<String> values = new ArrayList<String>(Math.min(size, CHUNK));
		for ( int i = 0; i < size; i++ )
			values.add(CIS.readString());
		return values.toArray(new String[values.size()]);
	}

	//--------------------------------------------------------------------------
	private static byte[] readBuffer( DataInputStream DIS, int size ) throws IOException
	//--------------------------------------------------------------------------
	{
		// Grows the array by doubling, capped at size, and fills each new part with readFully, so
		// memory tracks the bytes actually received. For example, size 20000 reads 8192 bytes,
		// grows to 16384 and reads 8192 more, then grows to 20000 and reads the last 3808.
		byte[] buf = new byte[Math.min(size, CHUNK)];
		int pos = 0;
		while ( pos < size )
		{
			if ( pos == buf.length )
				buf = Arrays.copyOf(buf, (int) Math.min((long) size, (long) buf.length << 1));
			DIS.readFully(buf, pos, buf.length - pos);
			pos = buf.length;
		}
		return buf;
	}

	//--------------------------------------------------------------------------
	private static byte[] readBuffer( ChameleonInputStream CIS, int size ) throws IOException
	//--------------------------------------------------------------------------
	{
		// Same growth steps as the DataInputStream version, using CIS.read for each part.
		byte[] buf = new byte[Math.min(size, CHUNK)];
		int pos = 0;
		while ( pos < size )
		{
			if ( pos == buf.length )
				buf = Arrays.copyOf(buf, (int) Math.min((long) size, (long) buf.length << 1));
			CIS.read(buf, pos, buf.length - pos);
			pos = buf.length;
		}
		return buf;
	}

	//--------------------------------------------------------------------------
	private static String ReadUTF( DataInputStream DIS ) throws Exception
	//--------------------------------------------------------------------------
	{
		// Reads an unsigned two-byte length and then that many bytes, decoded with the platform
		// default charset. This is the counterpart of WriteUTF, not of DataInputStream.readUTF.
		int L = DIS.readUnsignedShort();
		byte[] buf = new byte[L];
		DIS.readFully(buf, 0, L);
		return new String(buf, 0, L);	
	}

	//--------------------------------------------------------------------------
	public static Record Recv2( DataInputStream DIS ) throws Exception
	//--------------------------------------------------------------------------
	{
		// Reads the layout written by Send2: tag, flags, ts, sid, seqno, strkey, field count,
		// fields, payload; no SourceInfo is read.
		Record r = new Record();		
		r.tagName = ReadUTF( DIS );
		r.flags = DIS.readInt();		
		r.alive = (r.flags & FL_ALIVE) == FL_ALIVE;		
		r.ts = DIS.readLong();		
		r.sid = DIS.readInt();
		r.seqno = DIS.readInt();
		r.strkey = ReadUTF( DIS );		
		int s = DIS.readInt();
		if ( s < 0 )
			throw new IOException("Invalid field count: " + s);
		ArrayList<String> values = new ArrayList<String>(Math.min(s, CHUNK));
		for ( int i = 0; i < s; i++ )
			values.add(ReadUTF( DIS ));
		r.fieldValues = values.toArray(new String[values.size()]);
		s = DIS.readInt();
		if ( s > 0 )
		{
			r.buffer = readBuffer(DIS, s);
		}
		else
			r.buffer = null;
		return r;
	}

	//--------------------------------------------------------------------------
	private static void WriteUTF(String s, DataOutputStream DOS) throws Exception
	//--------------------------------------------------------------------------
	{
		// Writes the byte length of the default-charset encoding as two bytes, followed by those
		// bytes; ReadUTF reads the length back as unsigned.
		DOS.writeShort(s.getBytes().length);
		byte[] buf = s.getBytes();
		DOS.write(buf, 0, buf.length);
	}

	//--------------------------------------------------------------------------
	public void Send2(DataOutputStream DOS) throws Exception
	//--------------------------------------------------------------------------
	{
		// The tag comes before the flags here, as in the RexConnector layout. FL_DELTA and
		// FL_SINFO are cleared because this layout has no delta form and no SourceInfo trailer.
		WriteUTF(tagName, DOS);
		flags &= (~FL_DELTA);
		flags &= (~FL_SINFO);
		if ( alive )
			flags |= FL_ALIVE;
		else
			flags &= (~FL_ALIVE);
		DOS.writeInt(flags);
		DOS.writeLong(ts);
		DOS.writeInt(sid);
		DOS.writeInt(seqno);
		WriteUTF(strkey, DOS);		
		DOS.writeInt(fieldValues.length);
		for ( int i = 0; i < fieldValues.length; i++ )
			WriteUTF(fieldValues[i], DOS);
		if ( buffer == null )
			DOS.writeInt(0);
		else
		{
			DOS.writeInt(buffer.length);
			DOS.write(buffer, 0, buffer.length);
		}
	}
}
