/*
 * Keeps a project's blocks, their commit history, versions and regression runs in one SQLite file,
 * and exposes reads and writes over it to the rest of the program. Every public method opens its
 * own connection with Connect, stores it in the shared connection field, runs its SQL and closes
 * it again with Disconnect. Methods that call one another therefore replace that field mid-way, so
 * they order their steps to avoid working on a connection another call has already closed. Commit
 * rows record each change to a block by an action number, and the regression methods walk those
 * rows over a version range to choose the tests to run. Relations between code and test blocks are
 * kept twice: as a JSON array in the block's rels column and as action 2 and 3 commits.
 */
package belviza.Databases;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import belviza.Activator;
import belviza.Block.Block;
import belviza.Block.BlockType;
import belviza.Block.Commit;
import belviza.Block.Version;
import belviza.Databases.DBVersion.DBVersion;
import belviza.Models.RegressionTest.Candidate;
import belviza.Models.RegressionTest.RegressionTest;
import belviza.Run.TestRunResult;
import belviza.Utils.BlockUtils;

public class Database {

	/**
	 * File path of the SQLite database, appended to the jdbc:sqlite: URL on every Connect.
	 */
	private String path = "";
	/**
	 * The connection most recently opened by Connect; any nested call that connects replaces it,
	 * and Disconnect closes whatever it holds at that moment.
	 */
	private Connection connection = null;
	/**
	 * Opening the object already touches the file: loadDatabase connects once and brings the
	 * stored schema version up to date before any other method runs.
	 */
	public Database(String dbpath) {
		this.path = dbpath;
		loadDatabase();
	}

	/**
	 * If Connect fails, checkVersion is skipped and nothing is closed, since no new connection was
	 * stored.
	 */
	private void loadDatabase(){
		boolean connect = Connect();
		if (connect){
			checkVersion();
			Disconnect();
		}
	}

	/**
	 * DBVersion gets the connection opened by loadDatabase. getDBVersion and setDBVersion open
	 * their own, so the stored version can only move forward, never back. The field is given that
	 * first connection back at the end, for loadDatabase to close.
	 */
	private void checkVersion(){

		if(connection != null){
			Connection own = connection;
			DBVersion dbversion = new DBVersion(connection);

			dbversion.checkVersion();
			int dbver = getDBVersion();

			int v = dbversion.versionIs(dbver);
			if (v > dbver){
				setDBVersion(v);
			}
			connection = own;
		}
	}


	/**
	 * Writes by UPDATE only, so if the general table has no dbversion row, no row changes and no
	 * error is raised.
	 */
	private void setDBVersion(int version) {
		this.Connect();
		try {

			String sqlblocks = "UPDATE general SET value = ? WHERE g_key = 'dbversion'";
			PreparedStatement pstmtblocks =  connection.prepareStatement(sqlblocks);
			pstmtblocks.setString(1, String.valueOf(version));
			pstmtblocks.executeUpdate();


		} catch (SQLException e) {
			e.printStackTrace();
			this.Disconnect();
		}
		this.Disconnect();
	}

	/**
	 * Returns 0 when the general table has no projectversion row or the query fails; the stored
	 * text value is parsed as an int.
	 */
	public int getProjectVersion(){
		int version = 0;
		try {

			Connect();

			Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT value FROM general WHERE g_key = 'projectversion'");
			if (rs.next()){
				version = Integer.parseInt(rs.getString("value"));
			}

			Disconnect();

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Same lookup as getProjectVersion for the dbversion key, with 0 as the result when the row is
	 * missing or the query fails.
	 */
	public int getDBVersion(){
		int version = 0;
		try {

			Connect();

			Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT value FROM general WHERE g_key = 'dbversion'");
			if (rs.next()){
				version = Integer.parseInt(rs.getString("value"));
			}

			Disconnect();

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Like setDBVersion, only updates an existing projectversion row and never inserts one.
	 */
	public void setProjectVersion(int version){
		this.Connect();
		try {

			String sqlblocks = "UPDATE general SET value = ? WHERE g_key = 'projectversion'";
			PreparedStatement pstmtblocks =  connection.prepareStatement(sqlblocks);
			pstmtblocks.setString(1, String.valueOf(version));
			pstmtblocks.executeUpdate();


		} catch (SQLException e) {
			e.printStackTrace();
			this.Disconnect();
		}
		this.Disconnect();
	}

	/**
	 * The name is bound as given, not lowercased, so it must match the stored name exactly.
	 */
	public void setBlockAST(String blockname, String AST){

		this.Connect();
		try {

			String sqlblocks = "UPDATE blocks SET AST = ? WHERE name = ?";
			PreparedStatement pstmtblocks =  connection.prepareStatement(sqlblocks);
			pstmtblocks.setString(1, AST);
			pstmtblocks.setString(2, blockname);
			pstmtblocks.executeUpdate();


		} catch (SQLException e) {
			e.printStackTrace();
			this.Disconnect();
		}
		this.Disconnect();
	}

	/**
	 * Public entry that always records action 1, the action insertBlock uses to store a block's
	 * content.
	 */
	public int insertCommit(String blockname, String value){
		return insertCommit(blockname, 1, value);
	}

	/**
	 * Adds one commit row and returns its generated id, or -1 on an SQLException; the action
	 * number is stored as given.
	 */
	private int insertCommit(String blockname, int type, String value){

		try {
			// Read before Connect because getProjectVersion opens and closes its own connection,
			// which would otherwise close the one this method is about to use.
			int projectversion = getProjectVersion();
			this.Connect();

		String sqlcommits = "INSERT INTO commits(block,action,value,version,time) VALUES(?,?,?,?,?)";
		PreparedStatement pstmtcommits = this.connection.prepareStatement(sqlcommits, Statement.RETURN_GENERATED_KEYS);
		pstmtcommits.setString(1,blockname);
		pstmtcommits.setInt(2,type);
		pstmtcommits.setString(3,value);
		pstmtcommits.setInt(4, projectversion);
		// Time is stored as whole seconds since the epoch, cast to int.
		pstmtcommits.setInt(5, (int) (System.currentTimeMillis() / 1000L));
		// If the driver returns no generated key, id keeps the update count from executeUpdate
		// instead.
		int id = pstmtcommits.executeUpdate();
		ResultSet rs = pstmtcommits.getGeneratedKeys();
		if (rs.next()){
		   id = rs.getInt(1);
		}
		  this.Disconnect();

		  return id;
		} catch (SQLException e) {
			e.printStackTrace();
			this.Disconnect();
			return -1;
		}
	}

	/**
	 * Names the new block after the highest index among existing blocks of the same type, writes
	 * its row, then records a creation commit and a content commit; returns the name, or null on
	 * an SQLException.
	 */
	public String insertBlock(BlockType type, String content, String filepath, String ASTJson){
		try {

			int lastblock = getLastInsertedBlockIndex(type);
			System.out.println("LAST INSERTED BLOCK ID :"+lastblock);
			int id;
			// Both branches give lastblock + 1: with no block of this type the index is 0 and the
			// new id is 1, and after an index of 4 it is 5.
			if (lastblock == 0){
				id = 1;
			}else{
				id = lastblock+1;
			}

			String name = BlockUtils.getBlockNameWithID(type, id);

			this.Connect();
			String sqlblocks = "INSERT INTO blocks(type,name,filepath,AST) VALUES(?,?,?,?)";
			PreparedStatement pstmtblocks = connection.prepareStatement(sqlblocks);
			pstmtblocks.setInt(1,type.getType());
			// Only the stored name is lowercased; the returned name and the two commit rows below
			// use it as BlockUtils produced it.
			pstmtblocks.setString(2,name.toLowerCase());
			pstmtblocks.setString(3,filepath);
			pstmtblocks.setString(4, ASTJson);


			pstmtblocks.executeUpdate();
			this.Disconnect();

			// The block row is written and its connection closed before these calls, because
			// insertCommit opens and closes the connection itself.
			this.insertCommit(name,0,"");
			this.insertCommit(name,1,content);

			// With the tddmode preference on, a new code block is linked to the test block with
			// the highest row id, if any test exists.
			if (Activator.getDefault().getPreferenceStore().getBoolean("tddmode")){
				if (type == BlockType.Code){
					// This is the row id, not the index in the block name, which is why
					// getBlockInfo is called with the int overload.
					int latestinsertedtestid = this.getLastInsertedBlockID(BlockType.Test);
					if (latestinsertedtestid > 0 ){
						String latestinsertedtestname = this.getBlockInfo(latestinsertedtestid).getName();
						this.createRelation(name, latestinsertedtestname);
					}
				}
			}


			return name;
		} catch (SQLException e) {
			e.printStackTrace();
			this.Disconnect();
			return null;
		}
	}

	/**
	 * Stores one regressions row whose candidates column is a JSON array built from the test
	 * names, and returns its generated id, or 0 on an SQLException.
	 */
	public int saveRegressionTest(String name,List<String> testlist){
		this.Connect();
		try {

			JSONArray array = new JSONArray();
			for(String t : testlist){
				JSONObject obj = new JSONObject();
				obj.put("name", t);
				// Success is kept as a string; 2 is the value getRegressionTest reads as not run
				// yet, and setCandidates later writes 1 or 0.
				obj.put("success", "2");
				obj.put("time", "0");

				array.add(obj);
			}
			String sqlblocks = "INSERT INTO regressions(name,candidates,time) VALUES(?,?,?)";
			PreparedStatement pstmtblocks = this.connection.prepareStatement(sqlblocks, Statement.RETURN_GENERATED_KEYS);
			pstmtblocks.setString(1,name);
			pstmtblocks.setString(2,array.toJSONString());
			pstmtblocks.setInt(3, (int)(System.currentTimeMillis()/1000));

			int id = pstmtblocks.executeUpdate();
			ResultSet rs = pstmtblocks.getGeneratedKeys();
			if (rs.next()){
				id = rs.getInt(1);
			}

			this.Disconnect();

			return id;

		} catch (SQLException e) {
			e.printStackTrace();
			this.Disconnect();
			this.Disconnect();
		}
		return 0;
	}

	/**
	 * Returns, for each named block, a Block holding its newest action 1 commit value, that is its
	 * latest content; names with no such commit are missing from the result.
	 */
	public List<Block> getLastCommits(List<String> namelist){


		List<Block> blocks = new ArrayList<Block>();
		try {

			this.Connect();
			// Builds one placeholder per name, so three names give ?,?,?; with an empty list sum
			// stays empty and the clause becomes IN ().
			String sum = "";
			Iterator<String> it = namelist.iterator();
			if (it.hasNext()){
				it.next();
				sum = "?";
			}
			while(it.hasNext()){
				it.next();
				sum += ",?";
			}

			PreparedStatement pstmt = connection.prepareStatement("SELECT * FROM commits WHERE block IN ("+sum+") AND action = 1 ORDER BY id DESC");
			int index = 1;
			for (String n : namelist){
				// Names are lowercased to match how insertBlock stores them in the blocks table.
				pstmt.setString(index++, n.toLowerCase());
			}

			ResultSet rs = pstmt.executeQuery();

			// Rows come newest first, so the first row seen for a block is its latest content and
			// any later row for the same block is skipped by the check below.
			while (rs.next()){


				String blockname = rs.getString("block");
				System.out.println("IDID "+rs.getInt("id"));

				boolean b = false;
				for (Block block : blocks){
					if (block.getName().equalsIgnoreCase(blockname)){
						b = true;
					}
				}
				if (!b){
					String blockcontent = rs.getString("value");
					// The type here is taken from the name's first letter, not from the blocks
					// table.
					BlockType type = blockname.startsWith("c") ? BlockType.Code : BlockType.Test ;
					Block block = new Block(type,blockname);
					block.setContent(blockcontent);

					blocks.add(block);
				}


			}


			this.Disconnect();

		} catch (SQLException e) {
			e.printStackTrace();
			this.Disconnect();
		}


		return blocks;
	}

	/**
	 * Lists every block newest first with only type and name set; no content, path, parent or rels
	 * are loaded.
	 */
	public List<Block> getAllBlocks(){
		this.Connect();
		List<Block> blocks = new ArrayList<Block>();
		try {

			Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT * FROM blocks ORDER BY id DESC");

			while (rs.next()){


				String blockname = rs.getString("name");
				// A stored type of 0 maps to Code and any other value to Test; the same mapping is
				// used in both getBlockInfo overloads.
				BlockType type = (rs.getInt("type") == 0) ? BlockType.Code : BlockType.Test ;
				Block block = new Block(type,blockname);

				blocks.add(block);

			}


		} catch (SQLException e) {
			e.printStackTrace();
			this.Disconnect();
		}

		this.Disconnect();
		return blocks;
	}

	/**
	 * Loads every regression newest first, parsing the candidates JSON into Candidate objects.
	 */
	public List<RegressionTest> getAllRegressionTests(){
		this.Connect();
		List<RegressionTest> regressions = new ArrayList<RegressionTest>();
		try {

			Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT * FROM regressions ORDER BY id DESC");

			while (rs.next()){

				int id = rs.getInt("id");
				String regname = rs.getString("name");
				String candidates = rs.getString("candidates");
				int regtime = rs.getInt("time");


				JSONParser parser = new JSONParser();
				JSONArray arrayreg = (JSONArray) parser.parse(candidates);

				List<Candidate> listcandidates = new ArrayList<>();
				for (int i =0;i<arrayreg.size();i++){
					JSONObject objcan = (JSONObject) arrayreg.get(i);
					// Unlike getRegressionTest, a stored success of 2 simply reads as false here,
					// with no not-run flag set.
					Candidate candidate = new Candidate((String) objcan.get("name"), Integer.valueOf((String) objcan.get("success")) == 1, Integer.valueOf((String) objcan.get("time")));
					listcandidates.add(candidate);
				}


				RegressionTest regressiontest = new RegressionTest(id,regname,listcandidates,regtime);

				regressions.add(regressiontest);
			}


		} catch (SQLException e) {
			e.printStackTrace();
			this.Disconnect();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		this.Disconnect();

		return regressions;
	}


	/**
	 * Returns null when no row has this id, or when the query or the JSON parse fails.
	 */
	public RegressionTest getRegressionTest(int regressionid){
		this.Connect();
		try {

			Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT * FROM regressions WHERE id = "+regressionid);

			if (rs.next()){

				int id = rs.getInt("id");
				String regname = rs.getString("name");
				String candidates = rs.getString("candidates");
				int regtime = rs.getInt("time");


				JSONParser parser = new JSONParser();
				JSONArray arrayreg = (JSONArray) parser.parse(candidates);

				List<Candidate> listcandidates = new ArrayList<>();
				for (int i =0;i<arrayreg.size();i++){
					JSONObject objcan = (JSONObject) arrayreg.get(i);
					Candidate candidate = new Candidate((String) objcan.get("name"), Integer.valueOf((String) objcan.get("success")) == 1, Integer.valueOf((String) objcan.get("time")));
					// Success 2 is the initial value written by saveRegressionTest, so these
					// candidates are flagged as not run rather than just failed.
					if (Integer.valueOf((String) objcan.get("success")) == 2){
						candidate.setNotRunnedYet(true);
					}
					listcandidates.add(candidate);
				}


				RegressionTest regressiontest = new RegressionTest(id,regname,listcandidates,regtime);
				this.Disconnect();

				return regressiontest;
			}


		} catch (SQLException e) {
			e.printStackTrace();
			this.Disconnect();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		this.Disconnect();

		return null;
	}

	/**
	 * Unlike the no-argument overload, the type comes from the argument and each block also
	 * carries its file path.
	 */
	public List<Block> getAllBlocks(BlockType type){
		this.Connect();
		List<Block> blocks = new ArrayList<Block>();
		try {

			Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT * FROM blocks WHERE type = "+type.getType()+" ORDER BY id DESC");

			while (rs.next()){


				String blockname = rs.getString("name");
				String path = rs.getString("filepath");
				Block block = new Block(type,blockname);
				block.setPath(path);

				blocks.add(block);

			}


		} catch (SQLException e) {
			e.printStackTrace();
			this.Disconnect();
		}

		this.Disconnect();
		return blocks;
	}

	/**
	 * Returns null when no row has this name; the name is bound as given, so callers must pass it
	 * in the case stored.
	 */
	public Block getBlockInfo(String name){
		this.Connect();
		Block block = null;
		try {

			PreparedStatement pstmt = connection.prepareStatement("SELECT * FROM blocks WHERE name = ? ORDER BY id DESC");
			pstmt.setString(1, name);
			ResultSet rs = pstmt.executeQuery();

			// If several rows share the name, each one replaces block, so the row read last, the
			// one with the lowest id under id DESC, is returned.
			while (rs.next()){


				String blockname = rs.getString("name");


				BlockType type = (rs.getInt("type") == 0) ? BlockType.Code : BlockType.Test ;


				block = new Block(type,blockname);

				String relstring = rs.getString("rels");
				String parent = rs.getString("parent");

				block.setParent(parent);

				// rels is parsed only when non-empty; otherwise setRels is not called and the
				// block keeps whatever Block gives by default.
				if (relstring != null && relstring.length() != 0){
					JSONParser parser = new JSONParser();
					JSONArray array = (JSONArray) parser.parse(relstring);
					List<String> rellist = new ArrayList<>();
					for (int i=0;i<array.size();i++){
						rellist.add((String) array.get(i));
					}
					block.setRels(rellist);
				}




			}


		} catch (SQLException | ParseException e) {
			e.printStackTrace();
			this.Disconnect();
		}

		this.Disconnect();
		return block;
	}

	/**
	 * Same result as the name lookup, but found by row id; the id is spliced into the SQL as text.
	 */
	public Block getBlockInfo(int id){
		this.Connect();
		Block block = null;
		try {

			Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT * FROM blocks WHERE id = '"+id+"' ORDER BY id DESC");

			while (rs.next()){


				String blockname = rs.getString("name");


				BlockType type = (rs.getInt("type") == 0) ? BlockType.Code : BlockType.Test ;


				block = new Block(type,blockname);

				String relstring = rs.getString("rels");
				String parent = rs.getString("parent");

				block.setParent(parent);

				if (relstring != null && relstring.length() != 0){
					JSONParser parser = new JSONParser();
					JSONArray array = (JSONArray) parser.parse(relstring);
					List<String> rellist = new ArrayList<>();
					for (int i=0;i<array.size();i++){
						rellist.add((String) array.get(i));
					}
					block.setRels(rellist);
				}




			}


		} catch (SQLException | ParseException e) {
			e.printStackTrace();
			this.Disconnect();
		}

		this.Disconnect();
		return block;
	}


	/**
	 * Removes the block row, every commit of the block itself, and relation commits of other
	 * blocks that name this block as their value, all on one connection.
	 */
	public void deleteBlockFromDatabase(String name){
		try {
			this.Connect();


			String sqlblocks = "DELETE FROM blocks WHERE name = ?";
			PreparedStatement pstmtblocks = connection.prepareStatement(sqlblocks);
			pstmtblocks.setString(1, name);
			pstmtblocks.executeUpdate();

			String sqlcommits = "DELETE FROM commits WHERE block = ?";
			PreparedStatement pstmtcommits = connection.prepareStatement(sqlcommits);
			pstmtcommits.setString(1, name);
			pstmtcommits.executeUpdate();

			// Actions 2 and 3 are written by createRelation and deleteRelation with the test name
			// as value, so this clears the history of links to the deleted block.
			String sqlrels = "DELETE FROM commits WHERE (action = 2 or action = 3) AND value = ?";
			PreparedStatement pstmtrels = connection.prepareStatement(sqlrels);
			pstmtrels.setString(1, name);
			pstmtrels.executeUpdate();



		} catch (SQLException e) {
			e.printStackTrace();
			this.Disconnect();
		}
		this.Disconnect();
	}

	/**
	 * Returns an empty string when no row matches; with several rows sharing the name, the AST of
	 * the last row read, the lowest id, wins.
	 */
	public String getBlockAST(String name){
		this.Connect();

		String ast = "";

		try {

			PreparedStatement pstmt = connection.prepareStatement("SELECT AST FROM blocks WHERE name = ? ORDER BY id DESC");
			pstmt.setString(1, name);
			ResultSet rs = pstmt.executeQuery();

			while (rs.next()){
				ast = rs.getString("AST");
			}


		} catch (SQLException e) {
			e.printStackTrace();
			this.Disconnect();
		}

		this.Disconnect();

		return ast;
	}


	/**
	 * Returns the highest row id among blocks of the given type, or 0 if there are none; SQL
	 * errors are thrown to the caller, not caught.
	 */
	public int getLastInsertedBlockID(BlockType type) throws SQLException{

		this.Connect();
		Statement stmt = connection.createStatement();
		ResultSet rs = stmt.executeQuery("SELECT id FROM blocks WHERE type = '"+type.getType()+"' ORDER BY id DESC");
		System.out.println("loop");

		int id = 0;
		if (rs.next()){
			id = rs.getInt("id");
		}
		this.Disconnect();

		return id;
	}

	/**
	 * Takes the name of the newest block of the type and returns the number BlockUtils parses from
	 * it, or 0 if there is no block of that type.
	 */
	public int getLastInsertedBlockIndex(BlockType type) throws SQLException{

		this.Connect();
		Statement stmt = connection.createStatement();
		ResultSet rs = stmt.executeQuery("SELECT name FROM blocks WHERE type = '"+type.getType()+"' ORDER BY id DESC");
		System.out.println("loop");

		String name = "";
		if (rs.next()){
			name = rs.getString("name");
			this.Disconnect();
			// Disconnect runs before the parse, so the connection is already closed on this return
			// path.
			return BlockUtils.getBlockIdFromName(name).getSecond();
		}
		this.Disconnect();
		return 0;
	}



	/**
	 * Records the link first as an action 2 commit, then rewrites the block's rels JSON with the
	 * test appended; each step opens its own connection, and the update's connection is closed at
	 * the end.
	 */
	public void createRelation(String block, String test){
		try {
			this.insertCommit(block, 2, test);
			Block bl = this.getBlockInfo(block);

			// The list returned by getBlockInfo is appended to directly; a test already in it is
			// added again, as no duplicate check is made.
			List<String> rels = bl.getRels();
			rels.add(test);

			JSONArray array = new JSONArray();

			for (String s : rels){
				array.add(s);
			}

			this.Connect();
			String sqlblocks = "UPDATE blocks SET rels = ? WHERE name = ?";
			PreparedStatement pstmtblocks = connection.prepareStatement(sqlblocks);
			pstmtblocks.setString(1,array.toJSONString());
			// The name is lowercased for the update, while the earlier insertCommit and
			// getBlockInfo calls use it as given.
			pstmtblocks.setString(2,block.toLowerCase());

			pstmtblocks.executeUpdate();



		} catch (SQLException e) {
			e.printStackTrace();
			this.Disconnect();
		}
		this.Disconnect();
	}
	
	

	/**
	 * Both names are stored lowercased.
	 */
	public void setParent(String block, String parent){
		try {
			this.Connect();
			String sqlblocks = "UPDATE blocks SET parent = ? WHERE name = ?";
			PreparedStatement pstmtblocks = connection.prepareStatement(sqlblocks);
			pstmtblocks.setString(1,parent.toLowerCase());
			pstmtblocks.setString(2,block.toLowerCase());

			pstmtblocks.executeUpdate();



		} catch (SQLException e) {
			e.printStackTrace();
			this.Disconnect();
		}
		this.Disconnect();

	}

	/**
	 * Records an action 3 commit, then rewrites rels without the test; the match ignores case, so
	 * every entry equal to the test in any case is dropped.
	 */
	public void deleteRelation(String block, String test){
		try {
			this.insertCommit(block, 3, test);
			Block bl = this.getBlockInfo(block);

			List<String> rels = bl.getRels();

			JSONArray array = new JSONArray();

			for (String s : rels){
				if (s.equalsIgnoreCase(test)){continue;}
				array.add(s);
			}

			this.Connect();
			String sqlblocks = "UPDATE blocks SET rels = ? WHERE name = ?";
			PreparedStatement pstmtblocks = connection.prepareStatement(sqlblocks);
			pstmtblocks.setString(1,array.toJSONString());
			pstmtblocks.setString(2,block.toLowerCase());

			pstmtblocks.executeUpdate();



		} catch (SQLException e) {
			e.printStackTrace();
			this.Disconnect();
		}
		this.Disconnect();

	}

	/**
	 * A null name returns every commit in the database; otherwise only the commits of that block,
	 * newest first in both cases.
	 */
	public List<Commit> getAllCommits(String name){
		this.Connect();
		List<Commit> commits = new ArrayList<Commit>();
		try {

			String sql;
			if (name == null){
				sql = "SELECT * FROM commits ORDER BY id DESC";
			}else{
				sql = "SELECT * FROM commits WHERE block = ? ORDER BY id DESC";
			}

			PreparedStatement pstmt = connection.prepareStatement(sql);
			if (name != null){
				pstmt.setString(1, name);
			}
			ResultSet rs = pstmt.executeQuery();

			while (rs.next()){
				int id = rs.getInt("id");
				String blockname = rs.getString("block");

				int action = rs.getInt("action");
				String value = rs.getString("value");
				int time = rs.getInt("time");
				String comment = rs.getString("comment");

				Commit commit = new Commit(id,blockname,action,value,time,comment);
				commits.add(commit);

			}
		} catch (SQLException e) {
			e.printStackTrace();
			this.Disconnect();
		}
		this.Disconnect();

		return commits;
	}

	/**
	 * Each of name, version and type is a filter that is switched off by null or -1, and the ones
	 * in use are joined with AND.
	 */
	public List<Commit> getAllCommits(String name,int version,int type){
		this.Connect();
		List<Commit> commits = new ArrayList<Commit>();
		try {

			String sql = "SELECT * FROM commits ";

			// One slot per filter, in a fixed order, so the joined condition always reads block,
			// then version, then action.
			String[] args = new String[3];

			if (name != null){
				args[0] = "block = ? ";
			}

			if (version != -1){
				args[1] = "version = "+version+" ";
			}

			if (type != -1){
				System.out.println("TTTTTTTTYYYYYPE " + type);
				// Type 2 matches both link and unlink commits; for example name c1, version -1 and
				// type 2 give WHERE block = ? AND (action = 2 OR action = 3).
				if (type == 2){
					args[2] = "(action = 2 OR action = 3) ";
				}else{
					args[2] = "action = " + type+" ";
				}
			}




			String condition = "";
			for (int i =0;i<3;i++){
				if (args[i] != null){
					System.out.println("hy");
					if (condition.length() > 0){
						condition += "AND ";
					}
					condition += args[i];
				}
			}
			// With no filters the query has no WHERE clause and returns every commit; no ORDER BY
			// is added in any case.
			sql += (condition.equals("") ? "" : "WHERE " + condition);

			System.out.println(sql);

			// Only the block name is a bound parameter, so it is always parameter 1; version and
			// action are written into the SQL text.
			PreparedStatement pstmt = connection.prepareStatement(sql);
			if (name != null){
				pstmt.setString(1, name);
			}
			ResultSet rs = pstmt.executeQuery();

			while (rs.next()){
				int id = rs.getInt("id");
				String blockname = rs.getString("block");

				int action = rs.getInt("action");
				String value = rs.getString("value");
				int time = rs.getInt("time");
				String comment = rs.getString("comment");

				Commit commit = new Commit(id,blockname,action,value,time,comment);
				commits.add(commit);

			}
		} catch (SQLException e) {
			e.printStackTrace();
			this.Disconnect();
		}
		this.Disconnect();

		return commits;
	}

	/**
	 * Returns null when no commit has this id.
	 */
	public Commit getCommit(int commitid){
		this.Connect();
		Commit commit = null;
		try {

			Statement stmt = connection.createStatement();

			String sql = "SELECT * FROM commits WHERE id = "+commitid;

			ResultSet rs = stmt.executeQuery(sql);

			if (rs.next()){
				int id = rs.getInt("id");
				String blockname = rs.getString("block");

				int action = rs.getInt("action");
				String value = rs.getString("value");
				int time = rs.getInt("time");
				String comment = rs.getString("comment");

				commit = new Commit(id,blockname,action,value,time,comment);


			}
		} catch (SQLException e) {
			e.printStackTrace();
			this.Disconnect();
		}
		this.Disconnect();

		return commit;
	}

	/**
	 * Maps each matching block name, as stored, to its file path, skipping rows with no path;
	 * returns null on an SQLException.
	 */
	public HashMap<String, String> getTestPaths(List<String> names){
		this.Connect();

		try{
			Iterator<String> it = names.iterator();
			String sum = "";
			if (it.hasNext()){
				it.next();
				sum = "?";
			}
			while(it.hasNext()){
				it.next();
				sum += ",?";
			}
			HashMap<String, String> paths = new HashMap<String,String>();

			PreparedStatement pstmt = connection.prepareStatement("SELECT * FROM blocks WHERE name IN ("+sum+") ORDER BY id DESC");
			int index = 1;
			for (String n : names){
				pstmt.setString(index++, n.toLowerCase());
			}
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()){
				// If two rows share a name, the later put, from the lower id, replaces the earlier
				// path.
				if (rs.getString("filepath") != null){
					paths.put(rs.getString("name"), rs.getString("filepath"));
				}
			}
			this.Disconnect();
			return paths;
		} catch (SQLException e) {
			e.printStackTrace();
			this.Disconnect();}

		return null;

	}

	/**
	 * Replaces the whole candidates JSON with the given map, so tests missing from the map drop
	 * out of the stored regression.
	 */
	public void setCandidates(int regressionid,HashMap<String, TestRunResult> candidates){
		this.Connect();
		try {

			String sqlblocks = "UPDATE regressions SET candidates = ? WHERE id = ?";
			PreparedStatement pstmtblocks =  connection.prepareStatement(sqlblocks);
			JSONArray array = new JSONArray();
			for(String t : candidates.keySet()){
				JSONObject obj = new JSONObject();
				obj.put("name", t);
				// Success becomes 1 or 0 and time is kept as a string, matching the format the
				// loaders parse with Integer.valueOf.
				obj.put("success", (candidates.get(t).isSuccess() ? "1":"0"));
				obj.put("time", String.valueOf(candidates.get(t).getTime()));

				array.add(obj);
			}
			pstmtblocks.setString(1,array.toJSONString());
			pstmtblocks.setInt(2, regressionid);
			pstmtblocks.executeUpdate();

		} catch (SQLException e) {
			e.printStackTrace();
			this.Disconnect();
		}
		this.Disconnect();
	}

	/**
	 * Collects test names to rerun for versions from startversion up to but not including
	 * endversion, so 3 and 5 cover versions 3 and 4; returns null on a parse or SQL error.
	 */
	public List<String> doRegressionTest(int startversion, int endversion){
		try{
			this.Connect();

			List<Commit> commits = new ArrayList<Commit>();

			Statement stmt = connection.createStatement();

			// Action 1 rows are content changes; only their block names are used below.
			String sql = "SELECT * FROM commits WHERE action = 1 AND version >= "+startversion+" AND version < "+endversion+" ORDER BY time ASC";
			System.out.println(sql);
			ResultSet rs = stmt.executeQuery(sql);

			while (rs.next()){
				int id = rs.getInt("id");
				String blockname = rs.getString("block");
				System.out.println(blockname);
				int action = rs.getInt("action");
				String value = rs.getString("value");
				int time = rs.getInt("time");
				String comment = rs.getString("comment");

				Commit commit = new Commit(id,blockname,action,value,time,comment);
				commits.add(commit);



			}

			List<String> justblocks = new ArrayList<>();
			for(Commit c : commits){
				// A name starting with c is treated as a code block, the same prefix rule
				// getLastCommits uses.
				if (!justblocks.contains(c.getBlockname()) && c.getBlockname().startsWith("c")){
					justblocks.add(c.getBlockname());
					System.out.println(c.getBlockname());
				}
			}

			//tests related to the changed code blocks
			List<String> justtest = new ArrayList<>();

			Iterator<String> it = justblocks.iterator();
			String sum = "";
			if (it.hasNext()){
				sum = "'"+it.next()+"'";
			}
			while(it.hasNext()){
				sum += ",'"+it.next()+"'";
			}

			// The names are quoted into the SQL text here, and the whole list is lowercased to
			// match the stored names.
			ResultSet rs2 = stmt.executeQuery("SELECT * FROM blocks WHERE name IN ("+sum.toLowerCase()+") ORDER BY id DESC");

			while (rs2.next()){
				System.out.println("ggg" +rs2.getString("name"));
				String rels = rs2.getString("rels");
				if (rels != null && !rels.equals("")){

					JSONParser parser = new JSONParser();
					System.out.println("rel : "+rels);
					JSONArray relsarray = (JSONArray) parser.parse(rels);
					for (int i =0;i<relsarray.size();i++){
						if (!justtest.contains(relsarray.get(i))){
							justtest.add((String) relsarray.get(i));
						}
					}
				}

			}


			//tests created in the version range

			ResultSet rs3 = stmt.executeQuery("SELECT * FROM commits WHERE action = 0 AND version >= "+startversion+" AND version < "+endversion+" ORDER BY time ASC ");

			// stmt ran this query after rs2 was fully read, because a JDBC Statement closes its
			// previous ResultSet when it executes again; these rows are test blocks created in the
			// range.
			while (rs3.next()){
				Block b = this.getBlockInfo(rs3.getString("block"));
				if (b.getType() == BlockType.Test && !justtest.contains(b.getName())){
					justtest.add(b.getName());
				}
			}


			//tests changed in the version range

			ResultSet rs4 = stmt.executeQuery("SELECT * FROM commits WHERE action = 1 AND version >= "+startversion+" AND version < "+endversion+" ORDER BY time ASC ");

			// Test blocks whose content changed in the range are added too; names already listed
			// are skipped.
			while (rs4.next()){
				Block b = this.getBlockInfo(rs4.getString("block"));
				if (b.getType() == BlockType.Test && !justtest.contains(b.getName())){

					justtest.add(b.getName());
				}
			}

			// For link and unlink commits the value column holds the test name, so that is what
			// gets looked up.
			ResultSet rs5 = stmt.executeQuery("SELECT * FROM commits WHERE (version >= "+startversion+" AND version < "+endversion+") AND  (action = 2 OR action = 3)  ORDER BY time ASC ");
			while (rs5.next()){
				Block b = this.getBlockInfo(rs5.getString("value"));
				// The linked test may since have been deleted, in which case getBlockInfo returns
				// null and the commit is skipped.
				if (b != null){
					if (b.getType() == BlockType.Test && !justtest.contains(b.getName())){

						justtest.add(b.getName());
					}
				}

			}

			// getBlockInfo put its own connections in the field; stmt's is the one opened here.
			connection = stmt.getConnection();
			this.Disconnect();

			return justtest;
		}catch(ParseException | SQLException e){
			e.printStackTrace();
			this.Disconnect();
		}
		return null;
	}

	/**
	 * Older selection that follows only the rels of changed code blocks, after widening them by
	 * parentcount levels of parent blocks.
	 */
	public List<String> doRegressionTestOld(int startversion, int endversion,int parentcount){
		try{
			this.Connect();

			List<Commit> commits = new ArrayList<Commit>();

			Statement stmt = connection.createStatement();

			String sql = "SELECT * FROM commits WHERE action = 1 AND version >= "+startversion+" AND version < "+endversion+" ORDER BY time ASC";
			System.out.println(sql);
			ResultSet rs = stmt.executeQuery(sql);

			while (rs.next()){
				int id = rs.getInt("id");
				String blockname = rs.getString("block");
				System.out.println(blockname);
				int action = rs.getInt("action");
				String value = rs.getString("value");
				int time = rs.getInt("time");
				String comment = rs.getString("comment");

				Commit commit = new Commit(id,blockname,action,value,time,comment);
				commits.add(commit);



			}

			List<String> justblocks = new ArrayList<>();
			for(Commit c : commits){
				if (!justblocks.contains(c.getBlockname()) && c.getBlockname().startsWith("c")){
					justblocks.add(c.getBlockname());
					System.out.println(c.getBlockname());
				}
			}
			// Each round adds the parents of the blocks known so far, so parentcount 2 reaches
			// parents and grandparents; 0 keeps only the changed blocks.
			for (int i = 0;i < parentcount;i++){
				// A copy, since the parents found are added to justblocks itself.
				for (String s : new ArrayList<>(justblocks)){
					String parent = this.getBlockInfo(s).getParent();
					if (parent != null && !justblocks.contains(parent)){
						justblocks.add(parent);
					}
				}
			}
			//tests related to the changed code blocks
			List<String> justtest = new ArrayList<>();

			Iterator<String> it = justblocks.iterator();
			String sum = "";
			if (it.hasNext()){
				sum = "'"+it.next()+"'";
			}
			while(it.hasNext()){
				sum += ",'"+it.next()+"'";
			}

			ResultSet rs2 = stmt.executeQuery("SELECT * FROM blocks WHERE name IN ("+sum.toLowerCase()+") ORDER BY id DESC");

			while (rs2.next()){
				System.out.println("ggg" +rs2.getString("name"));
				String rels = rs2.getString("rels");
				if (rels != null && !rels.equals("")){

					JSONParser parser = new JSONParser();
					System.out.println("rel : "+rels);
					JSONArray relsarray = (JSONArray) parser.parse(rels);
					for (int i =0;i<relsarray.size();i++){
						if (!justtest.contains(relsarray.get(i))){
							justtest.add((String) relsarray.get(i));
						}
					}
				}

			}

			// Restores the connection this method opened, since the getBlockInfo calls above left
			// their own in the field.
			connection = stmt.getConnection();
			this.Disconnect();
			return justtest;
		}catch(ParseException | SQLException e){
			e.printStackTrace();
			this.Disconnect();
		}
		return null;
	}

	/**
	 * Loads the SQLite JDBC driver and opens a new connection to path; on any failure it returns
	 * false and the field keeps its previous connection.
	 */
	private boolean Connect(){
		Connection c = null;
		try {
			Class.forName("org.sqlite.JDBC");
			c = DriverManager.getConnection("jdbc:sqlite:"+this.path);
			System.out.println("Opened database successfully");
			this.connection = c;
			return true;
		} catch ( Exception e ) {
			// The exception is only printed, so callers that ignore the result go on to use
			// whatever connection the field held before.
			System.out.println("wtf? " + e.getMessage());
			return false;
		}


	}

	/**
	 * Closes the connection currently in the field, whichever call opened it.
	 */
	private boolean Disconnect(){
		try {
			this.connection.close();
			return true;

		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}


	/**
	 * Lists versions newest first, each with its number of commits and of blocks created in it.
	 */
	public List<Version> getAllVersions() {
		this.Connect();
		List<Version> versions = new ArrayList<Version>();
		try {

			Statement stmt = connection.createStatement();
			// The LEFT JOIN keeps versions with no commits, where COUNT of the null version column
			// gives 0; blockscount counts only action 0 rows.
			String sql = "SELECT versions.id,versions.name,versions.time,versions.comment,COUNT(commits.version) AS commitscount ,"
					+ "Count(case commits.action when '0' then 1 else null end) AS blockscount "
					+ "FROM versions "
					+ "LEFT JOIN commits ON versions.id = commits.version "
					+ "GROUP BY versions.id "
					+ "ORDER BY versions.id DESC ;";

			ResultSet rs = stmt.executeQuery(sql);

			while (rs.next()){
				int id = rs.getInt("id");
				String name = rs.getString("name");
				int time = rs.getInt("time");
				String comment = rs.getString("comment");

				int commitcount = rs.getInt("commitscount");
				int blockcount = rs.getInt("blockscount");

				Version version = new Version(id, name, commitcount, blockcount, time, comment);
				versions.add(version);

			}
		} catch (SQLException e) {
			e.printStackTrace();
			this.Disconnect();
		}
		this.Disconnect();

		return versions;
	}

	/**
	 * Returns the generated id of the new version, or 0 if none is returned or the insert fails.
	 */
	public int insertVersion(String name){
		try {

			this.Connect();

			String sqlversions = "INSERT INTO versions(name,time) VALUES(?,?)";
			PreparedStatement pstmtversions = this.connection.prepareStatement(sqlversions, Statement.RETURN_GENERATED_KEYS);
			pstmtversions.setString(1,name);
			pstmtversions.setInt(2, (int) (System.currentTimeMillis() / 1000L));
			pstmtversions.executeUpdate();
			int id = 0;
			ResultSet rs = pstmtversions.getGeneratedKeys();
			if (rs.next()){
				id = rs.getInt(1);
			}


			this.Disconnect();

			return id;

		} catch (SQLException e) {
			e.printStackTrace();
			this.Disconnect();
			return 0;
		}
	}

	public void setComment(Commit commit, String comment) {
		setComment("commits", commit.getId(), comment);
	}

	public void setComment(Version version, String comment) {
		setComment("versions", version.getId(), comment);
	}

	/**
	 * Stores the comment in the row of that id of the commits or the versions table.
	 */
	private void setComment(String table, int id, String comment) {
		try {
			this.Connect();
			// The table name is put into the SQL text; only the two overloads above call this,
			// with the literals commits and versions.
			PreparedStatement pstmt = connection.prepareStatement("UPDATE " + table + " SET comment = ? WHERE id = ?");
			pstmt.setString(1, comment);
			pstmt.setInt(2, id);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			this.Disconnect();
		}
		this.Disconnect();
	}

}
