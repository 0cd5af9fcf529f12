/*
 * Maps the two block kinds, Code and Test, to integer codes 0 and 1 through getType.
 */
package belviza.Block;

public enum BlockType {
    Code(0),
    Test(1);

    final int type;

    BlockType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
