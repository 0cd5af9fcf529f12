package belviza.Models.RegressionTest;

import java.util.List;

/**
 * A saved regression test: its name, its candidate tests and when it was saved.
 */
public class RegressionTest {

	int id;
	String name;
	List<Candidate> candidates;
	int time;

	public RegressionTest(int id, String name, List<Candidate> candidates, int time) {
		this.id = id;
		this.name = name;
		this.candidates = candidates;
		this.time = time;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<Candidate> getCandidates() {
		return candidates;
	}
}
