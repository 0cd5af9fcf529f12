/*
 * Ensures a SQLite database holds the commitslog table, working on a connection that the caller
 * opens and closes. checkVersion lists table names from sqlite_master and creates the table only
 * when that name is absent from the list.
 */
package belviza.Databases.CommitsLogVersion;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class CLogVersion {

    Connection c;

    public CLogVersion(Connection connection) {
        this.c = connection;
    }

    public void checkVersion() {
        try {
            List<String> tables = getTables(c);
            // Names are compared exactly, so only a table named commitslog in lowercase skips
            // creation.
            if (!tables.contains("commitslog")) {
                createCommitsLogTable();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    private List<String> getTables(Connection c) {
        try {
            Statement stmt = c.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT name FROM sqlite_master WHERE type='table'");
            System.out.println("loop");
            List<String> tables = new ArrayList<String>();
            while (rs.next()) {
                tables.add(rs.getString("name"));
            }
            return tables;
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void createCommitsLogTable() throws SQLException {
        // id is the primary key, so each id holds one row; raw is required, while newAST and the
        // node range may be null.
        createTable("commitslog", "id integer PRIMARY KEY ,  raw text NOT NULL , newAST text , nodebegin integer, nodeend integer  ");
    }

    private void createTable(String name, String args) throws SQLException {
        // IF NOT EXISTS keeps the statement from failing if the table already exists despite the
        // earlier check.
        String sql = "CREATE TABLE IF NOT EXISTS " + name + " (" + args + ");";
        Statement stmt = c.createStatement();
        stmt.execute(sql);
    }

    private void createColumn(String tablename, String colname, String args) throws SQLException {
        String sql = "ALTER TABLE " + tablename + " ADD COLUMN " + colname + " " + args + ";";
        System.out.println(sql);
        Statement stmt = c.createStatement();
        stmt.execute(sql);
    }


}
