package cost.lambda;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Polygon;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Text of examples/web/o3space.lni's scene in an O3F font with cubic curves ("c" lines, as TTF2O3F writes them). */
class O3TextTest
{
	@Test
	void cubicCurveOfAGlyphIsDrawn() throws Exception
	{
		Lambda l = OmegaSpaceTest.start("examples/gate/scene-tags.txt", "o3space.lni");
		OmegaSpace os = (OmegaSpace) l.lf.getComponent(0);
		O_3Space scene = (O_3Space) os.oggetti[0];
		OmegaSpaceTest.waitFor(() -> scene.o3objs.size() == 12);
		LT_interface ctrl = (LT_interface) l.lb.repo.get("CTRL3");
		ctrl.setValueRowCol(2, 0, "0");
		ctrl.setValueRowCol(3, 0, "0");

		// an arch from (0,0) to (10,0) rising to 7.5 at its middle, at size 20 on a size 10 font
		K_O3Ffont f = new K_O3Ffont();
		assertTrue(f.ParseFont(new Vector<>(List.of("O3F 1.0", "*:SIZE=10", "G:79,12", "m:0,0", "c:0,10,10,10,10,0", "o:"))));
		O3_R_text text = (O3_R_text) O3SpaceTest.find(scene, "TEXT_1");
		text.o3f = f;
		text.chind = new int[] { 'O' };
		text.RecalcShape();

		assertEquals(1, text.shapes.size());
		Polygon arch = (Polygon) text.shapes.get(0);
		assertTrue(arch.npoints > 2);
		int rise = 0;
		for (int i = 0; i < arch.npoints; i++)
			rise = Math.max(rise, Math.abs(arch.ypoints[i] - arch.ypoints[0]));
		assertTrue(rise > 10, "rise " + rise);
		assertEquals(20, Math.abs(arch.xpoints[arch.npoints - 1] - arch.xpoints[0]));
		l.lf.dispose();
	}
}
