package standin;

import cost.util.Record;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * STAND-IN part of the gate stand-in: the tag store that the PHI gate serves. Loaded from a data
 * file of lines
 *   TAG name            starts a tag
 *   FIELD name type     one field (type as the client's templates take it, e.g. 1 text, 4 number)
 *   KEY index           one key field
 *   ROW v1;v2;...       one row
 *   LNI name file [ctx] one row made of an LNI file of the web folder: [context,] name, part 0,
 *                       file, lines
 * and ' comments. A change is a record of a tag: it replaces the row with the same key (a dead
 * record removes it) and goes to every session that subscribed the tag.
 */
public class TagStore
{
	public static class Tag
	{
		String name;
		List<String> names = new ArrayList<>();
		List<Integer> types = new ArrayList<>(), keys = new ArrayList<>();
		Map<String, String[]> rows = new LinkedHashMap<>();
		List<Session> subscribers = new ArrayList<>();

		String Key(String[] values)
		{
			StringBuilder k = new StringBuilder();
			for (int i : keys)
				k.append(i < values.length ? values[i] : "").append('\u0016');
			return k.toString();
		}

		/** The template answer to a subscription, as cost.util.Template(Record) reads it. */
		Record Template(String answer)
		{
			Record r = new Record(5 + 2 * names.size() + keys.size(), answer);
			int j = 0;
			r.fieldValues[j++] = name;
			r.fieldValues[j++] = "0";
			r.fieldValues[j++] = "0";
			r.fieldValues[j++] = Integer.toString(names.size());
			r.fieldValues[j++] = Integer.toString(keys.size());
			for (int i = 0; i < names.size(); i++)
			{
				r.fieldValues[j++] = names.get(i);
				r.fieldValues[j++] = types.get(i).toString();
			}
			for (int k : keys)
				r.fieldValues[j++] = Integer.toString(k);
			return r;
		}

		public String[] Row(String key)
		{
			return rows.get(key);
		}
	}

	Map<String, Tag> tags = new LinkedHashMap<>();

	public TagStore(File data, File web) throws IOException
	{
		Tag t = null;
		try (BufferedReader br = new BufferedReader(new FileReader(data)))
		{
			String ln;
			while ((ln = br.readLine()) != null)
			{
				ln = ln.trim();
				if (ln.length() == 0 || ln.startsWith("'")) continue;
				String[] w = ln.split(" ", 2);
				String arg = w.length > 1 ? w[1] : "";
				if (w[0].equals("TAG")) tags.put(arg, t = new Tag());
				if (w[0].equals("TAG")) t.name = arg;
				else if (w[0].equals("FIELD"))
				{
					String[] f = arg.split(" ");
					t.names.add(f[0]);
					t.types.add(Integer.valueOf(f[1]));
				}
				else if (w[0].equals("KEY")) t.keys.add(Integer.valueOf(arg));
				else if (w[0].equals("ROW")) Put(t, Split(arg));
				else if (w[0].equals("LNI"))
				{
					String[] f = arg.split(" ");
					List<String> v = new ArrayList<>(List.of(f[0], "0", f[1]));
					if (f.length > 2) v.add(0, f[2]);
					for (String l : Files.readAllLines(new File(web, f[1]).toPath(), java.nio.charset.StandardCharsets.ISO_8859_1))
						if (l.trim().length() > 0) v.add(l.trim());
					v.remove(f.length > 2 ? 4 : 3);
					Put(t, v.toArray(new String[0]));
				}
			}
		}
	}

	static String[] Split(String row)
	{
		StringTokenizer st = new StringTokenizer(row, ";", true);
		List<String> v = new ArrayList<>();
		String last = ";";
		while (st.hasMoreTokens())
		{
			String tok = st.nextToken();
			if (tok.equals(";") && last.equals(";")) v.add("");
			else if (!tok.equals(";")) v.add(tok);
			last = tok;
		}
		if (last.equals(";")) v.add("");
		return v.toArray(new String[0]);
	}

	public synchronized Tag Get(String name)
	{
		return tags.get(name);
	}

	void Put(Tag t, String[] values)
	{
		t.rows.put(t.Key(values), values);
	}

	/** Applies a change to the store and sends it to the tag's subscribers. */
	public synchronized boolean Change(Record r)
	{
		Tag t = tags.get(r.tagName);
		if (t == null) return false;
		if (r.alive) Put(t, r.fieldValues.clone());
		else t.rows.remove(t.Key(r.fieldValues));
		for (Session s : t.subscribers)
			s.Queue(Copy(r));
		System.out.println("Gate: " + (r.alive ? "set " : "removed ") + r.tagName + " " + String.join(";", r.fieldValues));
		return true;
	}

	static Record Copy(Record r)
	{
		Record c = new Record(r.fieldValues.length, r.tagName);
		System.arraycopy(r.fieldValues, 0, c.fieldValues, 0, r.fieldValues.length);
		c.alive = r.alive;
		c.flags = r.alive ? Record.FL_ALIVE : 0;
		c.buffer = r.buffer;
		return c;
	}

	/** Subscribes a session: the template answer, the tag's rows, then ALIGN. */
	public synchronized boolean Subscribe(Session s, String name, String answer)
	{
		Tag t = tags.get(name);
		if (t == null)
		{
			Record no = new Record(1, answer);
			no.fieldValues[0] = name;
			no.alive = false;
			s.Queue(no);
			return false;
		}
		s.Queue(t.Template(answer));
		if (!t.subscribers.contains(s)) t.subscribers.add(s);
		for (String[] row : t.rows.values())
		{
			Record r = new Record(row.length, name);
			System.arraycopy(row, 0, r.fieldValues, 0, row.length);
			r.flags = Record.FL_ALIVE;
			s.Queue(r);
		}
		Record al = new Record(2, "META#ALIGN");
		al.fieldValues[0] = "";
		al.fieldValues[1] = name;
		s.Queue(al);
		return true;
	}

	public synchronized void Leave(Session s)
	{
		for (Tag t : tags.values())
			t.subscribers.remove(s);
	}

	/** Sends a record to every session that subscribed any tag. */
	public synchronized void Broadcast(Record r)
	{
		List<Session> all = new ArrayList<>();
		for (Tag t : tags.values())
			for (Session s : t.subscribers)
				if (!all.contains(s)) all.add(s);
		for (Session s : all)
			s.Queue(Copy(r));
	}
}
