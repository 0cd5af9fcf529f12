package belviza.Run;

import java.util.List;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Loaded by RunManager through an IsolatedURLClassLoader, so the test classes and JUnit come from
 * the project's output folder and the dependency jars. Returns "1-time" when all tests pass, else
 * "0-time-message" with the first failure's message.
 */
public class ClassLoaderIsolatedTestRunner {

	public ClassLoaderIsolatedTestRunner() {
	}

	public String runTests(List<String> classnames) throws ClassNotFoundException {
		Class<?>[] classes = new Class<?>[classnames.size()];
		for (int i = 0; i < classnames.size(); i++) {
			classes[i] = Class.forName(classnames.get(i), true, getClass().getClassLoader());
		}
		Result result = new JUnitCore().run(classes);
		if (result.wasSuccessful()) {
			return "1-" + result.getRunTime();
		}
		return "0-" + result.getRunTime() + "-" + result.getFailures().get(0).getMessage();
	}
}
