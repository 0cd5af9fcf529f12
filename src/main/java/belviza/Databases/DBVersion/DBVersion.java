/*
 * Creates and upgrades the schema of the main SQLite project database over a connection the caller
 * owns. checkVersion reads existing table names from sqlite_master and creates each of general,
 * blocks, commits, regressions and versions that is missing, seeding general and versions as they
 * are made. versionIs separately walks a numbered chain of column additions from a given schema
 * version up to 4.
 */
package belviza.Databases.DBVersion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class DBVersion {

    Connection c;

    public DBVersion(Connection connection) {
        this.c = connection;
    }

    public void checkVersion() {
        try {
            List<String> tables = getTables(c);
            // Each table is checked on its own, so a database missing only some tables gets just
            // those created and existing rows stay untouched.
            if (!tables.contains("general")) {
                createGeneralTable();
            }
            if (!tables.contains("blocks")) {
                createBlocksTable();
            }
            if (!tables.contains("commits")) {
                createCommitsTable();
            }
            if (!tables.contains("regressions")) {
                createRegressionTable();
            }
            if (!tables.contains("versions")) {
                createVersionsTable();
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

    private void createGeneralTable() throws SQLException {
        // The seed rows are written only right after the table is created, so they go in once;
        // g_key is the primary key, and a second insert of the same key would raise SQLException.
        createTable("general", "g_key text NOT NULL PRIMARY KEY , value text not null ");
        insertGenerals();
    }

    /**
     * Both the schema version and the project version are stored as the text "1", since the value
     * column is text.
     */
    private void insertGenerals() throws SQLException {
        // version
        String sqlgen = "INSERT INTO general(g_key,value) VALUES(?,?)";
        PreparedStatement pstmtgens = c.prepareStatement(sqlgen);
        pstmtgens.setString(1, "dbversion");
        pstmtgens.setString(2, "1");
        pstmtgens.executeUpdate();

        // ProjectVersion
        String sqlversion = "INSERT INTO general(g_key,value) VALUES(?,?)";
        PreparedStatement pstmtversion = c.prepareStatement(sqlversion);
        pstmtversion.setString(1, "projectversion");
        pstmtversion.setString(2, "1");
        pstmtversion.executeUpdate();
    }

    private void createBlocksTable() throws SQLException {
        createTable("blocks", "id integer PRIMARY KEY AUTOINCREMENT ,  type integer NOT NULL , name text NOT NULL, rels text");
    }

    private void createCommitsTable() throws SQLException {
        createTable("commits", "id integer PRIMARY KEY AUTOINCREMENT ,  block text NOT NULL , action integer NOT NULL, value text, version int NOT NULL,  time integer NOT NULL");
    }

    private void createRegressionTable() throws SQLException {
        createTable("regressions", "id integer PRIMARY KEY AUTOINCREMENT ,  name text NOT NULL , candidates text NOT NULL, time integer NOT NULL");
    }

    private void createVersionsTable() throws SQLException {
        createTable("versions", "id integer PRIMARY KEY AUTOINCREMENT ,  name text NOT NULL , time integer NOT NULL,\tcomment TEXT ");
        insertFirstVersion();
    }

    private void insertFirstVersion() throws SQLException {
        String sqlgen = "INSERT INTO versions(name,time) VALUES(?,?)";
        PreparedStatement pstmtgens = c.prepareStatement(sqlgen);
        pstmtgens.setString(1, "1.0");
        // Time is stored in whole seconds: 1,700,000,000,123 ms divided by 1000 gives
        // 1,700,000,000, which still fits in an int.
        pstmtgens.setInt(2, (int) (System.currentTimeMillis() / 1000L));
        pstmtgens.executeUpdate();
    }

    private void createTable(String name, String args) throws SQLException {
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

    /**
     * Applies each upgrade step from the given version onward and returns the version reached. The
     * ifs run in sequence, each raising the count for the next: starting at 2, the AST column is
     * added and the count becomes 3, then parent and comment are added and 4 is returned. A
     * version of 4 or more, or below 1, is returned unchanged. ALTER TABLE errors are printed, not
     * rethrown.
     */
    public int versionIs(int version) {
        int currentversion = version;
        if (currentversion == 1) {
            try {
                createColumn("blocks", "filepath", "TEXT");
            } catch (SQLException e) {
                e.printStackTrace();
            }
            currentversion++;
        }
        if (currentversion == 2) {
            try {
                createColumn("blocks", "AST", "TEXT");
            } catch (SQLException e) {
                e.printStackTrace();
            }
            currentversion++;
        }
        if (currentversion == 3) {
            try {
                createColumn("blocks", "parent", "TEXT");
                createColumn("commits", "comment", "TEXT");
            } catch (SQLException e) {
                e.printStackTrace();
            }
            currentversion++;
        }
        return currentversion;
    }

}
