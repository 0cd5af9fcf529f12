package belviza.tests;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs the tests once the workbench is up: BelviZa is first activated on the UI thread by showing
 * one of its views (its Activator registers listeners on the active window), then the JUnit 4
 * classes run on this thread, and the IDE exits with 0 when all passed.
 */
public class TestRunner implements IStartup {

	/** By name, so that no BelviZa class is loaded before the plug-in starts on the UI thread. */
	static final String[] TESTS = { "belviza.tests.PluginStartTest", "belviza.tests.EditorBlocksTest", "belviza.tests.FocusTest",
			"belviza.tests.ViewsTest", "belviza.tests.RegressionTestsTest", "belviza.tests.BlockRulesTest" };

	@Override
	public void earlyStartup() {
		int code = 1;
		try {
			Display display = PlatformUI.getWorkbench().getDisplay();
			display.syncExec(() -> {
				try {
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
							.showView("belviza.GUI.BlockInfoView");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			Class<?>[] classes = new Class<?>[TESTS.length];
			for (int i = 0; i < TESTS.length; i++)
				classes[i] = Class.forName(TESTS[i]);
			Result result = new JUnitCore().run(classes);
			for (Failure failure : result.getFailures()) {
				System.out.println("FAILED: " + failure.getTestHeader());
				System.out.println(failure.getTrace());
			}
			int failed = result.getFailureCount();
			System.out.println("Tests: " + (result.getRunCount() - failed) + " passed, " + failed + " failed");
			code = result.wasSuccessful() ? 0 : 1;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		System.out.flush();
		Runtime.getRuntime().halt(code);
	}
}
