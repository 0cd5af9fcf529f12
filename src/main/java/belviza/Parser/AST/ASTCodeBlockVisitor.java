/*
 * Walks a JavaParser tree and sorts methods, constructors and, when the granuality preference is
 * 0, control statements into two maps: nodes whose own comment parses as a start marker go into
 * blocks with a Block built from that comment, and the rest go into noneblocks with their type and
 * the Block of their enclosing node. Control statements found under a test-annotated method are
 * not recorded; their body start lines go into ignored instead, so deeper nodes are recognized by
 * comparing begin lines. Each node is handled before super.visit descends into it, so a parent's
 * entries exist when its children look them up. All three maps are static, shared by every
 * instance and cleared by the constructor.
 */
package belviza.Parser.AST;

import com.github.javaparser.Position;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.CatchClause;
import com.github.javaparser.ast.stmt.DoStmt;
import com.github.javaparser.ast.stmt.ForEachStmt;
import com.github.javaparser.ast.stmt.ForStmt;
import com.github.javaparser.ast.stmt.IfStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.stmt.TryStmt;
import com.github.javaparser.ast.stmt.WhileStmt;
import com.github.javaparser.ast.visitor.ModifierVisitor;
import com.github.javaparser.ast.visitor.Visitable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Optional;

import belviza.Activator;
import belviza.Block.Block;
import belviza.Block.BlockType;
import belviza.Parser.BlockLine;
import belviza.Parser.BlockLineType;
import belviza.Utils.BlockUtils;
import belviza.Utils.Pair;
import belviza.Utils.ProjectUtils;

public class ASTCodeBlockVisitor extends ModifierVisitor<Void> {

	
	/**
	 * Nodes without a start-marker comment, mapped to the type they were processed as and the
	 * Block of their enclosing node, which is null when none is resolved.
	 */
	private static HashMap<Node, Pair<BlockType, Block>> noneblocks=new HashMap<Node, Pair<BlockType, Block>>();
	
	private static HashMap<Node, Block> blocks=new HashMap<Node, Block>();
	/**
	 * Begin line of a body mapped to the node owning it; one node may own several keys, and a
	 * later node whose body starts on the same line replaces the earlier entry.
	 */
	private static HashMap<Integer, Node> ignored=new HashMap<Integer, Node>();
	
	/**
	 * Because the maps are static, creating another visitor discards this one's results, so read
	 * them before making a new instance.
	 */
	public ASTCodeBlockVisitor() {
		System.out.println("CLEAR");
		noneblocks.clear();
		blocks.clear();
		ignored.clear();
		System.out.println("GRAN "+Activator.getDefault().getPreferenceStore().getInt("granuality"));
	}

	public HashMap<Node, Pair<BlockType, Block>> getNoneblocks() {

		System.out.println(noneblocks.size());
		System.out.println("GETNON ");
		for(Node n:noneblocks.keySet())
			System.out.println("N "+noneblocks.get(n));
		
		// Keys are ordered by begin line through ProjectUtils.sortByValue and copied into a
		// LinkedHashMap, which keeps that order; getBegin().get() throws NoSuchElementException
		// for a node without a position.
		HashMap<Node, Integer> linenumbers=new HashMap<>();
		
		for(Node n:noneblocks.keySet())
		{
			linenumbers.put(n, n.getBegin().get().line);
			
		}
		
		linenumbers=ProjectUtils.sortByValue(linenumbers);
		
		HashMap<Node, Pair<BlockType, Block>> sorted=new LinkedHashMap<Node, Pair<BlockType,Block>>();
		
		for(Node n:linenumbers.keySet())
		{
			sorted.put(n, new Pair<BlockType, Block>(noneblocks.get(n).getFirst(), noneblocks.get(n).getSecond()));
		}
		
		return sorted;
	}
	
	public HashMap<Node, Block> getBlocks() {

		System.out.println(noneblocks.size());
		return blocks;
	}
	
	@Override
	public Visitable visit(IfStmt n, Void arg) {
		// At any other granuality value only methods and constructors are recorded, though
		// super.visit still descends into every statement.
		if(Activator.getDefault().getPreferenceStore().getInt("granuality")==0)
			processCodeBlockNode(n);
		
		System.out.println("if!");
		return super.visit(n, arg);
	}
	
	@Override
	public Visitable visit(TryStmt n, Void arg) {
		if(Activator.getDefault().getPreferenceStore().getInt("granuality")==0)
				processCodeBlockNode(n);
		return super.visit(n, arg);
	}
	
	@Override
	public Visitable visit(ForStmt n, Void arg) {
		if(Activator.getDefault().getPreferenceStore().getInt("granuality")==0)
				processCodeBlockNode(n);
		return super.visit(n, arg);
	}
	
	@Override
	public Visitable visit(ForEachStmt n, Void arg) {
		if(Activator.getDefault().getPreferenceStore().getInt("granuality")==0)
			processCodeBlockNode(n);
		return super.visit(n, arg);
	}

	@Override
	public Visitable visit(WhileStmt n, Void arg) {
		if(Activator.getDefault().getPreferenceStore().getInt("granuality")==0)
			processCodeBlockNode(n);
		return super.visit(n, arg);
	}

	@Override
	public Visitable visit(DoStmt n, Void arg) {
		if(Activator.getDefault().getPreferenceStore().getInt("granuality")==0)
			processCodeBlockNode(n);
		return super.visit(n, arg);
	}

	@Override
	public Visitable visit(ConstructorDeclaration n, Void arg) {
		
		// Classified by whether the test-block visitor reports any blocks after walking this
		// constructor; unlike methods, a constructor is recorded without the under-test check.
		ASTTestBlockVisitor tbv=new ASTTestBlockVisitor();
		n.accept(tbv, null);
		if(ASTTestBlockVisitor.getBlocks().size()==0)
			processBlockNode(n, BlockType.Code);
		else
			processBlockNode(n, BlockType.Test);
				
		return super.visit(n, arg);
	}
	
	@Override
	public Visitable visit(MethodDeclaration n, Void arg) {
		// A test annotation makes the method a Test block and puts its body into ignored;
		// otherwise it takes the under-test check, which for a method looks only at its own
		// annotation.
		AnnotationPropertiesVisitor apv=new AnnotationPropertiesVisitor();
		n.accept(apv, n.getName().toString());
		if(apv.hasTestAnnonation())
			processTestBlockNode(n);
		else
			processCodeBlockNode(n);
		return super.visit(n, arg);
	}
	
		
	private void processTestBlockNode(Node n)
	{
		
			processBlockNode(n, BlockType.Test);
			addIgnored(n);
	}
	
	/**
	 * Code under a test method is only added to ignored, so its own children are skipped in turn.
	 */
	private void processCodeBlockNode(Node n)
	{
		
		if(!isNodeUnderTestMethod(n)) 
			processBlockNode(n, BlockType.Code);
		else
		{
			addIgnored(n);
		}
	}
			
		/**
		 * The node becomes a named block only if its comment parses as a start line, and then the
		 * comment's block type is used instead of the given one; an unparsable or end-line comment
		 * leaves it in noneblocks like a node with no comment.
		 */
		private void processBlockNode(Node n, BlockType type)
		{
			
			Optional<Comment> nodecomment=n.getComment();
			
			if(nodecomment.isPresent()) 
			{
				System.out.println("cm is present");
				String cmtext=nodecomment.get().getContent();
				System.out.println(cmtext);
				BlockLine line=BlockUtils.getBlockInfoFromLine(cmtext,false);
				
				if(line==null||line.getLinetype()==BlockLineType.End)
				{
					System.out.println("line is null");
					noneblocks.put(n,new Pair<BlockType, Block>(type,getNodeParent(n)));
				}
				else 
				{
					
					Block block=new Block(line.getBlocktype(), line.getBlockname());
					blocks.put(n, block);
				}				
					
					
			}
			else 
			{
				System.out.println("cm is not present");
				Pair<BlockType, Block> p=new Pair<BlockType, Block>(type,getNodeParent(n));
				
				System.out.println("added a node"+noneblocks.size());
				noneblocks.put(n,p);
			}
	}
	
			
		
	
	private Block getNodeParent(Node n) {
		Optional<Node> parent=n.getParentNode(); //get its parent
		
		if(parent.isPresent())
		{
			System.out.println("PN 1");
			Node pnode=parent.get();
			
			
			if(ignoredContainsNode(pnode))
			{
				System.out.println("PN 2");
				Node parentnode=ignored.get(pnode.getBegin().get().line);
				System.out.println("P964-1 : "+parentnode.getMetaModel().getTypeNameGenerified());
				return blocks.get(parentnode);
				
				
			}
			else
			{
				System.out.println("PN PARENT : "+pnode.getMetaModel().getType().getTypeName());
				
				if(pnode instanceof MethodDeclaration)
				{
					System.out.println("PN 3");
					System.out.println("method");
				}
				
				if(pnode.getMetaModel().getType().getTypeName().equalsIgnoreCase("com.github.javaparser.ast.body.MethodDeclaration"))
				{
					System.out.println("PN 4");
					return blocks.get(pnode);
					
				}
				else if(pnode instanceof Statement)
				{
					for(int o:ignored.keySet())
					{
						System.out.println("PN 6");
						System.out.println("o "+o);
						if(o==pnode.getBegin().get().line)  
						{
							//current node has an ignored parent
							
						
							Node parentnode=ignored.get(pnode.getBegin().get().line);
							System.out.println("PN P964-1 : "+parentnode.getMetaModel().getTypeNameGenerified());
							return blocks.get(parentnode);
						}
					}
					
					
					
					if(pnode.getMetaModel().getType().getTypeName().equalsIgnoreCase("com.github.javaparser.ast.stmt.BlockStmt"))
					{
						System.out.println("PN 7");
						System.out.println("START LINE FOR BLOCK STMT :"+pnode.getBegin().get().line);
						for(Node in:this.getBlocks().keySet())
						{
							System.out.println("PN 8");
							// An abstract or interface method has no body to compare.
							if(in.getMetaModel().getTypeNameGenerified().equalsIgnoreCase("MethodDeclaration") && ((MethodDeclaration) in).getBody().isPresent())
							{
								System.out.println("PN 9");
								System.out.println("IN "+in.getBegin().get().line+" "+in.getMetaModel().getType().getTypeName());
								MethodDeclaration m=(MethodDeclaration) in;
								System.out.println("g1 "+m.getBody().get().getBegin().get().line);
								if(m.getBody().get().getBegin().get().line==pnode.getBegin().get().line)
								{
									System.out.println("returned"+n.getBegin().get().line);
									return blocks.get(m);
								}
									
							}
						}
						
						System.out.println("PN CONTINUINGG");
						// No enclosing Block is resolved on this path; the call may still add
						// entries to ignored.
						n=pnode.clone();
						this.isNodeUnderTestMethod(n);
						return null;
					}
					
					return null;
					
				}
				else
				{
					System.out.println("PN CONTINUING");
					n=pnode.clone();
					this.isNodeUnderTestMethod(n);
					return null;
				}
			}
			
		}
		else 
		{	
			System.out.println("PN BREAKING");
			return null;
		}
	}

	/**
	 * Walks up parents until a method, an ignored begin line, a non-block statement parent or the
	 * root decides whether the node lies in a test-annotated method. Several positive paths also
	 * add the node to ignored, so its children stop at the first parent check.
	 */
	private boolean isNodeUnderTestMethod(Node n) {
		System.out.println("IS NODE UNDER TEST? "+n.getBegin().get().line);
		System.out.println("NODE TYPE : "+n.getMetaModel().getType().getTypeName());
		
		if(n.getMetaModel().getType().getTypeName().equalsIgnoreCase("com.github.javaparser.ast.body.MethodDeclaration"))
		{
			System.out.println("Method");
			if(methodHasAnnonation(n))
			{
				System.out.println("has annonation");
				addIgnored(n);
				return true;
			}
			else 
				return false;	
		}
		else
		{
			if(ignoredContainsNode(n))
			{
				System.out.println("y");
				return true;
			}
			else
			{			
				Optional<Node> parent=n.getParentNode(); //get its parent
				if(parent.isPresent())
				{
					Node pnode=parent.get();
					
					
					if(ignoredContainsNode(pnode))
					{
						addIgnored(n);
						return true;
					}
					else
					{
						System.out.println("PARENT : "+pnode.getMetaModel().getType().getTypeName());
						if(pnode instanceof MethodDeclaration)
						{
							System.out.println("method");
						}
						
						if(pnode.getMetaModel().getType().getTypeName().equalsIgnoreCase("com.github.javaparser.ast.body.MethodDeclaration"))
						{
							// A method without a test annotation ends the walk with false.
							return methodHasAnnonation(pnode);
						}
						else if(pnode instanceof Statement)
						{
							for(int o:ignored.keySet())
							{
								System.out.println("o "+o);
								if(o==pnode.getBegin().get().line)  
								{
									//current node has an ignored parent
									return true;
								}
							}
							
							
							
							if(pnode.getMetaModel().getType().getTypeName().equalsIgnoreCase("com.github.javaparser.ast.stmt.BlockStmt"))
							{
								System.out.println("START LINE FOR BLOCK STMT :"+pnode.getBegin().get().line);
								for(Node in:this.getBlocks().keySet())
								{
									if(in.getMetaModel().getTypeNameGenerified().equalsIgnoreCase("MethodDeclaration") && ((MethodDeclaration) in).getBody().isPresent())
									{
										System.out.println("IN "+in.getBegin().get().line+" "+in.getMetaModel().getType().getTypeName());
										MethodDeclaration m=(MethodDeclaration) in;
										System.out.println("g1 "+m.getBody().get().getBegin().get().line);
										if(getBlocks().get(in).getType()==BlockType.Test&&m.getBody().get().getBegin().get().line==pnode.getBegin().get().line)
										{
											System.out.println("returned"+n.getBegin().get().line);
											addIgnored(n);
											return true;
										}
											
									}
								}
								
								System.out.println("CONTINUINGG");
								// The parent itself, so that the walk goes on up its ancestors.
								return this.isNodeUnderTestMethod(pnode);
							}
							
							// A non-block statement parent not in ignored, such as an if with a
							// single-statement branch, ends the walk with false.
							return false;
							
						}
						else
						{
							System.out.println("CONTINUING");
							return this.isNodeUnderTestMethod(pnode);
						}
					}
					
				}
				else 
				{	
					System.out.println("BREAKING");
					return false;
				}
			}
		}
		
		
	}

		
	/**
	 * Casts without checking, so callers pass only nodes already known to be method declarations.
	 */
	private boolean methodHasAnnonation(Node n) {
		AnnotationPropertiesVisitor apv=new AnnotationPropertiesVisitor();
		MethodDeclaration m=(MethodDeclaration)n;
		m.accept(apv, m.getName().toString());
		if(apv.hasTestAnnonation())
		{
			System.out.println("PARENT HAS ANNONATION");
			return true;
		}
		else
		{
			System.out.println("PARENT DONT HAVE ANNONATION");
			return false;
		}
	}
	/**
	 * Equivalent to checking ignored for the node's begin line; throws NoSuchElementException if
	 * the node has no position.
	 */
	private boolean ignoredContainsNode(Node n) {
		for(int o:ignored.keySet())
		{
			System.out.println("o "+o);
			if(o==n.getBegin().get().line)
				return true;
		}
		return false;
	}

	private void addIgnored(Node n) {
		System.out.println("A NODE "+n.getMetaModel().getTypeNameGenerified()+" ADDED TO IGNORED  ");
		String typename=n.getMetaModel().getTypeNameGenerified();
		if(typename.equalsIgnoreCase("MethodDeclaration"))
		{
			MethodDeclaration dec=(MethodDeclaration) n;
			if(dec.getBody().isPresent())
			{
				ignored.put(dec.getBody().get().getBegin().get().line,n);
				System.out.println("LINE : "+dec.getBody().get().getBegin().get().line);
			}
			else
			{
				ignored.put(dec.getBegin().get().line,n);
			}
		}
		if(typename.equalsIgnoreCase("IfStmt"))
		{
			IfStmt st=(IfStmt) n;
			if(st.hasThenBlock())
			{
				ignored.put(st.getThenStmt().getBegin().get().line,n);
				System.out.println("LINE : "+st.getThenStmt().getBegin().get().line);
			}
			else
			{
				ignored.put(st.getBegin().get().line,n);
			}
			
			if(st.hasElseBlock())
			{
				ignored.put(st.getElseStmt().get().getBegin().get().line,n);
				System.out.println("LINE : "+st.getElseStmt().get().getBegin().get().line);
			}
			
		}
		if(typename.equalsIgnoreCase("TryStmt"))
		{
			TryStmt st=(TryStmt) n;
			ignored.put(st.getTryBlock().getBegin().get().line, n);
			System.out.println("LINE : "+st.getTryBlock().getBegin().get().line);
			for(CatchClause c: st.getCatchClauses())
			{
				ignored.put(c.getBody().getBegin().get().line, n);
				System.out.println("LINE : "+c.getBody().getBegin().get().line);
			}
		}
		if(typename.equalsIgnoreCase("ForStmt"))
		{
			ForStmt st=(ForStmt) n;
			ignored.put(st.getBody().getBegin().get().line, n);
			System.out.println("LINE : "+st.getBody().getBegin().get().line);
		}
		if(typename.equalsIgnoreCase("ForEachStmt"))
		{
			ForEachStmt st=(ForEachStmt) n;
			ignored.put(st.getBody().getBegin().get().line, n);
			System.out.println("LINE : "+st.getBody().getBegin().get().line);
		}
		if(typename.equalsIgnoreCase("WhileStmt"))
		{
			WhileStmt st=(WhileStmt) n;
			ignored.put(st.getBody().getBegin().get().line, n);
			System.out.println("LINE : "+st.getBody().getBegin().get().line);
		}
		if(typename.equalsIgnoreCase("DoStmt"))
		{
			DoStmt st=(DoStmt) n;
			ignored.put(st.getBody().getBegin().get().line, n);
			System.out.println("LINE : "+st.getBody().getBegin().get().line);
		}
		if(typename.equalsIgnoreCase("BlockStmt"))
		{
			BlockStmt st=(BlockStmt) n;
			ignored.put(st.getBegin().get().line, n);
			System.out.println("LINE : "+st.getBegin().get().line);
		}
	}
		
	
}
