package belviza;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

import belviza.Block.BlockType;
import belviza.Databases.DatabaseManager;
import belviza.Utils.BlockUtils;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "BelviZa";

	// The shared instance
	private static Activator plugin;
	
	//data managers
	public static DatabaseManager databasemanager;
	/**
	 * Null until an editor's project is made current, and reset to null whenever any editor
	 * closes.
	 */
	private static IProject currentproject;
	
	//preference constants
	public static final String DEPENDENCY_PATH_PREFERENCE = "dependencies";
	public static final String EXCEPTION_PATH_PREFERENCE = "exceptions";
	public static final String ISAUTO_PREFERENCE = "isauto";
	public static final String TDD_MODE_PREFRENCE = "tddmode";
	public static final String GRANUALITY_PREFRENCE = "granuality";
	
	//default values
	public static final String DEFAULT_DEPENCIES = "c:/belviza/Dependencies";
	public static final String DEFAULT_Exceptions = "c:/belviza/Exceptions";
	/**
	 * Kept as Boolean but always passed to the store as a primitive boolean.
	 */
	public static final Boolean DEFAULT_ISAUTO = true;
	public static final Boolean DEFAULT_TDD_MODE = true;
	public static final int DEFAULT_GRANUALITY = 0;
	


	/**
	 * The constructor
	 */
	public Activator() {
		
	}

	@Override
	 public void start(BundleContext context) throws Exception {
    super.start(context);
    // Set only after super.start succeeds, so getDefault() stays null if the start fails.
    plugin = this;
    // Created before the listeners are registered, because focus handling reads it through
    // getDatabasemanager().
    databasemanager = new DatabaseManager();
    ListenerManager.registerListeners();
    for (int i = 1; i < 2000; i++){
    	System.out.println("num "+i+" " +BlockUtils.getBlockNameWithID(BlockType.Code, i));
    	System.out.println(BlockUtils.getBlockIdFromName(BlockUtils.getBlockNameWithID(BlockType.Code, i)).getSecond());
    }
    System.out.println("ghh");
   
	}
	 
	public void stop(BundleContext context) throws Exception
	{
		// Cleared before super.stop, so getDefault() returns null while and after the bundle
		// stops.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}
	
	/**
	 * 
	 * @return the database manager
	 */
	public static DatabaseManager getDatabasemanager(){
		return databasemanager;
	}
	
	/**
	 * 
	 * @return the current project
	 */
	public static IProject getCurrentproject(){
		return currentproject;
	}
	

	/**
	 * Set the current project
	 * @param currentproject
	 */
	public static void setCurrentproject(IProject currentproject){
		Activator.currentproject = currentproject;
	}
	


	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path.
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
	
	/**
	 * Supplies the values the store returns when the user has saved none; setDefault does not
	 * overwrite saved values.
	 */
	@Override
	protected void initializeDefaultPreferences(IPreferenceStore store) {
		store.setDefault(DEPENDENCY_PATH_PREFERENCE, DEFAULT_DEPENCIES);
		store.setDefault(EXCEPTION_PATH_PREFERENCE, DEFAULT_Exceptions);
		// The Boolean constants are unboxed into setDefault(String, boolean), so they must never
		// be null.
		store.setDefault(ISAUTO_PREFERENCE, DEFAULT_ISAUTO);
		store.setDefault(TDD_MODE_PREFRENCE, DEFAULT_TDD_MODE);
		store.setDefault(GRANUALITY_PREFRENCE, DEFAULT_GRANUALITY);
	}
}
