package belviza.Block;

/**
 * One row of the versions table with the number of commits and of blocks created in it.
 */
public class Version {

	int id;
	String name;
	int commitcount;
	int blockcount;
	int time;
	String comment;

	public Version(int id, String name, int commitcount, int blockcount, int time, String comment) {
		this.id = id;
		this.name = name;
		this.commitcount = commitcount;
		this.blockcount = blockcount;
		this.time = time;
		this.comment = comment;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getCommitcount() {
		return commitcount;
	}

	public int getBlockcount() {
		return blockcount;
	}

	public int getTime() {
		return time;
	}

	public String getComment() {
		return comment;
	}
}
