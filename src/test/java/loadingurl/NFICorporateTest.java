/*
 * Exercises the main window class end to end. It covers the menu, cache clearing, the proxy dialog
 * and the stored proxy file, printing, popup and download handling, page alerts, the functions set
 * only on bank pages, and mailto links. The static block calls App.window() once, so the window
 * and its page exist before any test reads NFICorporate's static fields. All tests share that one
 * window and browser, so several tests put them back, e.g. by toggling the language twice or
 * reloading the bank page. Each dialog is answered by a Dialogs future started before the call
 * that opens it.
 */
package loadingurl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class NFICorporateTest {
	static {
		App.window();
	}

	static final ResourceBundle bundle = ResourceBundle.getBundle("loadingurl/Bundle");

	private static String[] menu() {
		JMenu file = NFICorporate.frame.getJMenuBar().getMenu(0);
		// Keeps only menu items, so separators and other components in the first menu are skipped.
		return Arrays.stream(file.getMenuComponents()).filter(c -> c instanceof JMenuItem).map(c -> ((JMenuItem) c).getText()).toArray(String[]::new);
	}

	private static void click(JMenuItem item) throws Exception {
		// invokeAndWait makes the menu action finish before the asserts run.
		SwingUtilities.invokeAndWait(item::doClick);
	}

	@Test
	void startShowsTheBankPageInTheWindowWithItsMenu() {
		assertEquals("NFI Corporate - elektronsko bankarstvo", NFICorporate.frame.getTitle());
		assertTrue(NFICorporate.frame.isShowing());
		assertNotNull(NFICorporate.frame.getIconImage());
		assertEquals("File", NFICorporate.frame.getJMenuBar().getMenu(0).getText());
		// At start the items are Serbian, and the first offers the switch to English.
		assertArrayEquals(new String[] {"Jezik: English", "Obriši keš", "Internet opcije", "Štampaj", "Izlaz"}, menu());
		assertNotNull(App.window());
	}

	@Test
	void languageSwitchesTheMenuToEnglishAndBack() throws Exception {
		// The language item toggles: one click gives English, and the second restores Serbian so
		// later tests see the starting menu.
		click(NFICorporate.openLanguageMenu);
		assertArrayEquals(new String[] {"Language: Srpski", "Clear cache", "Internet options", "Print", "Exit"}, menu());
		click(NFICorporate.openLanguageMenu);
		assertEquals("Jezik: English", menu()[0]);
	}

	@Test
	void clearCacheMakesTheNextLoadFetchAgain() throws Exception {
		// App.hits for the path is read as the number of requests the server saw. Two loads of one
		// URL give 1, because the second load is answered from the browser cache.
		String url = App.serve("/cached", "<html>page</html>".getBytes());
		NFICorporate.browser.navigation().loadUrl(url);
		NFICorporate.browser.navigation().loadUrl(url);
		assertEquals(1, App.hits.get("/cached").get());
		assertEquals("<html>page</html>", NFICorporate.browser.focusedFrame().get().html());
		// Once the cache is cleared, the third load misses it, and the count goes from 1 to 2.
		click(NFICorporate.clearCacheMenu);
		NFICorporate.browser.navigation().loadUrl(url);
		assertEquals(2, App.hits.get("/cached").get());
	}

	@Test
	void internetOptionsDialogKeepsTheStoredOptionOrTakesTheNewOne() {
		// Started before the constructor, because this modal dialog shows inside the constructor
		// call and blocks it until answered.
		CompletableFuture<String> answered = Dialogs.answer(List.of(), bundle.getString("OK"));
		ProxySettingsJDialog stored = new ProxySettingsJDialog(null, true, false, 4, "proxy.local", 3128);
		assertTrue(answered.join().startsWith(bundle.getString("InternetOptions") + " (modal)"));
		// OK with nothing typed keeps every value passed in: option 4, the host, port 3128 and no
		// cancel.
		assertEquals(List.of(4, "proxy.local", 3128, false), List.of(stored.selectedOption, stored.address, stored.port, stored.CancellButtonHasBeenPressed));

		// Fields are filled before any button is pressed. The host and port are typed, then the
		// proxy-server option and OK are chosen, so option 4 replaces the 1 passed in and port
		// 8080 replaces 0.
		Dialogs.answer(List.of("127.0.0.1", "8080"), bundle.getString("ProxyServer"), bundle.getString("OK"));
		ProxySettingsJDialog changed = new ProxySettingsJDialog(null, true, false, 1, "", 0);
		assertEquals(List.of(4, "127.0.0.1", 8080, false), List.of(changed.selectedOption, changed.address, changed.port, changed.CancellButtonHasBeenPressed));

		Dialogs.answer(List.of("127.0.0.1"), bundle.getString("ProxyServer"), bundle.getString("Cancel"));
		ProxySettingsJDialog cancelled = new ProxySettingsJDialog(null, true, false, 2, "", 0);
		// Cancel sets the flag and keeps the 2 passed in, even though the proxy-server option was
		// clicked first.
		assertTrue(cancelled.CancellButtonHasBeenPressed);
		assertEquals(2, cancelled.selectedOption);
	}

	@Test
	void storedProxySettingsSendTheNextStartsPageRequestThroughTheProxy() throws Exception {
		// Port 0 lets the system pick a free port. This loopback socket, with a backlog of 1, acts
		// as the proxy the next start must use.
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Path home = Files.createTempDirectory("nfi-next-start");
			// writeProxyFile is private, so it is called by reflection. user.home points at a
			// fresh temp folder only for this call and is then set back to App.home, so the shared
			// window's own settings stay untouched.
			Method writeProxyFile = NFICorporate.class.getDeclaredMethod("writeProxyFile", String.class);
			writeProxyFile.setAccessible(true);
			System.setProperty("user.home", home.toString());
			try {
				// The text is three lines: option 4, the loopback host and the listening port.
				writeProxyFile.invoke(null, 4 + "\n" + "127.0.0.1" + "\n" + proxy.getLocalPort());
			} finally {
				System.setProperty("user.home", App.home.getPath());
			}
			// A second JVM with the same class path runs the main class with user.home set to the
			// temp folder, so it reads the file just written.
			Process next = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
					"-Duser.home=" + home, "loadingurl.NFICorporate").inheritIO().start();
			try {
				// accept waits at most 60 seconds. The first line the new process sends must be a
				// CONNECT for the bank host on port 443, which shows its start page went through
				// the proxy.
				proxy.setSoTimeout(60000);
				try (Socket request = proxy.accept()) {
					String line = new BufferedReader(new InputStreamReader(request.getInputStream(), StandardCharsets.US_ASCII)).readLine();
					assertTrue(line.startsWith("CONNECT ebanking.example:443 "), line);
				}
			} finally {
				// The child is always killed, with up to 10 seconds allowed for it to exit.
				next.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
			}
		}
	}

	@Test
	void printSendsThePageToTheDefaultPrinter() {
		// App.stdout returns what the click printed to standard output.
		String printed = App.stdout(() -> {
			try {
				click(NFICorporate.printSettingsAction);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertTrue(printed.contains("Printing is completed successfully."), printed);
	}

	@Test
	void popupsOfListedTypesAreSavedInTheHomeFolder() throws Exception {
		CompletableFuture<String> message = Dialogs.answer(List.of(), "OK");
		// The page's own window.open is called with a PDF served from the same server, which leads
		// to the file being saved.
		App.window().call("open", App.serve("/statement.pdf", "%PDF-1.4".getBytes()));
		File saved = new File(App.home, "statement.pdf");
		// The message must hold the DownloadMessage text followed directly by the path in
		// App.home.
		assertTrue(message.get(30, TimeUnit.SECONDS).contains(bundle.getString("DownloadMessage") + saved.getPath()));
		assertEquals("%PDF-1.4", Files.readString(saved.toPath()));
	}

	@Test
	void popupsOfListedTypesFromOtherSitesAreNotSaved() throws Exception {
		// With no buttons given, the popup is closed by its window-closing event.
		CompletableFuture<String> popup = Dialogs.answer(List.of());
		// App.elsewhere gives the URL as another site's. The popup window still opens, but the
		// file is not written.
		App.window().call("open", App.elsewhere(App.serve("/pkcs11.so", "ELF".getBytes())));
		assertTrue(popup.get(30, TimeUnit.SECONDS).startsWith(bundle.getString("PopupTitle") + " (modal)"));
		assertFalse(new File(App.home, "pkcs11.so").exists());
	}

	@Test
	void onlyTheBanksOwnPagesGetThePageFunctions() {
		// A page from another site must get neither readText nor LogIn on its window.
		NFICorporate.browser.navigation().loadUrl(App.elsewhere(App.serve("/other", "<html>other</html>".getBytes())));
		try {
			assertFalse(App.window().hasProperty("readText") || App.window().hasProperty("LogIn"));
		} finally {
			// Reloading the bank page in finally gives later tests their page functions back.
			NFICorporate.browser.navigation().loadUrl(NFICorporate.bankURL);
		}
		assertTrue(App.window().hasProperty("readText"));
	}

	@Test
	void htmlPopupsGoToTheDefaultWebBrowser() throws Exception {
		String url = App.serve("/help.html", "<html>help</html>".getBytes());
		App.window().call("open", url);
		Path opened = Path.of(System.getenv("OPENED_URLS"));
		// Polls the file named by OPENED_URLS up to 100 times at 100 ms, i.e. about 10 seconds,
		// until it holds the URL.
		for (int i = 0; i < 100 && !(Files.exists(opened) && Files.readString(opened).contains(url)); i++) {
			Thread.sleep(100);
		}
		assertTrue(Files.readString(opened).contains(url));
	}

	@Test
	void otherPopupsOpenInAModalPopupWindow() throws Exception {
		CompletableFuture<String> popup = Dialogs.answer(List.of());
		App.window().call("open", App.serve("/transfer", "<html>transfer</html>".getBytes()));
		assertTrue(popup.get(30, TimeUnit.SECONDS).startsWith(bundle.getString("PopupTitle") + " (modal)"));
	}

	@Test
	void attachmentsAreDownloadedWithAMessageAndProgress() throws Exception {
		// The Content-Disposition header marks the response as an attachment named report.csv.
		String url = App.serve("/report", "a;b\n1;2\n".getBytes(), "Content-Disposition", "attachment; filename=\"report.csv\"");
		CompletableFuture<String> message = Dialogs.answer(List.of(), "OK");
		String printed = App.stdout(() -> NFICorporate.browser.navigation().loadUrl(url));
		// The file lands in the working directory, so finally deletes it.
		File saved = new File("report.csv");
		try {
			assertEquals("a;b\n1;2\n", Files.readString(saved.toPath()));
			assertTrue(message.join().contains(bundle.getString("DownloadMessage") + " report.csv"));
			// The printed progress must reach 100% and end with the completion line.
			assertTrue(printed.contains("100%") && printed.contains("DOwnload is completed"), printed);
		} finally {
			saved.delete();
		}
	}

	@Test
	void pageAlertsShowTheirMessage() {
		CompletableFuture<String> alert = Dialogs.answer(List.of(), "OK");
		// Calling alert on the page window shows a dialog whose labels include the message.
		App.window().call("alert", "Sesija je istekla");
		assertTrue(alert.join().contains("Sesija je istekla"));
	}

	@Test
	void mailtoLinksGoToTheMailProgramAndThePageStays() {
		String before = NFICorporate.browser.url();
		try {
			NFICorporate.browser.navigation().loadUrl("mailto:podrska@ebanking.example");
		} catch (UnsupportedOperationException noMailProgramHere) {
			assertTrue(Arrays.stream(noMailProgramHere.getStackTrace()).anyMatch(frame -> frame.getMethodName().equals("sendMail")));
		}
		// Either way the URL is unchanged, so a mailto link never navigates the page.
		assertEquals(before, NFICorporate.browser.url());
	}
}
