/*
 * Serializable description of a set of query fields, kept in six parallel arrays indexed by field
 * number, together with a clearing value and a parea value. An instance can be built empty for a
 * given field count, copied from another, or parsed from a Record. When built from a Record,
 * clearing also reports failure: -1 when the record is not alive and -2 when parsing fails.
 */
package cost.util;

import java.io.Serializable;

public class INTemplate implements Serializable {

    /*
     * attributes of a query field
     */
    public static final int AT_KEY = 0x01;
    public static final int AT_INPUT = 0x02;

    /*
     * fill operations on a query field
     */
    public static final int FI_NOTHING = 0x00;
    public static final int FI_NOW = 0x01;
    public static final int FI_TODAY = 0x02;
    public static final int FI_USERID = 0x03;
    public static final int FI_USID_FUL = 0x04;
    public static final int FI_USPW_FUL = 0x05;
    public static final int FI_OPERATOR = 0x06;
    public static final int FI_CLEARING = 0x07;
    public static final int FI_PAREA = 0x08;
    public static final int FI_GATE = 0x09;
    public static final int FI_KEY = 0x0a;

    public static final int FI_DEFAULT = 0x64;

    /**
     * Length of every per-field array; the arrays must stay the same length as this count.
     */
    public int numOfFields;
    public String[] fieldNames;
    public int[] fieldTypes;
    public int[] fieldFills;
    public int[] fieldAttrs;
    public String[] fieldCnstr;
    public String[] fieldDeflt;
    public int clearing;
    public long parea;

    public INTemplate() { }

    /**
     * Fills every field with empty strings and zeros, ready to be set one at a time.
     */
    public INTemplate(int num, int cl, long ly) {
        numOfFields = num;
        fieldNames = new String[numOfFields];
        fieldTypes = new int[numOfFields];
        fieldFills = new int[numOfFields];
        fieldAttrs = new int[numOfFields];
        fieldCnstr = new String[numOfFields];
        fieldDeflt = new String[numOfFields];
        for(int i = 0; i < numOfFields; i++) {
            fieldNames[i] = "";
            fieldTypes[i] = 0;
            fieldFills[i] = 0;
            fieldAttrs[i] = 0;
            fieldCnstr[i] = "";
            fieldDeflt[i] = "";
        }
        clearing = cl;
        parea = ly;
    }

    /**
     * Allocates new arrays so the copies can change independently; the String elements themselves
     * are shared.
     */
    public INTemplate(INTemplate it) {
        numOfFields = it.numOfFields;
        fieldNames = new String[numOfFields];
        fieldTypes = new int[numOfFields];
        fieldFills = new int[numOfFields];
        fieldAttrs = new int[numOfFields];
        fieldCnstr = new String[numOfFields];
        fieldDeflt = new String[numOfFields];
        for(int i = 0; i < numOfFields; i++) {
            fieldNames[i] = it.fieldNames[i];
            fieldTypes[i] = it.fieldTypes[i];
            fieldFills[i] = it.fieldFills[i];
            fieldAttrs[i] = it.fieldAttrs[i];
            fieldCnstr[i] = it.fieldCnstr[i];
            fieldDeflt[i] = it.fieldDeflt[i];
        }
        clearing = it.clearing;
        parea = it.parea;
    }

    /**
     * Expected layout: fieldValues[1] holds clearing, [2] holds parea and [3] holds the count,
     * then six values per field starting at index 4. So field i starts at 4+6i, and a count of 2
     * reads up to index 15.
     */
    public INTemplate(Record r) {
        if(r.alive) {
            try {
                int cnt = 4;
                clearing = Integer.parseInt(r.fieldValues[1]);
                parea = Long.parseLong(r.fieldValues[2]);
                numOfFields = Integer.parseInt(r.fieldValues[3]);
                fieldNames = new String[numOfFields];
                fieldTypes = new int[numOfFields];
                fieldFills = new int[numOfFields];
                fieldAttrs = new int[numOfFields];
                fieldCnstr = new String[numOfFields];
                fieldDeflt = new String[numOfFields];
                for(int i = 0; i < numOfFields; i++) {
                    fieldNames[i] = r.fieldValues[cnt++];
                    fieldTypes[i] = Integer.parseInt(r.fieldValues[cnt++]);
                    fieldFills[i] = Integer.parseInt(r.fieldValues[cnt++]);
                    fieldAttrs[i] = Integer.parseInt(r.fieldValues[cnt++]);
                    fieldCnstr[i] = r.fieldValues[cnt++];
                    fieldDeflt[i] = r.fieldValues[cnt++];
                }
            } catch(Exception e) {
                // A bad number or too few values leaves the arrays partly filled and marks the
                // template with clearing -2.
                e.printStackTrace();
                clearing = -2;
            }
        }
        else
            clearing = -1;
    }

}
