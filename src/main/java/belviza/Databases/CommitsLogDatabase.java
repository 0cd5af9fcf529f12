/*
 * Stores and reads commit log rows in a SQLite file at a given path. The constructor opens the
 * file once so CLogVersion can create the commitslog table if it is missing, then closes it. Every
 * public call then opens its own connection through Connect, works on the shared connection field
 * and closes it with Disconnect, so calls must not overlap on one instance.
 */
package belviza.Databases;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import belviza.Databases.CommitsLogVersion.CLogVersion;
import belviza.Utils.Pair;

public class CommitsLogDatabase {

    private String path;
    private Connection connection = null;

    public CommitsLogDatabase(String path) {
        this.path = path;
        loadDatabase();
    }

    /**
     * Loads the SQLite JDBC driver by class name and opens the file as jdbc:sqlite:<path>; any
     * failure, including a missing driver, is printed and returned as false.
     */
    private boolean Connect() {
        try {
            Class.forName("org.sqlite.JDBC");

            connection = DriverManager.getConnection("jdbc:sqlite:" + path);
            System.out.println("Opened database successfully");
            return true;
        } catch (Exception e) {
            System.out.println("wtf? " + e.getMessage());
            return false;
        }
    }

    private void loadDatabase() {
        boolean connect = Connect();
        if (connect) {
            checkVersion();

            Disconnect();
        }
    }

    private void checkVersion() {
        if(connection!=null){
            CLogVersion cversion = new CLogVersion(connection);
            cversion.checkVersion();
        }
    }

    private boolean Disconnect() {
        try {
            connection.close();
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public void insertCommit(int id, String raw, String newAST, int nodebegin, int nodeend) {
        try {
            // If no connection opens, the commit is dropped silently. Because id is the table's
            // primary key, inserting an id already present raises SQLException, which is printed
            // before disconnecting.
            if (!Connect()) return;

            String sqlcommits = "INSERT INTO commitslog(id,raw,newAST,nodebegin,nodeend) VALUES(?,?,?,?,?)";
            PreparedStatement pstmtcommits = connection.prepareStatement(sqlcommits);
            pstmtcommits.setInt(1, id);
            pstmtcommits.setString(2, raw);
            pstmtcommits.setString(3, newAST);
            pstmtcommits.setInt(4, nodebegin);
            pstmtcommits.setInt(5, nodeend);
            pstmtcommits.executeUpdate();

            Disconnect();
        } catch (SQLException e) {
            e.printStackTrace();
            Disconnect();
        }

    }

    /**
     * Maps the raw text of the row with this id to its (nodebegin, nodeend) pair; with id as
     * primary key the map holds at most one entry, and it is empty when the id is absent or no
     * connection opens.
     */
    public HashMap<String, Pair<Integer, Integer>> getRawWithRange(int id) {
        HashMap<String, Pair<Integer, Integer>> list = new HashMap<>();
        if (!Connect()) return list;
        try {
            Statement stmt = connection.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT * FROM commitslog WHERE id = " + id);
            while (rs.next()) {
                String raw = rs.getString("raw");
                int start = rs.getInt("nodebegin");
                int end = rs.getInt("nodeend");

                list.put(raw, new Pair<>(start, end));
            }
        } catch (SQLException e) {
            e.printStackTrace();
            Disconnect();
        }
        Disconnect();
        return list;
    }
}
