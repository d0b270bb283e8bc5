/*
 * Shows a fixed-layout AWT login dialog with an on-screen keyboard, a user choice list and a
 * masked, read-only password field, then checks the entered credentials on a worker thread. The
 * constructor builds every control with colours and fonts taken from g.logui, then starts run()
 * with what = 0 to fill the user list. Pressing OK sets what = 1 and starts a fresh thread that
 * sends the name and password in a Scheda to g.AskForService. The fields shift, contflag and what
 * are shared between the AWT event handlers and these worker threads. On success the dialog turns
 * its fields green, waits a second and closes itself through uscita(), which also clears g.ldial.
 */
package cost.lambda;

import cost.util.Scheda;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

/**
 * Acts as its own listener for every button and the choice, and as the Runnable for the worker
 * threads, so all controls must exist before the constructor starts the first thread.
 */
public class G_LoginT extends Dialog implements ActionListener, java.awt.event.ItemListener, Runnable
{  
    Global g;
    java.awt.Label label0, label1, label2, label3;
    java.awt.Choice name;
    java.awt.TextField pass;
    java.awt.Button OKbutton, CANCbutton, butt1, butt2, butt3, butt4, butt5, 
        butt6, butt7, butt8, butt9, butt0, buttBACK, buttQ, buttW, buttE, 
        buttR, buttT, buttY, buttU, buttI, buttO, buttP, buttA, buttS, buttD, 
        buttF, buttG, buttH, buttJ, buttK, buttL, buttSHIFT, buttZ, buttX, 
        buttC, buttV, buttB, buttN, buttM, buttSPACE;
    /**
     * shift selects the symbols and capitals in actionPerformed; contflag becomes true only after
     * a successful check, which turns OK into a close button; isbig picks the large layout.
     */
    boolean shift = false, contflag = false, isbig = false;
    /**
     * Holds the latest worker thread; each OK press replaces it with a new thread, and the earlier
     * reference is dropped.
     */
    Thread logger = null;
    /**
     * Tells run() which job to do: 0 loads the user list, 1 checks the credentials. It must be set
     * before the thread is started, as the constructor and the OK branch both do.
     */
    int what = 0;
  
    /**
     * i equal to 2 selects the large layout, which scales sizes and positions by about 1.5; any
     * other value keeps the small one. Example: width 600 becomes 900 and the body height 336
     * becomes 504.
     */
    public G_LoginT(Global ww, int i)
    { 
        super(ww.lstarter.GetLBase().GetSafeFrame(), "Login");
		if (i == 2)
			isbig = true;
        g=ww;
        java.lang.String buff = "";
        String lg_buff = "";
        
	// Layout Manager is NULL
        setLayout(null);

	String color;
	Color bgnd, fgnd;
	// Every colour and font below follows the same rule: a key found in g.logui is parsed with
	// Global.parseColor or Global.parseFont, and a missing key falls back to a built-in default.
	if ((color = (String)g.logui.get("BackColor")) == null)
	    bgnd = SystemColor.control;
	else bgnd = Global.parseColor(color);
	setBackground(bgnd);
      
        Font bfont;
        String bname;

	if ((bname = (String)g.logui.get("BaseFont")) == null)
	    bfont = new Font("Dialog",Font.PLAIN,20);
	else bfont = Global.parseFont(bname);
        setFont(bfont);
        setResizable(false);
        // Showing the dialog once creates its native peer, so the getInsets() calls in setBounds
        // and in every child placement below return the real border sizes instead of zeros.
        setVisible(true);
        setVisible(false);
        // The height adds the top inset so the 336 or 504 pixel body sits wholly below the title
        // bar.
        setBounds(160,200,isbig ? 900:600,getInsets().top+(isbig ? 504:336));
    
        /* Login !!!*/
        label0 = new java.awt.Label("Login");
	if ((color = (String)g.logui.get("TextColor")) == null)
	    fgnd = SystemColor.black;
	else fgnd = Global.parseColor(color);
	label0.setForeground(fgnd);
	if ((color = (String)g.logui.get("BackColor")) == null)
	    bgnd = SystemColor.control;
	else bgnd = Global.parseColor(color);
	label0.setBackground(bgnd);
	if ((bname = (String)g.logui.get("LoginFont")) == null)
	    bfont = new Font("TimesRoman",Font.PLAIN,14);
	else bfont = Global.parseFont(bname);
        label0.setFont(bfont);
        this.add(label0);
        // All child bounds are offsets from the insets, so controls line up the same whatever
        // border the platform draws.
        if (isbig) label0.setBounds(getInsets().left+19,getInsets().top-6,60,45);
		else label0.setBounds(getInsets().left+13,getInsets().top+0,40,30);
        
        /* Name: */
        label1 = new java.awt.Label(g.abc[7]);
	if ((color = (String)g.logui.get("TextColor")) == null)
	    fgnd = SystemColor.black;
	else fgnd = Global.parseColor(color);
	label1.setForeground(fgnd);
	if ((color = (String)g.logui.get("BackColor")) == null)
	    bgnd = SystemColor.control;
	else bgnd = Global.parseColor(color);
	label1.setBackground(bgnd);
	if ((bname = (String)g.logui.get("UserPassFont")) == null)
	    bfont = new Font("TimesRoman",Font.PLAIN,16);
	else bfont = Global.parseFont(bname);
        label1.setFont(bfont);
        this.add(label1);
        label1.setAlignment(Label.RIGHT);
        if (isbig) label1.setBounds(getInsets().left+24,getInsets().top+60,120,30);
		else label1.setBounds(getInsets().left+16,getInsets().top+40,90,20);
       
        /* Enter PassWord: */
        label2 = new java.awt.Label(g.abc[8]);
	if ((color = (String)g.logui.get("TextColor")) == null)
	    fgnd = SystemColor.black;
	else fgnd = Global.parseColor(color);
	label2.setForeground(fgnd);
	if ((color = (String)g.logui.get("BackColor")) == null)
	    bgnd = SystemColor.control;
	else bgnd = Global.parseColor(color);
	label2.setBackground(bgnd);
	if ((bname = (String)g.logui.get("UserPassFont")) == null)
	    bfont = new Font("TimesRoman",Font.PLAIN,16);
	else bfont = Global.parseFont(bname);
        label2.setFont(bfont);
        this.add(label2);
        label2.setAlignment(Label.RIGHT);
        if (isbig) label2.setBounds(getInsets().left+459,getInsets().top+60,120,30);
		else label2.setBounds(getInsets().left+306,getInsets().top+40,90,20);
        
        /* Name User Choice */
        name = new java.awt.Choice();
	// The choice starts empty; run() fills it from g.GetUserList during case 0 of the first worker
	// thread.
	if ((color = (String)g.logui.get("TextBoxColor")) == null)
	    fgnd = Color.black;
	else fgnd = Global.parseColor(color);
	name.setForeground(fgnd);
	if ((color = (String)g.logui.get("FillBoxColor")) == null)
	    bgnd = Color.white;
	else bgnd = Global.parseColor(color);
	name.setBackground(bgnd);
	// With no BoxFont key the choice keeps the font it inherits from the dialog, unlike the labels
	// above, which get a fixed default.
	if ((bname = (String)g.logui.get("BoxFont")) != null) {
	    bfont = Global.parseFont(bname);
	    name.setFont(bfont);
	}
        this.add(name);
        if (isbig) name.setBounds(getInsets().left+165,getInsets().top+51,240,45);
		else name.setBounds(getInsets().left+110,getInsets().top+34,160,30);
        name.addItemListener(this);
     
        /* Get PassWord */
        pass = new java.awt.TextField(lg_buff);
	if ((color = (String)g.logui.get("TextBoxColor")) == null)
	    fgnd = Color.black;
	else fgnd = Global.parseColor(color);
	pass.setForeground(fgnd);
	if ((color = (String)g.logui.get("FillBoxColor")) == null)
	    bgnd = Color.white;
	else bgnd = Global.parseColor(color);
	pass.setBackground(bgnd);
	if ((bname = (String)g.logui.get("BoxFont")) != null) {
	    bfont = Global.parseFont(bname);
	    pass.setFont(bfont);
	}
        this.add(pass);
        pass.setEchoCharacter('*');
        if (isbig) pass.setBounds(getInsets().left+600,getInsets().top+51,240,45);
		else pass.setBounds(getInsets().left+400,getInsets().top+34,160,30);
        // Read-only, so the password can only be built with the on-screen keys handled in
        // actionPerformed, with '*' echoed for each character.
        pass.setEditable(false);
        pass.addActionListener(this);
        
        /* Numbers */
	Color kgnd, ktxt, kign, kobn, kcln, kalb;
	// Three colour pairs, each text then key face: digits use ktxt and kgnd, the back and shift
	// keys use kcln and kalb, and letters and space use kign and kobn.
	if ((color = (String)g.logui.get("TextNumColor")) == null)
	    ktxt = Color.black;
	else ktxt = Global.parseColor(color);
	if ((color = (String)g.logui.get("KeyNumColor")) == null)
	    kgnd = new Color(198,247,198);
	else kgnd = Global.parseColor(color);
	if ((color = (String)g.logui.get("TextSpecialColor")) == null)
	    kcln = Color.black;
	else kcln = Global.parseColor(color);
	if ((color = (String)g.logui.get("KeySpecialColor")) == null)
	    kalb = new Color(247,198,181);
	else kalb = Global.parseColor(color);
	if ((color = (String)g.logui.get("TextAlphaColor")) == null)
	    kign = Color.black;
	else kign = Global.parseColor(color);
	if ((color = (String)g.logui.get("KeyAlphaColor")) == null)
	    kobn = new Color(189,198,247);
	else kobn = Global.parseColor(color);
        //Big and small data
        int mulb,muly,sposta,sposty1,sposty2,sposty3,sposty4;
        // mulb and muly are key width and height, sposta is the left edge of the current key, and
        // sposty1 to sposty4 are the tops of the four key rows. In the small layout rows are 44
        // pixels apart, at 84, 128, 172 and 216; the large layout uses 66.
        mulb = isbig ? 64:42;
        sposta = isbig ? 27:18;
        sposty1 = isbig ? 126:84;
        sposty2 = isbig ? 192:128;
        sposty3 = isbig ? 258:172;
        sposty4 = isbig ? 324:216;
        muly = isbig ? 57:38;
        
        //1
        butt1 = new java.awt.Button("1");
	butt1.setForeground(ktxt);
	butt1.setBackground(kgnd);
        this.add(butt1);
        // sposta is overwritten before each key, so keys are placed in creation order along each
        // row.
        butt1.setBounds(getInsets().left+sposta,getInsets().top+sposty1,mulb,muly);
        butt1.addActionListener(this);
        
        // Keys in a row step 50 pixels in the small layout and 75 in the large one; for example
        // the third key sits at 18 + 2 × 50 = 118, or 27 + 2 × 75 = 177.
        sposta = isbig ? 102:68;
        //2
        butt2 = new java.awt.Button("2");
	butt2.setForeground(ktxt);
	butt2.setBackground(kgnd);
        this.add(butt2);
        butt2.setBounds(getInsets().left+sposta,getInsets().top+sposty1,mulb,muly);
        butt2.addActionListener(this);
        
        sposta = isbig ? 177:118;
        //3
        butt3 = new java.awt.Button("3");
	butt3.setForeground(ktxt);
	butt3.setBackground(kgnd);
        this.add(butt3);
        butt3.setBounds(getInsets().left+sposta,getInsets().top+sposty1,mulb,muly);
        butt3.addActionListener(this);
        
        sposta = isbig ? 252:168;
        //4
        butt4 = new java.awt.Button("4");
	butt4.setForeground(ktxt);
	butt4.setBackground(kgnd);
        add(butt4);
        butt4.setBounds(getInsets().left+sposta,getInsets().top+sposty1,mulb,muly);
        butt4.addActionListener(this);
        
        sposta = isbig ? 327:218;
        //5
        butt5 = new java.awt.Button("5");
	butt5.setForeground(ktxt);
	butt5.setBackground(kgnd);
        add(butt5);
        butt5.setBounds(getInsets().left+sposta,getInsets().top+sposty1,mulb,muly);
        butt5.addActionListener(this);
        
        sposta = isbig ? 402:268;
        //6
        butt6 = new java.awt.Button("6");
	butt6.setForeground(ktxt);
	butt6.setBackground(kgnd);
        add(butt6);
        butt6.setBounds(getInsets().left+sposta,getInsets().top+sposty1,mulb,muly);
        butt6.addActionListener(this);
        
        sposta = isbig ? 477:318;
        //7
        butt7 = new java.awt.Button("7");
	butt7.setForeground(ktxt);
	butt7.setBackground(kgnd);
        add(butt7);
        butt7.setBounds(getInsets().left+sposta,getInsets().top+sposty1,mulb,muly);
        butt7.addActionListener(this);
        
        sposta = isbig ? 552:368;
        //8
        butt8 = new java.awt.Button("8");
	butt8.setForeground(ktxt);
	butt8.setBackground(kgnd);
        add(butt8);
        butt8.setBounds(getInsets().left+sposta,getInsets().top+sposty1,mulb,muly);
        butt8.addActionListener(this);
        
        sposta = isbig ? 627:418;
        //9
        butt9 = new java.awt.Button("9");
	butt9.setForeground(ktxt);
	butt9.setBackground(kgnd);
        add(butt9);
        butt9.setBounds(getInsets().left+sposta,getInsets().top+sposty1,mulb,muly);
        butt9.addActionListener(this);
        
        sposta = isbig ? 702:468;
        //0
        butt0 = new java.awt.Button("0");
	butt0.setForeground(ktxt);
	butt0.setBackground(kgnd);
        add(butt0);
        butt0.setBounds(getInsets().left+sposta,getInsets().top+sposty1,mulb,muly);
        butt0.addActionListener(this);
        
        sposta = isbig ? 777:518;
        //back
        buttBACK = new java.awt.Button("<=");
	buttBACK.setForeground(kcln);
	buttBACK.setBackground(kalb);
        add(buttBACK);
        // The back key is 12 pixels wider than a normal key in the small layout (54 instead of 42)
        // and 18 wider in the large one.
        buttBACK.setBounds(getInsets().left+sposta,getInsets().top+sposty1,mulb+(isbig ? 18:12),muly);
        buttBACK.addActionListener(this);
        
        // The second row starts 20 pixels further right than the first (38 against 18 in the small
        // layout), offsetting the rows like a physical keyboard.
        sposta = isbig ? 57:38;
        //q
        buttQ = new java.awt.Button("q");
	buttQ.setForeground(kign);
	buttQ.setBackground(kobn);
        add(buttQ);
        buttQ.setBounds(getInsets().left+sposta,getInsets().top+sposty2,mulb,muly);
        buttQ.addActionListener(this);
        
        sposta = isbig ? 132:88;
        //w
        buttW = new java.awt.Button("w");
	buttW.setForeground(kign);
	buttW.setBackground(kobn);
        add(buttW);
        buttW.setBounds(getInsets().left+sposta,getInsets().top+sposty2,mulb,muly);
        buttW.addActionListener(this);
        
        sposta = isbig ? 207:138;
        //e
        buttE = new java.awt.Button("e");
	buttE.setForeground(kign);
	buttE.setBackground(kobn);
        add(buttE);
        buttE.setBounds(getInsets().left+sposta,getInsets().top+sposty2,mulb,muly);
        buttE.addActionListener(this);
        
        sposta = isbig ? 282:188;
        //r
        buttR = new java.awt.Button("r");
	buttR.setForeground(kign);
	buttR.setBackground(kobn);
        add(buttR);
        buttR.setBounds(getInsets().left+sposta,getInsets().top+sposty2,mulb,muly);
        buttR.addActionListener(this);
        
        sposta = isbig ? 357:238;
        //t
        buttT = new java.awt.Button("t");
	buttT.setForeground(kign);
	buttT.setBackground(kobn);
        add(buttT);
        buttT.setBounds(getInsets().left+sposta,getInsets().top+sposty2,mulb,muly);
        buttT.addActionListener(this);
        
        sposta = isbig ? 432:288;
        //y
        buttY = new java.awt.Button("y");
	buttY.setForeground(kign);
	buttY.setBackground(kobn);
        add(buttY);
        buttY.setBounds(getInsets().left+sposta,getInsets().top+sposty2,mulb,muly);
        buttY.addActionListener(this);
        
        sposta = isbig ? 507:338;
        //u
        buttU = new java.awt.Button("u");
	buttU.setForeground(kign);
	buttU.setBackground(kobn);
        add(buttU);
        buttU.setBounds(getInsets().left+sposta,getInsets().top+sposty2,mulb,muly);
        buttU.addActionListener(this);
        
        sposta = isbig ? 582:388;
        //i
        buttI = new java.awt.Button("i");
	buttI.setForeground(kign);
	buttI.setBackground(kobn);
        add(buttI);
        buttI.setBounds(getInsets().left+sposta,getInsets().top+sposty2,mulb,muly);
        buttI.addActionListener(this);
        
        sposta = isbig ? 657:438;
        //o
        buttO = new java.awt.Button("o");
	buttO.setForeground(kign);
	buttO.setBackground(kobn);
        add(buttO);
        buttO.setBounds(getInsets().left+sposta,getInsets().top+sposty2,mulb,muly);
        buttO.addActionListener(this);
        
        sposta = isbig ? 732:488;
        //p
        buttP = new java.awt.Button("p");
	buttP.setForeground(kign);
	buttP.setBackground(kobn);
        add(buttP);
        buttP.setBounds(getInsets().left+sposta,getInsets().top+sposty2,mulb,muly);
        buttP.addActionListener(this);
        
        // The third row starts at 52, 14 pixels right of the second; the fourth row begins with
        // the shift key back at 18.
        sposta = isbig ? 78:52;
        //a
        buttA = new java.awt.Button("a");
	buttA.setForeground(kign);
	buttA.setBackground(kobn);
        add(buttA);
        buttA.setBounds(getInsets().left+sposta,getInsets().top+sposty3,mulb,muly);
        buttA.addActionListener(this);
        
        sposta = isbig ? 153:102;
        //s
        buttS = new java.awt.Button("s");
	buttS.setForeground(kign);
	buttS.setBackground(kobn);
        add(buttS);
        buttS.setBounds(getInsets().left+sposta,getInsets().top+sposty3,mulb,muly);
        buttS.addActionListener(this);
        
        sposta = isbig ? 228:152;
        //d
        buttD = new java.awt.Button("d");
	buttD.setForeground(kign);
	buttD.setBackground(kobn);
        add(buttD);
        buttD.setBounds(getInsets().left+sposta,getInsets().top+sposty3,mulb,muly);
        buttD.addActionListener(this);
        
        sposta = isbig ? 303:202;
        //f
        buttF = new java.awt.Button("f");
	buttF.setForeground(kign);
	buttF.setBackground(kobn);
        add(buttF);
        buttF.setBounds(getInsets().left+sposta,getInsets().top+sposty3,mulb,muly);
        buttF.addActionListener(this);
        
        sposta = isbig ? 378:252;
        //g
        buttG = new java.awt.Button("g");
	buttG.setForeground(kign);
	buttG.setBackground(kobn);
        add(buttG);
        buttG.setBounds(getInsets().left+sposta,getInsets().top+sposty3,mulb,muly);
        buttG.addActionListener(this);
       
        sposta = isbig ? 453:302;
        //h
        buttH = new java.awt.Button("h");
	buttH.setForeground(kign);
	buttH.setBackground(kobn);
        add(buttH);
        buttH.setBounds(getInsets().left+sposta,getInsets().top+sposty3,mulb,muly);
        buttH.addActionListener(this);
        
        sposta = isbig ? 528:352;
        //j
        buttJ = new java.awt.Button("j");
	buttJ.setForeground(kign);
	buttJ.setBackground(kobn);
        add(buttJ);
        buttJ.setBounds(getInsets().left+sposta,getInsets().top+sposty3,mulb,muly);
        buttJ.addActionListener(this);
        
        sposta = isbig ? 603:402;
        //k
        buttK = new java.awt.Button("k");
	buttK.setForeground(kign);
	buttK.setBackground(kobn);
        add(buttK);
        buttK.setBounds(getInsets().left+sposta,getInsets().top+sposty3,mulb,muly);
        buttK.addActionListener(this);
        
        sposta = isbig ? 678:452;
        //l
        buttL = new java.awt.Button("l");
	buttL.setForeground(kign);
	buttL.setBackground(kobn);
        add(buttL);
        buttL.setBounds(getInsets().left+sposta,getInsets().top+sposty3,mulb,muly);
        buttL.addActionListener(this);
        
        // Shift gets the same extra width as the back key and the special-key colours, marking the
        // two keys that do not append a character.
        sposta = isbig ? 24:18;
        //shift
        buttSHIFT = new java.awt.Button("^");
	buttSHIFT.setForeground(kcln);
	buttSHIFT.setBackground(kalb);
        add(buttSHIFT);
        buttSHIFT.setBounds(getInsets().left+sposta,getInsets().top+sposty4,mulb+(isbig ? 18:12),muly);
        buttSHIFT.addActionListener(this);
        
        sposta = isbig ? 120:80;
        //z
        buttZ = new java.awt.Button("z");
	buttZ.setForeground(kign);
	buttZ.setBackground(kobn);
        add(buttZ);
        buttZ.setBounds(getInsets().left+sposta,getInsets().top+sposty4,mulb,muly);
        buttZ.addActionListener(this);
        
        sposta = isbig ? 195:130;
        //x
        buttX = new java.awt.Button("x");
	buttX.setForeground(kign);
	buttX.setBackground(kobn);
        add(buttX);
        buttX.setBounds(getInsets().left+sposta,getInsets().top+sposty4,mulb,muly);
        buttX.addActionListener(this);
        
        sposta = isbig ? 270:180;
        //c
        buttC = new java.awt.Button("c");
	buttC.setForeground(kign);
	buttC.setBackground(kobn);
        add(buttC);
        buttC.setBounds(getInsets().left+sposta,getInsets().top+sposty4,mulb,muly);
        buttC.addActionListener(this);
        
        sposta = isbig ? 345:230;
        //v
        buttV = new java.awt.Button("v");
	buttV.setForeground(kign);
	buttV.setBackground(kobn);
        add(buttV);
        buttV.setBounds(getInsets().left+sposta,getInsets().top+sposty4,mulb,muly);
        buttV.addActionListener(this);
        
        sposta = isbig ? 420:280;
        //b
        buttB = new java.awt.Button("b");
	buttB.setForeground(kign);
	buttB.setBackground(kobn);
        add(buttB);
        buttB.setBounds(getInsets().left+sposta,getInsets().top+sposty4,mulb,muly);
        buttB.addActionListener(this);
        
        sposta = isbig ? 495:330;
        //n
        buttN = new java.awt.Button("n");
	buttN.setForeground(kign);
	buttN.setBackground(kobn);
        add(buttN);
        buttN.setBounds(getInsets().left+sposta,getInsets().top+sposty4,mulb,muly);
        buttN.addActionListener(this);
        
        sposta = isbig ? 570:380;
        //m
        buttM = new java.awt.Button("m");
	buttM.setForeground(kign);
	buttM.setBackground(kobn);
        add(buttM);
        buttM.setBounds(getInsets().left+sposta,getInsets().top+sposty4,mulb,muly);
        buttM.addActionListener(this);
 
        sposta = isbig ? 645:430;
        //spazio
        buttSPACE = new java.awt.Button("");
	buttSPACE.setForeground(kign);
	buttSPACE.setBackground(kobn);
        add(buttSPACE);
        buttSPACE.setBounds(getInsets().left+sposta,getInsets().top+sposty4,mulb+(isbig ? 150:100),muly);
        buttSPACE.addActionListener(this);
        
        /* OK BUTTON */
        OKbutton = new java.awt.Button(g.abc[16]);
        add(OKbutton);
	if ((color = (String)g.logui.get("TextButtonOKColor")) == null)
	    fgnd = Color.black;
	else fgnd = Global.parseColor(color);
	OKbutton.setForeground(fgnd);
	if ((color = (String)g.logui.get("FillButtonOKColor")) == null)
	    bgnd = SystemColor.control;
	else bgnd = Global.parseColor(color);
	OKbutton.setBackground(bgnd);
	if ((bname = (String)g.logui.get("ButtonFont")) != null) {
	    bfont = Global.parseFont(bname);
            OKbutton.setFont(bfont);
        }
        // OK and Cancel sit at the left and right below the etched frame drawn by paint(): in the
        // small layout the frame ends at 263 and the buttons start at 274.
        if (isbig) OKbutton.setBounds(getInsets().left+57,getInsets().top+411,180,54);
	else OKbutton.setBounds(getInsets().left+38,getInsets().top+274,120,36);
        // OK stays disabled until case 0 of run() finds g.t[9] true and loads the user list.
        OKbutton.setEnabled(false);
        OKbutton.addActionListener(this);
        
        /* CANCEL BUTTON */
        CANCbutton = new java.awt.Button(g.abc[17]);
        add(CANCbutton);
	if ((color = (String)g.logui.get("TextButtonCANColor")) == null)
	    fgnd = Color.black;
	else fgnd = Global.parseColor(color);
	CANCbutton.setForeground(fgnd);
	if ((color = (String)g.logui.get("FillButtonCANColor")) == null)
	    bgnd = SystemColor.control;
	else bgnd = Global.parseColor(color);
	CANCbutton.setBackground(bgnd);
	if ((bname = (String)g.logui.get("ButtonFont")) != null) {
	    bfont = Global.parseFont(bname);
            CANCbutton.setFont(bfont);
        }
        if (isbig) CANCbutton.setBounds(getInsets().left+621,getInsets().top+411,180,54);
		else CANCbutton.setBounds(getInsets().left+414,getInsets().top+274,120,36);
        CANCbutton.setEnabled(true);
        CANCbutton.addActionListener(this);

        // trap window events so the close button can be handled
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);

        // The dialog is shown before the worker thread starts, so run() works on a visible window
        // when it calls toFront() and fills the choice.
        setVisible(true);
        // Selects the user-list job for the first run() call.
        what = 0;
        logger = new Thread(this);
        logger.start();
        show();
   }

   /**
    * Dispatches on the event source: digit and letter keys append one character, using the shifted
    * form when shift is set; back drops the last character; shift flips the labels; OK and Cancel
    * drive the login. Any exception, including one from uscita(), is printed and swallowed.
    */
   public void actionPerformed(ActionEvent e)
   {
        try {
            // Example: with shift off, pressing 1 then q gives "1q"; after shift the same keys
            // append "!" and "Q". Shift stays on until pressed again rather than releasing after
            // one key.
            if (e.getSource() == butt1)
	        pass.setText(pass.getText()+(shift ? "!":"1"));
            else if (e.getSource() == butt2)
	        pass.setText(pass.getText()+(shift ? "\"":"2"));
            else if (e.getSource() == butt3)
	        pass.setText(pass.getText()+(shift ? "£":"3"));
            else if (e.getSource() == butt4)
	        pass.setText(pass.getText()+(shift ? "$":"4"));
            else if (e.getSource() == butt5)
	        pass.setText(pass.getText()+(shift ? "%":"5"));
            else if (e.getSource() == butt6)
	        pass.setText(pass.getText()+(shift ? "&":"6"));
            else if (e.getSource() == butt7)
	        pass.setText(pass.getText()+(shift ? "/":"7"));
            else if (e.getSource() == butt8)
	        pass.setText(pass.getText()+(shift ? "(":"8"));
            else if (e.getSource() == butt9)
	        pass.setText(pass.getText()+(shift ? ")":"9"));
            else if (e.getSource() == butt0)
	        pass.setText(pass.getText()+(shift ? "=":"0"));
            else if (e.getSource() == buttQ)
	        pass.setText(pass.getText()+(shift ? "Q":"q"));
            else if (e.getSource() == buttW)
	        pass.setText(pass.getText()+(shift ? "W":"w"));
            else if (e.getSource() == buttE)
	        pass.setText(pass.getText()+(shift ? "E":"e"));
            else if (e.getSource() == buttR)
	        pass.setText(pass.getText()+(shift ? "R":"r"));
            else if (e.getSource() == buttT)
	        pass.setText(pass.getText()+(shift ? "T":"t"));
            else if (e.getSource() == buttY)
	        pass.setText(pass.getText()+(shift ? "Y":"y"));
            else if (e.getSource() == buttU)
	        pass.setText(pass.getText()+(shift ? "U":"u"));
            else if (e.getSource() == buttI)
	        pass.setText(pass.getText()+(shift ? "I":"i"));
            else if (e.getSource() == buttO)
	        pass.setText(pass.getText()+(shift ? "O":"o"));
            else if (e.getSource() == buttP)
	        pass.setText(pass.getText()+(shift ? "P":"p"));
            else if (e.getSource() == buttA)
	        pass.setText(pass.getText()+(shift ? "A":"a"));
            else if (e.getSource() == buttS)
	        pass.setText(pass.getText()+(shift ? "S":"s"));
            else if (e.getSource() == buttD)
	        pass.setText(pass.getText()+(shift ? "D":"d"));
            else if (e.getSource() == buttF)
	        pass.setText(pass.getText()+(shift ? "F":"f"));
            else if (e.getSource() == buttG)
	        pass.setText(pass.getText()+(shift ? "G":"g"));
            else if (e.getSource() == buttH)
	        pass.setText(pass.getText()+(shift ? "H":"h"));
            else if (e.getSource() == buttJ)
	        pass.setText(pass.getText()+(shift ? "J":"j"));
            else if (e.getSource() == buttK)
	        pass.setText(pass.getText()+(shift ? "K":"k"));
            else if (e.getSource() == buttL)
	        pass.setText(pass.getText()+(shift ? "L":"l"));
            else if (e.getSource() == buttZ)
	        pass.setText(pass.getText()+(shift ? "Z":"z"));
            else if (e.getSource() == buttX)
	        pass.setText(pass.getText()+(shift ? "X":"x"));
            else if (e.getSource() == buttC)
	        pass.setText(pass.getText()+(shift ? "C":"c"));
            else if (e.getSource() == buttV)
	        pass.setText(pass.getText()+(shift ? "V":"v"));
            else if (e.getSource() == buttB)
	        pass.setText(pass.getText()+(shift ? "B":"b"));
            else if (e.getSource() == buttN)
	        pass.setText(pass.getText()+(shift ? "N":"n"));
            else if (e.getSource() == buttM)
	        pass.setText(pass.getText()+(shift ? "M":"m"));
            else if (e.getSource() == buttSPACE)
	        pass.setText(pass.getText()+" ");
            else if (e.getSource() == buttBACK) {
	        // On an empty field the back key does nothing, so substring never gets a negative end.
	        String ppp = pass.getText();
	        if (ppp.length() > 0)
		    pass.setText(ppp.substring(0,ppp.length()-1));
            }
            else if (e.getSource() == buttSHIFT) {
	        // Relabels every digit and letter key to match the new shift state, so the labels show
	        // what the next press will append; the characters here must match those in the append
	        // branches above.
	        if (shift) {
		    butt1.setLabel("1");     butt2.setLabel("2");
		    butt3.setLabel("3");     butt4.setLabel("4");
		    butt5.setLabel("5");     butt6.setLabel("6");
		    butt7.setLabel("7");     butt8.setLabel("8");
		    butt9.setLabel("9");     butt0.setLabel("0");
		    buttQ.setLabel("q");     buttW.setLabel("w");
		    buttE.setLabel("e");     buttR.setLabel("r");
		    buttT.setLabel("t");     buttY.setLabel("y");
		    buttU.setLabel("u");     buttI.setLabel("i");
		    buttO.setLabel("o");     buttP.setLabel("p");
		    buttA.setLabel("a");     buttS.setLabel("s");
		    buttD.setLabel("d");     buttF.setLabel("f");
		    buttG.setLabel("g");     buttH.setLabel("h");
		    buttJ.setLabel("j");     buttK.setLabel("k");
		    buttL.setLabel("l");     buttZ.setLabel("z");
		    buttX.setLabel("x");     buttC.setLabel("c");
		    buttV.setLabel("v");     buttB.setLabel("b");
		    buttN.setLabel("n");     buttM.setLabel("m");
		    shift = false;
		}
                else {
		    butt1.setLabel("!");     butt2.setLabel("\"");
		    butt3.setLabel("£");     butt4.setLabel("$");
		    butt5.setLabel("%");     butt6.setLabel("&");
		    butt7.setLabel("/");     butt8.setLabel("(");
		    butt9.setLabel(")");     butt0.setLabel("=");
		    buttQ.setLabel("Q");     buttW.setLabel("W");
		    buttE.setLabel("E");     buttR.setLabel("R");
		    buttT.setLabel("T");     buttY.setLabel("Y");
		    buttU.setLabel("U");     buttI.setLabel("I");
		    buttO.setLabel("O");     buttP.setLabel("P");
		    buttA.setLabel("A");     buttS.setLabel("S");
		    buttD.setLabel("D");     buttF.setLabel("F");
		    buttG.setLabel("G");     buttH.setLabel("H");
		    buttJ.setLabel("J");     buttK.setLabel("K");
		    buttL.setLabel("L");     buttZ.setLabel("Z");
		    buttX.setLabel("X");     buttC.setLabel("C");
		    buttV.setLabel("V");     buttB.setLabel("B");
		    buttN.setLabel("N");     buttM.setLabel("M");
		    shift = true;
                }
            }
            else if (e.getSource() == OKbutton) {
                // After a successful check contflag is true, and OK, relabelled by run(), simply
                // closes the dialog.
                if (contflag) uscita();
		else {
		    // OK is disabled while the check runs so a second press cannot start a parallel
		    // worker; run() enables it again on failure. g.ResetLogin(false) is called before the
		    // new thread reads the fields.
		    OKbutton.setEnabled(false);
		    g.ResetLogin(false);
		    what = 1;
		    logger = new Thread(this);
		    logger.start();
		}
            }
            else if (e.getSource() == CANCbutton) uscita();  
        } catch (Exception ex) { ex.printStackTrace();}
    }
    
    /**
     * Choosing a user needs no action here; the selection is read only when run() builds the
     * Scheda.
     */
    public void itemStateChanged(java.awt.event.ItemEvent e)
    {}

    /**
     * Runs on a worker thread started by the constructor or the OK button and does the job chosen
     * by what. Both jobs end by hiding, reshowing and revalidating the dialog, except a successful
     * check, which returns after closing it. Exceptions are printed and swallowed.
     */
    public void run()
    {
	java.lang.String buff = "";
        // lg_buff is never changed in this method, so the password reset for error 300002 always
        // writes back this initial value.
        String lg_buff = "";
	int i = 0;
		try {
	    toFront();
	    switch (what) {
	      case 0:
		// g.Check4CHI() is called before the list is read; users are loaded only when g.t[9] is
		// true, otherwise the choice stays empty and OK stays disabled.
		g.Check4CHI();
		if (g.t[9]) {
		    String ulist[] = g.GetUserList();
		    for (i=0;i<ulist.length;i++) 
			name.add(ulist[i]);
		    OKbutton.setEnabled(true);
		}
		toFront();
		break;

	      case 1:
		// The Scheda carries the selected user name, the password text and icanusephi set to false
		// into g.AskForService.
		Scheda s = new Scheda();
		s.username = name.getSelectedItem();
		s.password = pass.getText();
		System.out.println("USER:"+s.username);
		s.icanusephi = false;
		boolean ret = g.AskForService(s);
		// A failed first attempt gets exactly one retry, after g.Check4CHI() is called again; a
		// second failure falls through to the error handling below.
		if (!ret) {
		    g.Check4CHI();
		    ret = g.AskForService(s);
		}
		// On success the name and password controls are disabled and painted green, OK becomes the
		// close button labelled g.abc[18], and Cancel is disabled, which also stops the close box
		// from closing the dialog. Then g.RecoverTAGs() runs when g.tdr holds entries; otherwise
		// g.tdh is cleared.
		if (ret) {
		    name.setEnabled(false);
		    name.setBackground(Color.green);
		    name.invalidate();
		    name.repaint();
		    pass.setEnabled(false);
		    pass.setBackground(Color.green);
		    pass.invalidate();
		    pass.repaint();
		    OKbutton.setLabel(g.abc[18]);
		    contflag = true;
		    OKbutton.setEnabled(true);
		    CANCbutton.setEnabled(false);
  		    // now check if there are tags to be recovered
		    if (g.tdr.isEmpty())
			g.tdh.clear();
		    else g.RecoverTAGs();
		    // The one-second pause leaves the green fields on screen before uscita() closes the
		    // dialog; run() then returns at once, skipping the reshow at the end.
		    try {
			// little waite for giving time to the user
			// to see the Login is Good...
			Thread.sleep(1000);
		    } catch (Exception ex) { ex.printStackTrace(); }
		    uscita();
		    return;
		}
		else { // abnormal, what is the cause?
		    // The code left in g.globalerr picks which control turns red: 300001 marks the name,
		    // 300002 marks and resets the password; any other code marks neither.
		    switch (g.globalerr) {
		      case 300001:
			name.setBackground(Color.red);
			name.invalidate();
			name.repaint();
			break;
		      case 300002:
			pass.setText(lg_buff);
			pass.setBackground(Color.red);
			pass.invalidate();
			pass.repaint();
			break;
		    }
		    // retry the logon depending on the connection mode
		    switch (g.con_mode) {
		      // In SCM_AUTO mode g.AutomaticLogon() runs only when g.tdr is not empty, and g.tdh
		      // is cleared otherwise; SCM_FULL always calls it; any other mode only clears g.tdh
		      // when g.tdr is empty.
		      case Global.SCM_AUTO:
			if (g.tdr.isEmpty())
			    g.tdh.clear();
			else g.AutomaticLogon();
			break;
		      case Global.SCM_FULL:
			g.AutomaticLogon();
			break;
		      default:
			if (g.tdr.isEmpty())
			    g.tdh.clear();
			break;
		    }
		    // Finally reenable objects!
		    name.setBackground(Color.white);
		    name.invalidate();
		    name.repaint();
		    pass.setBackground(Color.white);
		    pass.invalidate();
		    pass.repaint();
		    // Both fields are set back to white and OK is re-enabled so the user can try again;
		    // Cancel stays enabled on this path.
		    OKbutton.setEnabled(true);
		}
		break;
	    }
	    // Hiding and reshowing, then validateTree under the AWT tree lock, makes the dialog lay
	    // out and repaint the items just added to the choice or the changed colours; validateTree
	    // expects the tree lock to be held, hence the synchronized block.
	    setVisible(false);
	    setVisible(true);
	    this.invalidate();
	    synchronized (getTreeLock()) { this.validateTree(); }
	    this.repaint();
	} catch (Exception ex) { ex.printStackTrace(); } }
    
    /**
     * Closes the dialog for good: hides it, releases its native resources with dispose(), and
     * clears g.ldial. Called from Cancel, from OK once contflag is set, after a successful check,
     * and from the window close box.
     */
    public void uscita() throws Exception
    {
        this.setVisible(false);
        this.dispose();
        g.ldial=null;
    }

    /**
     * The parameter g is the Graphics and hides the field g inside this method. Draws an etched
     * rectangle around the input area, white on the top and left and gray on the right and bottom,
     * after super.paint so the lines lie over the default painting.
     */
    public void paint(Graphics g)
    {
	super.paint(g);
        // The lines' y values add the top inset so they sit below the title bar, while their x
        // values are fixed positions.
        int dloffy = getInsets().top;
        if (isbig) {
	    g.setColor(Color.white);
	    // The large frame runs from 18 to 885 across and 15 to 394 down; the small one uses 12 to
	    // 590 and 10 to 263, the same shape at about two thirds of the size.
	    g.drawLine(18,dloffy+15,885,dloffy+15);
	    g.drawLine(18,dloffy+15,18,dloffy+394);
	    g.setColor(Color.gray);
	    g.drawLine(885,dloffy+15,885,dloffy+394);
	    g.drawLine(18,dloffy+394,885,dloffy+394);
	}
        else {
	    g.setColor(Color.white);
	    g.drawLine(12,dloffy+10,590,dloffy+10);
	    g.drawLine(12,dloffy+10,12,dloffy+263);
	    g.setColor(Color.gray);
	    g.drawLine(590,dloffy+10,590,dloffy+263);
	    g.drawLine(12,dloffy+263,590,dloffy+263);
        }
     }
    
     /**
      * Receives window events because the constructor enabled WINDOW_EVENT_MASK, even with no
      * window listener registered.
      */
     protected void processWindowEvent(WindowEvent e){
        switch (e.getID()) {
            case WindowEvent.WINDOW_CLOSING: 
                try {  		//events only when and if is possible to operate
                    // The close box works only while Cancel is enabled, so it is ignored after a
                    // successful check, when the dialog closes itself.
                    if (CANCbutton.isEnabled())
                        uscita();
                } catch (Exception ex) {   ex.printStackTrace();    }
                break;
        }
        // The event is still passed to super so registered window listeners get it, including
        // after uscita() has disposed the dialog.
        super.processWindowEvent(e);
     }
}
