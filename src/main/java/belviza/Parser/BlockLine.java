/*
 * Mutable holder for one parsed marker line: its block name, whether it starts or ends a block,
 * the block type and the line it was found on.
 */
package belviza.Parser;

import belviza.Block.BlockType;

public class BlockLine {

	String blockname;
	BlockLineType linetype;
	BlockType blocktype;
	/**
	 * Stays 0 unless set; IOBlockParser overwrites it with the 1-based line in the parsed text.
	 */
	int linenumber;
	
	public BlockLine() {
		
	}
	
	public BlockLine(String blockname, BlockLineType linetype, BlockType blocktype, int linenumber) {
		this.blockname=blockname;
		this.linetype=linetype;
		this.blocktype=blocktype;
		this.linenumber=linenumber;
	}
	
	public String getBlockname() {
		return blockname;
	}
	public void setBlockname(String blockname) {
		this.blockname = blockname;
	}
	public BlockLineType getLinetype() {
		return linetype;
	}
	public void setLinetype(BlockLineType linetype) {
		this.linetype = linetype;
	}
	public BlockType getBlocktype() {
		return blocktype;
	}
	public void setBlocktype(BlockType blocktype) {
		this.blocktype = blocktype;
	}
	
	public int getLinenumber() {
		return linenumber;
	}
	
	public void setLinenumber(int linenum) {
		this.linenumber = linenum;
	}
	
	
}
