/*
 * Edit window for one O3_R_object. The left column shows an ID with an auto flag, colour, line
 * type, location and rotation; the right panel shows a details panel, a colour chooser or an angle
 * chooser. ChangeTo swaps the right panel and records which is open in rightcont, and the OK and
 * Cancel buttons act on that panel. OK on a chooser writes into the object at once. OK on details
 * parses the left fields, updates the object and passes it to o3obj.o3s.SendObject before closing.
 * anglearr holds radians, except while the angle chooser is open, when it holds degrees.
 */
package cost.lambda;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

public class O3_K_EditFrame extends Frame implements ActionListener
{
	//Nomi dei pannelli di destra
	public static final int RC_DETAILS = 0;
	public static final int RC_COLORCH = 1;
	public static final int RC_ANGLECH = 2;

	//Riferimento all'oggetto da modificare
	O3_R_object o3obj = null;

	//Controlli dei dettagli
	Checkbox cb;
	TextField tf;
	TextField ctf;
	TextField locx,locy,locz;
	TextField rotx,roty,rotz;
	Button bu, bv, bz;
	Button ba, bb;
	Choice ch;
	Container rcnt;
	Container bcnt;
	Label rcntitolo;

	Label clb;
	
	//Dati temporanei
	int rightcont = 0; //Controllo aperto
	/**
	 * One of the RC_ constants and always names the panel actright shows; only the constructor and
	 * ChangeTo set it.
	 */
	Container actright = null; //Contenitore aperto
	/**
	 * One-element array handed to E_ColorChoice; OK on the colour panel reads element 0 back.
	 */
	Color[] colorarr = null; //Dati temporanei relativi alla scelta di un colore
	double[] anglearr=new double[3]; //Dati temporanei relativi alla scelta dell'angolo
	double[] positarr=new double[3]; //Dati temporanei relativi alla scelta del punto


	/**
	 * Takes the object, its display name for the title and whether its ID is automatic; the window
	 * is shown before the constructor returns.
	 */
	public O3_K_EditFrame(O3_R_object otoedt,String oname,boolean oisauto)
	{
		super((oisauto ? Global.abc[38] : Global.abc[39])+' '+oname);
		o3obj=otoedt;

		//Inizializza dati temporanei
		O3_Math.CONV_Mtx_Rot(otoedt.rotmtx,anglearr); //Setta angoli da o3obj
		positarr[0]=otoedt.loc[0]; //Setta punto da o3obj
		positarr[1]=otoedt.loc[1]; //Setta punto da o3obj
		positarr[2]=otoedt.loc[2]; //Setta punto da o3obj

		//Costruisci il frame vuoto
		setLayout(null);
		setFont(new Font("TimesRoman",Font.PLAIN,13));
		setBounds(160,200,454,370+getInsets().top);
		setBackground(SystemColor.control);
		setResizable(false);
		
		// A brief show and hide gives the frame its peer, so getInsets() is valid for the offsets
		// used below.
		setVisible(true);
		setVisible(false);
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);

		Label nl1=new Label("ID:");
		nl1.setBounds(10+getInsets().left,10+getInsets().top,26,20); add(nl1);
		tf=new TextField(Global.abc[40]);
		tf.setBounds(37+getInsets().left,10+getInsets().top,100,20);
		// With auto on, the ID field is disabled and greyed; at OK the checkbox state, not this
		// flag, decides whether a timestamp replaces the typed ID.
		tf.setEnabled(!oisauto);
		tf.setBackground(oisauto?Color.gray:Color.white);
		add(tf);
		cb=new Checkbox(null,oisauto);
		cb.setBounds(140+getInsets().left,10+getInsets().top,20,20);
		add(cb);
		Label nl2=new Label("auto");
		nl2.setBounds(163+getInsets().left,10+getInsets().top,34,20); add(nl2);

		bu=new Button(Global.abc[41]);
		bu.setBounds(10+getInsets().left,50+getInsets().top,56,20);
		bu.addActionListener(this);
		add(bu);
		ctf=new TextField("");
		ctf.setEnabled(false);
		ctf.setBounds(72+getInsets().left,50+getInsets().top,30,20);
		ctf.setBackground(o3obj.color);
		add(ctf);
		// Shows the colour as r,g,b, e.g. pure red gives "255,0,0"; colour OK rewrites it the same
		// way.
		clb=new Label(	Integer.toString(o3obj.color.getRed())+','+
			Integer.toString(o3obj.color.getGreen())+','+
			Integer.toString(o3obj.color.getBlue()));
		clb.setBounds(108+getInsets().left,50+getInsets().top,60,20); add(clb);
		Label bl1=new Label(Global.abc[42]);
		bl1.setBounds(10+getInsets().left,80+2+getInsets().top,56,20);
		add(bl1);
		ch=new Choice();
		ch.setBounds(70+getInsets().left,80+getInsets().top,120,20);
		ch.add("0");
		add(ch);
		Label bl2=new Label(Global.abc[43]);
		bl2.setBounds(10+getInsets().left,110+2+getInsets().top,56,20);
		add(bl2);
		// From here ch refers to the line-type Choice, which OK reads with getSelectedIndex. ltype
		// must be 0 to 3, or select throws IllegalArgumentException.
		ch=new Choice();
		ch.setBounds(70+getInsets().left,110+getInsets().top,120,20);
		ch.add(Global.abc[44]);
		ch.add(Global.abc[45]);
		ch.add(Global.abc[46]);
		ch.add(Global.abc[47]);
		ch.select(o3obj.ltype);
		add(ch);

		Label al1=new Label(Global.abc[48]);
		al1.setBounds(10+getInsets().left,140+2+getInsets().top,60,20); add(al1);
		bv=new Button(Global.abc[50]);
		bv.setBounds(114+getInsets().left,140+2+getInsets().top,76,22);
		bv.addActionListener(this);
		add(bv);
		Label al2=new Label("X:");
		al2.setBounds(30+getInsets().left,170+getInsets().top,20,20); add(al2);
		locx=new TextField(Double.toString(positarr[0]));
		locx.setBounds(50+getInsets().left,170+getInsets().top,140,20);
		add(locx);
		Label al3=new Label("Y:");
		al3.setBounds(30+getInsets().left,192+getInsets().top,20,20); add(al3);
		locy=new TextField(Double.toString(positarr[1]));
		locy.setBounds(50+getInsets().left,192+getInsets().top,140,20); 
		add(locy);
		Label al4=new Label("Z:");
		al4.setBounds(30+getInsets().left,214+getInsets().top,20,20); add(al4);
		locz=new TextField(Double.toString(positarr[2]));
		locz.setBounds(50+getInsets().left,214+getInsets().top,140,20); 
		add(locz);
		
		Label cl=new Label(Global.abc[49]);
		cl.setBounds(10+getInsets().left,240+2+getInsets().top,60,20); add(cl);
		bz=new Button(Global.abc[51]);
		bz.setBounds(114+getInsets().left,240+2+getInsets().top,76,22);
		bz.addActionListener(this);
		add(bz);
		Label cl2=new Label("X:");
		cl2.setBounds(30+getInsets().left,266+getInsets().top,20,20); add(cl2);
		rotx=new TextField(Double.toString(O3_Math.toDegrees(anglearr[0])));
		rotx.setBounds(50+getInsets().left,266+getInsets().top,140,20);
		add(rotx);
		Label cl3=new Label("Y:");
		cl3.setBounds(30+getInsets().left,288+getInsets().top,20,20); add(cl3);
		roty=new TextField(Double.toString(O3_Math.toDegrees(anglearr[1])));
		roty.setBounds(50+getInsets().left,288+getInsets().top,140,20); 
		add(roty);
		Label cl4=new Label("Z:");
		cl4.setBounds(30+getInsets().left,310+getInsets().top,20,20); add(cl4);
		rotz=new TextField(Double.toString(O3_Math.toDegrees(anglearr[2])));
		rotz.setBounds(50+getInsets().left,310+getInsets().top,140,20); 
		add(rotz);

		//Pannello di destra
		rcnt=new Container();
		rcnt.setLayout(new BorderLayout());
		rcnt.setFont(new Font("TimesRoman",Font.PLAIN,13));
		// Right-hand panel at x 200, beside the separator drawn in paint. BorderLayout puts the
		// title north, the current sub-panel in the center and the buttons south.
		rcnt.setBounds(200+getInsets().left,2+getInsets().top,250,300);
		rcnt.setBackground(SystemColor.control);
		add(rcnt);

		//Titolo del pannello di destra
		rcntitolo=new Label(Global.abc[52]);
		rcntitolo.setBounds(30+getInsets().left,310+getInsets().top,20,20);
		rcntitolo.setAlignment(Label.CENTER);
		rcnt.add(rcntitolo,BorderLayout.NORTH);

		//Contenuto
		actright=ObjDetails(otoedt);
		rightcont=RC_DETAILS;
		rcnt.add(actright,BorderLayout.CENTER);

		//Pannello bottoni
		bcnt=new Container();
		bcnt.setLayout(null);
		bcnt.setFont(new Font("TimesRoman",Font.PLAIN,13));
		bcnt.setBackground(SystemColor.control);
		// bcnt has no layout manager, so its preferred size is what gives the south strip its
		// 38-pixel height.
		bcnt.setPreferredSize(new Dimension(250,38));
		
		//Bottoni OK e Cancel
		ba=new Button(Global.abc[18]); //OK
		ba.setBounds(10,4,100,30); ba.addActionListener(this); bcnt.add(ba);
		bb=new Button(Global.abc[17]); //Cancel
		bb.setBounds(140,4,100,30); bb.addActionListener(this); bcnt.add(bb);

		rcnt.add(bcnt,BorderLayout.SOUTH);

		add(rcnt);

		show();
	}
	
	/**
	 * Closing only disposes, so field edits not confirmed with OK are dropped.
	 */
	protected void processWindowEvent(WindowEvent ew)
	{
		switch( ew.getID() )
		{
			case WindowEvent.WINDOW_CLOSING:
				this.dispose();
				break;
			default:
				//Non fare nulla
				break;
		}
		super.processWindowEvent(ew);
	}
	
	//Disegna la linea di separazione tra i pannelli
	public void paint(Graphics g)
	{
		super.paint(g);
		g.drawLine(200,30,200,364);
	}	

	/**
	 * bu and bz open the colour or angle chooser only from the details panel; ba and bb are OK and
	 * Cancel and act on whichever panel rightcont names.
	 */
	public void actionPerformed(ActionEvent ew)
	{
		Object pw=ew.getSource();

		if (pw==bu) //Premuto il bottone colore
		{
			if (rightcont!=RC_DETAILS) return; //Gia' aperto

			ChangeTo(RC_COLORCH);
		}
		else if (pw==bv) //Premuto il bottone setta X Y Z
		{
			if (rightcont!=RC_DETAILS) return; //Gia' aperto
		}
		else if (pw==bz) //Premuto il bottone set angle
		{
			if (rightcont!=RC_DETAILS) return; //Gia' aperto

			ChangeTo(RC_ANGLECH);
		} 
		else if (pw==ba) //Premuto il bottone OK
		{
			switch (rightcont)
			{
			case RC_DETAILS:
				// The fields go into the object and it goes to the scene's tag, whose row coming
				// back puts it in the scene. The ID takes the prefix of its kind (see rec2obj); the
				// rotation fields are degrees, as the angle chooser shows them.
				double[] nloc=new double[3];
				double[] nrot=new double[3];
				try
				{
					// All six values are parsed before the object changes, so a single non-numeric
					// field leaves the object untouched.
					nloc[0]=Double.valueOf(locx.getText()).doubleValue();
					nloc[1]=Double.valueOf(locy.getText()).doubleValue();
					nloc[2]=Double.valueOf(locz.getText()).doubleValue();
					nrot[0]=O3_Math.toRadians(Double.valueOf(rotx.getText()).doubleValue());
					nrot[1]=O3_Math.toRadians(Double.valueOf(roty.getText()).doubleValue());
					nrot[2]=O3_Math.toRadians(Double.valueOf(rotz.getText()).doubleValue());
				}
				catch (NumberFormatException nfe)
				{
					return; //Valori non numerici: la finestra resta aperta
				}
				// E.g. class O3_R_polyline loses its five-character prefix, giving "POLYLINE",
				// which maps to "PL". With auto ticked the ID becomes "PL_" plus the current time
				// in milliseconds; otherwise the typed ID follows the underscore.
				String kind=o3obj.getClass().getSimpleName().substring(5).toUpperCase();
				o3obj.id=(kind.equals("POLYLINE")?"PL":kind)+'_'+(cb.getState()?Long.toString(System.currentTimeMillis()):tf.getText());
				o3obj.ltype=ch.getSelectedIndex();
				o3obj.loc[0]=nloc[0];
				o3obj.loc[1]=nloc[1];
				o3obj.loc[2]=nloc[2];
				anglearr[0]=nrot[0];
				anglearr[1]=nrot[1];
				anglearr[2]=nrot[2];
				// The matrix is rebuilt from the parsed radians before the object is sent.
				O3_Math.CONV_Rot_Mtx(o3obj.rotmtx,anglearr);
				o3obj.o3s.SendObject(o3obj);
				this.dispose(); //Chiusura della finestra
				break;
			// colorarr[0] is the element E_ColorChoice received, so whatever it holds now becomes
			// the object's colour at once, even if the details panel is cancelled later.
			case RC_COLORCH: //Esci con OK
				o3obj.color=colorarr[0];
				
				ctf.setBackground(o3obj.color);
				clb.setText(	Integer.toString(o3obj.color.getRed())+','+
								Integer.toString(o3obj.color.getGreen())+','+
								Integer.toString(o3obj.color.getBlue()));

				ChangeTo(RC_DETAILS);
				break;
			// anglearr holds degrees here, as set in ChangeTo. They fill the rotation fields, then
			// turn into radians and rebuild the matrix at once; e.g. 90 shows as "90.0" and is
			// stored as about 1.5708.
			case RC_ANGLECH: //Esci con OK
				rotx.setText(Double.toString(anglearr[0]));
				roty.setText(Double.toString(anglearr[1]));
				rotz.setText(Double.toString(anglearr[2]));

				anglearr[0]=O3_Math.toRadians(anglearr[0]);
				anglearr[1]=O3_Math.toRadians(anglearr[1]);
				anglearr[2]=O3_Math.toRadians(anglearr[2]);
				O3_Math.CONV_Rot_Mtx(o3obj.rotmtx,anglearr);

				ChangeTo(RC_DETAILS);
				break;
			}
		}
		else if (pw==bb) //Premuto il bottone Cancel
		{
			if (rightcont==RC_DETAILS) this.dispose(); //Chiusura frame
			else ChangeTo(RC_DETAILS); //Chiusura choice
		}
	}
	
	/**
	 * Swaps the right sub-panel, locks the three left buttons while a chooser is open, relabels OK
	 * and Cancel, then records choicearea in rightcont. The details panel is rebuilt from the
	 * object each time.
	 */
	private void ChangeTo(int choicearea)
	{
		switch (choicearea)
		{
			case RC_DETAILS: //Ripristina la finestra Dettagli

				bu.setEnabled(true);
				bv.setEnabled(true);
				bz.setEnabled(true);
				ba.setLabel(Global.abc[18]);
				bb.setLabel(Global.abc[17]);

				rcntitolo.setText(Global.abc[52]);

				rcnt.remove(actright);
				actright=ObjDetails(o3obj);
				rcnt.add(actright,BorderLayout.CENTER);

				break;

			case RC_COLORCH: //Scelta del Colore

				bu.setEnabled(false);
				bv.setEnabled(false);
				bz.setEnabled(false);
				ba.setLabel(Global.abc[58]);
				bb.setLabel(Global.abc[59]);

				rcntitolo.setText(Global.abc[53]);

				rcnt.remove(actright);
				colorarr=new Color[1];
				colorarr[0]=o3obj.color;
				actright=new E_ColorChoice(Global.abc[55],Global.abc[56],Global.abc[57],colorarr);
				rcnt.add(actright,BorderLayout.CENTER);

				break;

			case RC_ANGLECH: //Scelta dell'angolo

				bu.setEnabled(false);
				bv.setEnabled(false);
				bz.setEnabled(false);
				ba.setLabel(Global.abc[58]);
				bb.setLabel(Global.abc[59]);

				rcntitolo.setText(Global.abc[54]);

				rcnt.remove(actright);

				// The chooser starts from the current matrix, not from the rotation fields, and
				// works in degrees.
				O3_Math.CONV_Mtx_Rot(o3obj.rotmtx,anglearr);
				anglearr[0]=O3_Math.toDegrees(anglearr[0]);
				anglearr[1]=O3_Math.toDegrees(anglearr[1]);
				anglearr[2]=O3_Math.toDegrees(anglearr[2]);				
				actright=new E_AngleChoice(anglearr);
				rcnt.add(actright,BorderLayout.CENTER);

				break;
		}

		// Revalidating makes BorderLayout lay out the newly added center component.
		rcnt.invalidate(); //Validate del contenuto destro
		rcnt.validate();
		rightcont=choicearea; //Memorizza il nuovo contenuto di destra
	}

	/**
	 * Matches the exact class name, so only O3_R_polyline gets its own details panel; any other
	 * class, subclasses included, gets E_O3_Unknown. The name is also printed to standard output.
	 */
	private Container ObjDetails(O3_R_object ooption)
	{
		String classname=ooption.getClass().getName();
		System.out.println(classname);
		if (classname.equals("cost.lambda.O3_R_polyline"))
		{
			return new E_O3_Polyline((O3_R_polyline)ooption);
		}
		else return new E_O3_Unknown();
	}
}
