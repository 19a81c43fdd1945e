/*
 * Writes a small ini and reads it through JIniFile, erases a section and writes values, then reads
 * the file that UpdateFile wrote with a second JIniFile, checking written keys, unwritten ones and
 * the erased section.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;


public class JIniFileTest {

	@Rule public TemporaryFolder folder = new TemporaryFolder();

	@Test public void readsDefaultsErasesAndWritesBack() throws Exception {
		File file = folder.newFile("test.ini");
		Files.writeString(file.toPath(), "[Form]\nLeft=12\nTop=high\n[Scores]\n1-Name=Ann\n");
		JIniFile ini = new JIniFile(file.getPath());
		assertEquals(12, ini.ReadInteger("Form", "Left", 0));
		// Top=high is no number, so ReadInteger gives the default 7, while the text itself still
		// survives the rewrite.
		assertEquals(7, ini.ReadInteger("Form", "Top", 7));
		assertEquals(7, ini.ReadInteger("Form", "Width", 7));
		assertEquals("none", ini.ReadString("Player", "Name", "none"));
		ini.EraseSection("Scores");
		assertEquals("none", ini.ReadString("Scores", "1-Name", "none"));
		ini.WriteString("Player", "Name", "Zoe");
		ini.WriteInteger("Form", "Left", 30);
		ini.UpdateFile();
		JIniFile again = new JIniFile(file.getPath());
		assertEquals("Zoe", again.ReadString("Player", "Name", "none"));
		assertEquals(30, again.ReadInteger("Form", "Left", 0));
		assertEquals("high", again.ReadString("Form", "Top", "none"));
		assertEquals("none", again.ReadString("Scores", "1-Name", "none"));
	}

}
