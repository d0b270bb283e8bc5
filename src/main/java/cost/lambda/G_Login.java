/*
 * Shows a login dialog and runs the login on a background thread so the dialog stays responsive.
 * The field what picks the branch that run takes, so it is set before each new logger thread
 * starts: 0 is the check at opening, 1 is a login attempt started by OK or Enter in the password
 * field. The check result decides whether OK is enabled. The Options button toggles contflag's
 * sibling flag optflag, which adds or removes the proxy and password-change controls. After a
 * successful login, contflag turns the next OK press into closing the dialog through uscita.
 */
package cost.lambda;

import cost.util.Scheda;

import java.awt.AWTEvent;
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

public class G_Login extends Dialog implements ActionListener, ItemListener, Runnable
{
	Global g;

	/**
	 * label5 is the status line that run rewrites. label4 and label6 to label9 are created but are
	 * only added while the options area is open.
	 */
	Label label0,label1,label2,label3,label4,label5,label6,label7,label8,label9;
	TextField name, pass, newpass, againpass,proxyhost,proxyport;
	Button OKbutton, CANCbutton, OPTbutton;
	Checkbox changepass,forceproxy;

	/**
	 * contflag becomes true only after a successful login. optflag tells whether the options
	 * controls are currently in the dialog.
	 */
	boolean contflag = false, optflag = false;

	//Costruttore
	public G_Login (Global g)
	{
		// The owner frame is reached through g.lstarter, so g must be non-null before anything
		// else runs.
		super (g.lstarter.GetLBase().GetSafeFrame(), "Login");
		this.g = g;

		String defusr = "";
		String defpwd = "";		

		this.setLayout(null);
		this.setFont(new Font("TimesRoman",Font.PLAIN,13));
		this.setBackground(SystemColor.control);

		this.setResizable(false);
		this.setVisible(true); this.setVisible(false); // Used to compute correctly insets
		// 246 is the collapsed client height. The Options button grows it to 336 to make room for
		// the rows at offsets 238 to 309.
		this.setBounds(160,200,454,246+this.getInsets().top);

		label0 = new Label("Login");
		label0.setBackground(SystemColor.control);
		this.add(label0);
		label0.setBounds(this.getInsets().left+13,this.getInsets().top+0,40,20);

		label1 = new Label(g.abc[7]);
		label1.setBackground(SystemColor.control);
		this.add(label1);
		label1.setBounds(this.getInsets().left+50,this.getInsets().top+56,90,20);
		label2 = new Label(g.abc[8]);
		label2.setBackground(SystemColor.control);
		this.add(label2);
		label2.setBounds(this.getInsets().left+50,this.getInsets().top+93,90,20);
		label3 = new Label(g.abc[9]);
		label3.setBackground(SystemColor.control);
		this.add(label3);
		label3.setBounds(this.getInsets().left+50,this.getInsets().top+137,90,20);

		// Not added here: the Options button adds and removes it together with the other optional
		// controls.
		label4 = new Label(g.abc[25]);
		label4.setBackground(SystemColor.control);
		label4.setBounds(this.getInsets().left+40,this.getInsets().top+238,80,20);

		label5 = new Label(g.abc[15]);
		label5.setBackground(SystemColor.control);
		this.add(label5);
		label5.setForeground(new Color(255,255,0));
		label5.setBounds(this.getInsets().left+152,this.getInsets().top+137,230,18);
		label5.show();

		label6 = new Label(g.abc[26]);
		label6.setBackground(SystemColor.control);
		label6.setBounds(this.getInsets().left+40,this.getInsets().top+266,100,20);

		label7 = new Label(g.abc[27]);
		label7.setBackground(SystemColor.control);
		label7.setBounds(this.getInsets().left+10,this.getInsets().top+288,60,20);

		label8 = new Label(g.abc[28]);
		label8.setBackground(SystemColor.control);
		label8.setBounds(this.getInsets().left+220,this.getInsets().top+288,60,20);

		label9 = new Label(":");
		label9.setBackground(SystemColor.control);
		label9.setBounds(this.getInsets().left+264,this.getInsets().top+238,4,20);

		forceproxy = new Checkbox("");
		forceproxy.setBounds(this.getInsets().left+20,this.getInsets().top+238,20,20);
		forceproxy.setState(false);
		forceproxy.addItemListener(this);

		changepass = new Checkbox("");
		changepass.setBounds(this.getInsets().left+20,this.getInsets().top+266,20,20);
		changepass.setState(false);
		changepass.addItemListener(this);

		// Enter in name only moves focus to pass, while Enter in pass is handled like the OK
		// button.
		name = new TextField(defusr); this.add(name);
		name.setBounds(this.getInsets().left+150,this.getInsets().top+55,160,23);
		name.addActionListener(this);

		pass = new TextField(defpwd); this.add(pass);
		pass.setEchoCharacter('*');
		pass.setBounds(this.getInsets().left+150,this.getInsets().top+92,160,23);
		pass.addActionListener(this);


		// The new-password fields start disabled and gray. The changepass checkbox is what enables
		// them.
		newpass = new TextField();
		newpass.setEchoCharacter('*');
		newpass.setBounds(this.getInsets().left+70,this.getInsets().top+288,140,21);
		newpass.setEnabled(false); newpass.setBackground(Color.gray);

		againpass = new TextField();
		againpass.setEchoCharacter('*');
		againpass.setBounds(this.getInsets().left+280,this.getInsets().top+288,140,21);
		againpass.setEnabled(false); againpass.setBackground(Color.gray);

		proxyhost = new TextField();
		proxyhost.setBounds(this.getInsets().left+126,this.getInsets().top+238,140,21);
		proxyhost.setEnabled(false); proxyhost.setBackground(Color.gray);

		proxyport = new TextField();
		proxyport.setBounds(this.getInsets().left+270,this.getInsets().top+238,60,21);
		proxyport.setEnabled(false); proxyport.setBackground(Color.gray);
		
		OKbutton = new Button(g.abc[16]); this.add(OKbutton);
		OKbutton.setBounds(this.getInsets().left+28,this.getInsets().top+190,120,28);
		// OK starts disabled. Only run enables it: in case 0 when g.t[9] and g.t[4] are both true,
		// or after a login attempt ends.
		OKbutton.setEnabled(false);
		OKbutton.addActionListener(this);

		CANCbutton = new Button(g.abc[17]); this.add(CANCbutton);
		CANCbutton.setBounds(this.getInsets().left+214,this.getInsets().top+190,100,28);
		CANCbutton.setEnabled(true);
		CANCbutton.addActionListener(this);

		OPTbutton = new Button(g.abc[19]); this.add(OPTbutton);
		OPTbutton.setBounds(this.getInsets().left+328,this.getInsets().top+190,100,28);
		OPTbutton.setEnabled(true);
		OPTbutton.addActionListener(this);

		this.enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		this.setVisible(true);

		// what must be set before start, because the thread reads it only when run executes.
		what = 0;
		logger = new Thread(this);
		logger.start();
		this.show();
	}

	Thread logger = null;
	/**
	 * 0 selects the initial check and 1 a login attempt. Any other value skips straight to the
	 * refresh at the end of run.
	 */
	int what = 0;

	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == OKbutton || e.getSource() == pass)
			{
				if (contflag == true) uscita();
				else
				{
					// OK and Options are disabled while the attempt runs, so a second logger
					// thread cannot start. run enables them again on failure or relabels OK on
					// success.
					OKbutton.setEnabled(false); OPTbutton.setEnabled(false);
					g.ResetLogin(false);
					what = 1;
					logger = new Thread(this);
					logger.start();
				}
			}
			else if (e.getSource() == CANCbutton)
			{
				this.uscita();
			}
			else if (e.getSource() == OPTbutton)
			{
				if (optflag == true)
				{
					// Collapsing calls setState on changepass directly, which fires no ItemEvent.
					// That is why expanding disables newpass and againpass explicitly. forceproxy
					// is not reset, so a proxy choice still applies after collapsing.
					this.setSize(454,246+this.getInsets().top);

					this.remove(forceproxy);
					this.remove(proxyhost);
					this.remove(proxyport);
					
					this.remove(changepass);
					this.remove(label4);
					this.remove(label6);
					this.remove(newpass);
					this.remove(againpass);
					this.remove(label7);
					this.remove(label8);
					this.remove(label9);
					changepass.setState(false);
					optflag = false;
				}
				else
				{
					this.setSize(454,336+this.getInsets().top);
					newpass.setEnabled(false);
					againpass.setEnabled(false);

					this.add(forceproxy);
					this.add(proxyhost);
					this.add(proxyport);
					
					this.add(changepass);
					this.add(label4);
					this.add(label6);
					this.add(newpass);
					this.add(againpass);
					this.add(label7);
					this.add(label8);
					this.add(label9);
					
					newpass.setText("");
					againpass.setText("");
					optflag = true;
				}
				// Hiding and showing the dialog, then validating under the tree lock, lays out the
				// controls just added or removed before the repaint.
				this.setVisible(false);
				this.setVisible(true);
				this.invalidate();
				synchronized (getTreeLock()) {
					this.validateTree();
				}
				this.repaint();
			}
			else if (e.getSource() == name)
			{
				pass.requestFocus();
			}
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
	}

	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			if (e.getSource() == changepass)
			{
				// Each checkbox enables its pair of text fields and switches their background
				// between white and gray.
				if (changepass.getState() == true)
				{
					newpass.setEnabled(true); againpass.setEnabled(true);
					newpass.setBackground(Color.white); againpass.setBackground(Color.white);
				}
				else
				{
					newpass.setEnabled(false); againpass.setEnabled(false);
					newpass.setBackground(Color.gray); againpass.setBackground(Color.gray);
				}
				this.invalidate();
				synchronized (getTreeLock()) { this.validateTree(); }
			}
			else if (e.getSource() == forceproxy)
			{
				if (forceproxy.getState() == true)
				{
					proxyhost.setEnabled(true); proxyport.setEnabled(true);
					proxyhost.setBackground(Color.white); proxyport.setBackground(Color.white);
				}
				else
				{
					proxyhost.setEnabled(false); proxyport.setEnabled(false);
					proxyhost.setBackground(Color.gray); proxyport.setBackground(Color.gray);
				}
				this.invalidate();
				synchronized (getTreeLock()) { this.validateTree(); }
			}
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
	}

	public void run()
	{
		boolean res;
		Scheda p;
		String temp = "", cambp = "";
		int errtype = 0;

		try
		{
			toFront();

			switch (what)
			{
				case 0:
					// There are three outcomes. With both g.t[9] and g.t[4] true, label5 shows
					// abc[10] in green and OK is enabled. With g.t[9] true and g.t[4] false, it
					// shows abc[11] in red. With g.t[9] false, it shows abc[12] in red. In the
					// last two cases OK stays disabled.
					g.Check4CHI();
					if (g.t[9] == true)
					{
						if (g.t[4] == true)
						{
							label5.setText(g.abc[10]);
							label5.setForeground(new Color(0,180,0));
							label5.invalidate();
							label5.repaint();
							OKbutton.setEnabled(true);
						}
						else
						{
							label5.setText(g.abc[11]);	
							label5.setForeground(new Color(255,0,0));
							label5.invalidate();
							label5.repaint();
						}
					}
					else
					{
						label5.setText(g.abc[12]);	
						label5.setForeground(new Color(255,0,0));
						label5.invalidate();
						label5.repaint();
					}
					toFront();
					break;
				case 1:

					// Trimmed host and port are joined, so " proxy " and "8080" give "proxy:8080".
					// An unchecked box leaves any earlier static value in place.
					if (forceproxy.getState()==true)
						Global.proxySet = proxyhost.getText().trim()+":"+proxyport.getText().trim();

					p = new Scheda();
					p.username = name.getText();
					p.password = pass.getText();
					if (changepass.getState() == true)
					{
						// chngpass is set only when both fields match exactly; a mismatch still
						// logs in with no password change. Two empty fields match, so chngpass
						// becomes "".
						if (newpass.getText().equals(againpass.getText())==true)
							p.chngpass = newpass.getText();
					}
					p.icanusephi = false;
					res = g.AskForService(p);
					// A failed first request is retried exactly once, after Check4CHI runs again.
					if (res == false) { g.Check4CHI(); res = g.AskForService(p); }
					if (res)
					{
						label5.setText(g.abc[14]);
						label5.setForeground(new Color(0,0,255));
						label5.invalidate();
						label5.repaint();
						// CANCbutton is disabled from here on, so processWindowEvent ignores the
						// window close until uscita runs.
						OKbutton.setLabel(g.abc[18]);
						contflag = true;
						OKbutton.setEnabled(true); CANCbutton.setEnabled(false);

						// This path applies only when usercx is false. An empty tdr clears tdh;
						// otherwise RecoverTAGs runs.
						if (g.usercx == false)
						{
							if (g.tdr.isEmpty()) { g.tdh.clear(); }
							else g.RecoverTAGs();
						}

						// The two-second pause keeps the success text visible. The return skips
						// the refresh at the end of run, because the dialog is already disposed.
						try { Thread.sleep(2000); } catch (Exception err) {err.printStackTrace();}			
						uscita();
						return;
					}
					else
					{
						// Codes 300001 to 300004 each pick their own text; any other code falls
						// back to abc[13].
						switch (g.globalerr)
						{
							case 300001: label5.setText(g.abc[21]); break;
							case 300002: label5.setText(g.abc[22]); break;
							case 300003: label5.setText(g.abc[23]); break;
							case 300004: label5.setText(g.abc[24]); break;
							default:
								label5.setText(g.abc[13]); break;
						}
						label5.setForeground(new Color(255,0,0));
						label5.invalidate();
						label5.repaint();

						if (g.usercx == true)
						{
							g.RevertRCX();
						}
						else
						{
							// With SCM_AUTO, AutomaticLogon runs only when tdr is non-empty. With
							// SCM_FULL it always runs. Any other mode only clears tdh when tdr is
							// empty.
							switch (g.con_mode)
							{
								case Global.SCM_AUTO:
									if (g.tdr.isEmpty()) g.tdh.clear();
									else g.AutomaticLogon();
									break;
								case Global.SCM_FULL: g.AutomaticLogon(); break;
								default: if (g.tdr.isEmpty()) g.tdh.clear(); break;
							}
						}

						// CANCbutton was never disabled on this path, so the user can retry or
						// cancel.
						OKbutton.setEnabled(true); OPTbutton.setEnabled(true);
					}
					break;
			}

			// Both branches end here to force a relayout and repaint after label and button
			// changes made off the event thread.
			this.setVisible(false);
			this.setVisible(true);
			this.invalidate();
			synchronized (getTreeLock()) { this.validateTree(); }
			this.repaint();
		}
		catch (Exception err)
		{
			System.out.println("Eccezione in logger");
			err.printStackTrace();
		}
	}

	/**
	 * Callers catch the declared Exception. Clearing g.ldial drops the Global's reference to this
	 * dialog.
	 */
	public void uscita() throws Exception
	{
		this.setVisible(false);
		this.dispose();
		g.ldial = null;
	}

	/**
	 * Here g is the Graphics parameter, which shadows the Global field. White top and left edges
	 * with gray right and bottom edges draw bevelled boxes. The outer box spans x 12 to 432 and y
	 * top+10 to top+173. The inner box spans 150 to 390 and top+133 to top+157 around label5,
	 * which sits at 152, 137.
	 */
	public void paint (Graphics g)
	{
		super.paint(g);
		int top = this.getInsets().top;
		g.setColor(Color.white);
		g.drawLine(12,top+10,432,top+10);
		g.drawLine(12,top+10,12,top+173);
		g.drawLine(150,top+133,390,top+133);
		g.drawLine(150,top+133,150,top+157);
		g.setColor(Color.gray);
		g.drawLine(432,top+10,432,top+173);
		g.drawLine(12,top+173,432,top+173);
		g.drawLine(390,top+133,390,top+157);
		g.drawLine(150,top+157,390,top+157);
	}

	protected void processWindowEvent (WindowEvent evt) {
		switch (evt.getID())
		{
			case WindowEvent.WINDOW_CLOSING:
				try
				{
					// Closing acts only while Cancel is enabled, which makes the close box follow
					// the same rule as the Cancel button.
					if (CANCbutton.isEnabled()) uscita();
				}
				catch (Exception err)
				{
					err.printStackTrace();
				}
				break;
		}
		// The event is still passed on, so registered WindowListeners receive it even when uscita
		// was not called.
		super.processWindowEvent(evt);
	}
}
