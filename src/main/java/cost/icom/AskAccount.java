/*
 * Shows a small frame asking for a username and a masked password; pressing OK copies both into
 * the caller's array, sets done and closes the window, so a caller polls done before reading the
 * array.
 */
package cost.icom;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** 
 *   This class brings up a window with two fields for username and password.
 */
public class AskAccount extends Frame implements ActionListener {
	/**
	 * Caller-supplied result array: index 0 gets the username, index 1 the password, so it needs
	 * at least two slots.
	 */
	String sa[]=null;
	TextField tfu=null,tfp=null;
	public boolean done=false;

	public AskAccount(String t,String[] fa) {
		super();
		sa=fa;
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		setLayout(null);
		setTitle(t);
		
		setBackground(SystemColor.control);
		setBounds(160,200,270,140);
		Label l=new Label("Username");
		l.setBounds(28,40,80,24);
		add(l); 
		tfu=new TextField();
		tfu.setBounds(110,40,140,24);
		add(tfu); 
		l=new Label("Password");
		l.setBounds(28,70,80,24);
		add(l); 
		tfp=new TextField();
		tfp.setBounds(110,70,140,24);
		tfp.setEchoCharacter('*');
		add(tfp); 
		Button b=new Button("OK");
		b.setBounds(200,104,60,26);
		b.addActionListener(this);
		add(b);
		show();
	}

	public Dimension getPreferredSize() {
		return getSize();
	}

	/**
	 * Fills sa before setting done, so a poller that sees done true finds both strings.
	 */
	public void actionPerformed(ActionEvent e) {
		sa[0]=tfu.getText();
		sa[1]=tfp.getText();
		done=true;
		dispose();
	}
}
