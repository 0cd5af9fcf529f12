/*
 * Records whether the user starts a new regression test or continues one.
 */
package belviza.GUI.Wizard.Models;

public enum WizardContinueType {
   Makenew, Existing
}
