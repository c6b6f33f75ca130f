/*
 * Checks the page's smart-card functions through the bank window's JavaScript object. It covers
 * card presence and the reader list, login and logout with the PIN dialog, the signed login
 * ticket, PIN change and PIN unblock. logIn waits for the PIN dialog in the background and then
 * calls LogIn, so every test that needs a session goes through it. logOut runs after each test, so
 * no test depends on a session left by another. The certificate read from card.pem, beside the
 * file named by SOFTHSM2_CONF, is the expected signer.
 */
package loadingurl;

import static loadingurl.App.base64;
import static loadingurl.App.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teamdev.jxbrowser.js.JsObject;

import java.io.FileInputStream;
import java.io.StringReader;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** The page's card functions, on the stand-in card (SoftHSM2: user PIN 1234, SO PIN 12345678). */
class SCAppletCardTest {
	final JsObject window = App.window();

	static X509Certificate cardCertificate() throws Exception {
		// resolveSibling finds card.pem in the same folder as the configuration file.
		try (FileInputStream pem = new FileInputStream(Path.of(System.getenv("SOFTHSM2_CONF")).resolveSibling("card.pem").toFile())) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(pem);
		}
	}

	/** Logs in as the page does, typing the PIN into the dialog. */
	static Boolean logIn(String culture, String pin) {
		// The answer must already be waiting when LogIn shows the PIN dialog; the PIN fills its
		// first editable field.
		Dialogs.answer(List.of(pin), "OK");
		// The culture picks the message language; e.g. sr-Latn-CS gives the Serbian error texts
		// checked below.
		return App.window().call("LogIn", culture, true);
	}

	@AfterEach
	void logOut() {
		window.call("LogOut");
	}

	@Test
	void theCardIsPresentReadyAndListed() {
		assertTrue((Boolean) window.call("CardPresent"));
		assertTrue((Boolean) window.call("CardReady"));
		// getReaders answers a JSON text whose Object array holds the reader names.
		assertTrue(new JSONObject((String) window.call("getReaders")).getJSONArray("Object").getString(0).startsWith("SoftHSM slot"));
	}

	@Test
	void logInWithThePinRelabelsTheMenuAndLogOutEndsIt() throws Exception {
		try {
			// An en-US login relabels the menu in English, which is why Print is expected below.
			assertTrue(logIn("en-US", "1234"));
			assertTrue((Boolean) window.call("LoggedIn"));
			// An empty task waits until any relabelling queued on the event thread has run.
			SwingUtilities.invokeAndWait(() -> {});
			assertEquals("Print", NFICorporate.printSettingsAction.getText());
			// While logged in, the language and proxy items are disabled.
			assertFalse(NFICorporate.openLanguageMenu.isEnabled() || NFICorporate.proxySettingsAction.isEnabled());
			// The certificate id is the serial number in upper-case hex; e.g. serial 255 gives FF.
			assertEquals(cardCertificate().getSerialNumber().toString(16).toUpperCase(), window.call("ClientGetCertID"));
			assertTrue((Boolean) window.call("LogOut"));
			assertFalse((Boolean) window.call("LoggedIn"));
		} finally {
			// finally re-enables both items and toggles the language, since the en-US login left
			// the menu in English.
			NFICorporate.proxySettingsAction.setEnabled(true);
			NFICorporate.openLanguageMenu.setEnabled(true);
			SwingUtilities.invokeAndWait(NFICorporate.openLanguageMenu::doClick);
		}
	}

	@Test
	void logInRefusesAWrongPinAndACancel() {
		// A wrong PIN gives false and records a Serbian error text.
		assertFalse(logIn("sr-Latn-CS", "9999"));
		assertEquals("Pogrešan PIN.", window.call("getErrDesc"));
		// Cancel in the PIN dialog also gives false, with the cancel message.
		Dialogs.answer(List.of(), "Cancel");
		assertFalse((Boolean) window.call("LogIn", "sr-Latn-CS", true));
		assertEquals("Prijava je otkazana.", window.call("getErrDesc"));
		assertFalse((Boolean) window.call("LoggedIn"));
	}

	@Test
	void loginInfoIsSignedWithTheCardsCertificate() throws Exception {
		assertTrue(logIn("sr-Latn-CS", "1234"));
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// The ticket goes in as base64, and App.text reads the signed XML that comes back.
		Document signed = factory.newDocumentBuilder().parse(new InputSource(new StringReader(text(window.call("getLoginInfo", base64("tiket-1"), "Card"))))); 
		Element loginInfo = signed.getDocumentElement();
		assertEquals("tiket-1", loginInfo.getElementsByTagName("Ticket").item(0).getTextContent());
		assertEquals("Card", loginInfo.getElementsByTagName("Type").item(0).getTextContent());
		// Declaring Id as an ID attribute lets the signature's same-document reference resolve to
		// the LoginInfo element.
		loginInfo.setIdAttribute("Id", true);
		// Only the card certificate's public key is used, so validation passes only for a
		// signature made by the card.
		DOMValidateContext context = new DOMValidateContext(cardCertificate().getPublicKey(), signed.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
		assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
	}

	@Test
	void changePinSetsTheNewPin() {
		assertTrue(logIn("sr-Latn-CS", "1234"));
		// ChangePin asks for the current PIN in a dialog, takes the new PIN and a ticket, and
		// returns XML of type ChangePin.
		Dialogs.answer(List.of("1234"), "OK");
		assertTrue(((String) window.call("ChangePin", "4321", "tiket-2")).contains("<Type>ChangePin</Type>"));
		// After the change the old PIN is refused and the new one works.
		assertFalse(logIn("sr-Latn-CS", "1234"));
		assertTrue(logIn("sr-Latn-CS", "4321"));
		// The PIN is changed back so the other tests can still log in with the first PIN.
		Dialogs.answer(List.of("4321"), "OK");
		window.call("ChangePin", "1234", "tiket-3");
	}

	@Test
	void unblockPinSetsAPinThatMatchesThePolicy() {
		String reader = new JSONObject((String) window.call("getReaders")).getJSONArray("Object").getString(0);
		// The new PIN must match the pattern given last; 12ab is not four digits, so the unblock
		// fails.
		assertFalse((Boolean) window.call("UnblockPin", "12345678", reader, "sr-Latn-CS", 0.0, "12ab", "^[0-9]{4}$"));
		assertEquals("Novi PIN ne odgovara pravilima.", window.call("getErrDesc"));
		assertTrue((Boolean) window.call("UnblockPin", "12345678", reader, "sr-Latn-CS", 0.0, "5555", "^[0-9]{4}$"));
		assertTrue(logIn("sr-Latn-CS", "5555"));
		window.call("LogOut");
		// An empty pattern lets any PIN through; this puts the first PIN back for other tests.
		assertTrue((Boolean) window.call("UnblockPin", "12345678", reader, "sr-Latn-CS", 0.0, "1234", ""));
	}
}
