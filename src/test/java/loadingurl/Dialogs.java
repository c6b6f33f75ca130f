/*
 * Drives modal Swing dialogs from a test thread. answer starts a background task that polls for a
 * newly shown JDialog. On the event dispatch thread it then fills the dialog's editable text
 * fields or file chooser from the texts, records the title and label texts, and presses buttons by
 * their text. Each dialog it takes is renamed "answered", which is the only state shared between
 * calls, so a later answer looks only at dialogs not yet taken. A caller starts the future before
 * the call that opens the dialog, since a modal dialog blocks its opener until it closes.
 */
package loadingurl;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Answers the next dialog that shows, as a person would. */
final class Dialogs {

	/**
	 * Waits for a dialog, then types the texts into its text fields in order and presses the buttons
	 * named; with no button it closes the window. In a file chooser the texts are the files chosen
	 * (none: Cancel). The future gives the dialog's title and labels, one a line.
	 */
	static CompletableFuture<String> answer(List<String> texts, String... buttons) {
		// supplyAsync runs on the common fork-join pool, so the polling never holds the event
		// dispatch thread. Any exception thrown inside completes the future exceptionally, and
		// join or get rethrows it wrapped.
		return CompletableFuture.supplyAsync(() -> {
			JDialog dialog = showing();
			// Title and modality are read first; e.g. a modal dialog titled Login starts the
			// result as "Login (modal)", and label texts follow one per line.
			StringBuilder shown = new StringBuilder(dialog.getTitle() + (dialog.isModal() ? " (modal)" : ""));
			try {
				// All component changes happen on the event dispatch thread. An exception thrown
				// there comes back wrapped in InvocationTargetException and is wrapped once more
				// below.
				SwingUtilities.invokeAndWait(() -> {
					fill(dialog, texts.iterator(), shown);
					for (String button : buttons) {
						if (!press(dialog, button)) {
							// Disposing the dialog releases a modal opener instead of leaving it
							// blocked; the future then fails with what the dialog showed.
							dialog.dispose();
							throw new IllegalStateException("No button " + button + " in " + shown);
						}
					}
					// With no buttons named, the dialog gets the window-closing event a close box
					// sends, so its own close handling runs. isShowing skips this when a file
					// chooser already closed it.
					if (buttons.length == 0 && dialog.isShowing()) {
						dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
					}
				});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return shown.toString();
		});
	}

	private static JDialog showing() {
		try {
			// Polls every 200 ms, up to 300 times, which is about one minute, before failing.
			for (int i = 0; i < 300; i++) {
				Thread.sleep(200);
				for (Window window : Window.getWindows()) {
					// Takes the first showing JDialog not yet marked and marks it, so the next
					// answer waits for a different dialog even if this one stays open.
					if (window instanceof JDialog && window.isShowing() && !window.getName().equals("answered")) {
						window.setName("answered");
						return (JDialog) window;
					}
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		throw new IllegalStateException("No dialog showed");
	}

	private static void fill(Container container, Iterator<String> texts, StringBuilder shown) {
		for (Component component : container.getComponents()) {
			// A file chooser takes all remaining texts as paths and ends the walk. No paths cancel
			// it, and a multi-selection chooser gets every file. A single chooser gets only the
			// first; e.g. texts a.txt and b.txt select a.txt.
			if (component instanceof JFileChooser chooser) {
				List<File> files = new ArrayList<>();
				texts.forEachRemaining(path -> files.add(new File(path)));
				if (files.isEmpty()) {
					chooser.cancelSelection();
				} else if (chooser.isMultiSelectionEnabled()) {
					chooser.setSelectedFiles(files.toArray(new File[0]));
					chooser.approveSelection();
				} else {
					chooser.setSelectedFile(files.get(0));
					chooser.approveSelection();
				}
				return;
			} else if (component instanceof JLabel label && label.getText() != null) {
				shown.append('\n').append(label.getText());
			} else if (component instanceof JTextComponent field && field.isEditable() && texts.hasNext()) {
				field.setText(texts.next());
				if (field instanceof JFormattedTextField formatted) {
					try {
						// commitEdit moves the typed text into the field's value; text its
						// formatter rejects fails the answer.
						formatted.commitEdit();
					} catch (java.text.ParseException e) {
						throw new IllegalArgumentException(e);
					}
				}
			} else if (component instanceof Container inner) {
				fill(inner, texts, shown);
			}
		}
	}

	private static boolean press(Container container, String name) {
		for (Component component : container.getComponents()) {
			// Clicks the first button, searched depth first, whose text equals the name exactly.
			// doClick runs its listeners before returning.
			if (component instanceof AbstractButton button && name.equals(button.getText())) {
				button.doClick();
				return true;
			} else if (component instanceof Container inner && press(inner, name)) {
				return true;
			}
		}
		return false;
	}
}
