/*
 * Tests signing, verifying and encrypting XML through the page's functions, with a card session
 * opened before each test and closed after it. Before each test the card's own certificate is also
 * set as the server certificate. Documents encrypted to that certificate then decrypt with the
 * card, and signatures checked against it pass. diskCertificate makes a new PKCS#12 key with the
 * JDK's keytool for the tests that need a second key. Decrypting functions answer JSON arrays with
 * the XML first and, where they verify, a signature flag second.
 */
package loadingurl;

import static loadingurl.App.base64;
import static loadingurl.App.text;
import static loadingurl.SCAppletCardTest.logIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teamdev.jxbrowser.js.JsObject;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The page's signing, verifying and encryption functions, logged in with the stand-in card. */
class SCAppletXmlTest {
	/**
	 * A payment order with a header and one item; the Stavka node is the one signed or encrypted
	 * in most tests.
	 */
	static final String XML = "<Nalog><Zaglavlje>z</Zaglavlje><Stavka>iznos 100</Stavka></Nalog>";
	final JsObject window = App.window();
	@TempDir
	Path folder;

	@BeforeEach
	void logInWithTheCardAndTrustIt() throws Exception {
		assertTrue(logIn("sr-Latn-CS", "1234"));
		// The PEM text of the card certificate is passed base64 encoded.
		window.call("setServerCertificate", base64(Files.readString(Path.of(System.getenv("SOFTHSM2_CONF")).resolveSibling("card.pem"))));
	}

	@AfterEach
	void logOut() {
		window.call("LogOut");
	}

	/** A PKCS#12 file made with keytool, its password "lozinka". */
	private File diskCertificate() throws Exception {
		File p12 = folder.resolve("potpis.p12").toFile();
		// keytool writes a 2048-bit RSA key pair with a self-signed certificate, alias disk, into
		// a new PKCS12 store.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "disk", "-keyalg", "RSA",
				"-keysize", "2048", "-dname", "CN=Disk", "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", "lozinka").inheritIO().start();
		// Exit code 0 means the store was written; waitFor blocks until keytool ends.
		assertEquals(0, keytool.waitFor());
		return p12;
	}

	private static JSONArray decrypted(String json) {
		// Some results wrap the array in a JSON object under the key Object.
		return new JSONObject(json).getJSONArray("Object");
	}

	@Test
	void signedNodesVerifyUntilChangedAndOnlyWithTheSignersCertificate() throws Exception {
		// Signs Stavka, giving it Id Stavka, and places the signature with Id potpis inside that
		// node as an enveloped signature.
		String signed = text(window.call("signXmlEnv", base64(XML), "Stavka", "potpis"));
		assertTrue(signed.contains("<Stavka Id=\"Stavka\">iznos 100<Signature") && signed.contains("Id=\"potpis\""), signed);
		// verifyXmlTest checks only the signature itself: it fails once the signed text changes,
		// and on an unsigned document.
		assertTrue((Boolean) window.call("verifyXmlTest", signed));
		assertFalse((Boolean) window.call("verifyXmlTest", signed.replace("iznos 100", "iznos 900")));
		assertFalse((Boolean) window.call("verifyXmlTest", XML));
		// verifyXmlEnv also needs the signer to match the server certificate; after another
		// certificate is set below, the same document fails.
		assertTrue((Boolean) window.call("verifyXmlEnv", signed));
		assertTrue((Boolean) window.call("checkServerCertificate"));

		KeyStore other = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(diskCertificate())) {
			other.load(in, "lozinka".toCharArray());
		}
		// The keytool certificate becomes PEM: base64 of the DER bytes in 76-character MIME lines
		// between the markers.
		String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(other.getCertificate("disk").getEncoded()) + "\n-----END CERTIFICATE-----\n";
		window.call("setServerCertificate", base64(pem));
		assertFalse((Boolean) window.call("verifyXmlEnv", signed));
	}

	@Test
	void encryptedRootAndInnerNodesDecryptToTheOriginal() {
		// Encrypting the root hides the whole order. endsWith allows text ahead of the XML in the
		// decrypted result.
		String root = window.call("encryptEnv", base64(XML), "Nalog");
		assertTrue(root.contains("EncryptedData") && !root.contains("iznos"));
		assertTrue(new JSONArray((String) window.call("decryptRootNodeEnv", root)).getString(0).endsWith(XML));
		// Encrypting only Stavka leaves the header readable.
		String inner = window.call("encryptEnv", base64(XML), "Stavka");
		assertTrue(inner.contains("<Zaglavlje>z</Zaglavlje>") && !inner.contains("iznos"));
		JSONArray result = new JSONArray((String) window.call("decryptAndVerifyXmlEnv", inner));
		assertTrue(result.getString(0).endsWith(XML));
		// The second item is false because nothing in this document was signed.
		assertFalse(result.getBoolean(1));
	}

	@Test
	void signedAndEncryptedDocumentsDecryptAndVerify() {
		// Signs Stavka and then encrypts; decrypting with the card gives the order and true for
		// its valid signature.
		String encrypted = window.call("signAndEncryptXmlEnv", base64(XML), "Stavka", "potpis");
		JSONArray result = decrypted(text(window.call("decryptAndVerifyRootNodeEnv", encrypted)));
		assertTrue(result.getString(0).contains("iznos 100"));
		assertTrue(result.getBoolean(1));
	}

	@Test
	void encryptedStringsDecryptWithTheCard() {
		// What encryptString produces decrypts on the card back to the same text.
		assertEquals("Tajna poruka", text(window.call("decryptEnv", (String) window.call("encryptString", "Tajna poruka"))));
	}

	@Test
	void strongAuthenticationAsksThePinAgain() {
		// The SCA variants ask for the PIN again inside a session. OK with the PIN signs, while
		// Cancel makes the call throw and records the cancel message.
		Dialogs.answer(List.of("1234"), "OK");
		assertTrue((Boolean) window.call("verifyXmlTest", text(window.call("signXmlEnvSCA", base64(XML), "Stavka", "sca"))));
		Dialogs.answer(List.of(), "Cancel");
		assertThrows(RuntimeException.class, () -> window.call("signAndEncryptXmlEnvSCA", base64(XML), "Stavka", "sca"));
		assertEquals("Prijava je otkazana.", window.call("getErrDesc"));
	}

	@Test
	void theDiskCertificateSignsAndAWrongPasswordIsRefused() throws Exception {
		File p12 = diskCertificate();
		// logInDisk shows a file chooser and then a password prompt. thenCompose starts the second
		// answer only after the first has chosen the file.
		Dialogs.answer(List.of(p12.getPath())).thenCompose(chosen -> Dialogs.answer(List.of("pogrešna"), "OK"));
		// A wrong password gives false and the Serbian message.
		assertFalse((Boolean) window.call("logInDisk", "sr-Latn-CS"));
		assertEquals("Pogrešna lozinka.", window.call("getErrDesc"));
		Dialogs.answer(List.of(p12.getPath())).thenCompose(chosen -> Dialogs.answer(List.of("lozinka"), "OK"));
		assertTrue((Boolean) window.call("logInDisk", "sr-Latn-CS"));
		// Unlike the card signing calls, this one takes the XML unencoded and returns plain text.
		String signed = window.call("signXmlEnvDisk", XML, "Stavka", "disk", "sr-Latn-CS");
		assertTrue((Boolean) window.call("verifyXmlTest", signed));
		// The disk key is not the server certificate, so verifyXmlEnv refuses a signature that
		// verifyXmlTest accepts.
		assertFalse((Boolean) window.call("verifyXmlEnv", signed));
		assertTrue((Boolean) window.call("logOutDisk"));
	}

	@Test
	void passwordLoginInfoDecryptsToTheUserAndThePasswordsHash() {
		// The login info must carry this hash in place of the password.
		String hash = window.call("getHash", "lozinka");
		for (String type : new String[] {"Basic", "Application"}) {
			// Both getLoginInfoBasic and getLoginInfoApplication are checked; each result is
			// encrypted, so the user name must not show.
			String encrypted = window.call("getLoginInfo" + type, "tiket", "korisnik", "lozinka");
			assertFalse(encrypted.contains("korisnik"));
			String loginInfo = new JSONArray((String) window.call("decryptRootNodeEnv", encrypted)).getString(0);
			// Decrypted, the info must end with the ticket, user name, hashed password and type,
			// in that order.
			assertTrue(loginInfo.endsWith("<LoginInfo><Ticket>tiket</Ticket><UserName>korisnik</UserName><Password>" + hash + "</Password><Type>" + type + "</Type></LoginInfo>"), loginInfo);
		}
	}
}
