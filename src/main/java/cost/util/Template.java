package cost.util;

import cost.util.rex.RexConnector;

import java.io.Serializable;

public class Template implements Serializable {
   public int numOfFields;
   public String[] fieldNames;
   public int[] fieldTypes;
   public int numOfKeys;
   public int[] keys;
   public int clearing;
   public long parea;

	/** A Template with this value assigned uses the automatic generation of
	 *  the tuple template.
	 */
   public final static Template AUTOSET=null;
   
   public Template() {}
   public Template(int numOfFields, int numOfKeys, int clearing, long parea) {
      this.numOfFields=numOfFields;
      this.numOfKeys=numOfKeys;
      this.fieldNames=new String[numOfFields];
      this.fieldTypes=new int[numOfFields];
      this.keys=new int[numOfKeys];
      this.clearing=clearing;
      this.parea=parea;
   }
   
   public Template(Template model) {
      numOfFields=model.numOfFields;
      fieldNames=new String[model.numOfFields];
      fieldTypes=new int[model.numOfFields];
      for(int i=0; i<model.numOfFields; i++) {
         fieldNames[i]=model.fieldNames[i];
         fieldTypes[i]=model.fieldTypes[i];
      }
      numOfKeys=model.numOfKeys;
      keys=new int[model.numOfKeys];
      for(int i=0; i<model.numOfKeys; i++) {
         keys[i]=model.keys[i];
      }
      clearing=model.clearing;
      parea=model.parea;
   }
   
   public Template(Record r)
   {
      if(r.alive)
         {
         try
            {
            clearing=Integer.parseInt(r.fieldValues[1]);
            parea=Long.parseLong(r.fieldValues[2]);
            numOfFields=Integer.parseInt(r.fieldValues[3]);
            numOfKeys=Integer.parseInt(r.fieldValues[4]);
            int j=5;
            fieldNames=new String[numOfFields];
            fieldTypes=new int[numOfFields];
            for(int i=0; i<numOfFields; i++)
               {
               fieldNames[i]=r.fieldValues[j++];
               fieldTypes[i]=Integer.parseInt(r.fieldValues[j++]);
               }
            keys=new int[numOfKeys];
            for(int i=0; i<numOfKeys; i++)
               keys[i]=Integer.parseInt(r.fieldValues[j++]);
            }
         catch(Exception e)
            {
            e.printStackTrace();
            clearing=-2;
            }
         }
      else
         clearing=-1;
   }
   
   public void FromRCX(Record r) {
      int j, i;

      if(r.alive)
         {
         try
            {
            j=1;

            System.out.println("TREC:"+r);

            numOfFields=Integer.parseInt(r.fieldValues[j++]);
            fieldNames=new String[numOfFields];
            fieldTypes=new int[numOfFields];
            for(i=0; i<numOfFields; i++)
               fieldNames[i]=r.fieldValues[j++];

            for(i=0; i<numOfFields; i++)
               fieldTypes[i]=Integer.parseInt(r.fieldValues[j++]);

            numOfKeys=Integer.parseInt(r.fieldValues[j++]);
            keys=new int[numOfKeys];
            for(i=0; i<numOfKeys; i++)
               keys[i]=Integer.parseInt(r.fieldValues[j++]);
            clearing=Integer.parseInt(r.fieldValues[j++]);
            parea=Long.parseLong(r.fieldValues[j++]);
            }
         catch(Exception e)
            {
            e.printStackTrace();
            clearing=-2;
            }
         }
      else
         clearing=-1;
   }
   
   public void AddKey(int k) {
      int[] oldkeys=keys;
      keys=new int[numOfKeys+1];
      for(int i=0; i<numOfKeys; i++) {
         keys[i]=oldkeys[i];
      }
      keys[numOfKeys++]=k;
   }

   public static Template Recv(RexConnector con) throws Exception {
      Template ret;
      int numOfFields=con.dis.readInt();
      int i;
      
      if(numOfFields<0) return Template.AUTOSET;
      
      ret=new Template();
      
      ret.numOfFields=numOfFields;
      ret.fieldNames=new String[ret.numOfFields];
      for(int f=0; f<ret.numOfFields; f++) {
         ret.fieldNames[f]=con.dis.readUTF();
      }
      
      ret.fieldTypes=new int[ret.numOfFields];
      for(i=0; i<ret.numOfFields; i++) {
         ret.fieldTypes[i]=con.dis.readInt();
      }
      
      ret.numOfKeys=con.dis.readInt();
      ret.keys=new int[ret.numOfKeys];
      for(i=0; i<ret.numOfKeys; i++) {
         ret.keys[i]=con.dis.readInt();
      }
      
      ret.clearing=con.dis.readInt();
      ret.parea=con.dis.readLong();
      
      return ret;
   }
   
   public static void Send(Template t, RexConnector con) throws Exception {
      int i;
      
      if(t==Template.AUTOSET) {
         con.dos.writeInt(-1);
         return;
      }
      
      con.dos.writeInt(t.numOfFields);
      for(int f=0; f<t.numOfFields; f++) {
         con.dos.writeUTF(t.fieldNames[f]);
      }
      
      for(i=0; i<t.numOfFields; i++) {
         con.dos.writeInt(t.fieldTypes[i]);
      }
      
      con.dos.writeInt(t.numOfKeys);
      for(i=0; i<t.numOfKeys; i++) {
         con.dos.writeInt(t.keys[i]);
      }
      
      con.dos.writeInt(t.clearing);
      con.dos.writeLong(t.parea);
   }
}
