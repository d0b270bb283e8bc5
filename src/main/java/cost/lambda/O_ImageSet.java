/*
 * Draws, for every object on the space whose refobj names this one, an image chosen from a status
 * column of a record from an observed tag or table source, looked up by that object's first
 * parameter. SpecParam stores the settings, SpecDressUp parses attribute specs, binds the source,
 * registers as observer and replays its rows through update into recs, keyed by the key column.
 * Spec2DPaint picks, caches, sizes and draws each image, then any gauge and extra attribute icons.
 * It also starts, once, a blink thread whose blinksubst and motion flags it reads on later paints.
 * The Relay methods substitute $KEY$, $PARn$ and field placeholders into a referring object's
 * description or command.
 */
package cost.lambda;

import cost.util.Record;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.util.Hashtable;
import java.util.Observable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  "OMEGA" Object O_ImageSet: Object reference images manipulator.
 * <p> 
 * Object container that switches among a set of image objects according
 * to a status field on an external data record.
 * <p> 
 *  Valid O_ImageSet attributes: #SOURCE#, #KEY#, #STATUS#, #IMAGE#, #FIELDESC#, #ATTRIBUTE#<br>
 *  (ATTRIBUTE grammar accepts: #n;IMAG:file.ext where the file name may be
 *  like "file#.ext" to allow substitution of the field value).
 *  
 */
public class O_ImageSet extends O_Object implements ImageObserver,Runnable {

/**
 * Bound in SpecDressUp; srcndx receives the indices LTparse fills in.
 */
LT_interface srclti=null;
String srcnam=null;
int srcndx[]=null;
boolean activate=false;
/**
 * Column indices are zero-based, converted from the 1-based "#n" syntax; -1 means not configured.
 */
int keyfield=-1;
int statusfield=-1;
int fieldescfield=-1;
/**
 * Maps a key-column value to its Record; a later update with the same key replaces the earlier
 * record.
 */
Hashtable recs=new Hashtable();
/**
 * Image name templates: index 0 is used when no status is available, and a status value s selects
 * index s+1.
 */
public String imgname[];
public String valimage=null;
/**
 * Image cache by resolved name. A name whose load threw maps to the String "FAIL", so the later
 * cast to Image throws and that object is skipped.
 */
public Hashtable imgh=new Hashtable();
Vector tmpattrib;
Attribute atts[];
/**
 * Recomputed on every paint; the blink thread runs its fast cycle only while this is true.
 */
boolean someblinks=false;
/**
 * Entries are int[2] {image index, substitute index}, on the same s+1 scale as the image index.
 */
Vector blinklist=null;
Thread blinker=null;
boolean blinksubst=false;

/**
 * May hold $PARn$ placeholders and a ":options" suffix, both resolved at paint time.
 */
String gaugetype="";
int gaugevalfield=-1;
int gaugevlofield=-1;
int gaugevhifield=-1;
/**
 * Flipped by the blink thread; selects the 'a' or 'b' frame in image gauges.
 */
boolean motion=false;

String gismapname=null;
O_GISMap gismap=null;

class Attribute {
	/**
	 * c is the 1-based column from "#n", stored zero-based.
	 */
	public Attribute(int c) { arcol=c-1; }
	int arcol;
	String icon=null;
}

public O_ImageSet() {
	activate=false;
	imgname=null;
	tmpattrib = null;
	atts = null;
}

public void SetOO(OmegaSpace os) {
    super.SetOO(os);
	// Forces unscaled bounds, so painting uses the raw image size.
	scalable = new Boolean(false);
}

/**
 * SOURCE, KEY, STATUS, FIELDESC, IMAGE, VALIMG and GAUGE return true; ATTRIBUTE, BLINK and GISMAP
 * are stored but return false, as do unknown names.
 */
public boolean SpecParam(String param, String content) {
	if(param.equals("SOURCE")) { srcnam=content; return true; }

	if(param.equals("KEY")) { 
		// "#3" gives keyfield 2. Other content or a parse failure leaves the previous value, and
		// the message prints only if that value is still negative.
		if(content.startsWith("#")) 
		    	try {
		    	    keyfield=Integer.parseInt(content.substring(1))-1;
		        } catch (Exception ex) {}
		if(keyfield < 0) System.out.println("Invalid KEY attribute in IMAGESET");
		return true;
	}
	
	if(param.equals("STATUS")) { 
		if(content.startsWith("#")) 
		    	try {
		    	    statusfield=Integer.parseInt(content.substring(1))-1;
		        } catch (Exception ex) {}
		if(statusfield < 0) System.out.println("Invalid STATUS attribute in IMAGESET");
		return true;
	}
	
	if(param.equals("FIELDESC")) {
	    if(content.startsWith("#")) 
		try {
		    fieldescfield=Integer.parseInt(content.substring(1))-1;
		} catch (Exception ex) {}
	    if(fieldescfield < 0) System.out.println("Invalid FIELDESC attribute in IMAGESET");
	    return true;
	}
	
	// "off.gif;on.gif;alarm.gif" yields three names; empty tokens between semicolons are dropped
	// by StringTokenizer.
	if(param.equals("IMAGE")) { 

		StringTokenizer st = new StringTokenizer(content,";");
		
		imgname=new String[st.countTokens()];
		for(int i=0;i<imgname.length;i++) {
			imgname[i] = st.nextToken();
		}
		
		return true;
	}
	
	if(param.equals("VALIMG")) { 
		valimage=content; 
		return true;
	}

	// ATTRIBUTE strings accumulate here and are parsed only in SpecDressUp.
	if(param.equals("ATTRIBUTE")) { 
		if(tmpattrib == null) tmpattrib = new Vector();
		tmpattrib.addElement(content);
	} 
	else
	if(param.equals("BLINK")) { 
		// Each BLINK replaces the previous list: "2,4;3,5" gives {2,4} and {3,5}. Tokens with no
		// comma after the first character, or non-numeric parts, are skipped.
		blinklist = new Vector();
		StringTokenizer st = new StringTokenizer(content,";");
		
		while(st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			int pos = token.indexOf(',');
			if(pos>0) try {
				int cpl[]=new int[2];
				cpl[0] = Integer.parseInt(token.substring(0,pos));
				cpl[1] = Integer.parseInt(token.substring(pos+1));
				blinklist.addElement(cpl);
			} catch (Exception ex) { }
		}
		
	} 
	else
	if(param.equals("GAUGE")) { 
		// Format "type;#val[;#lo,#hi]": "3;#5;#6,#7" gives gaugetype "3" and columns 4, 5 and 6.
		StringTokenizer st = new StringTokenizer(content,";");
		
		if(st.countTokens()<2) { 
			System.out.println("Invalid GAUGE element count in IMAGESET"); 
		} else {
		    String token;
		    gaugetype = st.nextToken();
		    token = st.nextToken();
		    if(token.startsWith("#")) 
		    	try {
		    	    gaugevalfield=Integer.parseInt(token.substring(1))-1;
		        } catch (Exception ex) {}
		    if(gaugevalfield < 0) System.out.println("Invalid GAUGE Value attribute in IMAGESET");
		    if(st.hasMoreTokens()) {
		        token = st.nextToken();
		        int pos = token.indexOf(',');
		        if(pos>0) {
		            String lo,hi;
		            lo = token.substring(0,pos);
		            hi = token.substring(pos+1);
		            if(lo.startsWith("#")) 
		                try {
		    	            gaugevlofield=Integer.parseInt(lo.substring(1))-1;
		                } catch (Exception ex) {}
		            if(gaugevlofield < 0) System.out.println("Invalid GAUGE LO limit attribute in IMAGESET");
		            if(hi.startsWith("#")) 
		                try {
		    	            gaugevhifield=Integer.parseInt(hi.substring(1))-1;
		                } catch (Exception ex) {}
		            if(gaugevhifield < 0) System.out.println("Invalid GAUGE HI limit attribute in IMAGESET");
		        }
		    }
		}
		return true;
	} 
	else
	if(param.equals("GISMAP")) { 
	    // Resolved to an O_GISMap by name lazily in Spec2DPaint.
	    gismapname=content; 
	}
	else return false;
	
	return false; 
}

public void SpecDressUp() {
    int i;
    if(tmpattrib != null) {
        atts = new Attribute[tmpattrib.size()];
        for(i=0;i<tmpattrib.size();i++) {
        	// In each spec, the "#n" token creates the Attribute that a following "IMAG:" token
        	// fills, so "#4;IMAG:flag#.gif" gives column 3 and icon "flag#.gif".
        	StringTokenizer st = new StringTokenizer((String)tmpattrib.elementAt(i),";");
        	
        	while(st.hasMoreTokens()) {
        		String token = st.nextToken().trim();
        		if(token.startsWith("#")) {
            		atts[i] = new Attribute(Integer.parseInt(token.substring(1).trim()));
        		} else
        		if(token.startsWith("IMAG:")) {
        			atts[i].icon = token.substring(5).trim();
        		}
        	}
        }
    }
    tmpattrib=null;
    if(srcnam != null) {
        srcndx=new int[2];
        // A null result leaves activate false, so update passes every notification to the
        // superclass.
        srclti=LBase.g.LTparse(os.lb,srcnam,srcndx);
        if (srclti == null) { return; }
        // Only source types 0 and 1 are accepted.
        if(srclti.GetType() != 0 &&
           srclti.GetType() != 1)
        { System.out.println("TAG or TAB source required for O3 Objects"); return; }
        
        Observable oos = srclti.getObservable();
        srcnam = srclti.getName();
        // The observer registration and the replay of existing rows both happen between Lock and
        // UnLock.
        srclti.Lock();
        oos.addObserver(this);
        if (observed == null) observed = new Vector();
        observed.addElement (oos);
        activate = true;
        int rcnt;
        rcnt = srclti.getRowCount();
        int ndx[] = new int[2]; 
        ndx[0] = 1;
        // Replays rows as op code 1 updates; rows 1 to rcnt-1 are loaded, so rcnt 4 loads rows 1,
        // 2 and 3.
        for(ndx[1]=1;ndx[1]<rcnt;ndx[1]++) update(oos,ndx);
        srclti.UnLock();
    }
}

// Blink thread: toggles blink substitution and motion frames
public void run() {
	// While someblinks is true, each 900 ms cycle shows the substitute for 300 ms and flips motion
	// three times, so the frame phase alternates between cycles. Otherwise it polls every 500 ms.
	// It ends only when Kill stops it.
	while(true) {
		try {
			if(someblinks) {
			    	blinksubst=true;
			    	os.repaint(); 
		    		Thread.sleep(300);
			    	motion = !motion;
			    	blinksubst=false;
			    	os.repaint(); 
		    		Thread.sleep(300);
			    	motion = !motion;
			    	os.repaint(); 
		    		Thread.sleep(300);
			    	motion = !motion;
			} else {
	    			Thread.sleep(500);
			}
		} catch(Exception ex) {}
	}
}

/**
 * arg is int[] {op, row}: null or op 0 clears all records, ops 1 and 3 store the row under its
 * key, other ops are ignored. Notifications from other sources go to the superclass.
 */
public void update(Observable oos, Object arg) {
	if (((LT_interface) oos).getName().equals(srcnam) && activate) {
		if(arg==null) recs.clear(); else
		switch(((int[])arg)[0]) {
		    case 0:
		        recs.clear();
 		        break;
		    case 1:
		    case 3:
			if(keyfield<0) return;
			Record rec = srclti.getRecord(((int[])arg)[1]);
			recs.put(rec.fieldValues[keyfield], rec);
			os.repaint(os.refspeed);
			break;
		}
	} else super.update(oos, arg);
}

public void SpecDescription(Graphics g, int x, int y, int w, int h) {
}

/**
 * Renders this object's description for referring object ooo, using ooo's parameters and the
 * record keyed by ooo.genpars[0].
 */
public void RelaySpecDescription(O_Object ooo, Graphics g, int x, int y, int w, int h) {
	int i;
	if(desc == null) return;
	if (desc.length() == 0) return;
	String spardesc[] = new String[1];
	spardesc[0] = desc;
	g.setFont(font);
	g.setColor(os.lb.color[1]);
	if(ooo.genpars != null && ooo.genpars[0] != null) {
		ReplaceParams(ooo.genpars, spardesc);
		if(keyfield>=0) {
		    Record rec = (Record) recs.get(ooo.genpars[0]);
		    if(rec != null) ReplaceFields(rec, spardesc);
		}
	}
	
	// Handles the first "$?$v$A$B$": "State: $?$1$On$Off$ now" becomes "State: On now", because 1
	// >= 0.5; a v of 0.2 would give "Off".
	i = spardesc[0].indexOf("$?$");
	if(i >= 0) {
		String param = spardesc[0].substring(i+3);
		int ii = param.indexOf("$");
		if(ii > 0) {
			int iii = param.indexOf("$", ii+1);
			if(iii >= 0) {
				int iiii = param.indexOf("$", iii+1);
				if(iiii >= 0) {
					if(Double.parseDouble(param.substring(0, ii)) >= 0.5)
						spardesc[0] =
							spardesc[0].substring(0, i) +
							param.substring(ii+1, iii) +
							param.substring(iiii+1);
					else
						spardesc[0] =
							spardesc[0].substring(0, i) +
							param.substring(iii+1, iiii) +
							param.substring(iiii+1);
				}
			}
		}
	}

	
	// Uses the referring object's description position before delegating to the drawing overload.
	desc_x = ooo.desc_x;
	desc_y = ooo.desc_y;
	SpecDescription(g, x, y, w, h, spardesc[0]);
}

public void SpecRecalcBounds() {
}

public void Spec2DPaint(Graphics g) {
	int i,svc,j,k;
	Image desim=null;
	Record rec=null;
	double lo, hi;
	int pct,ndx;
	int cpl[];
	// Reset here and set again below by blinking statuses or gauges; the blink thread reads it.
	someblinks=false;
	if(!visible) return;
	String s[]=new String[1];
	for(i=0;i<os.oggetti.length;i++) {
	    // The GIS map is looked up by name only until it is found.
	    if(gismapname!=null && gismap==null && gismapname.equals(os.oggetti[i].name))
	    	gismap = (O_GISMap)os.oggetti[i];
		// Only objects naming this one in refobj are drawn; they receive this object's click
		// actions and arguments.
		if(!name.equals(os.oggetti[i].refobj)) continue;
		else {
			os.oggetti[i].refobjpnt = this;
			os.oggetti[i].actonclick = actonclick;
			os.oggetti[i].actondblclick = actondblclick;
			os.oggetti[i].actonrgtclick = actonrgtclick;
			os.oggetti[i].argonclick = argonclick;
			os.oggetti[i].argondblclick = argondblclick;
			os.oggetti[i].argonrgtclick = argonrgtclick;
		}
		// Get status from dataset
		rec = null;
		// Works on a copy so that substitution never alters the imgname templates.
		String imgnam[] = new String[imgname.length];
		for(int c=0;c<imgname.length;c++) imgnam[c]=imgname[c];
		// Index 0 stays in use when there is no key, no record, no status column or an unparsable
		// status.
		svc=0;
		if(keyfield>=0) {
		    if(os.oggetti[i].genpars != null && os.oggetti[i].genpars[0] != null) {
			ReplaceParams(os.oggetti[i].genpars, imgnam);
			rec=(Record)recs.get(os.oggetti[i].genpars[0]);
			if(rec != null) {
			    if(statusfield>=0) {
				try {
				    // Status "2" gives svc 3, so imgname[3] is drawn.
				    svc = Integer.parseInt(rec.fieldValues[statusfield])+1;
				    if(blinklist!=null) {
					for(k=0;k<blinklist.size();k++) {
					    cpl = (int[])blinklist.elementAt(k);
					    if(svc==cpl[0])  {
						// With blinklist {3,0}, status "2" alternates between image 3 and image 0
						// as blinksubst toggles.
						if(blinksubst) svc = cpl[1];
						someblinks = true;
					    }
					}
				    }
				} catch (Exception ex) { }			    
			    }
			    ReplaceFields(rec, imgnam);
			}
		    }
		}
		desim = null;
		try {
			// An out-of-range svc throws and is caught here, so the object is not drawn and its
			// bounds stay unchanged.
			desim=(Image)imgh.get(imgnam[svc]);
			if(desim==null) {
				try {
					desim=LBase.g.LoadImage(imgnam[svc]);
					imgh.put(imgnam[svc],desim);
				} catch(Exception ex) { 
					imgh.put(imgnam[svc],"FAIL"); 
				}
			}
			if(desim != null) {
				if(!scalable) {
					os.oggetti[i].bound.width =desim.getWidth(this);
					os.oggetti[i].bound.height=desim.getHeight(this);
				} else {
					os.oggetti[i].bound.width =(int)Math.round(os.zoom*desim.getWidth(this));
					os.oggetti[i].bound.height=(int)Math.round(os.zoom*desim.getHeight(this));
				}
				// Centers on pos: width 32 at x 100 gives bound.x 84. With a GIS map, y first goes
				// through CorrectY.
				os.oggetti[i].bound.x = os.oggetti[i].pos[0]-(os.oggetti[i].bound.width>>1);
				if(gismap==null)
					os.oggetti[i].bound.y = os.oggetti[i].pos[1]-(os.oggetti[i].bound.height>>1);
				else
				    	os.oggetti[i].bound.y = gismap.CorrectY(os.oggetti[i].pos[1])-(os.oggetti[i].bound.height>>1);
				g.drawImage(desim,os.oggetti[i].bound.x,os.oggetti[i].bound.y,os.oggetti[i].bound.width,os.oggetti[i].bound.height,this);
			}
		} catch (Exception ex) { }
		// Draw gauge, if needed
    		try {
		    // A gauge needs a drawn image, a found record and a value column.
		    if(desim != null && rec != null && gaugevalfield>=0) {
		        String gt="";
		        String vi="";
		        s[0] = gaugetype;
        		ReplaceParams(os.oggetti[i].genpars, s);
			// After substitution the type splits at ':', so "1:$I$Q10$" gives type 1 and options
			// "$I$Q10$".
			s[0] = s[0].trim();
			int ii = s[0].indexOf(':');
			if(ii>=0) { gt = s[0].substring(ii+1); s[0] = s[0].substring(0,ii); }
			// an empty or 0 gauge type draws no gauge
			if(s[0].length() > 0 && !s[0].equals("0")) {
			    int gti = Integer.parseInt(s[0]);
			    double vv = Double.parseDouble(rec.fieldValues[gaugevalfield]);
			    pct = -1;
			    lo = 0; hi = 0;
			    // pct stays -1 unless both limits parse, lo differs from hi and the value lies
			    // within them; lo 0, hi 200, value 50 gives 25.
			    if(gaugevlofield>=0 && gaugevhifield>=0) {
				try {
				    lo = Double.parseDouble(rec.fieldValues[gaugevlofield]);
				    hi = Double.parseDouble(rec.fieldValues[gaugevhifield]);
				    if(lo <= vv && hi >= vv) {
					if(lo != hi) {
					    if (vv == lo) pct = 0;
					    else
					    if (vv == hi) pct = 100;
					    else {
					        pct = (int)((vv-lo) * 100 / (hi-lo));
					    }
					}
				    }
				} catch (Exception ex) { }			    
			    }
			    if(valimage == null) vi=null; else {
			        s[0] = valimage;
        			ReplaceParams(os.oggetti[i].genpars, s);
				vi = s[0].trim();
			    }
			    if(DisplayGauge(g, gti, gt, os.oggetti[i].bound, vv, pct, vi))
				someblinks=true;
			}
		    }
    		} catch (Exception ex) { }
		// Check attribute for 'extra' images to be displayed
		if(rec != null && atts != null) 
		for(j=0;j<atts.length;j++) {
			// Non-false, non-zero columns draw an icon, loaded on each paint and not cached; '#'
			// takes the field value, so "flag#.gif" with "2" becomes "flag2.gif". Icons center on
			// pos without GIS correction.
			if(rec.fieldValues[atts[j].arcol].equals("false") || rec.fieldValues[atts[j].arcol].equals("0")) continue;
        	        desim = null;
			ndx=atts[j].icon.indexOf('#');
			if(ndx>=0) {
				desim=LBase.g.LoadImage(atts[j].icon.substring(0,ndx)+rec.fieldValues[atts[j].arcol]+atts[j].icon.substring(ndx+1));
			} else
				desim=LBase.g.LoadImage(atts[j].icon);
			int width = desim.getWidth(null);
			int height = desim.getHeight(null);
			g.drawImage(desim,os.oggetti[i].pos[0]-(width>>1),os.oggetti[i].pos[1]-(height>>1),width,height,this);
		}
	}
	// Started at most once, because blinker stays non-null until Kill.
	if(someblinks && blinker==null) { blinker=new Thread(this); blinker.start(); }
}

/**
 * Returns true when the drawn gauge should blink, which keeps the blink thread's fast cycle
 * running.
 */
private boolean DisplayGauge(Graphics g, int g_idx, String s, Rectangle r, double v, int pct, String vi) throws Exception {
    int im, bx, by, bh, px, py, ly, value;
    Image img;
    String txt=null;

    switch(g_idx) {
	case 0:
	    return false;
	case 1: // Image gauge
	    if(vi==null) return false;
	    // Scan $I (inverted) and $Q (quantum) options
	    boolean inv=false;
	    // $Q sets a divisor: value 25 with "$Q10$" gives 2.
	    im=1;
	    int ii=s.indexOf("$I");
	    if(ii>=0) inv=true; // Inverted condition
	    ii=s.indexOf("$Q");
	    if(ii>=0) { try { String q=s.substring(ii+2); int qe=q.indexOf('$'); if(qe>0) q=q.substring(0,qe); im=Integer.parseInt(q); } catch (Exception ex) {} }
	    value = ((int)v)/im;
	    boolean blk=false;
	    int hc = vi.indexOf('#');
	    // Non-inverted: value 2 with motion gives "lvl2a.gif" from "lvl#.gif" and blinks, and
	    // value 0 gives "lvl0.gif". Inverted: a positive value shows frame 0, otherwise "1a" or
	    // "1b" is shown, blinking only at exactly 0.
	    if(hc >= 0) { // hash char (#) symbol is found
	        if(inv) {
		    if(value>0)
			img = LBase.g.LoadImage(vi.substring(0,hc)+"0"+vi.substring(hc+1));
		    else
		    {
			img = LBase.g.LoadImage(vi.substring(0,hc)+"1"+(motion?'a':'b')+vi.substring(hc+1));
			blk=value==0;
		    }
		} else {
		    if(value > 0) {
			img= LBase.g.LoadImage(vi.substring(0,hc)+Integer.toString(value)+(motion?'a':'b')+vi.substring(hc+1));
			blk=true;
		    } else
			img= LBase.g.LoadImage(vi.substring(0,hc)+"0"+vi.substring(hc+1));
		}
		bx=img.getWidth(null);
		by=img.getHeight(null);
		g.drawImage(img,r.x,r.y,bx,by,this);
	    } else {
		img= LBase.g.LoadImage(vi);
		bx=img.getWidth(null);
		by=img.getHeight(null);
		g.drawImage(img,r.x,r.y,bx,by,this);
		// A single image with no '#' blinks when value > 0, or when value is 0 if inverted.
		blk=inv?value==0:value>0;
	    }
	    return blk;
	case 2:
	    txt = Double.toString(v);
	    // "$Dn" sets the decimal count, default 2; digits are cut, not rounded: 3.14159 with "$D3"
	    // gives "3.141", and "$D0" gives "3".
	    int pp=2;
	    int pti=s.indexOf("$D"); 
	    if(pti>=0) pp=s.charAt(pti+2)-'0'; 
	    int dpi=txt.indexOf('.');
	    if(dpi>=0) {
		if(pp==0) 
		    txt = txt.substring(0,dpi);
		else {
			pp++;
			if(txt.length()>dpi+pp)
			txt = txt.substring(0,dpi+pp);
		}
	    }
	    g.setFont(font);
	    FontMetrics fm = g.getFontMetrics();
	    bx = fm.stringWidth(txt);
	    // The boxed text is centered in the object's bounds.
	    px = r.x+(r.width>>1)-(bx>>1);
	    bh = fm.getHeight();
	    by = r.y + (r.height>>1) - (bh>>1);
	    g.setColor(os.lb.color[2]);
	    g.fillRect(px-1,by,bx+2,bh-2);
	    g.setColor(os.lb.color[1]);
	    g.drawRect(px-1,by,bx+2,bh-2);
	    g.drawString(txt, px+1, by+fm.getAscent());
	    return false;
	case 3: // bar gauge
	    if(pct < 0) return false;
	    // Height 60 at 50% gives a 40-pixel bar starting 10 below the top, filled 20 from the
	    // bottom (ly at r.y+30).
	    bx = r.width / 3;
	    px = r.x+(r.width>>1)-(bx>>1);
	    by = r.height * 2 / 3;
	    bh = by * pct / 100;
	    py = r.y + r.height / 6;
	    ly = py + by - bh;
	    g.setColor(os.lb.color[0]);
	    g.fillRect(px,py,bx,by);
	    g.setColor(os.lb.color[2]);
	    g.fillRect(px,ly,bx,bh);
	    g.setColor(os.lb.color[1]);
	    g.drawRect(px-1,py,bx,by);
	    return false;
	case 4: // horizontal bar gauge
	    if(pct < 0) return false;
	    // Two thirds of the width, filled from the left by pct percent of it.
	    bx = r.width * 2 / 3;
	    px = r.x + r.width / 6;
	    by = r.height / 3;
	    bh = bx * pct / 100;
	    py = r.y + (r.height>>1)-(by>>1);
	    g.setColor(os.lb.color[0]);
	    g.fillRect(px,py,bx,by);
	    g.setColor(os.lb.color[2]);
	    g.fillRect(px,py,bh,by);
	    g.setColor(os.lb.color[1]);
	    g.drawRect(px-1,py,bx,by);
	    return false;
    }
    return false;
}

/**
 * Substitutes into s in place, then runs the command as this object.
 */
public void RelayStdExecute(O_Object ooo, int evt, String s[], int mod, int display) {
	if(ooo.genpars != null && ooo.genpars[0] != null) {
		ReplaceParams(ooo.genpars, s);
		if(keyfield>=0) {
		    Record rec = (Record) recs.get(ooo.genpars[0]);
		    if(rec != null) ReplaceFields(rec, s);
		}
	}
	StdExecute(evt, s, mod, display);
}

/**
 * In each string, $KEY$ takes precedence over $PARn$ and becomes params[0]. Otherwise the first
 * $PARn$ or $PARnn$ becomes params[n], so "img$PAR2$.gif" with {"k","a","b"} gives "imgb.gif".
 * Only one placeholder is replaced per string; a bad index leaves the string unchanged.
 */
public void ReplaceParams(String params[], String text[]) {
	int ii,it,nd;

	for(it=0;it<text.length;it++) {
	    ii=text[it].indexOf("$KEY$");
	    if(ii<0) {
		ii=text[it].indexOf("$PAR");
		if(ii>=0) {
		    if(text[it].length()<=ii+5 || !Character.isDigit(text[it].charAt(ii+4))) continue;
		    if(text[it].charAt(ii+5)=='$') nd=1;
		    else
		    if(text[it].length()>ii+6 && text[it].charAt(ii+6)=='$' && Character.isDigit(text[it].charAt(ii+5))) nd=2;
		    else
		    continue;
		    try {
			text[it] = text[it].substring(0, ii) +
				   params[Integer.parseInt(text[it].substring(ii+4, ii+4+nd))] +
				   text[it].substring(ii+5+nd);
		    } catch(Exception e) { }
		}
	    } else
		text[it] = text[it].substring(0, ii) + params[0] + text[it].substring(ii+5);
	}
}

/**
 * "$F$" becomes the FIELDESC column when it is set, then the first "$#n$" becomes 1-based column
 * n, so "$#3$" gives fieldValues[2]; only one of each is replaced per string.
 */
public void ReplaceFields(Record rec, String text[]) {
	int ii, iii, i, it;
	i=0;
	for(it=0;it<text.length;it++) {
	    ii=text[it].indexOf("$F$");
	    if(ii >= 0 && fieldescfield >= 0) {
		text[it] = text[it].substring(0, ii) + rec.fieldValues[fieldescfield] +
			   text[it].substring(ii+3);
	    }
	    ii=text[it].indexOf("$#");
	    if(ii>=0) {
	        iii = text[it].indexOf('$', ii+2);
	        if(iii>=0) try {
		    i = Integer.parseInt(text[it].substring(ii+2,iii))-1;
		    text[it] = text[it].substring(0, ii) + rec.fieldValues[i] +
			   text[it].substring(iii+1);
		} catch (Exception ex) { }
	    }
	}
}

public boolean imageUpdate (Image img,int infoflags,int x,int y,int width,int height) {
    	// Repaints once the image is fully loaded; returning false ends further notifications for
    	// it.
    	if ((infoflags & ALLBITS) == ALLBITS) { os.repaint(os.refspeed); return false; }
    	else
        return true;
}

public void Kill() {
	// The blink thread is stopped and cleared, so a later paint that needs blinking would start a
	// new one.
	super.Kill();
	if(blinker!=null) {
		blinker.stop();
		blinker=null;
	}
}

}
