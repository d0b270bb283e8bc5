package cost.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SnapViewer over the example snapshots, their times set as a camera would have written them. */
class SnapViewerTest
{
	@TempDir
	File dir;

	@Test
	void opensTheSnapshotAfterTheTimeAndSteps() throws Exception
	{
		File cam = new File(dir, "cam_1");
		cam.mkdir();
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		String[][] snaps = { { "snap1.bmp", "20240501100000" }, { "snap2.png", "20240501100500" }, { "snap3.bmp", "20240501101000" } };
		for (String[] s : snaps)
		{
			File to = new File(cam, s[0]);
			Files.copy(new File("examples/snap/cam_1", s[0]).toPath(), to.toPath());
			to.setLastModified(f.parse(s[1]).getTime());
		}
		SnapViewer v = new SnapViewer();
		v.main2(new String[] { dir.getPath(), "cam_1", "20240501100400" });
		assertEquals(1, v.actual);
		assertEquals("10:10:00", v.next.getLabel());
		v.actionPerformed(new ActionEvent(v.next, 0, ""));
		assertEquals(64, v.im.getWidth(null)); // the BMP, read by image4j
		assertEquals("||", v.next.getLabel());
		v.dispose();
	}
}
