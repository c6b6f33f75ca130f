/*
 * Connects a web page to a PKCS#11 smart card, a PKCS#12 key file, XML signing and encryption, and
 * local file and zip handling. Card work goes two ways: direct PKCS#11 calls through JNA for
 * slots, token flags and PIN changes, and the JDK's SunPKCS11 provider, configured for the card's
 * slot, for the key store whose first key and certificate logInCard keeps in fields. Signing uses
 * the card or disk key held in fields. Encryption and server verification need the certificate
 * from setServerCertificate, and decryption needs the card key, so a login and
 * setServerCertificate must come first. Every failing member records its message in a static
 * errDesc, which getErrDesc hands out once.
 */
package UI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AuthProvider;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import org.apache.xml.security.Init;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.utils.EncryptionConstants;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;

/** The page's smart-card and file toolkit: NFICorporate hands each member to the page's window. */
public class SCApplet {
	/**
	 * Static, so it is shared by every instance; null means no failure has been recorded since the
	 * last getErrDesc.
	 */
	private static String errDesc = null;
	/**
	 * A "language-country" tag that bundle splits at its last hyphen.
	 */
	private String culture = "sr-Latn-CS";
	/**
	 * Page-side storage for setObject and getObject; putting an existing key replaces its value.
	 */
	private final Map<String, Object> objects = new HashMap<>();
	/**
	 * Static: loaded and initialised once per JVM by pkcs11(), then shared.
	 */
	private static Pkcs11 pkcs11 = null;
	/**
	 * Created and registered at the first card login, then reused, so its slot stays the one
	 * cardSlot found that time.
	 */
	private Provider cardProvider = null;
	/**
	 * Non-null exactly when loggedIn reports true; logOut clears it along with cardCertificate.
	 */
	private PrivateKey cardKey = null;
	private X509Certificate cardCertificate = null;
	/**
	 * Set by logInDisk and cleared by logOutDisk, with no effect on the card fields.
	 */
	private PrivateKey diskKey = null;
	private X509Certificate diskCertificate = null;
	/**
	 * Set by setServerCertificate; encrypt, encryptString, verifyXmlEnv and checkServerCertificate
	 * fail with NoServerCertificate while it is null.
	 */
	private X509Certificate serverCertificate = null;

	/** The card's PKCS#11 module, for what the JDK's SunPKCS11 provider has no public API for. */
	interface Pkcs11 extends Library {
		/**
		 * Each call returns a CK_RV code that callers pass to ck; CK_ULONG values map to
		 * NativeLong, which matches the platform's C long.
		 */
		NativeLong C_Initialize(Pointer initArgs);
		NativeLong C_GetSlotList(byte tokenPresent, Pointer slotList, NativeLongByReference count);
		NativeLong C_GetSlotInfo(NativeLong slot, Pointer info);
		NativeLong C_GetTokenInfo(NativeLong slot, Pointer info);
		NativeLong C_OpenSession(NativeLong slot, NativeLong flags, Pointer application, Pointer notify, NativeLongByReference session);
		NativeLong C_Login(NativeLong session, NativeLong userType, byte[] pin, NativeLong pinLength);
		NativeLong C_Logout(NativeLong session);
		NativeLong C_SetPIN(NativeLong session, byte[] oldPin, NativeLong oldLength, byte[] newPin, NativeLong newLength);
		NativeLong C_InitPIN(NativeLong session, byte[] pin, NativeLong pinLength);
		NativeLong C_CloseSession(NativeLong session);
	}

	/**
	 * Values from the PKCS#11 standard: return codes compared with call results, token flag bits,
	 * session flags and the security-officer user type.
	 */
	private static final long CKR_PIN_INCORRECT = 0xA0;
	private static final long CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x191;
	private static final long CKF_USER_PIN_INITIALIZED = 0x8;
	private static final long CKF_TOKEN_INITIALIZED = 0x400;
	private static final long CKF_USER_PIN_LOCKED = 0x40000;
	/**
	 * CKF_RW_SESSION (2) plus CKF_SERIAL_SESSION (4), giving a read-write session.
	 */
	private static final long CKF_RW_SERIAL_SESSION = 0x6;
	private static final long CKU_SO = 0;

	/**
	 * A body that may throw checked exceptions, so the lambdas given to run and check can call
	 * throwing helpers.
	 */
	private interface Work<T> {
		T run() throws Exception;
	}

	/** Runs a member: a failure's message is recorded for getErrDesc, then thrown. */
	private static <T> T run(Work<T> work) {
		try {
			return work.run();
		} catch (Exception e) {
			// Falls back to toString when there is no message (a NullPointerException, say), so a
			// failure never leaves errDesc null. When runs are nested, the outer one records the
			// same text again.
			errDesc = e.getMessage() != null ? e.getMessage() : e.toString();
			// Rethrown so the page sees the failure; the cause is kept.
			throw new RuntimeException(errDesc, e);
		}
	}

	/** Runs a member that answers yes or no: a failure's message is recorded, and the answer is no. */
	private static Boolean check(Work<Boolean> work) {
		try {
			// run has already recorded errDesc, so this only turns the exception into false.
			return run(work);
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** The bundle in the culture last given, its Locale made as NFICorporate makes it. */
	private ResourceBundle bundle() {
		// Kept when the culture has no hyphen after its first character, e.g. "sr".
		String language = "sr-Latn";
		String country = "CS";
		if (culture.lastIndexOf('-') > 0) {
			// For example, "sr-Latn-CS" gives language "sr-Latn" and country "CS", and "en-US"
			// gives "en" and "US".
			language = culture.substring(0, culture.lastIndexOf('-'));
			country = culture.substring(culture.lastIndexOf('-') + 1);
		}
		return ResourceBundle.getBundle("loadingurl/Bundle", new Locale(language, country));
	}

	/**
	 * Zero means success. An incorrect PIN gets the localized WrongPin text, and any other code
	 * gets a hex message, e.g. 0x3 gives "PKCS#11 error 0x3".
	 */
	private void ck(NativeLong rv) throws Exception {
		if (rv.longValue() == CKR_PIN_INCORRECT) {
			throw new Exception(bundle().getString("WrongPin"));
		} else if (rv.longValue() != 0) {
			throw new Exception("PKCS#11 error 0x" + Long.toHexString(rv.longValue()));
		}
	}

	private Pkcs11 pkcs11() throws Exception {
		if (pkcs11 == null) {
			// The library path comes from the pkcs11.library system property, the same one
			// logInCard gives SunPKCS11.
			Pkcs11 module = Native.load(System.getProperty("pkcs11.library"), Pkcs11.class);
			NativeLong rv = module.C_Initialize(null);
			// Already-initialised counts as success, so loading still works when the same module
			// was initialised earlier in the process, such as by the SunPKCS11 provider.
			if (rv.longValue() != CKR_CRYPTOKI_ALREADY_INITIALIZED) {
				ck(rv);
			}
			// Stored only after initialisation succeeds, so a failed C_Initialize is tried again
			// on the next call.
			pkcs11 = module;
		}
		return pkcs11;
	}

	private long[] slots(boolean tokenPresent) throws Exception {
		// Room for 64 slot IDs of NativeLong.SIZE bytes each; count goes in as that capacity and
		// comes back as the number written.
		Memory list = new Memory(64L * NativeLong.SIZE);
		NativeLongByReference count = new NativeLongByReference(new NativeLong(64));
		// A tokenPresent of 1 lists only slots holding a token, and 0 lists every slot, i.e. every
		// reader.
		ck(pkcs11().C_GetSlotList((byte) (tokenPresent ? 1 : 0), list, count));
		long[] slots = new long[count.getValue().intValue()];
		for (int i = 0; i < slots.length; i++) {
			// Each ID is read at i times SIZE, e.g. the third slot at offset 16 when NativeLong is
			// 8 bytes.
			slots[i] = list.getNativeLong((long) i * NativeLong.SIZE).longValue();
		}
		return slots;
	}

	/** CK_TOKEN_INFO or CK_SLOT_INFO of the slot: the flags stand at byte 96 of both, the slot's description at 0. */
	private Memory info(long slot, boolean token) throws Exception {
		Memory info = new Memory(512);
		// token chooses token info (flags at 96) or slot info (description at 0).
		ck(token ? pkcs11().C_GetTokenInfo(new NativeLong(slot), info) : pkcs11().C_GetSlotInfo(new NativeLong(slot), info));
		return info;
	}

	/** The card's slot: the first whose token is initialised. */
	private long cardSlot() throws Exception {
		// Only slots holding a token are scanned, in the module's order, so with two initialised
		// cards the first listed wins.
		for (long slot : slots(true)) {
			if ((info(slot, true).getNativeLong(96).longValue() & CKF_TOKEN_INITIALIZED) != 0) {
				return slot;
			}
		}
		throw new Exception(bundle().getString("NoCard"));
	}

	private NativeLong openSession(long slot) throws Exception {
		NativeLongByReference session = new NativeLongByReference();
		// Callers close the session in a finally block so it is released even when the next call
		// fails.
		ck(pkcs11().C_OpenSession(new NativeLong(slot), new NativeLong(CKF_RW_SERIAL_SESSION), null, null, session));
		return session.getValue();
	}

	private static NativeLong length(byte[] pin) {
		return new NativeLong(pin.length);
	}

	/**
	 * A cancelled or closed dialog throws Cancelled, which aborts the calling member through run
	 * or check.
	 */
	private String askPin(String title) throws Exception {
		JPasswordField field = new JPasswordField(12);
		if (JOptionPane.showConfirmDialog(null, field, bundle().getString(title), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
			throw new Exception(bundle().getString("Cancelled"));
		}
		return new String(field.getPassword());
	}

	/** Logs in to the card with the PIN (logging out first) and loads its first key and certificate. */
	private void logInCard(String pin) throws Exception {
		if (cardProvider == null) {
			cardProvider = Security.getProvider("SunPKCS11").configure("--name=NFICard\nlibrary=" + System.getProperty("pkcs11.library") + "\nslot=" + cardSlot());
			Security.addProvider(cardProvider);
		}
		// Logging out first clears the key fields, so a rejected PIN below leaves the card logged
		// out instead of keeping an earlier login.
		logOut();
		KeyStore keyStore = KeyStore.getInstance("PKCS11", cardProvider);
		try {
			keyStore.load(null, pin.toCharArray());
		} catch (IOException e) {
			throw new Exception(bundle().getString("WrongPin"));
		}
		String alias = firstKey(keyStore);
		// No password is needed because loading the key store has already logged in to the token.
		cardKey = (PrivateKey) keyStore.getKey(alias, null);
		cardCertificate = (X509Certificate) keyStore.getCertificate(alias);
	}

	private static String firstKey(KeyStore keyStore) throws Exception {
		// Takes the first alias holding a key, in enumeration order, and skips certificate-only
		// entries; "No key" is not localized.
		for (String alias : Collections.list(keyStore.aliases())) {
			if (keyStore.isKeyEntry(alias)) {
				return alias;
			}
		}
		throw new Exception("No key");
	}

	/** The value, or the failure that says it is missing. */
	private <T> T required(T value, String message) throws Exception {
		// message is a bundle key, localized in the current culture.
		if (value == null) {
			throw new Exception(bundle().getString(message));
		}
		return value;
	}

	public Boolean logIn(String culture, Boolean force) {
		this.culture = culture;
		return check(() -> {
			// force asks for the PIN again even when already logged in.
			if (!loggedIn() || force) {
				// A wrong PIN or a cancel makes check return false with errDesc set.
				logInCard(askPin("EnterPin"));
			}
			return true;
		});
	}

	public Boolean loggedIn() {
		// Reports only the card login; a loaded disk key does not count.
		return cardKey != null;
	}

	public Boolean logOut() {
		return check(() -> {
			if (cardProvider != null) {
				((AuthProvider) cardProvider).logout();
			}
			cardKey = null;
			cardCertificate = null;
			return true;
		});
	}

	public Boolean CardPresent() {
		// Any slot with a token counts, initialised or not, unlike cardSlot.
		return check(() -> slots(true).length > 0);
	}

	public Boolean CardReady() {
		return check(() -> {
			long flags = info(cardSlot(), true).getNativeLong(96).longValue();
			// Ready means a user PIN is set and not locked; with no initialised card, cardSlot
			// throws NoCard and the answer is false.
			return (flags & CKF_USER_PIN_INITIALIZED) != 0 && (flags & CKF_USER_PIN_LOCKED) == 0;
		});
	}

	public Object[] getReaders() {
		return run(() -> {
			List<Object> readers = new ArrayList<>();
			for (long slot : slots(false)) {
				// The first 64 bytes are the space-padded slot description, so trim removes the
				// padding. The list order matches slots(false), which unblockPin indexes by
				// readerIndex.
				readers.add(new String(info(slot, false).getByteArray(0, 64), StandardCharsets.UTF_8).trim());
			}
			return readers.toArray();
		});
	}

	public String ClientGetCertID() {
		return run(() -> {
			required(cardKey, "NotLoggedIn");
			// Upper-case hex with no leading zeros, e.g. serial 4095 gives "FFF".
			return cardCertificate.getSerialNumber().toString(16).toUpperCase();
		});
	}

	public String getLoginInfo(String ticket) {
		// Builds LoginInfo with a Ticket child and signs it with the card key, so a card login is
		// needed. The signature gets no Id.
		return signXmlEnv(loginInfo("Ticket", ticket), "LoginInfo", null);
	}

	public String getLoginInfo(String ticket, String type) {
		return signXmlEnv(loginInfo("Ticket", ticket, "Type", type), "LoginInfo", null);
	}

	public String ChangePin(String newPin, String ticket) {
		return run(() -> {
			// The old PIN comes from a dialog and the new one from the page; no PIN policy is
			// checked here, unlike in unblockPin.
			byte[] oldPin = askPin("EnterPin").getBytes(StandardCharsets.UTF_8);
			byte[] pin = newPin.getBytes(StandardCharsets.UTF_8);
			NativeLong session = openSession(cardSlot());
			try {
				// A wrong old PIN surfaces as WrongPin through ck.
				ck(pkcs11().C_SetPIN(session, oldPin, length(oldPin), pin, length(pin)));
			} finally {
				// Closed even when C_SetPIN fails; its return code is ignored.
				pkcs11().C_CloseSession(session);
			}
			// The PIN is already changed at this point; this step still needs cardKey from an
			// earlier login, or it fails with NotLoggedIn.
			return getLoginInfo(ticket, "ChangePin");
		});
	}

	public Boolean unblockPin(String tk, String cardReader, String culture, int readerIndex, String newPin, String passPolicy) {
		this.culture = culture;
		return check(() -> {
			// An empty policy skips the check; otherwise the whole PIN must match the regex, e.g.
			// "\\d{6}" accepts "123456" but not "12345a".
			if (!passPolicy.isEmpty() && !newPin.matches(passPolicy)) {
				throw new Exception(bundle().getString("PinPolicy"));
			}
			// tk is used as the security-officer PIN.
			byte[] soPin = tk.getBytes(StandardCharsets.UTF_8);
			byte[] pin = newPin.getBytes(StandardCharsets.UTF_8);
			// readerIndex counts all slots, as listed by getReaders, not only those holding a
			// token; an index out of range makes the answer false.
			NativeLong session = openSession(slots(false)[readerIndex]);
			try {
				// C_InitPIN needs a security-officer login; a wrong tk surfaces as WrongPin.
				ck(pkcs11().C_Login(session, new NativeLong(CKU_SO), soPin, length(soPin)));
				try {
					ck(pkcs11().C_InitPIN(session, pin, length(pin)));
				} finally {
					// The nested finally blocks ensure logout and close each run even when the
					// step inside them fails.
					pkcs11().C_Logout(session);
				}
			} finally {
				pkcs11().C_CloseSession(session);
			}
			return true;
		});
	}

	/** A LoginInfo document of the elements named, each followed by its text. */
	private static String loginInfo(String... namesAndTexts) {
		// Names sit at even indexes and texts at odd ones, e.g. ("Ticket", "T1", "Type", "X")
		// gives LoginInfo with Ticket T1 and Type X. An odd count throws, and run records the
		// failure.
		return run(() -> {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element loginInfo = (Element) document.appendChild(document.createElement("LoginInfo"));
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				loginInfo.appendChild(document.createElement(namesAndTexts[i])).setTextContent(namesAndTexts[i + 1]);
			}
			return serialize(document);
		});
	}

	private static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness lets getElementsByTagNameNS in verify and decrypt find Signature and
		// EncryptedData.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	private static String serialize(Document document) throws Exception {
		StringWriter xml = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(xml));
		return xml.toString();
	}

	/**
	 * An enveloped signature (RSA-SHA256, exclusive c14n, the certificate in its KeyInfo) of the first
	 * element named node, referenced by its Id (the node's name when it has none), appended to it.
	 */
	private static String sign(String xml, String node, String signatureId, PrivateKey key, X509Certificate certificate) throws Exception {
		Document document = parse(xml);
		// The first match in document order is used; with no match, element is null and run
		// records the failure.
		Element element = (Element) document.getElementsByTagName(node).item(0);
		// Adding Id changes the signed element, e.g. a LoginInfo without one becomes LoginInfo
		// Id="LoginInfo" and is referenced as "#LoginInfo".
		if (!element.hasAttribute("Id")) {
			element.setAttribute("Id", node);
		}
		// Marked as an ID type so the "#Id" reference resolves; a DOM parsed without a schema does
		// not know Id is one.
		element.setIdAttribute("Id", true);
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
		// signatureId becomes the Signature's Id and may be null. The signature is appended as the
		// element's last child, and the enveloped transform leaves it out of the digest.
		factory.newXMLSignature(
				factory.newSignedInfo(factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
						factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
						List.of(factory.newReference("#" + element.getAttribute("Id"), factory.newDigestMethod(DigestMethod.SHA256, null),
								List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
										factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null))),
				keyInfoFactory.newKeyInfo(List.of(keyInfoFactory.newX509Data(List.of(certificate)))), null, signatureId, null)
				.sign(new DOMSignContext(key, element));
		return serialize(document);
	}

	/** Every signature in the document validates, with the server's key when given, else with the certificate it carries. */
	private static boolean verify(String xml, X509Certificate server) throws Exception {
		Document document = parse(xml);
		NodeList elements = document.getElementsByTagName("*");
		// Marks every Id attribute as an ID so each signature's references resolve, whatever
		// element they point to.
		for (int i = 0; i < elements.getLength(); i++) {
			if (((Element) elements.item(i)).hasAttribute("Id")) {
				((Element) elements.item(i)).setIdAttribute("Id", true);
			}
		}
		NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		for (int i = 0; i < signatures.getLength(); i++) {
			Element signature = (Element) signatures.item(i);
			// Each signature must carry an X509Certificate, or this throws. The MIME decoder
			// accepts the line breaks common in that text.
			Certificate carried = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
					Base64.getMimeDecoder().decode(signature.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent())));
			// When server is given, the carried certificate is only parsed and the server's key is
			// used; verifyXmlTest passes null.
			DOMValidateContext context = new DOMValidateContext((server != null ? server : carried).getPublicKey(), signature);
			// validate checks the signature value and every reference digest; the first signature
			// that fails makes the answer false.
			if (!XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context)) {
				return false;
			}
		}
		// A document with no signatures returns false, so unsigned input never verifies.
		return signatures.getLength() > 0;
	}

	/** XML Encryption of the first element named node (the root when null): AES-128, its key wrapped RSA 1.5 to the server. */
	private String encrypt(String xml, String node) throws Exception {
		// The XML security library must be initialised before XMLCipher is used.
		Init.init();
		Document document = parse(xml);
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		// A fresh 128-bit AES key for each call.
		generator.init(128);
		SecretKey key = generator.generateKey();
		XMLCipher keyCipher = XMLCipher.getInstance(XMLCipher.RSA_v1dot5);
		// The AES key is wrapped with RSA PKCS#1 v1.5 to the server's public key.
		keyCipher.init(XMLCipher.WRAP_MODE, required(serverCertificate, "NoServerCertificate").getPublicKey());
		KeyInfo keyInfo = new KeyInfo(document);
		// The EncryptedKey goes into the EncryptedData's KeyInfo, so the wrapped key travels
		// inside the output.
		keyInfo.add(keyCipher.encryptKey(document, key));
		XMLCipher cipher = XMLCipher.getInstance(XMLCipher.AES_128);
		cipher.init(XMLCipher.ENCRYPT_MODE, key);
		cipher.getEncryptedData().setKeyInfo(keyInfo);
		// With content false, the whole element is replaced by EncryptedData; with node null that
		// element is the root, which is the form decrypt's rootOnly mode expects.
		cipher.doFinal(document, node == null ? document.getDocumentElement() : (Element) document.getElementsByTagName(node).item(0), false);
		return serialize(document);
	}

	/** The root EncryptedData, or every one, decrypted with the card's key. */
	private String decrypt(String xml, boolean rootOnly) throws Exception {
		Init.init();
		Document document = parse(xml);
		NodeList encrypted = document.getElementsByTagNameNS(EncryptionConstants.EncryptionSpecNS, EncryptionConstants._TAG_ENCRYPTEDDATA);
		// The NodeList is live, so each decrypted EncryptedData drops out and item(0) becomes the
		// next one. In rootOnly mode nothing is decrypted unless the first one found is the root.
		while (encrypted.getLength() > 0 && (!rootOnly || encrypted.item(0) == document.getDocumentElement())) {
			Element data = (Element) encrypted.item(0);
			// Takes the first CipherValue inside the EncryptedData; in encrypt's output that is
			// the EncryptedKey's, because KeyInfo comes before CipherData.
			String wrappedKey = data.getElementsByTagNameNS(EncryptionConstants.EncryptionSpecNS, EncryptionConstants._TAG_CIPHERVALUE).item(0).getTextContent();
			XMLCipher cipher = XMLCipher.getInstance();
			// The card's private key unwraps the RSA-wrapped bytes, which become the AES key.
			cipher.init(XMLCipher.DECRYPT_MODE, new SecretKeySpec(rsa(Cipher.DECRYPT_MODE, required(cardKey, "NotLoggedIn")).doFinal(Base64.getMimeDecoder().decode(wrappedKey)), "AES"));
			// Replaces the EncryptedData with the element it holds.
			cipher.doFinal(document, data);
			if (rootOnly) {
				// rootOnly decrypts a single element, leaving any EncryptedData nested inside it
				// as it is.
				break;
			}
		}
		return serialize(document);
	}

	private static Cipher rsa(int mode, Key key) throws Exception {
		// PKCS#1 v1.5 padding, matching the RSA_v1dot5 key wrapping in encrypt.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(mode, key);
		return cipher;
	}

	public String signXmlEnv(String xml, String node, String role) {
		// role becomes the Signature's Id.
		return run(() -> sign(xml, node, role, required(cardKey, "NotLoggedIn"), cardCertificate));
	}

	public String signXmlEnvSCA(String xml, String node, String role) {
		return run(() -> {
			// Always asks for the PIN and logs in again, even when already logged in.
			logInCard(askPin("EnterPin"));
			return signXmlEnv(xml, node, role);
		});
	}

	public Boolean verifyXmlTest(String xml) {
		// Trusts the certificate each signature carries, so no server certificate is needed.
		return check(() -> verify(xml, null));
	}

	public Boolean verifyXmlEnv(String xml) {
		return check(() -> verify(xml, required(serverCertificate, "NoServerCertificate")));
	}

	public void setServerCertificate(String pem) {
		// Accepts PEM or DER; on failure the previous certificate stays in place, since nothing is
		// assigned.
		run(() -> serverCertificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.UTF_8))));
	}

	public Boolean checkServerCertificate() {
		return check(() -> {
			// checkValidity compares only the current time with the certificate's validity dates;
			// no chain is checked.
			required(serverCertificate, "NoServerCertificate").checkValidity();
			return true;
		});
	}

	public String encryptEnv(String xml, String node) {
		return run(() -> encrypt(xml, node));
	}

	public String encryptString(String text) {
		// RSA over the UTF-8 bytes directly, so with PKCS#1 v1.5 the text fits the key size less
		// 11 bytes, e.g. 245 bytes for a 2048-bit key.
		return run(() -> Base64.getEncoder().encodeToString(rsa(Cipher.ENCRYPT_MODE, required(serverCertificate, "NoServerCertificate").getPublicKey()).doFinal(text.getBytes(StandardCharsets.UTF_8))));
	}

	public String decryptEnv(String base64) {
		// Undoes an RSA encryption made to the card's certificate; the basic decoder rejects line
		// breaks in the input.
		return run(() -> new String(rsa(Cipher.DECRYPT_MODE, required(cardKey, "NotLoggedIn")).doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8));
	}

	public String signAndEncryptXmlEnv(String xml, String signNode, String signerId) {
		// Signs first, then encrypts the whole document (node null means the root), which
		// decryptAndVerifyRootNodeEnv undoes.
		return run(() -> encrypt(signXmlEnv(xml, signNode, signerId), null));
	}

	public String signAndEncryptXmlEnvSCA(String xml, String signNode, String signerId) {
		return run(() -> encrypt(signXmlEnvSCA(xml, signNode, signerId), null));
	}

	public Object[] decryptRootNodeEnv(String xml) {
		// The single decrypted document, wrapped in an array.
		return run(() -> new Object[] {decrypt(xml, true)});
	}

	public Object[] decryptAndVerifyRootNodeEnv(String xml) {
		return decryptAndVerify(xml, true);
	}

	public Object[] decryptAndVerifyXmlEnv(String xml) {
		return decryptAndVerify(xml, false);
	}

	private Object[] decryptAndVerify(String xml, boolean rootOnly) {
		return run(() -> {
			String decrypted = decrypt(xml, rootOnly);
			// Checks against the server certificate through check, so a verification failure gives
			// false, while a decryption failure throws.
			return new Object[] {decrypted, verifyXmlEnv(decrypted)};
		});
	}

	/** Loads the first key of a PKCS#12 file the user chooses, opened with the password asked. */
	public Boolean logInDisk(String culture) {
		this.culture = culture;
		return check(() -> {
			JFileChooser chooser = new JFileChooser();
			// Only a filter; the user can still pick other files.
			chooser.setFileFilter(new FileNameExtensionFilter("PKCS#12", "p12", "pfx"));
			if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
				throw new Exception(bundle().getString("Cancelled"));
			}
			// The same dialog as the PIN prompt, titled EnterPassword.
			char[] password = askPin("EnterPassword").toCharArray();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(chooser.getSelectedFile())) {
				keyStore.load(in, password);
			} catch (IOException e) {
				throw new Exception(bundle().getString("WrongPassword"));
			}
			String alias = firstKey(keyStore);
			// The key is opened with the store's password.
			diskKey = (PrivateKey) keyStore.getKey(alias, password);
			diskCertificate = (X509Certificate) keyStore.getCertificate(alias);
			return true;
		});
	}

	public Boolean logOutDisk() {
		diskKey = null;
		diskCertificate = null;
		return true;
	}

	public String signXmlEnvDisk(String xml, String node, String signerId, String culture) {
		this.culture = culture;
		// culture is set first so that NotLoggedIn is localized in it.
		return run(() -> sign(xml, node, signerId, required(diskKey, "NotLoggedIn"), diskCertificate));
	}

	public String signAndEncryptXmlEnvDisk(String xml, String node, String signerId, String culture) {
		return run(() -> encrypt(signXmlEnvDisk(xml, node, signerId, culture), null));
	}

	/** The password login's LoginInfo, the password hashed, encrypted to the server. */
	public String getLoginInfoBasic(String ticket, String userName, String pass) {
		return passwordLoginInfo(ticket, userName, pass, "Basic");
	}

	public String getLoginInfoApplication(String ticket, String userName, String pass) {
		return passwordLoginInfo(ticket, userName, pass, "Application");
	}

	private String passwordLoginInfo(String ticket, String userName, String pass, String type) {
		// The password is sent only as a SHA-256 hash, and the LoginInfo root is encrypted to the
		// server; this document is not signed.
		return run(() -> encrypt(loginInfo("Ticket", ticket, "UserName", userName, "Password", getHash(pass), "Type", type), "LoginInfo"));
	}

	public static String getHash(String text) {
		// The 32 digest bytes give a 44-character Base64 string ending in "=".
		return run(() -> Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))));
	}

	public String readText(String path) {
		// Files.readString decodes UTF-8, and malformed input fails and is recorded.
		return run(() -> Files.readString(Path.of(path)));
	}

	public void writeText(String path, String text) {
		// Written as UTF-8, creating the file or truncating an existing one.
		run(() -> Files.writeString(Path.of(path), text));
	}

	public void writeBase64(String path, String base64) {
		run(() -> Files.write(Path.of(path), Base64.getDecoder().decode(base64)));
	}

	public void writeObjectBytes(String path, Object bytes) {
		// bytes must be a byte[]; any other type fails with a ClassCastException that is recorded.
		run(() -> Files.write(Path.of(path), (byte[]) bytes));
	}

	public static Boolean deleteFile(String path) {
		// True only when a file was deleted; a missing file or a failure gives false.
		return check(() -> Files.deleteIfExists(Path.of(path)));
	}

	public String[] listFiles(String folder) {
		// Returns names, not paths, of regular files only. A missing folder makes listFiles return
		// null, and the failure is recorded.
		return run(() -> Arrays.stream(new File(folder).listFiles(File::isFile)).map(File::getName).toArray(String[]::new));
	}

	public String binaryFileFromDiskToBase64(String path) {
		return run(() -> Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(path))));
	}

	public String openFile() {
		Object[] files = openFiles(false);
		// The first file's text, or "" on cancel; the name is dropped.
		return files.length == 0 ? "" : ((String[]) files[0])[1];
	}

	public Object[] openFiles() {
		return openFiles(true);
	}

	/** The files chosen as String[]{name, text}; none when cancelled. */
	private Object[] openFiles(boolean multiple) {
		return run(() -> {
			JFileChooser chooser = new JFileChooser();
			chooser.setMultiSelectionEnabled(multiple);
			if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
				// Cancelling returns an empty array instead of failing, so errDesc is not set.
				return new Object[0];
			}
			File[] chosen = multiple ? chooser.getSelectedFiles() : new File[] {chooser.getSelectedFile()};
			List<Object> files = new ArrayList<>();
			for (File file : chosen) {
				// Each file is read as UTF-8 text.
				files.add(new String[] {file.getName(), Files.readString(file.toPath())});
			}
			return files.toArray();
		});
	}

	public String zipFileToBase64(String name, String text) {
		// A zip with one entry.
		return zipFilesToBase64(new String[][] {{name, text}});
	}

	public String zipFilesToBase64(String[][] files) {
		return run(() -> {
			// The LinkedHashMap keeps the input order; a repeated name keeps the later text at the
			// first one's position.
			Map<String, byte[]> entries = new LinkedHashMap<>();
			for (String[] file : files) {
				entries.put(file[0], file[1].getBytes(StandardCharsets.UTF_8));
			}
			return zip(entries);
		});
	}

	public String zipFilesFromDiskToBase64(String[] paths) {
		return zipFromDisk(paths, true);
	}

	public String zipBinaryFilesFromDiskToBase64(String[] paths) {
		return zipFromDisk(paths, false);
	}

	private String zipFromDisk(String[] paths, boolean text) {
		return run(() -> {
			Map<String, byte[]> entries = new LinkedHashMap<>();
			for (String path : paths) {
				Path file = Path.of(path);
				// Entries are named by file name alone, so two paths ending in the same name
				// become one entry holding the later content. In text mode, malformed UTF-8 fails
				// instead of being copied.
				entries.put(file.getFileName().toString(), text ? Files.readString(file).getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(file));
			}
			return zip(entries);
		});
	}

	private static String zip(Map<String, byte[]> entries) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the stream writes the zip's end records, so the bytes are read only after this
		// block.
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				zip.write(entry.getValue());
				zip.closeEntry();
			}
		}
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	/** The entries as Object[]{name, byte[]}. */
	private static List<Object[]> unzip(String base64) throws Exception {
		List<Object[]> entries = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				// readAllBytes reads to the end of the current entry.
				entries.add(new Object[] {entry.getName(), zip.readAllBytes()});
			}
		}
		return entries;
	}

	public Object[] unzipFileFromBase64(String base64) {
		// The first entry as name and text; an empty zip throws, and the failure is recorded.
		return run(() -> (Object[]) unzipFilesFromBase64(base64)[0]);
	}

	public Object[] unzipFilesFromBase64(String base64) {
		// Each entry is decoded as UTF-8 text.
		return run(() -> unzip(base64).stream().map(entry -> new String[] {(String) entry[0], new String((byte[]) entry[1], StandardCharsets.UTF_8)}).toArray());
	}

	public Object[] unzipBinaryFileFromBase64(String base64) {
		// The first entry with its raw bytes.
		return run(() -> unzip(base64).get(0));
	}

	public void setObject(String key, Object value) {
		// HashMap allows null keys and values.
		objects.put(key, value);
	}

	public Object getObject(String key) {
		return objects.get(key);
	}

	public String getVersion() {
		// The version text from the bundle, in the current culture.
		return run(() -> bundle().getString("Version"));
	}

	public Boolean setLanguage(String culture) {
		// Not validated; it takes effect at the next bundle lookup.
		this.culture = culture;
		return true;
	}

	public String getErrDesc() {
		// Read and clear: a second call returns null until a new failure.
		String desc = errDesc;
		errDesc = null;
		return desc;
	}

	public Boolean CheckErrorExistence() {
		// Unlike getErrDesc, this does not clear the message.
		return errDesc != null;
	}
}
