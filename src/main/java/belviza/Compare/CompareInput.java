/*
 * Holds a named comparison between two inputs, each given as a name and its text; the constructor
 * sets all five values, and plain getters and setters read or replace each one with no checks or
 * copying.
 */
package belviza.Compare;

public class CompareInput {

    /**
     * Fields are package-private, so classes in belviza.Compare can read them directly without the
     * getters; null is accepted for any of them.
     */
    String name, firstname,firstinputtext, secondname, secondinputtext;

    public CompareInput(String name, String firstname, String firstinputtext, String secondname, String secondinputtext){
        this.name = name;
        this.firstname = firstname;
        this.firstinputtext = firstinputtext;
        this.secondname = secondname;
        this.secondinputtext = secondinputtext;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getFirstinputtext() {
        return firstinputtext;
    }

    public void setFirstinputtext(String firstinputtext) {
        this.firstinputtext = firstinputtext;
    }

    public String getSecondname() {
        return secondname;
    }

    public void setSecondname(String secondname) {
        this.secondname = secondname;
    }

    public String getSecondinputtext() {
        return secondinputtext;
    }

    public void setSecondinputtext(String secondinputtext) {
        this.secondinputtext = secondinputtext;
    }
}
