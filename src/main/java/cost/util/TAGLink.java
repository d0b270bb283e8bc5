package cost.util;

public class TAGLink {
   public String tagName=null;
   public Template templ=null;
   
   public final static int MODE_ALL=0;
   public final static int MODE_SNP=1;
   public final static int MODE_NEW=2;
   
   public int mode=MODE_ALL;
   
   public TAGLink() {}
   
   public TAGLink(String tagName) {
      this.tagName=tagName;
   }
   public TAGLink(String tagName, int mode) {
      this.tagName=tagName;
      this.mode=mode;
   }
   public TAGLink(String tagName, Template templ) {
      this.tagName=tagName;
      this.templ=templ;
   }
   public TAGLink(String tagName, Template templ, int mode) {
      this.tagName=tagName;
      this.templ=templ;
      this.mode=mode;
   }
}
