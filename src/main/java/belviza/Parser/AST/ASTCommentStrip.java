/*
 * Strips comments from the syntax tree in place. When the walk reaches an if, try, for, while or
 * do statement or a method declaration, removeComments clears the comments on that node and on
 * every node beneath it. super.visit then continues the normal walk, so nested matches are met
 * again with nothing left to clear.
 */
package belviza.Parser.AST;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.ast.stmt.DoStmt;
import com.github.javaparser.ast.stmt.ForStmt;
import com.github.javaparser.ast.stmt.IfStmt;
import com.github.javaparser.ast.stmt.TryStmt;
import com.github.javaparser.ast.stmt.WhileStmt;
import com.github.javaparser.ast.visitor.ModifierVisitor;
import com.github.javaparser.ast.visitor.Visitable;

public class ASTCommentStrip extends ModifierVisitor<Void> {

	@Override
	public Visitable visit(IfStmt n, Void arg) {
		removeComments(n);
		return super.visit(n, arg);
	}
	
	@Override
	public Visitable visit(TryStmt n, Void arg) {
		removeComments(n);
		return super.visit(n, arg);
	}
	
	@Override
	public Visitable visit(ForStmt n, Void arg) {
		removeComments(n);
		return super.visit(n, arg);
	}
	
	@Override
	public Visitable visit(WhileStmt n, Void arg) {
		removeComments(n);
		return super.visit(n, arg);
	}
	
	@Override
	public Visitable visit(DoStmt n, Void arg) {
		removeComments(n);
		return super.visit(n, arg);
	}
	
	@Override
	public Visitable visit(MethodDeclaration n, Void arg) {
		removeComments(n);
		return super.visit(n, arg);
	}
	
	/**
	 * Works depth first: each child loses its attached comment before its own children are
	 * handled. Orphan comments go at every level, so the whole subtree ends with no comments.
	 */
	private void removeComments(Node n) {
        if (n.hasComment()) {
            n.setComment(null);
        }
        for (Node child : n.getChildNodes()) {
            child.setComment(null);
            // recursive step
            removeComments(child);
        }
        for (Comment c : n.getOrphanComments()) {
            n.removeOrphanComment(c);
        }
    }
}
