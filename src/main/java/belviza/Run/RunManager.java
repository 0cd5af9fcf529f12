package belviza.Run;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.junit.runner.Result;

import belviza.Activator;
import belviza.Databases.Database;
import belviza.Databases.DatabaseManager;
import belviza.Utils.ProjectUtils;

public class RunManager  {
	
	
	
	/**
	 * Builds the project, loads its output folder and the dependency jars into an isolated loader,
	 * and runs each test class separately. Results are keyed like the paths from the database.
	 * Returns null when the project has no Java nature, has no database, the paths of the tests
	 * or the dependencies folder cannot be read, or any listed exception occurs.
	 */
	public static HashMap<String, TestRunResult> runTests(List<String> tests){
		
		IsolatedURLClassLoader isolatedClassLoader = null;
		try {
			//PATHS TO TEST AND WORK THROUGH
			IProject iproject=Activator.getCurrentproject();
			
			if(!iproject.hasNature("org.eclipse.jdt.core.javanature")){
			
				return null;
			}
			DatabaseManager dbmg=Activator.getDatabasemanager();
			
			System.out.println("DOES PROJECT EXISTS? "+dbmg.databaseExists(Activator.getCurrentproject()));
			if(!dbmg.databaseExists(Activator.getCurrentproject())){
				return null;
			}
			Database db=dbmg.getDatabase(Activator.getCurrentproject());
			
			HashMap<String, String> paths= db.getTestPaths(tests);
			if(paths==null|| (paths.size()==0 && tests.size()>0)){
				System.out.println("path not working");
			}
			if(paths==null){
				return null;
			}
			
			System.out.println("PATHS LENG :"+paths.size());
			
			//EXTRACT THE CLASS NAMES FROM THE FILES
			HashMap<String, String> fullclassnames = new HashMap<String, String>();
			
			
			
			for(String s:paths.keySet()){

				String p = paths.get(s);
				
				System.out.println("path "+p);
				// The stored path is workspace-relative; the file lies where its project does, which
				// need not be in the workspace folder.
				File testfile=ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(p)).getLocation().toFile();
				System.out.println(testfile);
				if(testfile.exists()){
					System.out.println("above path exists");
					// A file that fails to parse is skipped, and its test gets no result.
					try {
						String classname=ProjectUtils.parseClassname(testfile);
						System.out.println("classname added : "+classname);
						fullclassnames.put(s, classname);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			//BUILD PROJECT
			File outputfile;
			// Builds first so the output folder holds current class files before they are loaded.
			iproject.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
			IJavaProject tproject=JavaCore.create(iproject);
			// The output location is workspace-relative and includes the project, hence the
			// project's location in place of its first segment.
			outputfile = iproject.getLocation().append(tproject.getOutputLocation().removeFirstSegments(1)).toFile();
			System.out.println(outputfile);
			
			
			//LOAD THE DEPENEDNCY LIBRARIES
			String dependencydir=Activator.getDefault().getPreferenceStore().getString("dependencies");
			File dependencyfile = new File(dependencydir);
			
			// Only files ending in .jar from the "dependencies" preference directory go on the
			// class path. No such directory means no runner to load, so nothing is run.
			File[] jars=dependencyfile.listFiles(new FilenameFilter() {			
			    @Override
			    public boolean accept(File dir, String name) {			    	
			        return name.endsWith(".jar");
			    }
			});
			if(jars==null){
				return null;
			}
			List<File> jarlist=Arrays.asList(jars);
			
			

		
			
			URL[] urls = new URL[jarlist.size()+1];
			
			// Slot 0 is the output folder and the jars fill slots 1 onward, hence the length of
			// jar count plus one.
			urls[0]=outputfile.toURI().toURL();
			for(int i=0;i<jarlist.size();i++){
				
				// Points at the jar root, e.g. file:/libs/x.jar becomes jar:file:/libs/x.jar!/.
				String jarURL="jar:"+jarlist.get(i).toURI().toURL()+"!/";
				urls[i+1]=new URL(jarURL);
				System.out.println(jarURL);
			}
			
			isolatedClassLoader = new IsolatedURLClassLoader(urls);
			
			System.out.println(ClassLoaderIsolatedTestRunner.class.getName());
			// With no parent loader, the runner and the JUnit classes it uses must come from the
			// output folder or the jars.
			Class<?> runnerClass = isolatedClassLoader
					.loadClass(ClassLoaderIsolatedTestRunner.class.getName());
			
			final Object runner = runnerClass.newInstance();
			// Looked up reflectively because this Class differs from the plugin's own
			// ClassLoaderIsolatedTestRunner and cannot be cast to it.
			final Method method = runner.getClass().getMethod("runTests", List.class);
			
			
			// Throws ClassNotFoundException, ending the run with null, when JUnit is not among the
			// loaded jars.
			isolatedClassLoader.loadClass(Result.class.getName());

			
			HashMap<String, TestRunResult>results = new HashMap<String,TestRunResult>();
			
		
			// Each class runs alone, through a fresh runner instance given a one-element list.
			for(String testname:fullclassnames.keySet()){
			
				
				final String classname=fullclassnames.get(testname);
				System.out.println("starting test of "+classname);
				List<String> test=new ArrayList<String>();
				test.add(classname);
				
			
				String resultstring=(String) method.invoke(runnerClass.newInstance(),test);
				
				System.out.println(classname+ " done testing "+resultstring);
				// Expected form is flag-time, plus -message on failure: "1-35" is success in 35,
				// "0-12-boom" is failure with message "boom". A message containing '-' keeps only
				// its first part.
				String resultsplit [] = resultstring.split("-");
				System.out.println(resultstring.length());
				TestRunResult runresult = new TestRunResult();
				if(resultsplit[0].equalsIgnoreCase("1")){
					runresult.setSuccess(true);
					
					System.out.println("added success");
				}else{
					runresult.setSuccess(false);
					runresult.setErrorMessage(resultsplit[2]);
				}
				
				System.out.println(resultsplit[1]);
				runresult.setTime(Integer.parseInt(resultsplit[1]));
				
				results.put(testname,runresult);
				System.out.println(resultstring);

				
			}

			
			return results;
	

			
		} catch (CoreException | ClassNotFoundException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | IOException e1) {
			e1.printStackTrace();
		} catch (InvocationTargetException e1) {
			// Failures raised inside the runner are printed via their cause, and the method
			// returns null.
			System.out.println(e1.getCause());
		} finally {
			// Closes the jars of the loader whether the run ended or failed.
			try {
				if(isolatedClassLoader!=null) isolatedClassLoader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		


		return null;
		
		
	}

}
