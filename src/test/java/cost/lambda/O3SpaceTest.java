package cost.lambda;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/** examples/web/o3space.lni: a 3D scene made from the rows of a tag of the gate stand-in. */
class O3SpaceTest
{
	static O3_R_object find(O_3Space s, String id)
	{
		for (Object o : s.o3objs)
			if (((O3_R_object) o).id.equals(id)) return (O3_R_object) o;
		return null;
	}

	@Test
	void sceneFromATagDrawsTurnsAndDescribes() throws Exception
	{
		Lambda l = OmegaSpaceTest.start("examples/gate/scene-tags.txt", "o3space.lni");
		OmegaSpace os = (OmegaSpace) l.lf.getComponent(0);
		O_3Space scene = (O_3Space) os.oggetti[0];
		OmegaSpaceTest.waitFor(() -> scene.o3objs.size() == 12);
		assertEquals(O3_R_sphere.class, find(scene, "SPHERE_1").getClass());
		assertEquals(O3_R_text.class, find(scene, "TEXT_1").getClass());
		assertNotNull(((O3_R_text) find(scene, "TEXT_1")).o3f.glyph['A']);

		// ROTATION_XY/Z of the LNI are degrees, as the CONTROL rows are
		assertEquals(Math.toRadians(30), os.rot[0], 1e-9);
		assertEquals(Math.toRadians(20), os.rot[1], 1e-9);

		// every line type draws, long dots included
		BufferedImage img = new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB);
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> scene.Spec2DPaint(img.getGraphics()));

		// seen from above, the mast leaning along V1:0:1 reaches 60/sqrt(2) further in x
		LT_interface ctrl = (LT_interface) l.lb.repo.get("CTRL3");
		ctrl.setValueRowCol(2, 0, "0");
		ctrl.setValueRowCol(3, 0, "0");
		O3_R_polyline mast = (O3_R_polyline) find(scene, "PL_MAST");
		assertEquals(42, mast.shape.xpoints[1] - mast.shape.xpoints[0]);
		double[][] r = find(scene, "CONE_1").rotmtx;
		assertEquals(Math.sqrt(0.5), r[0][2], 1e-9);
		assertEquals(Math.sqrt(0.5), r[2][2], 1e-9);

		// hovering a vertex shows its description
		O3_R_polyline x = (O3_R_polyline) find(scene, "PL_AXIS_X");
		os.dispatchEvent(new MouseEvent(os, MouseEvent.MOUSE_MOVED, 0, 0, x.shape.xpoints[1], x.shape.ypoints[1], 0,
				false));
		assertEquals("x axis", scene.desc);
		l.lf.dispose();
	}
}

/** The right menu's "add" of the same scene, in a JVM of its own (one Global per JVM). */
class O3SpaceAddTest
{
	@Test
	void rightMenuAddsAnObjectThroughItsEditFrameAndTheTag() throws Exception
	{
		Lambda l = OmegaSpaceTest.start("examples/gate/scene-tags.txt", "o3space.lni");
		OmegaSpace os = (OmegaSpace) l.lf.getComponent(0);
		O_3Space scene = (O_3Space) os.oggetti[0];
		OmegaSpaceTest.waitFor(() -> scene.o3objs.size() == 12);
		os.dispatchEvent(OmegaSpaceTest.mouse(os, MouseEvent.MOUSE_PRESSED, 290, 240, InputEvent.BUTTON3_MASK));
		scene.actionPerformed(new ActionEvent(scene, ActionEvent.ACTION_PERFORMED, "ADD_SPHERE"));
		O3_K_EditFrame f = null;
		for (Frame x : Frame.getFrames())
			if (x instanceof O3_K_EditFrame && x.isShowing()) f = (O3_K_EditFrame) x;
		assertTrue(f.ba.isShowing() && f.ba.getParent().getHeight() >= 34);
		assertEquals("290.0", f.locx.getText());

		// ID, location and rotation (degrees) typed in the frame reach the gate's store and come back
		f.cb.setState(false);
		f.tf.setText("2");
		f.locz.setText("50");
		f.rotx.setText("90");
		f.actionPerformed(new ActionEvent(f.ba, ActionEvent.ACTION_PERFORMED, ""));
		OmegaSpaceTest.waitFor(() -> O3SpaceTest.find(scene, "SPHERE_2") != null);
		O3_R_object s = O3SpaceTest.find(scene, "SPHERE_2");
		assertEquals(O3_R_sphere.class, s.getClass());
		assertArrayEquals(new double[] { 290, 240, 50 }, s.loc, 1e-9);
		assertEquals(-1, s.rotmtx[1][2], 1e-9);
		assertTrue(OmegaSpaceTest.gateOut.indexOf("Gate: set SCENE ;;SPHERE_2;0;255:0:255;0;290.0:240.0:50.0;M") >= 0);
		assertFalse(f.isDisplayable());
		l.lf.dispose();
	}
}
