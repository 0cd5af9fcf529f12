package belviza.Block;

import java.util.ArrayList;
import java.util.List;

/**
 * A named code or test block as the database keeps it: its content, the file it lies in, the name
 * of its parent block and the names of the tests related to it.
 */
public class Block {

	String name;
	BlockType type;
	String content;
	String path;
	String parent;
	List<String> rels = new ArrayList<String>();

	public Block(BlockType type, String name) {
		this.type = type;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public BlockType getType() {
		return type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public List<String> getRels() {
		return rels;
	}

	public void setRels(List<String> rels) {
		this.rels = rels;
	}
}
