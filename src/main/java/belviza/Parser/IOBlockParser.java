/*
 * Splits text into named blocks delimited by start and end marker lines, returning only closed
 * blocks and collecting problems as error strings. Each non-comment, non-blank line is appended to
 * every block still open, so nested blocks share lines with enclosing ones, and each new block
 * takes the innermost open block as parent.
 */
package belviza.Parser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import belviza.Block.EditorBlock;
import belviza.Utils.BlockUtils;
import belviza.Utils.IOUtils;

public class IOBlockParser {

	String path;
	String content;
	/**
	 * Never cleared, so reusing one parser mixes errors from several parses.
	 */
	List<String> errors = new ArrayList<String>();
	
	
	public IOBlockParser(String path) {
		this.path=path;
		
	}
	
	
	/**
	 * Joins the file's lines, each ended by a newline, into one string; a missing path throws
	 * FileNotFoundException before any read.
	 */
	public List<EditorBlock> parseBlocks() throws FileNotFoundException, IOException
	{
		if(Files.exists(new File(path).toPath())) {
			try (BufferedReader br = new BufferedReader(new FileReader(new File(path)))) {
				    String line;
				    String content="";
				    while ((line = br.readLine()) != null) {
				    	content+=line+"\n";
				    }
				
				return parseBlocks(content);
			}
		}
		else
		{
			throw new FileNotFoundException();
		}
		
	}
	
	
	

	public List<EditorBlock> parseBlocks(String content) throws FileNotFoundException, IOException
	{
		HashMap<String,BlockLine> blines=new HashMap<String,BlockLine>();
		List<EditorBlock> blocks=new ArrayList<EditorBlock>();
		
				    int currentline=0;
				    for(String line:IOUtils.getLinesFromString(content)) {
				    	currentline++;
				    	System.out.println(currentline);
				    	BlockLine bline = BlockUtils.getBlockInfoFromLine(line, true);
				    	
				    	if(bline!=null)
				    	{
				    		
				    		String blinename=bline.getBlockname();
				    		
				    		//if it is a new start block , 
				    		if(bline.getLinetype()==BlockLineType.Start) 
				    		{
				    			System.out.println("OUT "+bline.getLinenumber()+" "+bline.getBlockname());
				    				
				    			bline.setLinenumber(currentline);
				    			// Keyed by name, so a repeated start name replaces the earlier
				    			// entry while both blocks stay in the list; one matching end then
				    			// completes both.
				    			blines.put(bline.getBlockname(), bline);
					    		
				    			EditorBlock block=new EditorBlock(bline.getBlocktype(),blinename);
				    			
				    			
				    				// The parent is the innermost block that is still open.
				    				for(int i=blocks.size()-1;i>=0;i--)
				    					if(!blocks.get(i).iscomplete()) { block.setParent(blocks.get(i).getName()); break; }
						    		
				    			
				    			blocks.add(block);
				    			// the start line itself is not part of any block content
				    			continue;
						    	
				    		}
				    		else if(bline.getLinetype()==BlockLineType.End) 
				    		{
				    			bline.setLinenumber(currentline);
				    			// This open-name check is case-sensitive while the block match
				    			// below ignores case.
				    			if(blines.containsKey(blinename))
				    			{
				    				for(EditorBlock block:blocks)
				    				{
				    					if(block.getName().equalsIgnoreCase(blinename))
							    		{
							    			block.setIscomplete(true);
							    			
							    			blines.remove(blinename);
							    		}
				    				}
				    			
				    			}
				    			else
				    			{
				    				//block closeed without opening 
				    				errors.add("Block "+blinename+" Was closed without opening . line "+bline.getLinenumber());
				    			}
				    		}
				    			
				    	}
				    	
				    	String strippedLine=IOUtils.stripSpaces(line);
				    	// An end line not starting with // falls through here and is appended to
				    	// blocks still open.
				    	if(!strippedLine.startsWith("//"))
				    	{
				    		for(EditorBlock block:blocks)
				    		{
				    			if(!block.iscomplete())
				    			{
				    				System.out.println("NEW LINE "+line);
				    				if(IOUtils.stripSpaces(line)!=null&&IOUtils.stripSpaces(line).length()>0&&!IOUtils.stripSpaces(line).equals("\n")&&!IOUtils.stripSpaces(line).equals("\r\n")) {
					    				block.appendContent(line+"\n");
				    				}
				    				
				    				System.out.println("ADDED TO "+block.getName());
				    				System.out.println("CURRENT "+block.getContent());
				    			}
				    		}
				    		
				    	}
				    	
				    }
				
				    // Unclosed blocks are reported and dropped; completed ones keep their start
				    // order.
				    List<EditorBlock> toreturn=new ArrayList<EditorBlock>();
				    for(EditorBlock b:blocks)
				    {
				    	if(!b.iscomplete())
				    	{
				    		errors.add("Block "+b.getName()+" Doesn't have an ending line ");
				    	}
				    	else 
				    	{
				    		toreturn.add(b);
				    		System.out.println("TORETURN "+b.getName()+" CONTENT "+b.getContent());
				    	}
				    }
				  
				    return toreturn;

		
	}


	public List<String> getErrors() {
		return errors;
	}
}
