/*
 * Holds the values that the regression wizard pages share. The wizard creates one instance and
 * hands it to each page. The welcome page sets the database, the info page sets the name, the
 * versions and the candidates, and the preview page sets the inserted id after Save.
 */
package belviza.GUI.Wizard.Models;

import java.util.List;

import belviza.Databases.Database;

public class RegressionWizardData {
	/**
	 * Defaults to Makenew, which matches the list item that the selection page preselects.
	 */
	WizardContinueType continuetype = WizardContinueType.Makenew;
	private String name;
	/**
	 * Start and end versions are ids parsed from the text before the colon of the version combo
	 * items.
	 */
	private int startversion;
	private int endversion;
	private List<String> candidates;
	private Database database;
	/**
	 * Stays 0 until Save stores the id returned by saveRegressionTest, and Run passes it back to
	 * the database along with the results.
	 */
	private int inserted_id;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getStartversion() {
		return startversion;
	}
	public void setStartversion(int startversion) {
		this.startversion = startversion;
	}
	public int getEndversion() {
		return endversion;
	}
	public void setEndversion(int endversion) {
		this.endversion = endversion;
	}
	public WizardContinueType getContinuetype() {
		return continuetype;
	}
	public void setContinuetype(WizardContinueType continuetype) {
		this.continuetype = continuetype;
	}
	
	public List<String> getCandidates() {
		return candidates;
	}
	public void setCandidates(List<String> candidates) {
		this.candidates = candidates;
	}
	public Database getDatabase() {
		return database;
	}
	public void setDatabase(Database database) {
		this.database = database;
	}
	public int getInsertedId() {
		return inserted_id;
	}
	public void setInsertedId(int inserted_id) {
		this.inserted_id = inserted_id;
	}
	
	
}
