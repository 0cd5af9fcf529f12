/*
 * Tells whether a marker line opens or closes a block.
 */
package belviza.Parser;

public enum BlockLineType {
	Start,
	End
}
