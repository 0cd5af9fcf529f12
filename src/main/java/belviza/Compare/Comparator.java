package belviza.Compare;

import difflib.Chunk;
import difflib.Delta;
import difflib.DiffUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Line by line difference of two texts. Inserted and changed lines are given as chunks of the
 * revised text, deleted lines as chunks of the original.
 */
public class Comparator {

	String original;
	String revised;

	public Comparator(String original, String revised) {
		this.original = original;
		this.revised = revised;
	}

	public List<Chunk> getInsertsFromOriginal() throws IOException {
		return getChunks(Delta.TYPE.INSERT);
	}

	public List<Chunk> getChangesFromOriginal() throws IOException {
		return getChunks(Delta.TYPE.CHANGE);
	}

	public List<Chunk> getDeletesFromOriginal() throws IOException {
		return getChunks(Delta.TYPE.DELETE);
	}

	private List<Chunk> getChunks(Delta.TYPE type) throws IOException {
		List<Chunk> chunks = new ArrayList<Chunk>();
		for (Delta<String> delta : DiffUtils.diff(readLines(original), readLines(revised)).getDeltas()) {
			if (delta.getType() == type)
				chunks.add(type == Delta.TYPE.DELETE ? delta.getOriginal() : delta.getRevised());
		}
		return chunks;
	}

	private List<String> readLines(String text) throws IOException {
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new StringReader(text));
		String line;
		while ((line = reader.readLine()) != null) {
			lines.add(line);
		}
		return lines;
	}
}
