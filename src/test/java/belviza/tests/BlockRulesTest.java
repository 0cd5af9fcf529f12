/*
 * Checks block naming, marker-line recognition and block parsing by calling BlockUtils and
 * IOBlockParser directly, with no editor or database. Names are built from a type and an id and
 * turned back into ids. Marker lines are parsed into kind, block type and name. Whole texts go
 * through the parser to check nesting, parent names, block content and error counts.
 */
package belviza.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

import belviza.Block.BlockType;
import belviza.Block.EditorBlock;
import belviza.Parser.BlockLine;
import belviza.Parser.BlockLineType;
import belviza.Parser.IOBlockParser;
import belviza.Utils.BlockUtils;

/** The rules that Insert Block and save rest on: block names, marker lines, marked blocks. */
public class BlockRulesTest {

	@Test
	public void blockNamesCountOnPast999() {
		assertEquals("ca999", BlockUtils.getBlockNameWithID(BlockType.Code, 999));
		// An id of 1000 gives tb001 even though Code is passed, so names past 999 move on to
		// another series instead of growing a fourth digit.
		assertEquals("tb001", BlockUtils.getBlockNameWithID(BlockType.Test, 1000));
		// Each id, including those past 999, must survive the trip from id to name and back, so
		// the name alone recovers ids up to at least 1999.
		for (int id : new int[] { 1, 999, 1000, 1998, 1999 })
			assertEquals(id, (int) BlockUtils.getBlockIdFromName(BlockUtils.getBlockNameWithID(BlockType.Code, id)).getSecond());
	}

	@Test
	public void markerLinesGiveKindTypeAndName() {
		BlockLine start = BlockUtils.getBlockInfoFromLine("//Start Of Test-Block : tb005", true);
		assertEquals(BlockLineType.Start, start.getLinetype());
		assertEquals(BlockType.Test, start.getBlocktype());
		assertEquals("tb005", start.getBlockname());
		// With false, a line without the leading // is still parsed as a marker.
		BlockLine end = BlockUtils.getBlockInfoFromLine("End Of Code-Block : ca001", false);
		assertEquals(BlockLineType.End, end.getLinetype());
		assertEquals(BlockType.Code, end.getBlocktype());
		assertNull(BlockUtils.getBlockInfoFromLine("// a plain comment", true));
		// With true, the same kind of line without // is rejected, so the flag decides whether the
		// comment prefix is required.
		assertNull(BlockUtils.getBlockInfoFromLine("Start Of Code-Block : ca001", true));
	}

	@Test
	public void parserNestsBlocksAndReportsBrokenMarkers() throws Exception {
		IOBlockParser parser = new IOBlockParser("unused");
		// ca002 is nested in ca001, and ca003 follows after both have ended; ca001 also holds a
		// blank line before its return.
		List<EditorBlock> blocks = parser.parseBlocks("//Start Of Code-Block : ca001\nint f() {\n//Start Of Code-Block : ca002\n"
				+ "if (x) {\n}\n//End Of Code-Block : ca002\n\nreturn 1;\n}\n//End Of Code-Block : ca001\n"
				+ "//Start Of Code-Block : ca003\nint g() {}\n//End Of Code-Block : ca003\n");
		assertEquals(3, blocks.size());
		// The parent's content takes in the nested block's lines without their markers and leaves
		// out the blank line.
		assertEquals("int f() {\nif (x) {\n}\nreturn 1;\n}\n", blocks.get(0).getContent());
		assertEquals("if (x) {\n}\n", blocks.get(1).getContent());
		assertEquals("ca001", blocks.get(1).getParent());
		assertNull(blocks.get(2).getParent()); // a sibling after the nested blocks have ended
		assertEquals(0, parser.getErrors().size());

		IOBlockParser broken = new IOBlockParser("unused");
		// A start for ca001 closed by an end for ca009 yields no block at all, and two errors are
		// reported.
		assertEquals(0, broken.parseBlocks("//Start Of Code-Block : ca001\nint f() {}\n//End Of Code-Block : ca009\n").size());
		assertEquals(2, broken.getErrors().size());
	}
}
