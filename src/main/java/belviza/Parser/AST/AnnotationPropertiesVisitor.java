/*
 * Scans a subtree for an annotation named test, ignoring case, and records a hit in a static flag
 * that the constructor resets. Single-member annotations are not overridden, and a qualified name
 * such as org.junit.Test does not match.
 */
package belviza.Parser.AST;

import com.github.javaparser.ast.expr.MarkerAnnotationExpr;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

public class AnnotationPropertiesVisitor extends VoidVisitorAdapter<String> {
	/**
	 * Static, so every instance reads one flag; read it before constructing the next visitor.
	 */
	static boolean hasTestAnnonation = false;
	
	public AnnotationPropertiesVisitor() {
		hasTestAnnonation=false;
	}
	@Override
	public void visit(NormalAnnotationExpr n, String arg) {
		System.out.println("THIS IS A ANNONATION : "+n.getNameAsString());
		if(n.getName().toString().equalsIgnoreCase("test")){
			hasTestAnnonation=true;
		
		}
		super.visit(n.getPairs(), arg);
	}
	
	@Override
	public void visit(MarkerAnnotationExpr n, String arg) {
		System.out.println("THIS IS A ANNONATION : "+n.getNameAsString());
		if(n.getName().toString().equalsIgnoreCase("test")){
			System.out.println("HAS ANNONATION");
			hasTestAnnonation = true;
		}
		super.visit(n, arg);
	}
	
	public boolean hasTestAnnonation(){
		return hasTestAnnonation;
	}
	
	
}
