package cost.lambda;

import java.util.Vector;

/**
 * Vector font parsed from text lines. glyph and advance have 257 slots, with slot 256 for glyph
 * index -1. A null glyph or NaN advance means undefined.
 */
public class K_O3Ffont
{
// Dati relativi al font
public String fontName=null; // La stringa del nome
public float  fontSize=Float.NaN; // La dimensione standard riportata
public int fontRelM=0, fontRelN=0; // La release del formato (M.N)

/*
* null -> non definito
* altrimenti contiene i segmenti K_O3Fge del glifo */
public Vector glyph[]; // 0..256, con 256 per l'indice -1 --> Other

public float  advance[]; // Per ogni carattere da 0 a 256


/***************************************************************************
* Costruttore */
public K_O3Ffont()
{
glyph=new Vector[257];
advance=new float[257];
for (int ind=0;ind<257;ind++)
	{
	glyph[ind]=null;
	advance[ind]=Float.NaN;
	}
}/**********************************************************************
* Costruttore */


/**************************************************
* Parsing del font in codepage. Torna false se
* il formato e' erroneo */
public boolean ParseFont(Vector osm_utf)
{
String step=null;
Vector vpen=null;
int ind=0;

// The first line must be "O3F M.N". For example, "O3F 2.1" gives M=2, N=1; "O3F 3" leaves N at 0.
// A bad version is printed, not rejected.
step=(String)osm_utf.firstElement();
if (!step.startsWith("O3F "))
	return false;
String verstr=step.substring(4);
try
	{
	int dotpos=verstr.indexOf('.');
	if (dotpos>=0)
		{
		fontRelN=Integer.parseInt(verstr.substring(dotpos+1));
		verstr=verstr.substring(0,dotpos);
		}
	fontRelM=Integer.parseInt(verstr);
	}
catch(Exception ep) {ep.printStackTrace();}

// Le attribuzioni del font
for (ind=1;ind<osm_utf.size();ind++)
	{
	// Attribute lines look like "*:NAME value": chars 2 to 5 are the key and the value starts at
	// char 7. The first other line ends the block.
	step=(String)osm_utf.elementAt(ind);
	if (!step.startsWith("*:"))
		break;
	// E' un commento/comando
	if (step.length()<6)
		return false;
	String att_name=step.substring(2,6);
	if (att_name.equals("NAME"))
		try {
			fontName=step.substring(7);
			}
		catch (Exception e_n) {return false;}
	else if (att_name.equals("SIZE"))
		try {
			fontSize=Float.valueOf(step.substring(7)).floatValue();
			}
		catch (Exception e_s) {}
	}
// SIZE is mandatory; without a parsable size the font is rejected.
if (Float.isNaN(fontSize))
	return false;

// Serie di glifi
for (;ind<osm_utf.size();ind++)
	{
	step=(String)osm_utf.elementAt(ind);
	if (step.length()==0)
		continue;
	switch (step.charAt(0))
		{
		case 'G':
			int glind=0;
			try
				{
				step=step.substring(2);
				int comma=step.indexOf(',');
				// Header "G index,advance", e.g. "G 65,0.6" sets glyph[65] with advance 0.6. An
				// index outside -1 to 255 throws and rejects the font.
				glind=Integer.parseInt(step.substring(0,comma));
				if (glind==-1)
					glind=256;
				vpen=new Vector();
				glyph[glind]=vpen;
				advance[glind]=Float.valueOf(step.substring(comma+1)).floatValue();
				}
			catch (Exception ee) {return false;}
			break;
		default:
			// Segment lines before any G line are invalid; later ones append to the most recent
			// glyph.
			if (vpen==null)
				return false;
			vpen.addElement(new K_O3Fge(step));
			}
	}

return true;
}/*********************************************
* Parsing del font in codepage */
}/**************
* K_O3Ffont */
