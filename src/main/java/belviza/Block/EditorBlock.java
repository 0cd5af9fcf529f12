package belviza.Block;

/**
 * A block read from the marker lines of a file: its lines are appended as they are read, and it is
 * complete once its end marker is found.
 */
public class EditorBlock extends Block {

	boolean iscomplete = false;

	public EditorBlock(BlockType type, String name) {
		super(type, name);
		this.content = "";
	}

	public void appendContent(String line) {
		this.content += line;
	}

	public boolean iscomplete() {
		return iscomplete;
	}

	public void setIscomplete(boolean iscomplete) {
		this.iscomplete = iscomplete;
	}
}
