package cost.util;

import cost.jconf.ConfModule;
import cost.jconf.ConfPropPanel;
import cost.jconf.PropWindow;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class PSIfeedconf extends ConfPropPanel
        implements ActionListener, ItemListener {


    /**
     * Costruttore
     */
    public PSIfeedconf() {
        super();
        // With a null layout, child components need explicit bounds to appear.
        setLayout(null);
    }


    /**
     * Inizializzazione: conserva le voci "tag", "link" e "wait" della
     * configurazione del modulo
     */
    public void Init(PropWindow pw, ConfModule cm) {
        super.Init(pw, cm);
        // Only entries keyed "tag", "link" or "wait" are kept in altri, so RebuildSection can
        // re-add them. Every entry must be a String array with a non-null first element.
        for (int i = 0; i < super.cm.entr.size(); i++) {
            String temp[] = (String[]) super.cm.entr.elementAt(i);
            if (temp[0].equals("tag"))
                super.altri.addElement(temp);
            else if (temp[0].equals("link")) 
                super.altri.addElement(temp);
            else if (temp[0].equals("wait")) 
                super.altri.addElement(temp);
        }


    }


    /**
     * Restituisce l'insieme delle possibili opzioni gestite
     */
    public String[] getOptStrings() {
	String opz[] = { "" }; 
	return opz;
    }

    /**
     * Pannello con informazioni generali
     */
    public void Populate(int g) { 
       removeAll();
       // Only page 0 has content; any other value leaves the panel empty after removeAll.
       switch(g) {
       case 0: 
           PopulateGeneral();
           break;
       }

    }

    /** Dimensione preferita */
    public Dimension getPreferredSize() { return new Dimension(400,375); } 

    /**
     * Nessuna azione sugli eventi della finestra
     */
    public void actionPerformed(ActionEvent e) { 
    }


    /**
     * Azioni da eseguire su cambiamento stato scheda
     */
    public void itemStateChanged(ItemEvent e) { 
        super.itemStateChanged(e);
    }


    /**
     * Ricostruisci dati sezione di configurazione
     */
    public void RebuildSection() {
        RebuildSectionGeneral();
        // Entries kept by Init are appended only after RebuildSectionGeneral has run, so they
        // follow the general data in entr.
        for (int i = 0; i < super.altri.size(); i++) 
            super.cm.entr.addElement(super.altri.elementAt(i));

    }



    /**
     * Informazioni modulo/pannello modulo di configurazione
     */
    public String[] GetDescription() {
        String[] t = new String[3];
        t[0] = "FEED";
        t[1] = "1.0";
        t[2] = "JaMIX Feeder(->PSI) module";
        return t;
    }

}
