package belviza.Compare;

import difflib.Chunk;
import difflib.Delta;
import difflib.DiffUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Line by line difference of two texts, found once when it is made. Inserted and changed lines are
 * given as chunks of the revised text, deleted lines as chunks of the original.
 */
public class Comparator {

	List<Delta<String>> deltas;

	public Comparator(String original, String revised) {
		deltas = DiffUtils.diff(original.lines().collect(Collectors.toList()),
				revised.lines().collect(Collectors.toList())).getDeltas();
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

	private List<Chunk> getChunks(Delta.TYPE type) {
		List<Chunk> chunks = new ArrayList<Chunk>();
		for (Delta<String> delta : deltas) {
			if (delta.getType() == type)
				chunks.add(type == Delta.TYPE.DELETE ? delta.getOriginal() : delta.getRevised());
		}
		return chunks;
	}
}
