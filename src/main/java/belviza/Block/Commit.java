package belviza.Block;

/**
 * One row of the commits table. Action 0 is block created, 1 new content, 2 a test related and 3
 * a test unrelated; value holds the content or the test name.
 */
public class Commit {

	int id;
	String blockname;
	int action;
	String value;
	int time;
	String comment;

	public Commit(int id, String blockname, int action, String value, int time, String comment) {
		this.id = id;
		this.blockname = blockname;
		this.action = action;
		this.value = value;
		this.time = time;
		this.comment = comment;
	}

	public int getId() {
		return id;
	}

	public String getBlockname() {
		return blockname;
	}

	public int getAction() {
		return action;
	}

	public String getValue() {
		return value;
	}

	public int getTime() {
		return time;
	}

	public String getComment() {
		return comment;
	}
}
