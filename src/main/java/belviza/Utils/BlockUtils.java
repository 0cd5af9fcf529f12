/*
 * Converts between block names and numeric ids, checks names, and reads block marker lines from
 * comment text. A name is c or t, a letter from a to z, and three digits, with 999 ids per letter,
 * so getBlockIdFromName and getBlockNameWithID invert each other. serialize writes a parsed node
 * as JSON.
 */
package belviza.Utils;

import com.github.javaparser.ast.Node;
import com.github.javaparser.serialization.JavaParserJsonSerializer;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.stream.JsonGenerator;
import javax.json.stream.JsonGeneratorFactory;

import belviza.Block.BlockType;
import belviza.Parser.BlockLine;
import belviza.Parser.BlockLineType;

public class BlockUtils {
	static String alphabet[] = "a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,r,s,t,u,v,w,x,y,z".split(",");
	
	public static Pair<BlockType,Integer> getBlockIdFromName(String name){
		if(name==null|| name.length()==0 ){
			return null;
		}
		if(name.length()!=5){
			
			return null;
		}
		
		// Type stays null unless the first character is a lowercase c or t. A second character
		// outside the alphabet counts as a.
		BlockType type = null;
		if(name.startsWith("c")){
			type=BlockType.Code;
		}else if(name.startsWith("t")){
			type=BlockType.Test;
		}
		char secondchar = name.charAt(1);
		
		int secondcharnumber=0;
		
		for(int i=0;i<alphabet.length;i++){
			if(alphabet[i].equalsIgnoreCase(String.valueOf(secondchar))){
				secondcharnumber=i;
			}
		}
		
		
		// The last three characters must parse as an int or NumberFormatException is thrown.
		// Example: cb001 gives 1*999+1 = 1000.
		int counter=Integer.parseInt(name.substring(2, name.length()));
		
		int index = secondcharnumber*999+counter;
		
		
		return new Pair<BlockType, Integer>(type, index);
		
	}
	
	public static String getBlockNameWithID(BlockType type, int id){
		String firstchar="";
		if(type==BlockType.Code){
			firstchar="c";
		}else{
			firstchar="t";
		}
		
		if(id<1){
			return null;
		}
		String indchar;
		String numstr;
		// Ids past 999 are made zero-based before dividing, so multiples of 999 stay on the lower
		// letter. For example, 1998 gives counter 1997/999 = 1 and number 998+1 = 999, so cb999,
		// while 1999 gives cc001. The alphabet ends at z, so the highest id is 26*999 = 25974.
		if(id>999){
			
			id=id-1;
			int counter=id/999;
			indchar=alphabet[counter];
			id=id-counter*999;
			id=id+1;
			numstr=String.valueOf(id);
		}else{
			indchar="a";
			numstr=String.valueOf(id);
		}
		
		// Left-pads to three digits, e.g. 7 becomes 007.
		while(numstr.length()<3)
		
		{
			numstr="0"+numstr;
		}
		
		return firstchar+indchar+numstr;
		
	}
	
	public static boolean validateBlockName(String blockname){
		if(blockname.length()!=5){
			return false;
		}
		if(String.valueOf(blockname.charAt(0)).equalsIgnoreCase("C")|| String.valueOf(blockname.charAt(0)).equalsIgnoreCase("T")){
			//good
		}else{
			return false;
		}
		boolean found=false;
		for(String s:alphabet){
			if(String.valueOf(blockname.charAt(1)).equalsIgnoreCase(s)){
				found=true;
			}
		}
		
		if(!found){
			return false;
		}
		
		String numstr=blockname.substring(2, 5);
		
		try{
			Integer.parseInt(numstr);
		}catch(NumberFormatException n){
			return false;
		}
		
		return true;
	}
	
	public static BlockType getType(String blockname){
		
		if(validateBlockName(blockname)){
			if(String.valueOf(blockname.charAt(0)).equalsIgnoreCase("C")){
				return BlockType.Code;
			}else if (String.valueOf(blockname.charAt(0)).equalsIgnoreCase("T")){
				return BlockType.Test;
			}
		}
		return null;
	}
	
	public static BlockLine getBlockInfoFromLine(String line, boolean indicatorincluded){
		//get rid of the delimiting characters if included
		String rest = null;
		if(indicatorincluded){
			if(line.startsWith("//")){
				rest = line.substring(2,line.length());
			}else if(line.startsWith("/*")&&line.endsWith("*/")){
				rest=line.substring(2,line.length()-2);
			}else{
				return null;
			}
		}else{
			rest=line;
		}
		
		
		BlockLine bline = new BlockLine();
		
		// The text must begin exactly with Start Of or End Of, with no leading space.
		if(rest.startsWith("Start Of")){
			bline.setLinetype(BlockLineType.Start);
		}else if(rest.startsWith("End Of")){
			bline.setLinetype(BlockLineType.End);
		}else{
			return null;
		}
		
		if(rest.contains("-Block")){
			// Code is checked first, so text naming both becomes Code. Text naming neither leaves
			// the block type unset but is still returned.
			if(rest.contains("Code")){
				bline.setBlocktype(BlockType.Code);
				
			}else if (rest.contains("Test")){
				bline.setBlocktype(BlockType.Test);
			}
		}else{
			return null;
		}
		
		if(rest.contains(":")){
			// The name is the part after the first colon once IOUtils.stripSpaces has run on the
			// text.
			String arg=IOUtils.stripSpaces(rest).split(":")[1];
			bline.setBlockname(arg);
			
		}else{
			return null;
		}
		
		
		return bline;
	}
	
	public static String serialize(Node node, boolean prettyPrint) {
		  Map<String, ?> config = new HashMap<String, Object>();
		  if (prettyPrint) {
		    // The key's presence is what turns pretty printing on; its value is not read.
		    config.put(JsonGenerator.PRETTY_PRINTING, null);
		  }

		  JsonGeneratorFactory generatorFactory = Json.createGeneratorFactory(config);
		  JavaParserJsonSerializer serializer = new JavaParserJsonSerializer();
		  StringWriter jsonWriter = new StringWriter();
		  // Closing the generator flushes it into the writer before the string is taken.
		  try (JsonGenerator generator = generatorFactory.createGenerator(jsonWriter)) {
		    serializer.serialize(node, generator);
		  }

		  return jsonWriter.toString();
		}
	

}
