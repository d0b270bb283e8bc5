/*
 * Describes a record layout as field names, typed column descriptors and the indices of its key
 * fields. It can be built empty with a given size, or converted from a Template or an INTemplate.
 * Conversion copies each base type into an LColType and decodes subtype markers embedded in field
 * names, removing them from the stored name: base type 2 recognises E0, D0, T0 and T1 (spectype
 * 210, 220, 230, 231), and base type 4 recognises a digit marker after P (410 plus the digit). A
 * Template supplies its key list directly, while for an INTemplate the keys are the fields whose
 * type has its low bit set.
 */
package cost.lambda;

import cost.util.INTemplate;
import cost.util.Template;

import java.util.StringTokenizer;

public class ATemplate {

    public int numOfFields;
    public String[] fieldNames;
    /**
     * Each entry keeps the source type as basetype and a refined spectype, which equals basetype
     * unless a marker was decoded.
     */
    public LColType[] fieldTypes;

    public int numOfKeys;
    /**
     * Holds field positions into fieldNames and fieldTypes, and has numOfKeys entries.
     */
    public int keys[];


    //=== CONSTRUCTOR ================================================================================

    public ATemplate() {
    }

    /**
     * Only the arrays are allocated; names and types stay null and the keys stay zero until the
     * caller fills them.
     */
    public ATemplate( int in_numOfFields, int in_numOfKeys  ) {
        numOfFields=in_numOfFields;
        numOfKeys=in_numOfKeys;
        fieldNames=new String[numOfFields];
        fieldTypes = new LColType[numOfFields];
        keys=new int[numOfKeys];
    }

    //--- PSQUCONVERT ----------------------------------------------------------------------------

    public ATemplate( Template templ ) {
        String name,dummy;
        int i,k;
        boolean sfound;

        numOfFields = templ.numOfFields;

        fieldNames=new String[numOfFields];
        fieldTypes = new LColType[numOfFields];

        name=dummy=null;

        for ( i=0; i<numOfFields; i++ ) {
            name = templ.fieldNames[i];
            sfound=false;
            fieldTypes[i] = new LColType();
            fieldTypes[i].basetype=fieldTypes[i].spectype=templ.fieldTypes[i];

            // Special types are encoded in the field name as "name(XX:...)"
            switch(fieldTypes[i].basetype) {
                case 2:
                    // Base type 2 needs at least three characters after '(' for the tag check;
                    // shorter names are kept whole.
                    int si=name.indexOf('(');
                    if ( si >= 0 && name.length() >= si+4 ) {
                        // For "price(D0:x)", si is 5, dummy is "D0:" and the stored name becomes
                        // "price".
                        dummy=name.substring(si+1,si+4);
                        if ( dummy.equals("E0:") ) {
                            fieldTypes[i].spectype=210;
                            fieldNames[i]=name.substring(0,si);
                            sfound=true;
                            // The marker and the last character are dropped: for "color(E0:red;
                            // green)", substring(9,19) gives "red; green", which splits into "red"
                            // and "green".
                            name=name.substring(si+4,name.length()-1);
                            k=0;
                            StringTokenizer st=new StringTokenizer(name,";");
                            // The array is sized by countTokens, so k never goes past its end.
                            String s[]=new String[st.countTokens()];
                            while ( st.hasMoreTokens() )
                                s[k++]=st.nextToken().trim();
                            fieldTypes[i].data=s;
                        }
                        else if ( dummy.equals("D0:") ) {
                            // For D0, T0 and T1, only the text before '(' is kept, and the rest of
                            // the marker is discarded.
                            fieldTypes[i].spectype=220;
                            fieldNames[i]=name.substring(0,si);
                            sfound=true;
                        }
                        else if ( dummy.equals("T0:") ) {
                            fieldTypes[i].spectype=230;
                            fieldNames[i]=name.substring(0,si);
                            sfound=true;
                        }
                        else if ( dummy.equals("T1:") ) {
                            fieldTypes[i].spectype=231;
                            fieldNames[i]=name.substring(0,si);
                            sfound=true;
                        }
                    }
                    break;
                case 4:
                    int pi=name.indexOf('(');
                    // For "qty(P2:)", pi is 3, the characters at 4 and 6 are 'P' and ':', and the
                    // digit "2" gives spectype 412.
                    if ( pi >= 0 && name.charAt(pi+1)=='P' && name.charAt(pi+3)==':' ) {
                        fieldTypes[i].spectype=410;
                        try {
                            fieldTypes[i].spectype+=Integer.parseInt(name.substring(pi+2,pi+3));
                        }
                        catch(NumberFormatException e) {
                            // A non-digit such as "(Px:" falls back to the plain type 4, but the
                            // name is still cut at '('.
                            fieldTypes[i].spectype=4;
                        }
                        fieldNames[i]=name.substring(0,pi);
                        sfound=true;
                    }
                    break;
            }

            // Names without a recognised marker are kept whole, parentheses included.
            if ( sfound == false )
                fieldNames[i]=name;
        }
        // The key indices are copied one by one, so the two arrays are not shared.
        numOfKeys=templ.numOfKeys;
        keys=new int[templ.numOfKeys];
        for ( i=0; i<templ.numOfKeys; i++ )
            keys[i] = templ.keys[i];
    }


    //--- ICONVERT ----------------------------------------------------------------------------

    public ATemplate( INTemplate templ ) {
        String name,dummy;
        int i,k;
        boolean sfound;

        numOfFields = templ.numOfFields;

        fieldNames=new String[numOfFields];
        fieldTypes = new LColType[numOfFields];
        // The key count is built up in the loop from the low bit of each field's type.
        numOfKeys=0;

        name=dummy=null;

        for ( i=0; i<numOfFields; i++ ) {
            name = templ.fieldNames[i];
            sfound=false;
            fieldTypes[i] = new LColType();
            fieldTypes[i].basetype=fieldTypes[i].spectype=templ.fieldTypes[i];

            // Special types are encoded in the field name as "name(XX:...)"
            switch(fieldTypes[i].basetype) {
                case 2:
                    int si=name.indexOf('(');
                    if ( si >= 0 && name.length() >= si+4 ) {
                        dummy=name.substring(si+1,si+4);
                        if ( dummy.equals("E0:") ) {
                            fieldTypes[i].spectype=210;
                            fieldNames[i]=name.substring(0,si);
                            sfound=true;
                            name=name.substring(si+4,name.length()-1);
                            k=0;
                            StringTokenizer st=new StringTokenizer(name,";");
                            String s[]=new String[st.countTokens()];
                            while ( st.hasMoreTokens() )
                                s[k++]=st.nextToken().trim();
                            fieldTypes[i].data=s;
                        }
                        else if ( dummy.equals("D0:") ) {
                            fieldTypes[i].spectype=220;
                            fieldNames[i]=name.substring(0,si);
                            sfound=true;
                        }
                        else if ( dummy.equals("T0:") ) {
                            fieldTypes[i].spectype=230;
                            fieldNames[i]=name.substring(0,si);
                            sfound=true;
                        }
                        else if ( dummy.equals("T1:") ) {
                            fieldTypes[i].spectype=231;
                            fieldNames[i]=name.substring(0,si);
                            sfound=true;
                        }
                    }
                    break;
                case 4:
                    int pi=name.indexOf('(');
                    if ( pi >= 0 && name.charAt(pi+1)=='P' && name.charAt(pi+3)==':' ) {
                        fieldTypes[i].spectype=410;
                        try {
                            fieldTypes[i].spectype+=Integer.parseInt(name.substring(pi+2,pi+3));
                        }
                        catch(NumberFormatException e) {
                            fieldTypes[i].spectype=4;
                        }
                        fieldNames[i]=name.substring(0,pi);
                        sfound=true;
                    }
                    break;
            }
            if ( sfound == false )
                fieldNames[i]=name;
            // Because the switch matches types 2 and 4 exactly, an odd type such as 3 or 5 marks a
            // key but gets no marker decoding.
            if ( ( templ.fieldTypes[i] & 1 ) != 0 ) numOfKeys++;
        }

        // A second pass reuses numOfKeys as the fill index and ends at the same count; for
        // example, types 3, 2 and 5 give keys {0, 2}.
        keys=new int[numOfKeys];
        numOfKeys=0;
        for ( i=0; i<numOfFields; i++ )
            if ( ( templ.fieldTypes[i] & 1 ) != 0 )
                keys[numOfKeys++]=i;
    }



}
