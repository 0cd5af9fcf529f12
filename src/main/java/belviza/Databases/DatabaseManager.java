/*
 * Hands out one Database and one CommitsLogDatabase per Eclipse project, caching each by project
 * name so later requests reuse the same object. Both files live in the project's BelviZa/data
 * directory, as data.db and commits.db, and that directory is passed to
 * FileManager.checkOrCreateDirs before the first open. databaseExists answers whether the main
 * database is known without creating one.
 */
package belviza.Databases;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.eclipse.core.resources.IProject;

import belviza.Files.FileManager;

public class DatabaseManager {
    /**
     * Keyed by project name, so two projects sharing a name share one entry.
     */
    private HashMap<String, Database> databaselist = new HashMap<String, Database>();
    private HashMap<String, CommitsLogDatabase> commitloglist = new HashMap<String, CommitsLogDatabase>();

    public Database getDatabase(IProject project) {
        if (databaselist.containsKey(project.getName())) {
            System.out.println("S " + databaselist.size());
            return databaselist.get(project.getName());
        }

        String path = project.getLocation().toPortableString() + "/BelviZa/data/";
        FileManager.checkOrCreateDirs(path);
        Database db = new Database(path + "data.db");
        databaselist.put(project.getName(), db);
        System.out.println("S " + databaselist.size());
        return db;
    }

    public CommitsLogDatabase getCommitsLog(IProject project) {
        if (commitloglist.containsKey(project.getName())) {
            System.out.println("S " + commitloglist.size());
            return commitloglist.get(project.getName());
        }

        String path = project.getLocation().toPortableString() + "/BelviZa/data/";
        FileManager.checkOrCreateDirs(path);
        CommitsLogDatabase db = new CommitsLogDatabase(path + "commits.db");
        commitloglist.put(project.getName(), db);
        System.out.println("S " + commitloglist.size());
        return db;
    }

    public boolean databaseExists(IProject project) {
        if (project == null) return false;

        if (databaselist.containsKey(project.getName())) {
            System.out.println("waaaaat1");
            return true;
        }

        // Checks only the file on disk, so a data.db that has not been opened yet still counts.
        String path = project.getLocation().toPortableString() + "/BelviZa/data/data.db";

        if (Files.exists(new File(path).toPath())) {
            System.out.println("waaaaat2");
            return true;
        }
        return false;
    }
}
