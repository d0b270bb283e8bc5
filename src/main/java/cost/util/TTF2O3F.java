package cost.util;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;

class TTF2O3F {
  public static void main (String[] args) {
    TTF2O3F lp = new TTF2O3F();
    lp.main2(args);
  }
  
  public void main2 (String[] args) {
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    String[] names = ge.getAvailableFontFamilyNames();
    if(args.length == 0) {
      System.err.println("Available fonts are:");
      for(int i=0; i<names.length; i++) {
        System.err.println("#" + i + "    '" + names[i] + "'");
      }
      System.exit(0);
    } else if(args.length == 1) {
      System.err.println("TTF2O3F <font number> <font size>");
      System.exit(0);
    }
    
    try {
      int idx = Integer.parseInt(args[0]);
      int size = Integer.parseInt(args[1]);
      Font f = new Font(names[idx], Font.PLAIN, size);
      System.err.println("Loaded: " + f);
      Graphics2D g2 = ge.createGraphics(new BufferedImage(1000,1000,BufferedImage.TYPE_BYTE_BINARY));
      FontRenderContext frc = g2.getFontRenderContext();
      
      int mc = f.getMissingGlyphCode();
      char[] ch = new char[1];
      float[] coords = new float[6];
      float[] pos = new float[4];
      GlyphVector gv;
   
      System.out.println("O3F 1.0");
      System.out.println("*:NAME=" + f.getFontName());
      System.out.println("*:SIZE=" + f.getSize());
      // index -1 emits the missing glyph, then characters 0..255
      for(int i=-1; i<256; i++) {
        if(i<0) {
          int[] mclist = new int[1];
          mclist[0] = mc;
          gv = f.createGlyphVector(frc, mclist);
        } else {
          ch[0] = (char)i;
          gv = f.createGlyphVector(frc, new String(ch));
        }
        
        if(gv.getNumGlyphs() != 1) {
          System.err.println("ERROR: cannot convert fonts using multiple glyphs");
          System.exit(0);
        }
        
        if(i<0 || (gv.getGlyphCode(0) != mc)) {
          gv.getGlyphPositions(0,2,pos);
          System.out.println("G:" + i + "," + pos[2]);
          PathIterator pi = gv.getGlyphOutline(0).getPathIterator(null);
          while(!pi.isDone()) {
            int t = pi.currentSegment(coords);
            switch(t) {
            case PathIterator.SEG_MOVETO:
              if(coords[1] != 0) {
                coords[1] = -coords[1];
              }
              System.out.println("m:" + coords[0] + "," + coords[1]);
              break;

            case PathIterator.SEG_LINETO:
              if(coords[1] != 0) {
                coords[1] = -coords[1];
              }
              System.out.println("l:" + coords[0] + "," + coords[1]);
              break;

            case PathIterator.SEG_QUADTO:
              if(coords[1] != 0) {
                coords[1] = -coords[1];
              }
              if(coords[3] != 0) {
                coords[3] = -coords[3];
              }
              System.out.println("q:" + coords[0] + "," + coords[1] + "," + 
                coords[2] + "," + coords[3]);
              break;

            case PathIterator.SEG_CUBICTO:
              if(coords[1] != 0) {
                coords[1] = -coords[1];
              }
              if(coords[3] != 0) {
                coords[3] = -coords[3];
              }
              if(coords[5] != 0) {
                coords[5] = -coords[5];
              }
              System.out.println("c:" + coords[0] + "," + coords[1] + "," + 
                coords[2] + "," + coords[3] + "," + coords[4] + "," + coords[5]);
              break;

            case PathIterator.SEG_CLOSE:
              System.out.println("o:");
              break;
            }
            
            pi.next();
          }
        }
      }
    } catch(Exception e) {
      e.printStackTrace(System.err);
    }
  }
}
