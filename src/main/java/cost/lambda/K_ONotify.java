/*
 * Holds a value in whichever typed slot has been filled and reports changes to Observers. SetValue
 * fills a slot for a type code from 0 (string) to 5 (boolean), but only if that slot is still
 * null. SetModified parses a new string into every filled slot and notifies observers once per
 * slot, passing the old and new value.
 */
package cost.lambda;

import java.util.Observable;

public class K_ONotify extends Observable
{
/** Memoria dei vecchi valori
* 0 String
* 1 Short
* 2 Integer
* 3 Long
* 4 Double
* 5 Boolean */
public String  strival=null;
public Short   shrtval=null;
public Integer inteval=null;
public Long    longval=null;
public Double  doubval=null;
public Boolean  boolval=null;

/**
 * One shared array is reused for every notification: [0] is the old value and [1] the new one.
 * Observers that keep the array see it overwritten by later changes.
 */
public Object objs[]=new Object[2];


/***************************************************************************
* Costruttore */
public K_ONotify()
{
}/**********************************************************************
* Costruttore */


/***************************************************************************
* Cambio nel valore */
public void SetModified(String newval)
{
// Each filled slot is handled on its own. If several slots are set, one call sends several
// notifications.
if (strival!=null)
	{
	objs[0]=strival;
	strival=new String(newval);
	objs[1]=strival;
	setChanged(); notifyObservers(objs);
	}
if (shrtval!=null)
	{
	objs[0]=shrtval;
	try
		{
		// Text that does not parse becomes zero. For example "abc" for the short slot stores 0,
		// and observers are still notified.
		shrtval=new Short(newval);
		}
	catch (Exception ex)
	{shrtval=new Short((short)0);}
	objs[1]=shrtval;
	setChanged(); notifyObservers(objs);
	}
if (inteval!=null)
	{
	objs[0]=inteval;
	try
		{
		inteval=new Integer(newval);
		}
	catch (Exception ex)
	{inteval=new Integer(0);}
	objs[1]=inteval;
	setChanged(); notifyObservers(objs);
	}
if (longval!=null)
	{
	objs[0]=longval;
	try
		{
		longval=new Long(newval);
		}
	catch (Exception ex)
	{longval=new Long(0L);}
	objs[1]=longval;
	setChanged(); notifyObservers(objs);
	}
if (doubval!=null)
	{
	objs[0]=doubval;
	try
		{
		doubval=new Double(newval);
		}
	catch (Exception ex)
	{doubval=new Double(0);}
	objs[1]=doubval;
	setChanged(); notifyObservers(objs);
	}
if (boolval!=null)
	{
	objs[0]=boolval;
	// Boolean from a string is true only for "true" in any letter case; any other text gives
	// false.
	boolval=new Boolean(newval);
	objs[1]=boolval;
	setChanged(); notifyObservers(objs);
	}
}/***********************************************************************
* Modifica del contenuto */


/***************************************************************************
* Modifica del contenuto */
public Object SetValue(int type, String newval)
{
switch (type)
	{
	// Fills a slot only while it is null. Later calls ignore newval and return the stored object.
	// A type code outside 0 to 5 returns null.
	case 0: if (strival==null)
				strival=new String(newval);
			return strival;
	case 1: if (shrtval==null)
				try {shrtval=new Short(newval);} catch (Exception e) {shrtval=new Short((short)0);}
			return shrtval;
	case 2: if (inteval==null)
				try {inteval=new Integer(newval);} catch (Exception e) {inteval=new Integer(0);}
			return inteval;
	case 3: if (longval==null)
				try {longval=new Long(newval);} catch (Exception e) {longval=new Long(0L);}
			return longval;
	case 4: if (doubval==null)
				try {doubval=new Double(newval);} catch (Exception e) {doubval=new Double(0);}
			return doubval;
	case 5: if (boolval==null)
				boolval=new Boolean(newval);
			return boolval;
	}
return null;
}/***********************************************************************
* Modifica del contenuto */
}/****************
* K_ONotify */
