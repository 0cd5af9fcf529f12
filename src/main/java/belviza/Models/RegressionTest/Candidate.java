package belviza.Models.RegressionTest;

/**
 * One test block of a regression test with the outcome of its last run.
 */
public class Candidate {

	String name;
	boolean success;
	int time;
	boolean notrunnedyet = false;

	public Candidate(String name, boolean success, int time) {
		this.name = name;
		this.success = success;
		this.time = time;
	}

	public String getName() {
		return name;
	}

	public boolean isSuccess() {
		return success;
	}

	public int getTime() {
		return time;
	}

	public boolean isNotRunnedYet() {
		return notrunnedyet;
	}

	public void setNotRunnedYet(boolean notrunnedyet) {
		this.notrunnedyet = notrunnedyet;
	}

	public String getStatus() {
		if (notrunnedyet)
			return "Not Runned Yet";
		return success ? "Success" : "Fail";
	}
}
