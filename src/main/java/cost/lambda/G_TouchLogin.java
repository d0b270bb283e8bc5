/*
 * Runs a login dialog that first checks in the background whether the server can be reached and
 * offers the service, then sends the entered name and password on a second background run. The one
 * Runnable serves both jobs: the field what picks the check (0) or the login (1), and it is set
 * before each new logger thread starts. Pressing OK or Enter in the password field starts the
 * login; the OPT button shows or hides the proxy and change-password fields. After a successful
 * login contflag turns OK into a close button, and uscita disposes the dialog and clears g.ldial.
 */
package cost.lambda;

import cost.util.Scheda;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;

public class G_TouchLogin extends Dialog implements ActionListener, ItemListener, Runnable
{
/**
 * Shared state for the session: run reads the reachability flags in t, the error code globalerr
 * and the connection mode con_mode from it, and sends the request through AskForService.
 */
Global g=null;

Label titleLabel, nameLabel, passLabel, infoLabel, forceproxyLabel, statusLabel, changepassLabel, newpassLabel, againpassLabel, portSeparatorLabel;
TextField name=null;
TextField pass=null;
TextField newpass=null;
TextField againpass=null;
TextField proxyhost=null;
TextField proxyport=null;
Button OKbutton=null, CANCbutton=null, OPTbutton=null;
Checkbox changepass=null, forceproxy=null;
/**
 * contflag becomes true only after a successful login, and from then on OK closes the dialog.
 * optflag is true while the option components are added to the dialog.
 */
boolean contflag=false, optflag=false;
Thread logger=null;
/**
 * Job for run: 0 checks the server, 1 sends the login. It must be set before the thread starts,
 * because run reads it only once, at its start.
 */
int what=0;


/***************************
* Chiamata per il login */
public G_TouchLogin(Global g)
{
// The owner frame comes from the global starter's base.
super(g.lstarter.GetLBase().GetSafeFrame(), "Login");
this.g=g;
}/***************************
* Chiamata per il login */


/************************************
* Inizializzazione della finestra */
public void init()
{
String nameInit = "", passInit = "";
setLayout(null);
setFont(new Font("TimesRoman", Font.PLAIN,13));
setBackground(SystemColor.control);
setResizable(false);
// Showing and hiding once creates the native peer, so the getInsets() calls below return the real
// border sizes rather than zeros.
setVisible(true);
setVisible(false);
// Collapsed height is the top inset plus 246. Opening the options panel grows it to the inset plus
// 336.
setBounds(160,200,454,getInsets().top+246);

titleLabel = new Label("Login");
titleLabel.setBackground(SystemColor.control);
add(titleLabel);
titleLabel.setBounds(getInsets().left+13,getInsets().top+0,40,20);

nameLabel = new Label(Global.abc[7]);
nameLabel.setBackground(SystemColor.control);
add(nameLabel);
nameLabel.setBounds(getInsets().left+50, getInsets().top + 56, 90, 20);

passLabel = new Label(Global.abc[8]);
passLabel.setBackground(SystemColor.control);
add(passLabel);
passLabel.setBounds(getInsets().left+50, getInsets().top + 93, 90, 20);

infoLabel = new Label(Global.abc[9]);
infoLabel.setBackground(SystemColor.control);
add(infoLabel);
infoLabel.setBounds(getInsets().left+50, getInsets().top + 137, 90, 20);

// This label and the other option components below are built here but not added. They join the
// dialog only when OPT opens the panel.
forceproxyLabel = new Label(Global.abc[25]);
forceproxyLabel.setBackground(SystemColor.control);
forceproxyLabel.setBounds(getInsets().left+40, getInsets().top + 238, 80, 20);

statusLabel = new Label(Global.abc[15]);
statusLabel.setBackground(SystemColor.control);
add(statusLabel);
// Stays yellow until the check thread replaces the text and colour.
statusLabel.setForeground(new Color(255, 255, 0));
statusLabel.setBounds(getInsets().left+152, getInsets().top + 137, 230, 18);
statusLabel.show();

changepassLabel = new Label(Global.abc[26]);
changepassLabel.setBackground(SystemColor.control);
changepassLabel.setBounds(getInsets().left+40, getInsets().top + 266, 100, 20);

newpassLabel = new Label(Global.abc[27]);
newpassLabel.setBackground(SystemColor.control);
newpassLabel.setBounds(getInsets().left+10, getInsets().top + 288, 60, 20);

againpassLabel = new Label(Global.abc[28]);
againpassLabel.setBackground(SystemColor.control);
againpassLabel.setBounds(getInsets().left+220, getInsets().top + 288, 60, 20);

portSeparatorLabel = new Label(":");
portSeparatorLabel.setBackground(SystemColor.control);
portSeparatorLabel.setBounds(getInsets().left+264, getInsets().top + 238, 4, 20);

// Both checkboxes start unticked. itemStateChanged turns their state into enabled, white fields or
// disabled, gray ones.
forceproxy = new Checkbox("");
forceproxy.setBounds(getInsets().left+20, getInsets().top + 238, 20, 20);
forceproxy.setState(false);
forceproxy.addItemListener(this);

changepass = new Checkbox("");
changepass.setBounds(getInsets().left+20, getInsets().top + 266, 20, 20);
changepass.setState(false);
changepass.addItemListener(this);

name = new TextField(nameInit);
add(name);
name.setBounds(getInsets().left+150, getInsets().top + 55, 160, 23);
name.addActionListener(this);
pass = new TextField(passInit);
add(pass);
pass.setEchoCharacter('*');
pass.setBounds(getInsets().left+150, getInsets().top + 92, 160, 23);
pass.addActionListener(this);

// The new-password fields start disabled and gray. Only ticking changepass enables them.
newpass = new TextField();
newpass.setEchoCharacter('*');
newpass.setBounds(getInsets().left+70, getInsets().top + 288, 140, 21);
newpass.setEnabled(false);
newpass.setBackground(Color.gray);

againpass = new TextField();
againpass.setEchoCharacter('*');
againpass.setBounds(getInsets().left+280, getInsets().top + 288, 140, 21);
againpass.setEnabled(false);
againpass.setBackground(Color.gray);

proxyhost = new TextField();
proxyhost.setBounds(getInsets().left+126, getInsets().top + 238, 140, 21);
proxyhost.setEnabled(false);
proxyhost.setBackground(Color.gray);

proxyport = new TextField();
proxyport.setBounds(getInsets().left+270, getInsets().top + 238, 60, 21);
proxyport.setEnabled(false);
proxyport.setBackground(Color.gray);

OKbutton = new Button(Global.abc[16]);
add(OKbutton);
OKbutton.setBounds(getInsets().left+28, getInsets().top + 190, 120, 28);
// OK stays disabled until the check thread finds the server reachable and the service present.
OKbutton.setEnabled(false);
OKbutton.addActionListener(this);
CANCbutton = new Button(Global.abc[17]);
add(CANCbutton);
CANCbutton.setBounds(getInsets().left+214, getInsets().top + 190, 100, 28);
CANCbutton.setEnabled(true);
CANCbutton.addActionListener(this);

OPTbutton = new Button(Global.abc[19]);
add(OPTbutton);
OPTbutton.setBounds(getInsets().left+328, getInsets().top + 190, 100, 28);
OPTbutton.setEnabled(true);
OPTbutton.addActionListener(this);

enableEvents(WindowEvent.WINDOW_EVENT_MASK);
setVisible(true);
// Runs the reachability check on its own thread, so the dialog is shown without waiting for the
// network.
what = 0;
logger = new Thread(this);
logger.start();
show();
}/*********************
* Inizializzazione della finestra */


/********************************
* Catturatore dei comandi */
public void actionPerformed(ActionEvent e)
{
try
	{
	// Enter in the password field counts as OK. Before a login has succeeded, OK and OPT are
	// disabled so no second request can start while this one runs. Then ResetLogin(false) is
	// called and a fresh thread runs the login job.
	if (e.getSource()==OKbutton || e.getSource()==pass)
		if (contflag)
			uscita();
		else
			{
			OKbutton.setEnabled(false);
			OPTbutton.setEnabled(false);
			g.ResetLogin(false);
			what = 1;
			logger = new Thread(this);
			logger.start();
			}

	else if (e.getSource()==CANCbutton)
		{
		uscita();
		}

	else if (e.getSource()==OPTbutton)
		{
		// Toggles the options panel: optflag true means it is open, so this click closes it.
		if (optflag)
			{
			// nasconde il pannello
			setSize(454,getInsets().top+246);
			remove(forceproxy);
			remove(proxyhost);
			remove(proxyport);
			remove(changepass);
			remove(forceproxyLabel);
			remove(changepassLabel);
			remove(newpass);
			remove(againpass);
			remove(newpassLabel);
			remove(againpassLabel);
			remove(portSeparatorLabel);
			// setState does not fire an ItemEvent, so the new-password fields keep their enabled
			// look here. The open branch disables and grays them itself.
			changepass.setState(false);
			optflag = false;
			}
		else
			{
			// apre il pannello
			setSize(454,getInsets().top+336);
			// Reopening always starts with the new-password fields disabled and empty, matching
			// the unticked changepass.
			newpass.setEnabled(false);
			againpass.setEnabled(false);
			newpass.setBackground(Color.gray);
			againpass.setBackground(Color.gray);
			add(forceproxy);
			add(proxyhost);
			add(proxyport);
			add(changepass);
			add(forceproxyLabel);
			add(changepassLabel);
			add(newpass);
			add(againpass);
			add(newpassLabel);
			add(againpassLabel);
			add(portSeparatorLabel);
			newpass.setText("");
			againpass.setText("");
			optflag = true;
			}
		// Hiding and reshowing, then invalidating and validating, redraws the dialog at its new
		// size with the added or removed components laid out.
		this.setVisible(false);
		this.setVisible(true);
		invalidate();
  		validateTree();
 		repaint();
		}

	else if (e.getSource()==name)
		pass.requestFocus();
	}
catch (Exception yyy) {yyy.printStackTrace();}
}/*********************
* Catturatore dei comandi */



/*********************
* Abilito la form di cambio password */
public void itemStateChanged(ItemEvent e)
{
try
	{
	// Ticking changepass enables the two new-password fields and whitens them. Unticking disables
	// them and grays them again.
	if (e.getSource()==changepass)
		{
		if (changepass.getState()) // se ho cliccato per settare
			{
			newpass.setEnabled(true);
			againpass.setEnabled(true);
			newpass.setBackground(Color.white);
			againpass.setBackground(Color.white);
			}
		else
			{
			newpass.setEnabled(false);
			againpass.setEnabled(false);
			newpass.setBackground(Color.gray);
			againpass.setBackground(Color.gray);
			}
		invalidate();
  		// validateTree is called while holding the AWT tree lock.
  		synchronized (getTreeLock()) { validateTree(); }
		}
	else if (e.getSource()==forceproxy)
		{
		// The same enable-and-colour toggle, applied to the proxy host and port fields.
		if (forceproxy.getState()) // se ho cliccato per settare
			{
			proxyhost.setEnabled(true);
			proxyport.setEnabled(true);
			proxyhost.setBackground(Color.white);
			proxyport.setBackground(Color.white);
			}
		else
			{
			proxyhost.setEnabled(false);
			proxyport.setEnabled(false);
			proxyhost.setBackground(Color.gray);
			proxyport.setBackground(Color.gray);
			}
		invalidate();
  		synchronized (getTreeLock()) { validateTree(); }
		}
	}
catch (Exception yyy) {yyy.printStackTrace();}
}/*********************
* Abilito la form di cambio password */




/*******************************
* Thread di verifica del server (what==0) o di login (what==1) */
public void run()
{
String first="", second="";
int counter=0;
try
	{
	// Raises the dialog before the slow network call.
	this.toFront();
	switch(what)
		{
		// Check job: Check4CHI updates g.t. Slot 9 is tested as "reachable" and slot 4 as "has the
		// service". OK is enabled only when both are true; otherwise the status shows abc[11] or
		// abc[12] in red.
		case 0:
			// Esegue il test di raggiungibilita' del sito
			g.Check4CHI();
			// Se il server e' raggiungibile
			if (g.t[9])
				{
				// Se se ha il servizio
				if (g.t[4])
					{
					statusLabel.setText(Global.abc[10]);
					statusLabel.setForeground(new Color(0,180,0));
					statusLabel.invalidate();
					statusLabel.repaint();
					OKbutton.setEnabled(true);
					}
				else
					{
					statusLabel.setText(Global.abc[11]);
					statusLabel.setForeground(new Color(255, 0, 0));
					statusLabel.invalidate();
					statusLabel.repaint();
					}
				}
			else
				{
				statusLabel.setText(Global.abc[12]);
				statusLabel.setForeground(new Color(255, 0, 0));
				statusLabel.invalidate();
				statusLabel.repaint();
				}
			this.toFront();
		break;
		/*****************/
		case 1:
			// With the proxy forced, the trimmed host and port are joined as host:port. For
			// example " proxy " and "8080" give "proxy:8080". This is stored globally before the
			// request and is not cleared here.
			if (forceproxy.getState())
				{
				Global.proxySet = proxyhost.getText().trim() + ":" + proxyport.getText().trim();
				}
			// Scheda carries the credentials to AskForService.
			Scheda scheda = new Scheda();
			scheda.username = name.getText();
			scheda.password = pass.getText();
			// A new password is sent only when both fields match exactly. If they differ, the
			// login goes ahead without chngpass.
			if (changepass.getState())
				if (newpass.getText().equals(againpass.getText()))
					scheda.chngpass = newpass.getText();
			scheda.icanusephi = false;
			// If the first request fails, the reachability check is run again and the request is
			// retried once.
			boolean getres = g.AskForService(scheda);
			if (!getres)
				{
				g.Check4CHI();
				getres = g.AskForService(scheda);
				}
			// On success the status turns blue, OK becomes a continue button and Cancel is
			// disabled. Disabling Cancel also makes the window-close button do nothing. If tdr is
			// empty, tdh is cleared; otherwise RecoverTAGs is called.
			if (getres)
				{
				statusLabel.setText(Global.abc[14]);
				statusLabel.setForeground(new Color(0, 0, 255));
				statusLabel.invalidate();
				statusLabel.repaint();
				OKbutton.setLabel(Global.abc[18]);
				contflag = true;
				OKbutton.setEnabled(true);
				CANCbutton.setEnabled(false);
				if (g.tdr.isEmpty())
					g.tdh.clear();
				else
					g.RecoverTAGs();
				// Keeps the success message visible for two seconds before closing. The return
				// skips the refresh at the end of run, because the dialog is already disposed.
				try {Thread.sleep(2000);} catch (Exception yu) {yu.printStackTrace();}
				uscita(); return;
				}
			else
				{
				// Maps the known error codes 300001 to 300004 to messages abc[21] to abc[24]. Any
				// other code shows abc[13].
				switch (g.globalerr)
					{
					case 300001:	statusLabel.setText(Global.abc[21]); break;
					case 300002:	statusLabel.setText(Global.abc[22]); break;
					case 300003:	statusLabel.setText(Global.abc[23]); break;
					case 300004:	statusLabel.setText(Global.abc[24]); break;
					default:		statusLabel.setText(Global.abc[13]); break;
					}
				statusLabel.setForeground(new Color(255, 0, 0));
				statusLabel.invalidate();
				statusLabel.repaint();
				// In SCM_AUTO mode, AutomaticLogon runs only when tdr is not empty. In SCM_FULL
				// mode it always runs. In any other mode tdh is only cleared when tdr is empty.
				switch (g.con_mode)
					{
					case Global.SCM_AUTO: if (g.tdr.isEmpty())
								g.tdh.clear();
							else
								g.AutomaticLogon();
							break;
					case Global.SCM_FULL: g.AutomaticLogon(); break;
					default:if (g.tdr.isEmpty())
								g.tdh.clear();
					}
				// Re-enables OK and OPT so the user can correct the entries and try again.
				OKbutton.setEnabled(true);
				OPTbutton.setEnabled(true);
				}
		break;
		}
	// Refreshes the dialog after either job, so the status label's new text and colour are drawn.
	setVisible(false);
	setVisible(true);
	invalidate();
  	validateTree();
 	repaint();
	}
catch (Exception yyy)
	{System.out.println("Eccezione in logger"); yyy.printStackTrace();}
}


/*********************************
* Uscita */
public void uscita() throws Exception
{
// Hides and disposes the dialog, then drops the global reference so g.ldial no longer points at
// it.
this.setVisible(false);
dispose();
g.ldial = null;
}/************
* Uscita */


/**************************************
* Disegna le cornici */
public void paint(Graphics g) {
	// Draws two etched frames: white top and left edges with gray bottom and right. The outer
	// frame surrounds the login area from x 12 to 432; the inner one surrounds the status label
	// from x 150 to 390.
	super.paint(g);
	int y = getInsets().top;

	g.setColor(Color.white);
	g.drawLine(12, y + 10, 432, y + 10);
	g.drawLine(12, y + 10, 12, y + 173);
	g.drawLine(150, y + 133, 390, y + 133);
	g.drawLine(150, y + 133, 150, y + 157);

	g.setColor(Color.gray);
	g.drawLine(432, y + 10, 432, y + 173);
	g.drawLine(12, y + 173, 432, y + 173);
	g.drawLine(390, y + 133, 390, y + 157);
	g.drawLine(150, y + 157, 390, y + 157);

}// Disegna le cornici */

/********************************************
* Intercetta le emergenze */
protected void processWindowEvent(WindowEvent e)
{
switch (e.getID())
	{
	case WindowEvent.WINDOW_CLOSING:
		try
			{
			// The window closes only while Cancel is enabled. After a successful login, closing is
			// ignored until uscita runs from the login thread.
			if (CANCbutton.isEnabled())
				uscita();
			}
	catch (Exception yyy) {yyy.printStackTrace();}
		break;
	}// switch
// Passes every window event on, so the default handling still runs.
super.processWindowEvent(e);
}
}/******
* G_TouchLogin */
