/*
 * Startup window that collects connection settings (RCX host and port, HTTP host and port, user,
 * password, layout, optional POST code), keeps them as a Properties file in the user's home, and
 * on START passes them to Lambda.main3 as an eight-string array. showframe builds the null-layout
 * AWT form and then calls loadPrefs, which restores the saved values. itemStateChanged keeps each
 * field's editable state in step with the Advanced checkbox and copies the chosen L radio into
 * layout. Outside advanced mode, item events, loading and START all force the same defaults, so
 * the HTTP host mirrors the RCX host and the other settings are fixed. Closing the window saves
 * and exits the JVM.
 */
package cost.lambda;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class LambdaDialog extends Frame implements ActionListener, ItemListener
{
	public static final int NHOSTS=9;
	
	/**
	 * Holds "", "L1", "L2" or "L3". It is set from item events on the L radios, from loadPrefs
	 * and to "" where basic mode selects L0, never from the radios' state when START is pressed.
	 */
	String layout="";
	
	/**
	 * savePrefs and actionPerformed read these fields; in basic mode only rcx_host keeps a
	 * user-chosen value.
	 */
	TextField rcx_host;
	TextField rcx_port; 
	TextField http_host;
	TextField http_port;
	TextField postcode;
	TextField username;
	TextField password;
	
	Checkbox advanced;
	Checkbox usepost;
	Checkbox L0,L1,L2,L3;
	CheckboxGroup cbg=new CheckboxGroup();
	Button start;
	
	public static void main(String args[])
	{
		(new LambdaDialog()).showframe();
	}

	/**
	 * Builds the form with absolute coordinates, loads saved preferences into it, then shows it.
	 * loadPrefs has to come after every component exists, because it writes into all of them.
	 */
	public void showframe()
	{
		setBackground(SystemColor.control);
		setLocation(100,100);
		setSize(460,240);
		setTitle("Lambda");
		setFont(new Font("Arial",Font.BOLD,13));
		setResizable(false);
	
		// Showing and hiding once creates the native peer, so getInsets() returns the real border
		// sizes that each setBounds below adds as an offset.
		setVisible(true);
		setVisible(false);
		setLayout(null);

		advanced=new Checkbox(" Advanced conf.");
		advanced.setBounds(getInsets().left+300,getInsets().top+10,120,20);
		advanced.setState(false);
		advanced.addItemListener(this);
		add(advanced);

		Label lrcx=new Label("RCX");
		lrcx.setBackground(SystemColor.control);
		lrcx.setBounds(getInsets().left+10,getInsets().top+40,50,20);
		add(lrcx);
		Label lrcx_host=new Label("host");
		lrcx_host.setBackground(SystemColor.control);
		lrcx_host.setBounds(getInsets().left+60,getInsets().top+40,40,20);
		add(lrcx_host);
		rcx_host=new TextField("www.rcxserver.example");
		rcx_host.setBounds(getInsets().left+100,getInsets().top+40,200,20);
		add(rcx_host);
		Label lrcx_port=new Label("port");
		lrcx_port.setBackground(SystemColor.control);
		lrcx_port.setBounds(getInsets().left+320,getInsets().top+40,40,20);
		add(lrcx_port);
		rcx_port=new TextField("2007");
		rcx_port.setBounds(getInsets().left+360,getInsets().top+40,60,20);
		// Every field other than rcx_host starts read-only; itemStateChanged or loadPrefs makes
		// them editable when Advanced is set.
		rcx_port.setEditable(false);
		add(rcx_port);
		Label lhttp=new Label("HTTP");
		lhttp.setBackground(SystemColor.control);
		lhttp.setBounds(getInsets().left+10,getInsets().top+70,50,20);
		add(lhttp);
		Label lhttp_host=new Label("host");
		lhttp_host.setBackground(SystemColor.control);
		lhttp_host.setBounds(getInsets().left+60,getInsets().top+70,40,20);
		add(lhttp_host);
		http_host=new TextField("www.rcxserver.example");
		http_host.setBounds(getInsets().left+100,getInsets().top+70,200,20);
		http_host.setEditable(false);
		add(http_host);
		Label lhttp_port=new Label("port");
		lhttp_port.setBackground(SystemColor.control);
		lhttp_port.setBounds(getInsets().left+320,getInsets().top+70,40,20);
		add(lhttp_port);
		http_port=new TextField("80");
		http_port.setBounds(getInsets().left+360,getInsets().top+70,60,20);
		http_port.setEditable(false);
		add(http_port);
		Label lpost=new Label("POST");
		lpost.setBackground(SystemColor.control);
		lpost.setBounds(getInsets().left+10,getInsets().top+100,50,20);
		add(lpost);
		usepost=new Checkbox(" use");
		usepost.setBounds(getInsets().left+100,getInsets().top+100,50,20);
		usepost.setState(false);
		usepost.addItemListener(this);
		add(usepost);
		Label lcode=new Label("code");
		lcode.setBackground(SystemColor.control);
		lcode.setBounds(getInsets().left+160,getInsets().top+100,40,20);
		add(lcode);
		postcode=new TextField("");
		postcode.setBounds(getInsets().left+200,getInsets().top+100,130,20);
		postcode.setEditable(false);
		add(postcode);
		Label lauth=new Label("AUTH");
		lauth.setBackground(SystemColor.control);
		lauth.setBounds(getInsets().left+10,getInsets().top+130,50,20);
		add(lauth);
		Label lusername=new Label("user");
		lusername.setBackground(SystemColor.control);
		lusername.setBounds(getInsets().left+60,getInsets().top+130,40,20);
		add(lusername);
		username=new TextField("guest");
		username.setBounds(getInsets().left+100,getInsets().top+130,130,20);
		username.setEditable(false);
		add(username);
		Label lpassword=new Label("pass");
		lpassword.setBackground(SystemColor.control);
		lpassword.setBounds(getInsets().left+250,getInsets().top+130,40,20);
		add(lpassword);
		password=new TextField("guest");
		password.setEchoChar('*');
		password.setBounds(getInsets().left+290,getInsets().top+130,130,20);
		password.setEditable(false);
		add(password);
		
		Label llayer=new Label("LAYOUT");
		llayer.setBackground(SystemColor.control);
		llayer.setBounds(getInsets().left+10,getInsets().top+160,60,20);
		add(llayer);
		// L0 to L3 share cbg, so at most one is selected at a time; they start disabled, and L0
		// stands for the empty layout string.
		L0=new Checkbox(" L0",cbg,true);
		L0.setBounds(getInsets().left+100,getInsets().top+160,40,20);
		L0.setState(false);
		L0.setEnabled(false);
		L0.addItemListener(this);
		add(L0);
		L1=new Checkbox(" L1",cbg,false);
		L1.setBounds(getInsets().left+150,getInsets().top+160,40,20);
		L1.setState(false);
		L1.setEnabled(false);
		L1.addItemListener(this);
		add(L1);
		L2=new Checkbox(" L2",cbg,false);
		L2.setBounds(getInsets().left+200,getInsets().top+160,40,20);
		L2.setState(false);
		L2.setEnabled(false);
		L2.addItemListener(this);
		add(L2);
		L3=new Checkbox(" L3",cbg,false);
		L3.setBounds(getInsets().left+250,getInsets().top+160,40,20);
		L3.setState(false);
		L3.setEnabled(false);
		L3.addItemListener(this);
		add(L3);

		start=new Button("START");
		start.setBounds(getInsets().left+320,getInsets().top+170,100,30);
		start.setBackground(new Color(220,140,140));
		start.addActionListener(this);
		add(start);

		// Runs before the final setVisible, so the restored values and editable states are in
		// place when the window first appears.
		loadPrefs();
		
		setVisible(true);
		// Window events must be enabled for processWindowEvent to receive WINDOW_CLOSING, since no
		// WindowListener is registered.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);

		this.show();
	}
	
	
	/**
	 * On closing, preferences are saved and the JVM ends, so super only receives the other window
	 * events.
	 */
	protected void processWindowEvent( WindowEvent event )
	{
		switch( event.getID() )
		{
			case WindowEvent.WINDOW_CLOSING:
				//Operazioni di chiusura.
				savePrefs();
				System.exit(0);
				break;
				
			default:
				break;
		}
		//super non genera eccezione in caso di operazione non prevista
		super.processWindowEvent( event );
	}

	
	public void actionPerformed( ActionEvent event )
	{
		try 
		{
			if (event.getSource()==start)
			{
				// In basic mode the fields are reset right before saving and launching, so values
				// left over from advanced mode never reach Lambda; e.g. RCX host "h.net" gives
				// HTTP host "h.net" with ports 2007 and 80.
				if (!advanced.getState())
				{
					rcx_port.setText("2007");
					
					http_host.setText(rcx_host.getText());
					http_port.setText("80");
					username.setText("guest");
					password.setText("guest");
					
					// A programmatic setState fires no ItemEvent, so layout is reset with it.
					L0.setState(true);
					layout="";
				}
				// Saving comes after the basic-mode reset, so the file holds exactly the values
				// passed on below.
				savePrefs();
				
				// The dialog is disposed before Lambda starts; the field texts are still read
				// afterwards to build args.
				setVisible(false);
				this.dispose();
				
				// The argument order is fixed: RCX host, RCX port, HTTP host, HTTP port, user,
				// password, layout, POST code. The last is empty unless both Advanced and use are
				// ticked.
				String[] args={
					rcx_host.getText(),
					rcx_port.getText(),
					http_host.getText(),
					http_port.getText(),
					username.getText(),
					password.getText(),
					layout,
					advanced.getState()?(usepost.getState()?postcode.getText():""):""
					};

				(new Lambda()).main3(args);
			}
		}
		catch(Exception ex) {}
	}
	
	
	/**
	 * Keeps the form consistent with the Advanced and use checkboxes and copies the selected L
	 * radio into layout. The getState checks ignore events from a radio that is not selected; e.g.
	 * selecting L2 sets layout to "L2".
	 */
	public void itemStateChanged( ItemEvent event )
	{
		try 
		{
			if (event.getSource()==advanced)
			{
				rcx_port.setEditable(advanced.getState());
				http_host.setEditable(advanced.getState());
				http_port.setEditable(advanced.getState());
				usepost.setEnabled(advanced.getState());
				username.setEditable(advanced.getState());
				password.setEditable(advanced.getState());
				L0.setEnabled(advanced.getState());
				L1.setEnabled(advanced.getState());
				L2.setEnabled(advanced.getState());
				L3.setEnabled(advanced.getState());
				
				// Leaving advanced mode restores the basic defaults and unticks use, which the
				// lines below then turn into an empty, locked code field.
				if (!advanced.getState())
				{
					rcx_port.setText("2007");
					
					http_host.setText(rcx_host.getText());
					http_port.setText("80");
					username.setText("guest");
					password.setText("guest");
					
					L0.setState(true);
					layout="";
					usepost.setState(false);
				}
					
				// Runs on both branches, so ticking Advanced still leaves the code field locked
				// until use is also ticked.
				postcode.setEditable(usepost.getState());
				if (!usepost.getState()) postcode.setText("");
			}
			else if (event.getSource()==usepost)
			{
				postcode.setEditable(usepost.getState());
				if (!usepost.getState()) postcode.setText("");
			}
			
			else if (event.getSource()==L0 && L0.getState()) layout="";
			else if (event.getSource()==L1 && L1.getState()) layout="L1";
			else if (event.getSource()==L2 && L2.getState()) layout="L2";
			else if (event.getSource()==L3 && L3.getState()) layout="L3";
		}
		catch(Exception ex) {}	
	}

	/**
	 * Writes nine keys to lambda.dat in the user's home as a Properties file. advanced is stored
	 * as "1" or "0", and postcode only when Advanced and use are both ticked, otherwise as an
	 * empty string. If anything fails, the OK message is not printed.
	 */
	public void savePrefs()
	{
		File f=new File(System.getProperty("user.home")+"/lambda.dat");
	    try 
	    {
			Properties dbprefs=new Properties();
				
			dbprefs.setProperty("advanced",advanced.getState()?"1":"0");
			dbprefs.setProperty("rcx_host",rcx_host.getText());
			dbprefs.setProperty("rcx_port",rcx_port.getText());
			dbprefs.setProperty("http_host",http_host.getText());
			dbprefs.setProperty("http_port",http_port.getText());
			dbprefs.setProperty("username",username.getText());
			dbprefs.setProperty("password",password.getText());
			dbprefs.setProperty("layout",layout);
			dbprefs.setProperty("postcode",advanced.getState()?(usepost.getState()?postcode.getText():""):"");

			FileOutputStream out=new FileOutputStream(f);
			// The finally block closes the stream even when store throws.
			try { dbprefs.store(out,""); } finally { out.close(); }
			System.out.println("PROPS stored OK");
		}
		catch (Exception e) {}
	}

	/**
	 * Restores the form from lambda.dat. With no file the constructor defaults stay, and each
	 * missing key falls back to the same default the constructor uses.
	 */
	public void loadPrefs()
	{
		File f=new File(System.getProperty("user.home")+"/lambda.dat");
		if (f.exists()) 
		{
		    try 
		    {
				Properties dbprefs=new Properties();
				FileInputStream in=new FileInputStream(f);
				try { dbprefs.load(in); } finally { in.close(); }

				advanced.setState(dbprefs.getProperty("advanced","0").equals("1"));
				rcx_host.setText(dbprefs.getProperty("rcx_host","www.rcxserver.example"));
				rcx_port.setText(dbprefs.getProperty("rcx_port","2007"));
				http_host.setText(dbprefs.getProperty("http_host","www.rcxserver.example"));
				http_port.setText(dbprefs.getProperty("http_port","80"));
				username.setText(dbprefs.getProperty("username","guest"));
				password.setText(dbprefs.getProperty("password","guest"));
				// The stored layout picks the radio; any value other than L1, L2 or L3 selects L0.
				layout=dbprefs.getProperty("layout","");
				if (layout.equals("L1")) L1.setState(true);
				else if (layout.equals("L2")) L2.setState(true);
				else if (layout.equals("L3")) L3.setState(true);
				else L0.setState(true);
				postcode.setText(dbprefs.getProperty("postcode",""));
				// use is ticked exactly when the stored code has non-blank text; e.g. "  " trims
				// to length 0 and leaves it unticked.
				usepost.setState(postcode.getText().trim().length()>0);

				// The setState calls above do not reach itemStateChanged, so the editable states
				// that follow Advanced are applied here directly.
				rcx_port.setEditable(advanced.getState());
				http_host.setEditable(advanced.getState());
				http_port.setEditable(advanced.getState());
				username.setEditable(advanced.getState());
				password.setEditable(advanced.getState());
				L0.setEnabled(advanced.getState());
				L1.setEnabled(advanced.getState());
				L2.setEnabled(advanced.getState());
				L3.setEnabled(advanced.getState());
				
				// In basic mode the stored values are overridden with the fixed defaults, radio L0
				// and no POST code, which matches what START would send.
				if (!advanced.getState())
				{
					rcx_port.setText("2007");
					
					http_host.setText(rcx_host.getText());
					http_port.setText("80");
					username.setText("guest");
					password.setText("guest");
					
					L0.setState(true);
					layout="";
					usepost.setState(false);
					postcode.setText("");
				}
					
				postcode.setEditable(usepost.getState());
				
				System.out.println("PROPS loaded OK");
			}
			catch (Exception e) {}
		}
	}
}
