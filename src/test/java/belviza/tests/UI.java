package belviza.tests;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

import belviza.Activator;

/** Test helpers: UI thread calls, a Java project in the workspace, editors, dialogs. */
public class UI {

	public interface Work<T> {
		T call() throws Exception;
	}

	public interface Step {
		void run() throws Exception;
	}

	public static Display display() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	/** Runs on the UI thread and hands back the result or the failure. */
	public static <T> T sync(Work<T> work) throws Exception {
		Object[] result = new Object[1];
		Throwable[] error = new Throwable[1];
		display().syncExec(() -> {
			try {
				result[0] = work.call();
			} catch (Throwable t) {
				error[0] = t;
			}
		});
		if (error[0] instanceof Exception)
			throw (Exception) error[0];
		if (error[0] != null)
			throw new RuntimeException(error[0]);
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	public static void run(Step step) throws Exception {
		sync(() -> {
			step.run();
			return null;
		});
	}

	@SuppressWarnings("unchecked")
	public static <T> T show(String id) throws Exception {
		return (T) sync(() -> page().showView(id));
	}

	/** Selects the row of the list as a user's click does. */
	public static void select(org.eclipse.swt.widgets.List list, int index) throws Exception {
		run(() -> {
			list.select(index);
			click(list);
		});
	}

	public static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** A Java project with src/, bin/, the JRE and the junit jars of the dependency folder. */
	public static IProject javaProject(String name) throws Exception {
		return javaProject(name, false);
	}

	/** Outside: in a folder of its own, as a project imported where it lies. */
	public static IProject javaProject(String name, boolean outside) throws Exception {
		idle();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		IProjectDescription created = ResourcesPlugin.getWorkspace().newProjectDescription(name);
		if (outside)
			created.setLocation(new Path(java.nio.file.Files.createTempDirectory("outside").resolve(name).toString()));
		project.create(created, null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		ICommand builder = description.newCommand();
		builder.setBuilderName(JavaCore.BUILDER_ID);
		description.setBuildSpec(new ICommand[] { builder });
		project.setDescription(description, null);
		IFolder src = project.getFolder("src");
		src.create(true, true, null);
		String deps = Activator.getDefault().getPreferenceStore().getString(Activator.DEPENDENCY_PATH_PREFERENCE);
		IClasspathEntry[] entries = { JavaCore.newSourceEntry(src.getFullPath()),
				JavaCore.newContainerEntry(new Path(JavaRuntime.JRE_CONTAINER)),
				JavaCore.newLibraryEntry(new Path(deps + "/junit-4.13.2.jar"), null, null),
				JavaCore.newLibraryEntry(new Path(deps + "/hamcrest-core-1.3.jar"), null, null) };
		JavaCore.create(project).setRawClasspath(entries, project.getFullPath().append("bin"), null);
		return project;
	}

	public static IFile file(IProject project, String path, String content) throws Exception {
		IFile file = project.getFile(path);
		for (int i = 1; i < file.getFullPath().segmentCount() - 1; i++) {
			IFolder folder = project.getFolder(file.getProjectRelativePath().uptoSegment(i));
			if (!folder.exists())
				folder.create(true, true, null);
		}
		file.create(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}

	/** Opens the file in the text editor, which the part listener sees gain focus. */
	public static ITextEditor open(IFile file) throws Exception {
		return sync(() -> (ITextEditor) IDE.openEditor(page(), file, "org.eclipse.ui.DefaultTextEditor", true));
	}

	/** Opens a file that lies in no project, in the text editor. */
	public static ITextEditor outside(String content) throws Exception {
		java.io.File file = java.io.File.createTempFile("outside", ".java");
		java.nio.file.Files.writeString(file.toPath(), content);
		return sync(() -> (ITextEditor) IDE.openEditorOnFileStore(page(), EFS.getLocalFileSystem().getStore(new Path(file.getPath()))));
	}

	public static IDocument document(ITextEditor editor) {
		return editor.getDocumentProvider().getDocument(editor.getEditorInput());
	}

	public static String text(ITextEditor editor) throws Exception {
		return sync(() -> document(editor).get());
	}

	/** Waits for the auto-build, which a workspace change on the UI thread would wait for. */
	public static void idle() throws Exception {
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
	}

	/** Replaces the editor's text and saves it, as a user does with Ctrl+S. */
	public static void save(ITextEditor editor, String text) throws Exception {
		idle();
		run(() -> {
			document(editor).set(text);
			editor.doSave(null);
		});
		settle();
	}

	/** Selects the whole 0-based line, or nothing at its start when whole is false. */
	public static void select(ITextEditor editor, int line, boolean whole) throws Exception {
		run(() -> {
			IDocument doc = document(editor);
			int length = whole ? doc.getLineLength(line) - 1 : 0;
			editor.getSelectionProvider().setSelection(new TextSelection(doc, doc.getLineOffset(line), length));
		});
	}

	public static void command(String id) throws Exception {
		run(() -> PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(id, null));
	}

	/**
	 * Waits until the UI thread has run what was queued with asyncExec before: an asyncExec takes
	 * its turn behind them (or inside the event loop of a dialog that one of them opened).
	 */
	public static void settle() throws Exception {
		for (int i = 0; i < 3; i++) {
			CountDownLatch done = new CountDownLatch(1);
			display().asyncExec(done::countDown);
			if (!done.await(60, TimeUnit.SECONDS))
				throw new AssertionError("the UI thread is blocked");
		}
	}

	/** The errors that the IDE logs while the step runs, such as what a BelviZa listener threw. */
	public static List<IStatus> logged(Step step) throws Exception {
		List<IStatus> errors = new CopyOnWriteArrayList<IStatus>();
		ILogListener listener = (status, plugin) -> {
			if (status.getSeverity() == IStatus.ERROR)
				errors.add(status);
		};
		Platform.addLogListener(listener);
		try {
			step.run();
			settle();
		} finally {
			Platform.removeLogListener(listener);
		}
		return errors;
	}

	/** Waits for a shell with the title, or gives null after some seconds. */
	public static Shell shell(String title) throws Exception {
		return shell(title, 100);
	}

	public static Shell shell(String title, int tenths) throws Exception {
		for (int i = 0; i < tenths; i++) {
			Shell found = sync(() -> {
				for (Shell s : display().getShells())
					if (s.isVisible() && title.equals(s.getText()))
						return s;
				return null;
			});
			if (found != null)
				return found;
			Thread.sleep(100);
		}
		return null;
	}

	/** Presses the button of the dialog whose label is text. */
	public static void press(Shell shell, String text) throws Exception {
		run(() -> click(find(shell, Button.class, text)));
		settle();
	}

	/** Selects the widget; what its listeners throw reaches the test, not the workbench's log. */
	public static void click(Widget widget) {
		Consumer<RuntimeException> handler = display().getRuntimeExceptionHandler();
		display().setRuntimeExceptionHandler(e -> {
			throw e;
		});
		try {
			widget.notifyListeners(SWT.Selection, new Event());
		} finally {
			display().setRuntimeExceptionHandler(handler);
		}
	}

	static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c) && (text == null || text.equals(((Button) c).getText().replace("&", ""))))
				return type.cast(c);
			if (c instanceof Composite) {
				T found = find((Composite) c, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Answers the native question box (SWT MessageBox) that the UI thread shows, with the mouse
	 * as a user does: Yes is its bottom right button, and Return answers No. The box is the topmost
	 * window of the X display (xwininfo, of x11-utils, tells where it is).
	 */
	public static void answer(boolean yes) throws Exception {
		Pattern top = Pattern.compile("children:\\s+\\S+ \\(has no name\\): \\(\"SWT\" \"SWT\"\\)\\s+(\\d+)x(\\d+)\\+(\\d+)\\+(\\d+)");
		Matcher box = null;
		for (int i = 0; i < 200 && box == null; i++) {
			Thread.sleep(100);
			Process xwininfo = new ProcessBuilder("xwininfo", "-root", "-tree").start();
			Matcher m = top.matcher(new String(xwininfo.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			if (m.find() && Integer.parseInt(m.group(3)) + Integer.parseInt(m.group(4)) > 0)
				box = m;
		}
		if (box == null)
			throw new AssertionError("no question box on the screen");
		int right = Integer.parseInt(box.group(1)) + Integer.parseInt(box.group(3));
		int bottom = Integer.parseInt(box.group(2)) + Integer.parseInt(box.group(4));
		// Only one UI call is served while the box is open, so the answer is posted in one go:
		// a click on Yes, or Return, which answers No.
		display().asyncExec(() -> {
			Event event = new Event();
			event.type = SWT.MouseMove;
			event.x = right - 30;
			event.y = bottom - 18;
			display().post(event);
			for (int type : yes ? new int[] { SWT.MouseDown, SWT.MouseUp } : new int[] { SWT.KeyDown, SWT.KeyUp }) {
				event = new Event();
				event.type = type;
				event.button = 1;
				event.keyCode = SWT.CR;
				display().post(event);
			}
		});
		settle();
	}

	/** The texts of the labels of a dialog, one a line. */
	public static String labels(Shell shell) throws Exception {
		return sync(() -> labels(shell, new StringBuilder()).toString());
	}

	static StringBuilder labels(Composite parent, StringBuilder texts) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Label)
				texts.append(((Label) c).getText()).append('\n');
			if (c instanceof Composite)
				labels((Composite) c, texts);
		}
		return texts;
	}

	/** A field of a BelviZa view or page, such as its list or table. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}
}
