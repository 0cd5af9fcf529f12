/*
 * Declares no constants, so a variable of this type can only hold null.
 */
package belviza.GUI.Wizard.Models;

public enum WizardFinishType {
	;
}
