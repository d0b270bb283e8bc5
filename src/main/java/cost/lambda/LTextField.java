package cost.lambda;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.StringTokenizer;

/**
 * Text input widget that can be bound to variables: TEXT may name a variable to show, STORE
 * receives what is entered, and DRIVE feeds single characters in from outside.
 */
public class LTextField extends Panel implements LWidgetinterface ,ActionListener ,TextListener	,MouseListener {

	// ----------------------------------------------------- Common Data
	public LWidget lw = new LWidget (this);

	// ----------------------------------------------------- Specific data
	public String 	text = "";							// text, obtained from param TEXT=

	/**
	 * A space means no echo character is set, so the field shows plain text.
	 */
	public char 	echo = ' ';							// echo character

	LT_interface textlti = null;					// LocalTarget for variable of text
	String textnam = null;						// name for same
	int[] textndx = null;							// index for same
	int[] text_sub = null;						// optional for same

	int maxchars = 0;
	int onlynum = 0;
	boolean onlyfloat = false;

	/**
	 * Re-entry guard, set while this widget writes into its own field or into a linked target.
	 * Updates and events that arrive meanwhile must not start another write.
	 */
	boolean evita = false;
	boolean quick = false;

	LT_interface storelti = null;					// LocalTarget for store
	String storenam = null;						// name for same
	int[] storendx = null;						// index for same
	int[] store_sub = null;						// sub index for same

	String setflt_tag = null;						// setflt tag
	int setflt_field = 0;							// setflt field
	int setflt_what = 0;							// setflt subfield

	LT_interface drivelti = null;					// LocalTarget for drive
	String drivenam = null;						// name for same
	int[] drivendx = null;						// index for same

	String editcontrol = null;

	public TextField txf = new TextField();

	// ********************************************************** Init/Common

	// ----------------------------------------------------- Constructor
	public LTextField() {
		setLayout (new BorderLayout ());
		addMouseListener (this);
	} // end of constructor

	// ----------------------------------------------------- SetBase
	public void SetBase (LBase pbase)
	{lw.InitFromBase (pbase);}

	// ----------------------------------------------------- Init
	public void Init() {

		txf.addTextListener (this);
		txf.addActionListener (this);
		txf.addMouseListener (this);
		add ("Center",txf);

		if (storenam != null) {										// check for STORE
			storendx = new int[2];									// prepare target index
			storelti = lw.g.LTparse (lw.lb,storenam,storendx);		// get target
			if (storelti != null) {									// check for target
				// The name is taken back from the target. OnUpdate compares names to tell which
				// link fired.
				storenam = storelti.getName();						// reget name
				lw.ObsLinkTo (storelti.getObservable());				// connect
			} // end of check for target
		} // end of check for STORE

		if (drivenam != null) {										// check for DRIVE
			drivendx = new int[2];									// prepare target index
			drivelti = lw.g.LTparse (lw.lb,drivenam,drivendx);		// get target
			if (drivelti != null) {									// check for target
				drivenam = drivelti.getName();						// reget name
				lw.ObsLinkTo (drivelti.getObservable());				// connect
			} // end of check for target
		} // end of check for DRIVE

		// Only TEXT values with a LOC: or GLB: prefix are looked up as variables. Anything else is
		// shown as literal text.
		if (text.startsWith ("LOC:") || text.startsWith ("GLB:")) {	// check for variable for text
			textndx = new int[2];										// prepare its index
			textlti = lw.g.LTparse (lw.lb,text,textndx);				// parse it
			if (textlti != null) {
				textnam = textlti.getName();								// get name
				lw.ObsLinkTo (textlti.getObservable());					// connect
				text = LWidget.GetValueRowCol_SS (textlti,textndx,text_sub);	// get from it
			} // end of check for good variable
		} // end of check for variable for text

		txf.setText (text);																// set text
		txf.setEnabled (lw.enable);													// set enable
		txf.setBackground (this.getBackground());										// set colors
		txf.setForeground (this.getForeground());
		if (echo != ' ') txf.setEchoCharacter (echo);								// set echo character

		// The target gets the starting text, so it agrees with the field from the start.
		if (storelti != null)															// check for store to do
		  LWidget.SetValueRowCol_SS (storelti,storendx,store_sub,text);				// something with it
		setVisible (lw.visible);													// set visible

		// AWT requires validateTree to run while holding the tree lock.
		synchronized (getTreeLock()) {
			validateTree ();											// validate
		} // end of synchronization

	} // end of Init

	// ----------------------------------------------------- ParseParam
	public boolean ParseParam (String key, String val, int x, int y) {

		if (key.equals ("TEXT")) {
			text = val;
		} // end of key is TEXT

		else if (key.equals ("MAXCHARS")) {
			try {
				// An unparsable value becomes 0, which turns the limit off.
				maxchars = Integer.parseInt (val.trim());
			} catch (Exception e) {
				maxchars = 0;
			} // end of catch
		} // end of key is MAXCHARS

		else if (key.equals ("ONLYNUM")) {
			try {
				onlynum = Integer.parseInt (val.trim());
			} catch (Exception e) {
				onlynum = 0;
			} // end of catch
		} // end of key is ONLYNUM

		else if (key.equals ("ONLYFLOAT")) {
			onlyfloat = true;
		} // end of key is ONLYFLOAT

		else if (key.equals ("TEXT_SUB")) {
			// Needs exactly two comma-separated integers. If either fails to parse, the sub-index
			// is dropped. Any other token count leaves the previous value unchanged.
			StringTokenizer lasp = new StringTokenizer (val,",");
			if (lasp.countTokens() == 2) {
				try {
					text_sub = new int[2];
					text_sub[0] = Integer.parseInt (lasp.nextToken().trim());
					text_sub[1] = Integer.parseInt (lasp.nextToken().trim());
				} // end of try
				catch (Exception e) {
					text_sub = null;
				} // end of catch
			} // end of correct string
		} // end of key is TEXT_SUB

		else if (key.equals ("STORE")) {
			storenam = val;
		} // end of key is STORE

		else if (key.equals ("STORE_SUB")) {
			StringTokenizer lasp = new StringTokenizer (val,",");
			if (lasp.countTokens() == 2) {
				try {
					store_sub = new int[2];
					store_sub[0] = Integer.parseInt (lasp.nextToken().trim());
					store_sub[1] = Integer.parseInt (lasp.nextToken().trim());
				} // end of try
				catch (Exception e) {
					store_sub = null;
				} // end of catch
			} // end of correct string
		} // end of key is STORE_SUB

		else if (key.equals ("DRIVE")) {
			drivenam = val;
		} // end of key is DRIVE

		else if (key.equals ("SETFLT")) {
			// Expected form is "tag;field:what". "T;3:VALUE" gives field 3 and what 0; any other
			// text after the colon gives what 1. A missing ';' or ':', or a field that is not an
			// integer, sets the tag to null and so turns SETFLT off.
			StringTokenizer lasp = new StringTokenizer (val,";");
			setflt_tag = lasp.nextToken().trim();
			if (lasp.hasMoreTokens()) {
				String fnum = lasp.nextToken().trim();
				int ndx2 = fnum.indexOf (':');
				if (ndx2 >= 0) {
					try {
						setflt_field = Integer.parseInt (fnum.substring (0,ndx2));
						if (fnum.substring (ndx2+1).equals ("VALUE")) setflt_what = 0;
						else setflt_what = 1;
					} catch (Exception e) {
						setflt_tag = null;
					} // end of catch
				} // end of check for valid string
				else						// if field is not given at all
					setflt_tag = null;
			} // end of field is given
			else							// if field is not given at all
				setflt_tag = null;
		} // end of key is SETFLT

		else if (key.equals ("ECHO")) {
			// Only the first character is used.
			echo = val.charAt (0);
		} // end of key is ECHO

		else if (key.equals ("QUICK")) {
			// Only values starting with '1', 'T' or 't' turn QUICK on.
			quick = val.startsWith("1") || val.startsWith("T") || val.startsWith("t");
		} // end of key is QUICK

		else if (key.equals ("EDITCONTROL")) {
			editcontrol = val;
		} // end of key is EDITCONTROL

		else  															// whatever else
			return (lw.ParseParam (key,val,x,y));						// use common method

		return true;													// we are all ok
	} // end of ParseParam

	// ----------------------------------------------------- GetLWidget
	public LWidget GetLWidget ()
	{return (lw);}

	// ----------------------------------------------------- OnAction
	public void OnAction (int what, String wat, int col, int row)
	{} // end of OnAction

	// ********************************************************** Kill
	// This routine shall release all external connections.

	public void Kill () {

		lw.ObsUnlinkAll ();

	} // end of Kill

	// ********************************************************** ChangeProperty

	public void ChangeProperty (int what) {

		switch (what) {
			default:
				return;
		} // end of switch

	} // end of ChangeProperty

	// **************************************************************************
	// ********************************************************** Interfaces

	// ----------------------------------------------------- Refresh
	public void Refresh ()
	{repaint ();}

	// ----------------------------------------------------- OnUpdate
	// This gets called when a linked variable has changed.

	public void OnUpdate (LT_interface lti, int wat, int lin) {

		// Writing to a linked target or to the field can trigger another update. The guard stops
		// that from writing again.
		if (evita) return;
		evita = true;

		String nam = lti.getName();
		String val;

		if (nam.equals (textnam)) {										// check for text
			val = LWidget.GetValueRowCol_SS (textlti,textndx,text_sub);			// get value
			if (!val.equals (text)) {									// check for same value
				text = val;
				txf.setText (text);
			} // end of check for same value
		} // end of check for text

		if (nam.equals (drivenam)) {												// check for driver

			// A value of exactly one character is appended. "REMLAST" removes the last character,
			// and only when there is one. Any other value changes nothing.
			val = drivelti.getValueRowCol (drivendx[0],drivendx[1]);			// get value
			if (val.length() == 1) {												// check for character
				text = text + val;												// append character
				txf.setText (text);												// show it
			} else if (val.equals ("REMLAST") && text.length() > 0) {			// if last character should be removed
				text = text.substring (0,text.length()-1);							// remove it
				txf.setText (text);													// show it
			} // end of remove last character
			// The target is cleared after each use, so the same character can be driven twice in a
			// row. Any update caused by this write returns at the guard.
			drivelti.setValueRowCol (drivendx[0],drivendx[1],"");				// reset update value

			txf.setCaretPosition (text.length());								// reset caret

		} // end of drivername check

		evita = false;

	} // end of OnUpdate

	// **************************************************************************
	// ********************************************************** Listeners

	// ----------------------------------------------------- actionPerformed
	public void actionPerformed (ActionEvent ev) {

		// The text is taken from the field even while guarded, so it matches what is shown.
		text = txf.getText();										// get text
		if (evita) return;

		if (storelti != null)															// check for store to do
		  LWidget.SetValueRowCol_SS (storelti,storendx,store_sub,text);				// something with it
		if (setflt_tag != null)															// check for send filter
			lw.g.CallSendFilter (setflt_tag,Integer.toString (setflt_field) + ":" + text);

		if (storelti != null && textlti != null) {

			// Reads the value back after storing, because the target may have changed it. The
			// guard keeps this setText from storing again.
			evita = true;															// reget text value from target
			text = LWidget.GetValueRowCol_SS (textlti,textndx,text_sub);				// if the StoreEdit has changed it
			txf.setText (text);														// something with it
			evita = false;

		} // end of check for variable

	} // end of actionPerformed

	// ----------------------------------------------- textValueChanged
	public void textValueChanged (TextEvent ev) {

		if (maxchars > 0) {
			String val = txf.getText();										// get text
			// With MAXCHARS=4, "abcde" is cut to "abcd" and the caret moves to the end.
			if (val.length() > maxchars) {
				txf.setText (val.substring (0,maxchars));					// cut text at max chars
				txf.setCaretPosition (maxchars);
			} // end of check for max chars
		} // of check for MAXCHARS

		if (onlynum > 0) {
			String val = txf.getText();										// get text
			if (val.length() > 0) {											// process on text length
				try {
					int intval = Integer.parseInt (val);
					if (intval > onlynum) {											// check for maximum
						val = Integer.toString (onlynum);
						txf.setText (val);											// replace with max number
						txf.setCaretPosition (val.length());							// and set the caret
					} // end of check for maximum limit
				} catch (Exception e) {
					// Input that is not an integer loses its last character. An integer above the
					// limit is replaced by the limit: with ONLYNUM=100, typing "150" gives "100".
					txf.setText (val.substring (0,val.length()-1));				// reduce by one
					txf.setCaretPosition (val.length()-1);						// and set the caret
				} // end of catch
			} // end of length check
		} // end of check for ONLYNUM

		if (onlyfloat) {
			String val = txf.getText();										// get text
			if (val.length() > 0) {											// process on text length
				try {
					// A lone "-" is let through so a negative number can be started.
					if (!val.equals ("-"))											// don't check for '-'
						Double.parseDouble (val);										// parse for double
				} catch (Exception e) {
					txf.setText (val.substring (0,val.length()-1));				// reduce by one
					txf.setCaretPosition (val.length()-1);						// and set the caret
				} // end of catch
			} // end of length check
		} // end of check for ONLYFLOAT

		// ----------------------------------- quick method

		if (quick) {

			text = txf.getText();											// get text
			if (evita) return;

			if (storelti != null) {											// check for store
				// QUICK stores on every change rather than only on Enter. The guard covers updates
				// caused by the write.
				evita = true;
				LWidget.SetValueRowCol_SS (storelti,storendx,store_sub,text);	// write text
				evita = false;
			} // end of check for store

		} // end of quick method

	} // end of textValueChanged


	// ********************************************************** Hooks for basic AWT routines

	// ----------------------------------------------------- setEnabled
	// Handle enable flags
	public void setEnabled (boolean flag)
	{txf.setEnabled (flag);}

	// ----------------------------------------------------- mouseXXX
	// handle mouse button

	public void mousePressed (MouseEvent ev) {

		int mode = ev.getModifiers();		// event modifiers
		// The flag is set around the call so SetEditMode returns at once during it.
		lw.jumpedtset = true;
		lw.lb.g.lstarter.GetLBase().SetEditList (false);
		lw.jumpedtset = false;
		
		// Ctrl+click on an editable base enters edit mode. Otherwise the click opens the edit
		// control, if there is one.
		if (lw.lb.editable && (mode & ev.CTRL_MASK) == ev.CTRL_MASK)	SetEditMode (true);

		else if (editcontrol != null) {

			try {

				// getLocationOnScreen throws when the component is not showing. Such failures, and
				// any from the popups, are caught and ignored.
				Point mouspos = lw.c.getLocationOnScreen();

				// The 7-character prefix "SELECT;" or "CAMERA;" is removed before the rest is
				// passed on. The field is disabled while the popup is open.
				if (editcontrol.startsWith ("SELECT;")) {
					txf.setEnabled (false);
					G_EditControl.Display (this,mouspos.x,mouspos.y,editcontrol.substring(7));
				} // end of check for SELECT
				
				if (editcontrol.startsWith ("CAMERA;")) {
					txf.setEnabled (false);
					G_EditCamera.Display (this,mouspos.x,mouspos.y,editcontrol.substring(7));
				} // end of check for CAMERA control				

			} catch (Throwable th) {}

		} // end of check for edit control

	} // end of mousePressed
	public void mouseReleased (MouseEvent ev) {}
	public void mouseEntered (MouseEvent ev) {}
	public void mouseExited (MouseEvent ev) {}
	public void mouseClicked (MouseEvent ev) {}

	// ----------------------------------------------------- SetGhost
	// Handle ghost state
	public void SetGhost (boolean flag) {
		
		lw.ghoststate = flag;
		if (lw.editstate) SetEditMode (false);
		// A ghosted widget is disabled and hidden. Clearing the state evaluates the enable and
		// visible sources again.
		if (lw.ghoststate) {super.setEnabled (false);super.setVisible (false);}
		else {
			super.setEnabled (lw.enable = lw.lb.g.EvalAsBoolean (lw.lb,lw.enablesrc,null));
			super.setVisible (lw.visible = lw.lb.g.EvalAsBoolean (lw.lb,lw.visiblesrc,null));
		} // end of reset
		
	} // end of SetGhost

	// ----------------------------------------------------- SetEditMode
	// Handle edit mode
	public void SetEditMode (boolean flag) {
		
		if (lw.jumpedtset) return;
		
		lw.SetEditMode (flag);
		// The inner field is hidden so the dots drawn by paint are not covered.
		if (lw.editstate) {txf.setEnabled (false);txf.setVisible (false);}
		else {txf.setEnabled (lw.enable);txf.setVisible (lw.visible);}
		repaint ();
		
	} // end of SetEditMode

	// ----------------------------------------------------- paint
	public void paint (Graphics g)	{
		
		if (lw.editstate) lw.paintDots (g);
		else super.paint (g);
				
	} // end of paint


} // end of LTextField
