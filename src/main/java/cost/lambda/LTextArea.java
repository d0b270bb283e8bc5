/*
 * Shows a text area inside a widget panel whose text comes from a literal, a loaded text file or a
 * linked table cell, and writes each user edit to an optional target cell. ParseParam and SetBase
 * must run before Init, which resolves the file or cell reference and the target and fills the
 * area. Source changes arrive through OnUpdate and user edits through textValueChanged; the evita
 * flag and the sleeptill time keep each path from feeding back into the other. In edit mode the
 * text area is hidden and the panel paints the widget's dots instead.
 */
package cost.lambda;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.Vector;

public class LTextArea extends Panel implements LWidgetinterface,TextListener {

	/**
	 * Shared widget state: base, enable and visible flags, edit and ghost state, and the observer
	 * links dropped by Kill.
	 */
	public LWidget lw=new LWidget(this);

	public String text="";
	LT_interface textlti=null;
	String textnam=null;
	/**
	 * Coordinates of the bound source cell, filled by LTparse in Init.
	 */
	int[] textndx=null;

	public String target=null;
	LT_interface targetlti=null;
	String targetnam=null;
	/**
	 * Cell that receives user edits; it stays unresolved when no TARGET is given.
	 */
	int[] targetndx=null;

	String file=null;

	TextArea txa=new TextArea();

	/**
	 * Set while this widget itself changes the area or the target, so the events this causes are
	 * ignored.
	 */
	boolean evita=false;
	/**
	 * Wall-clock time in milliseconds until which source updates are ignored after a local edit.
	 */
	long sleeptill=0;
	
	/*************************************************************************/
	/*************************************************************************/
	public LTextArea() { setLayout(new BorderLayout()); }
	/***************************************************************************/
	public void SetBase(LBase lb) { lw.InitFromBase(lb); }
	/*************************************************************************/
	public void Init() {

		add("Center",txa);

		// The value 'null' counts as no file. File lines are joined with CRLF, and a failed load
		// shows a placeholder text.
		if (file!=null && !file.equals("null")) {
			file=lw.g.ResolvePlusNames(lw.lb,file);
			Vector v=lw.lb.LoadText(file,false,true);
			if (v==null) text="<<< file not found >>>";
			else {
				text="";
				for (int i=0;i<v.size();i++) {
					text=text+((String)v.elementAt(i))+"\r\n";
				}
			}
		} else {
			// Only TEXT starting with LOC: or GLB: is a cell reference. When it resolves, the
			// widget observes that table and shows the cell's value; otherwise the reference text
			// itself is shown.
			if (text.startsWith("LOC:") || text.startsWith("GLB:")) {
				textndx=new int[2];
				textlti=lw.g.LTparse(lw.lb,text,textndx);
				if (textlti!=null) {
						textnam=textlti.getName();
						lw.ObsLinkTo(textlti.getObservable());
						text=textlti.getValueRowCol(textndx[0],textndx[1]);
				}
			}
		}

		// The target is resolved once here; if it does not resolve, edits stay only in the area.
		if (target!=null) {
			targetndx=new int[2];
			targetlti=lw.g.LTparse(lw.lb,target,targetndx);
		}

		txa.setText(text);
		txa.setEnabled(lw.enable);

		txa.addTextListener(this);

		txa.setBackground(this.getBackground());
		txa.setForeground(this.getForeground());
	}
	/*************************************************************************/
	public boolean ParseParam(String param,String value,int what,int which) {
		if (param.equals("TEXT")) {
			text=value;
		} else {
			if (param.equals("FILE")) {
				file=value;
			} else {
				if (param.equals("TARGET")) {
					target=value;
				} else {
					// Any other parameter is handled by the shared widget code.
					return lw.ParseParam(param,value,what,which);
				}
			}
		}
		return true;
	}
	/*************************************************************************/
	public LWidget GetLWidget() { return lw; }
	/*************************************************************************/
	public void OnAction(int comm,String a,int b,int c) { }
	/*************************************************************************/
	public void Kill() { lw.ObsUnlinkAll(); }
	/*************************************************************************/
	public void ChangeProperty(int who) {
		switch(who) {
			default: return;
		}
	}
	/***************************************************************************/
	public void Refresh() { repaint(); }
	/*************************************************************************/
	public void OnUpdate(LT_interface t,int indx,int val) {

		if (evita) return;

		// Only changes from the bound source table are taken. They are ignored for five seconds
		// after a local edit, so text being typed is not replaced by what the source reports
		// meanwhile.
		if (t.getName().equals(textnam)) {
			if (System.currentTimeMillis()<sleeptill) return;
			String in=textlti.getValueRowCol(textndx[0],textndx[1]);
			// The area is rewritten only when the cell differs; evita stops that setText from
			// being written back to the target, and the caret then moves to the end.
			if (!in.equals(text)) {
				 text=in;
				 evita=true;
				 txa.setText(text);
				 evita=false;
				 txa.setCaretPosition(text.length());
			}
		}

	}
	/*************************************************************************/
	public void textValueChanged(TextEvent e) { 
		// text is refreshed even when evita is set, and carriage returns become spaces, so
		// 'a\r\nb' is stored and sent as 'a \nb'.
		text=txa.getText();
		text=text.replace('\r',' ');

		if (evita) return;
	
		if (targetlti!=null) {
			// evita covers the write because the target may notify observers at once, which can
			// call back into OnUpdate; sleeptill then holds off source updates for 5000 ms.
			evita=true;
			targetlti.setValueRowCol(targetndx[0],targetndx[1],text);
			sleeptill=System.currentTimeMillis()+5000;
			evita=false;
		}
	}

	/*************************************************************************/
	/*************************************************************************/
	/*************************************************************************/
	public void setEnabled(boolean how) { txa.setEnabled(how); }
	/*************************************************************************/
	public void mousePressed(MouseEvent e) { 
		int modz=e.getModifiers();

		// jumpedtset is raised while the starting base clears its edit list, so any SetEditMode
		// call on this widget in the meantime is ignored; a Ctrl-click on an editable base then
		// enters edit mode.
		lw.jumpedtset=true;
		lw.lb.g.lstarter.GetLBase().SetEditList(false); 
		lw.jumpedtset=false;
		if ((lw.lb.editable) && (( modz&InputEvent.CTRL_MASK)==InputEvent.CTRL_MASK)) SetEditMode(true);
	}
	/*************************************************************************/
	public void mouseReleased(MouseEvent e) { }
	/*************************************************************************/
	public void mouseEntered(MouseEvent e) { }
	/*************************************************************************/
	public void mouseExited(MouseEvent e) { }
	/*************************************************************************/
	public void mouseClicked(MouseEvent e) { }
	/***************************************************************************/
	public void SetGhost(boolean who) {
		lw.ghoststate=who;
		// Leaves edit mode first, then disables and hides the whole panel while ghosted.
		if (lw.editstate) {
			SetEditMode(false);
		}
		super.setEnabled(!lw.ghoststate);
		super.setVisible(!lw.ghoststate);
	}
	/*********************************************************************
	/*********************************************************************/
	public void SetEditMode(boolean how) {

		// Ignored while mousePressed has jumpedtset raised.
		if (lw.jumpedtset) return;
		
		lw.SetEditMode(how);

		// In edit mode the text area is hidden so paint can draw the dots; leaving edit mode
		// restores the widget's enable and visible flags.
		if (lw.editstate) {
			txa.setEnabled(false);
			txa.setVisible(false);
		} else {
			txa.setEnabled(lw.enable);
			txa.setVisible(lw.visible);
		}

		repaint();
	}
	/*********************************************************************
	/*********************************************************************/
	public void paint(Graphics g) {
		if (lw.editstate) {
			lw.paintDots(g);
		} else {
			super.paint(g);
		}
	}
	/*********************************************************************
	/*********************************************************************/
}
