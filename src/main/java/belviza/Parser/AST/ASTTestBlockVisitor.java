/*
 * Sorts the methods that carry a test annotation by whether their own comment is a block marker
 * line. Each method is first scanned with AnnotationPropertiesVisitor. A match goes into blocks or
 * noneblocks, keyed by the method and mapped to the line it begins on. Results build up in the
 * static maps until the next constructor call.
 */
package belviza.Parser.AST;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.ast.visitor.ModifierVisitor;
import com.github.javaparser.ast.visitor.Visitable;

import java.util.HashMap;
import java.util.Optional;

import belviza.Parser.BlockLine;
import belviza.Utils.BlockUtils;

public class ASTTestBlockVisitor extends ModifierVisitor<Void> {

	/**
	 * Both maps are static and shared by every instance; the constructor clears both.
	 */
	private static HashMap<Node,Integer> noneblocks=new HashMap<Node, Integer>();
	private static HashMap<Node,Integer> blocks=new HashMap<Node, Integer>();
	public ASTTestBlockVisitor() {
		noneblocks.clear();
		blocks.clear();
	}
	
	public static HashMap<Node, Integer> getNoneblocks() {
		return noneblocks;
	}
	
	public static HashMap<Node, Integer> getBlocks() {
		return blocks;
	}

	@Override
	public Visitable visit(MethodDeclaration n, Void arg) {
		AnnotationPropertiesVisitor apv = new AnnotationPropertiesVisitor();
		n.accept(apv,n.getName().toString());
		
		if(apv.hasTestAnnonation()){
			Optional<Comment> nodecomment=n.getComment();
			if(nodecomment.isPresent()){
				BlockLine blockline=BlockUtils.getBlockInfoFromLine(nodecomment.get().getContent(), false);
				
				if(blockline!=null){
					//HAS COMMENT
					blocks.put(n, n.getBegin().get().line);
					
				}else{
					noneblocks.put(n, n.getBegin().get().line);
				}
			}else{
				noneblocks.put(n, n.getBegin().get().line);
			}
		}
		
		return super.visit(n, arg);
	}

}
