/*
 * Converts field values between a stored form and display text for a data set described by two
 * templates indexed in parallel by field number. getInitialValue formats an input-template default
 * according to the field's spectype, and Prepare2Travel turns displayed row values back into the
 * stored form. Fields with attribute bit 2 set each get a row, numbered from 1 by EFieldRecord.
 * The constructor does not set atemp, so it must be assigned before either conversion runs.
 */
package cost.lambda;

import cost.util.INTemplate;
import cost.util.Record;

public class PADData {
    public String nameOfData;
    public INTemplate intemp;
    public ATemplate atemp;

    public PADData(String nameOfData, INTemplate intemp) throws Exception {
        this.nameOfData = nameOfData;
        this.intemp = intemp;
    }

    public int getNumOfRows() throws Exception {
        int n = 0;
        for (int i = 0; i < this.intemp.numOfFields; i++) {
            if ((this.intemp.fieldAttrs[i] & 2) != 0) {
                n++;
            }
        }
        // Row 0 is the extra row, and EFieldRecord ignores it. Attributes {2, 0, 3} mark two
        // fields and give 3.
        return n + 1;
    }

    private String getInitialValue(int i) throws Exception {
        String k = this.intemp.fieldDeflt[i].trim();
        if (k.length() <= 0) {
            return k;
        }
        switch (this.atemp.fieldTypes[i].spectype) {
            case 210:
                int n;
                try {
                    // A non-numeric default picks choice 0; otherwise "2" picks the third choice.
                    n = Integer.parseInt(k);
                } catch (Exception e) {
                    n = 0;
                }
                k = ((String[]) this.atemp.fieldTypes[i].data)[n];
                return k;
            case 220:
                switch (k.length()) {
                    case 8:
                        // Split 4/2/2, so 12345678 becomes 1234/56/78; any other length gives
                        // empty text.
                        k = k.substring(0, 4) + "/" + k.substring(4, 6) + "/" + k.substring(6, 8);
                        return k;
                    default:
                        k = "";
                        return k;
                }
            case 230:
                // Zero means no value. Other values are left-padded to eight digits, so 1234567
                // becomes 01:23:45.67.
                if (k.equals("0")) {
                    k = "";
                    return k;
                }
                while (k.length() < 8) {
                    k = "0" + k;
                }
                k = k.substring(0, 2) + ":" + k.substring(2, 4) + ":" + k.substring(4, 6) + '.' + k.substring(6);
                return k;
            case 231:
                if (k.equals("0")) {
                    k = "";
                    return k;
                }
                // Nine digits give three fractional digits: 123456789 becomes 12:34:56.789.
                while (k.length() < 9) {
                    k = "0" + k;
                }
                k = k.substring(0, 2) + ":" + k.substring(2, 4) + ":" + k.substring(4, 6) + '.' + k.substring(6);
                return k;
            case 410:
            case 411:
            case 412:
            case 413:
            case 414:
            case 415:
            case 416:
            case 417:
            case 418:
            case 419:
                // The spectype's last digit is the number of decimals. Extra decimals are cut, not
                // rounded, and missing ones are padded with zeros. With 412, 3.14159 gives 3.14,
                // 2.5 gives 2.50 and 5 gives 5.00; with 410, 7 becomes 7. with the dot kept.
                int padlen = this.atemp.fieldTypes[i].spectype - 410;
                int kdot = k.indexOf('.');
                if (kdot < 0) {
                    k = k + ".";
                } else {
                    int nafter = k.length() - (kdot + 1);
                    if (nafter > padlen) {
                        k = k.substring(0, kdot + padlen +1);
                        nafter = padlen;
                    }
                    padlen -= nafter;
                }
                while (padlen > 0) {
                    k = k + "0";
                    padlen--;
                }
                return k;
            default:
                return k;
        }
    }

    public void EFieldRecord(Record row, String data, int rownum) throws Exception {
        // Counts rownum down on each field with bit 2 set and stops at the rownum-th one, so
        // attributes {2, 0, 2} with rownum 2 select field 2. A row of 0 or less is ignored, and a
        // rownum above the marked count ends on the last field.
        if (rownum > 0) {
            int selected = -1;
            for (int ff = 0; ff < this.intemp.numOfFields; ff++) {
                selected = ff;
                if ((this.intemp.fieldAttrs[ff] & 2) != 0) {
                    rownum--;
                    if (rownum == 0) {
                        break;
                    }
                }
            }
            row.fieldValues[selected] = data;
        }
    }

    public void Prepare2Travel(Record row, String[] specs) throws Exception {
        String fv;
        int ff = 0;
        // Walks atemp's fields, so row needs that many values; spectypes not listed pass through
        // trimmed.
        while (ff < this.atemp.numOfFields) {
            fv = row.fieldValues[ff].trim();
            switch (this.atemp.fieldTypes[ff].spectype) {
                case 1:
                case 2:
                case 3:
                    // Empty numeric values become 0, or 0.0 for spectype 4.
                    if (fv.equals("")) {
                        fv = "0";
                        break;
                    }
                    break;
                case 4:
                    if (fv.equals("")) {
                        fv = "0.0";
                        break;
                    }
                    break;
                case 210:
                    if (!fv.equals("")) {
                        // Display text becomes its index in the choice list, so the second choice
                        // gives 1; text not in the list stays as it is.
                        for (int pf = 0; pf < ((String[]) this.atemp.fieldTypes[ff].data).length; pf++) {
                            if (fv.equals(((String[]) this.atemp.fieldTypes[ff].data)[pf])) {
                                fv = Integer.toString(pf);
                                break;
                            }
                        }
                        break;
                    }
                    break;
                case 220:
                    if (!fv.equals("")) {
                        // Characters 6-9, 3-4 and 0-1 are joined, so 12/34/5678 gives 56783412;
                        // empty gives eight zeros.
                        fv = fv.substring(6, 10) + fv.substring(3, 5) + fv.substring(0, 2);
                        break;
                    }
                    fv = "00000000";
                    break;
                case 230:
                    if (!fv.equals("")) {
                        // An eight-character hh:mm:ss value gains 00. A longer value only loses
                        // its separators, so 12:34:56.78 gives 12345678.
                        if (fv.length() != 8) {
                            fv = fv.substring(0, 2) + fv.substring(3, 5) + fv.substring(6, 8) + fv.substring(9);
                            break;
                        }
                        fv = fv.substring(0, 2) + fv.substring(3, 5) + fv.substring(6, 8) + "00";
                        break;
                    }
                    fv = "00000000";
                    break;
                case 231:
                    if (!fv.equals("")) {
                        // 12:34:56.789 gives 123456789; empty gives nine zeros.
                        fv = fv.substring(0, 2) + fv.substring(3, 5) + fv.substring(6, 8) + fv.substring(9);
                        break;
                    }
                    fv = "000000000";
                    break;
            }
            row.fieldValues[ff] = fv.trim();
            ff++;
        }
    }
}
