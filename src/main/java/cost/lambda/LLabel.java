/*
 * A text label on a Cella that shows prefix, text and postfix joined, where the text is either a
 * literal or, when it starts with "LOC:" or "GLB:", a cell of a linked table. ParseParam stores
 * the text parts and writes style settings into the Cella's align, border, bord3d, bordim, ctrl
 * and ctrlspec arrays; Init then resolves a table reference, subscribes to it and sets the first
 * text. OnUpdate re-reads the linked cell and can make the label blink, and paint draws edit-mode
 * dots instead of the content.
 */
package cost.lambda;

import java.awt.Graphics;
import java.util.StringTokenizer;

public class LLabel extends Cella implements LWidgetinterface {

	// VARIABILI *****************************************************************************************

	// variabili comuni a tutti i widgets
	public LWidget lw = new LWidget(this);

	public String prefix="";
	public String postfix="";
	public String text="";

	LT_interface textlti=null;
	String textnam=null;
	int[] textndx=null;

	boolean evita=false;
	boolean blinkonc=false;
	int btimes=4;
	int binter=60;

	// CONSTRUTTORE **************************************************************************************
	public LLabel() {
		super(null,null);
		// The label starts without a 3D border; BORDER=3D or 3DOWN turns it on.
		bord3d[0]=false;
	}

	// METODI ********************************************************************************************

	// arrivato il puntatore alla base, inizializza degli elementi di base del widget
	// si puo' fare una volta sola
	public void SetBase(LBase lb) {
		lw.InitFromBase(lb);
		this.lb=lb;
	}

	public void Init() {
		color=lw.color;
		if (text.startsWith("LOC:") || text.startsWith("GLB:")) {
			textndx=new int[2];
			textlti=lw.g.LTparse(lw.lb, text, textndx);
			// If the reference does not resolve, the raw reference string stays as the text and is
			// shown as is.
			if (textlti!=null) {
				textnam=textlti.getName();
				lw.ObsLinkTo(textlti.getObservable());
				text=textlti.getValueRowCol(textndx[0], textndx[1]);
			}
		}
		setText(prefix+text+postfix);
		setVisible(lw.visible);
	}

	// parsa parametri e stili ...
	public boolean ParseParam(String key, String value, int length, int dest) {
		StringTokenizer st;
		// PREFIX and POSTFIX turn underscores into spaces, e.g. "Tot_" becomes "Tot ", while TEXT
		// is kept exactly.
		if (key.equals("TEXT")) text=value; else
			if (key.equals("PREFIX")) prefix=value.replace('_',' '); else
				if (key.equals("POSTFIX")) postfix=value.replace('_',' '); else

					// impostazioni di stile del widget ...
					if (key.equals("ALIGNMENT"))  {
						// Reset and then ORed per '+' token: LEFT 1, RIGHT 2, CTRL 4, TOP 8,
						// BOTTOM 0x10, e.g. "RIGHT+TOP" gives 10; unknown tokens are ignored.
						align[0]=0;
						st=new StringTokenizer(value,"+");
						while(st.hasMoreTokens()) {
							String tok=st.nextToken();
							if (tok.equalsIgnoreCase("LEFT")) align[0]|=1; else
								if (tok.equalsIgnoreCase("RIGHT")) align[0]|=2; else
									if (tok.equalsIgnoreCase("CTRL")) align[0]|=4; else
										if (tok.equalsIgnoreCase("TOP")) align[0]|=8; else
											if (tok.equalsIgnoreCase("BOTTOM")) align[0]|=0x10;
						}
					} else
						if (key.equals("BORDER")) {
							// 3DOWN also marks the cell selected and FULL sets all four sides
							// (15); other values OR TOP 1, BOTTOM 2, LEFT 4, RIGHT 8 onto the
							// current border without resetting it.
							if (value.equals("3D")) bord3d[0]=true; else
								if (value.equals("3DOWN")) { bord3d[0]=true; selected=true; } else
									if (value.equals("FULL")) border[0]=15; else {
										st=new StringTokenizer(value,"+");
										while(st.hasMoreTokens()) {
											String tok=st.nextToken();
											if (tok.equalsIgnoreCase("TOP")) border[0]|=1; else
												if (tok.equalsIgnoreCase("BOTTOM")) border[0]|=2; else
													if (tok.equalsIgnoreCase("LEFT")) border[0]|=4; else
														if (tok.equalsIgnoreCase("RIGHT")) border[0]|=8;
										}
									}
						} else
							if (key.equals("BORDIM")) { try { bordim[0]=Integer.parseInt(value); } catch (Exception e) { } } else
								if (key.equals("CONTROL")) {
									// For "REAL$x$y" the part after the first '$' becomes ctrlspec
									// "x;y" and ctrl becomes 2; a '$' in first position is not
									// split off, and an unknown type gives 0.
									int ndx=value.indexOf('$');
									if (ndx>0) { ctrlspec[0]=value.substring(ndx+1).replace('$',';'); value=value.substring(0,ndx); }
									if (value.equalsIgnoreCase("INT")) ctrl[0]=1; else
										if (value.equalsIgnoreCase("REAL")) ctrl[0]=2; else
											if (value.equalsIgnoreCase("DATE")) ctrl[0]=3; else
												if (value.equalsIgnoreCase("TIME")) ctrl[0]=4; else
													if (value.equalsIgnoreCase("ENUM")) ctrl[0]=5; else
														if (value.equalsIgnoreCase("IMAGE")) ctrl[0]=6; else
															if (value.equalsIgnoreCase("FLAG")) ctrl[0]=7; else
																ctrl[0]=0;
								} else
									if (key.equals("ONCHANGE")) {
										// "BLINK,30,5" sets an interval of 30 and 5 blinks;
										// "BLINK,30" keeps 4 blinks; plain "BLINK" keeps both
										// defaults (60, 4), as does any number that fails to
										// parse.
										if (value.startsWith("BLINK")) {
											blinkonc=true;
											String p=value.substring(5);
											if (p.startsWith(",")) {
												p=p.substring(1);
												int ndx=p.indexOf(',');
												if (ndx>=0) {
													String t=p.substring(ndx+1);
													p=p.substring(0,ndx);
													try { btimes=Integer.parseInt(t); } catch (Exception e) { }
												}
												try { binter=Integer.parseInt(p); } catch (Exception e) { }
											}
										}
									} else
										return (lw.ParseParam(key, value, length, dest));
		return true;
	}

	// arriva notifica di cambiamento nelle LT_interface collegate
	public void OnUpdate(LT_interface lti, int tipo, int col) {
		// Guards against a nested OnUpdate while this one updates the text or blinks.
		if (evita) return;
		evita=true;
		// eventualmente aggiorna il contenuto del campo ...
		if (lti.getName().equals(textnam)) {
			text=textlti.getValueRowCol(textndx[0], textndx[1]);
			setText(prefix+text+postfix);
			if (blinkonc) Blink(btimes, binter);
		}
		evita=false;
	}

	public void OnAction(int tipo, String track, int param, int widcod) {
	
	}

	// restituisce un riferimento all'oggetto LWIDGET che implementa l'interfaccia widget
	public LWidget GetLWidget() {
		return lw;
	}

	// uccide gli observer sull'oggetto
	public void Kill() {
		lw.ObsUnlinkAll();
	}

	// cambia eventualmente una proprieta' di default
	public void ChangeProperty(int what){
		switch(what) {
			case 0: break;
		}
	}

	// esegue refresh
	public void Refresh() {
		repaint();
	}

	// attiva/disattiva il ghoststate
	public void SetGhost(boolean what) {
		lw.ghoststate=what;
		if (lw.editstate) SetEditMode(false);
		// Clearing the ghost state re-evaluates the enable and visible expressions and stores
		// their results in lw, instead of simply showing the label.
		if (lw.ghoststate) { setEnabled(false); setVisible(false); }
		else { setEnabled(lw.enable=LBase.g.EvalAsBoolean(lw.lb, lw.enablesrc, null)); setVisible(lw.visible=LBase.g.EvalAsBoolean(lw.lb, lw.visiblesrc, null)); }
	}

	// setta lo stato di editing
	public void SetEditMode(boolean what) {
		if (lw.jumpedtset) return;
		lw.SetEditMode(what);
		repaint();
	}

	// paint
	public void paint(Graphics g) {
		// In edit mode only the dots are drawn, not the Cella's content.
		if (lw.editstate) lw.paintDots(g);
		else super.paint(g);
	}

}
