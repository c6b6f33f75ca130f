package UI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;

/** The page's smart-card and file toolkit: NFICorporate hands each member to the page's window. */
public class SCApplet {
	private static String errDesc = null;
	private String culture = "sr-Latn-CS";
	private final Map<String, Object> objects = new HashMap<>();

	private interface Work<T> {
		T run() throws Exception;
	}

	/** Runs a member: a failure's message is recorded for getErrDesc, then thrown. */
	private static <T> T run(Work<T> work) {
		try {
			return work.run();
		} catch (Exception e) {
			errDesc = e.getMessage() != null ? e.getMessage() : e.toString();
			throw new RuntimeException(errDesc, e);
		}
	}

	/** Runs a member that answers yes or no: a failure's message is recorded, and the answer is no. */
	private static Boolean check(Work<Boolean> work) {
		try {
			return run(work);
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** The bundle in the culture last given, its Locale made as NFICorporate makes it. */
	private ResourceBundle bundle() {
		String language = "sr-Latn";
		String country = "CS";
		if (culture.lastIndexOf('-') > 0) {
			language = culture.substring(0, culture.lastIndexOf('-'));
			country = culture.substring(culture.lastIndexOf('-') + 1);
		}
		return ResourceBundle.getBundle("loadingurl/Bundle", new Locale(language, country));
	}

	public Boolean logIn(String culture, Boolean force) { throw new UnsupportedOperationException(); }
	public Boolean loggedIn() { throw new UnsupportedOperationException(); }
	public Boolean logOut() { throw new UnsupportedOperationException(); }
	public Boolean CardReady() { throw new UnsupportedOperationException(); }
	public Boolean CardPresent() { throw new UnsupportedOperationException(); }
	public Object[] getReaders() { throw new UnsupportedOperationException(); }
	public String ClientGetCertID() { throw new UnsupportedOperationException(); }
	public String getLoginInfo(String ticket) { throw new UnsupportedOperationException(); }
	public String getLoginInfo(String ticket, String type) { throw new UnsupportedOperationException(); }
	public String ChangePin(String newPin, String ticket) { throw new UnsupportedOperationException(); }
	public Boolean unblockPin(String tk, String cardReader, String culture, int readerIndex, String newPin, String passPolicy) { throw new UnsupportedOperationException(); }
	public String signXmlEnv(String xml, String node, String role) { throw new UnsupportedOperationException(); }
	public String signXmlEnvSCA(String xml, String node, String role) { throw new UnsupportedOperationException(); }
	public Boolean verifyXmlEnv(String xml) { throw new UnsupportedOperationException(); }
	public Boolean verifyXmlTest(String xml) { throw new UnsupportedOperationException(); }
	public void setServerCertificate(String pem) { throw new UnsupportedOperationException(); }
	public Boolean checkServerCertificate() { throw new UnsupportedOperationException(); }
	public String encryptEnv(String xml, String node) { throw new UnsupportedOperationException(); }
	public String encryptString(String text) { throw new UnsupportedOperationException(); }
	public String decryptEnv(String base64) { throw new UnsupportedOperationException(); }
	public String signAndEncryptXmlEnv(String xml, String signNode, String signerId) { throw new UnsupportedOperationException(); }
	public String signAndEncryptXmlEnvSCA(String xml, String signNode, String signerId) { throw new UnsupportedOperationException(); }
	public Object[] decryptAndVerifyXmlEnv(String xml) { throw new UnsupportedOperationException(); }
	public Object[] decryptRootNodeEnv(String xml) { throw new UnsupportedOperationException(); }
	public Object[] decryptAndVerifyRootNodeEnv(String xml) { throw new UnsupportedOperationException(); }
	public Boolean logInDisk(String culture) { throw new UnsupportedOperationException(); }
	public Boolean logOutDisk() { throw new UnsupportedOperationException(); }
	public String signXmlEnvDisk(String xml, String node, String signerId, String culture) { throw new UnsupportedOperationException(); }
	public String signAndEncryptXmlEnvDisk(String xml, String node, String signerId, String culture) { throw new UnsupportedOperationException(); }
	public String getLoginInfoBasic(String ticket, String userName, String pass) { throw new UnsupportedOperationException(); }
	public String getLoginInfoApplication(String ticket, String userName, String pass) { throw new UnsupportedOperationException(); }

	public static String getHash(String text) {
		return run(() -> Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))));
	}

	public String readText(String path) {
		return run(() -> Files.readString(Path.of(path)));
	}

	public void writeText(String path, String text) {
		run(() -> Files.writeString(Path.of(path), text));
	}

	public void writeBase64(String path, String base64) {
		run(() -> Files.write(Path.of(path), Base64.getDecoder().decode(base64)));
	}

	public void writeObjectBytes(String path, Object bytes) {
		run(() -> Files.write(Path.of(path), (byte[]) bytes));
	}

	public static Boolean deleteFile(String path) {
		return check(() -> Files.deleteIfExists(Path.of(path)));
	}

	public String[] listFiles(String folder) {
		return run(() -> Arrays.stream(new File(folder).listFiles(File::isFile)).map(File::getName).toArray(String[]::new));
	}

	public String binaryFileFromDiskToBase64(String path) {
		return run(() -> Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(path))));
	}

	public String openFile() {
		Object[] files = openFiles(false);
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
				return new Object[0];
			}
			File[] chosen = multiple ? chooser.getSelectedFiles() : new File[] {chooser.getSelectedFile()};
			List<Object> files = new ArrayList<>();
			for (File file : chosen) {
				files.add(new String[] {file.getName(), Files.readString(file.toPath())});
			}
			return files.toArray();
		});
	}

	public String zipFileToBase64(String name, String text) {
		return zipFilesToBase64(new String[][] {{name, text}});
	}

	public String zipFilesToBase64(String[][] files) {
		return run(() -> {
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
				entries.put(file.getFileName().toString(), text ? Files.readString(file).getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(file));
			}
			return zip(entries);
		});
	}

	private static String zip(Map<String, byte[]> entries) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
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
				entries.add(new Object[] {entry.getName(), zip.readAllBytes()});
			}
		}
		return entries;
	}

	public Object[] unzipFileFromBase64(String base64) {
		return run(() -> (Object[]) unzipFilesFromBase64(base64)[0]);
	}

	public Object[] unzipFilesFromBase64(String base64) {
		return run(() -> unzip(base64).stream().map(entry -> new String[] {(String) entry[0], new String((byte[]) entry[1], StandardCharsets.UTF_8)}).toArray());
	}

	public Object[] unzipBinaryFileFromBase64(String base64) {
		return run(() -> unzip(base64).get(0));
	}

	public void setObject(String key, Object value) {
		objects.put(key, value);
	}

	public Object getObject(String key) {
		return objects.get(key);
	}

	public String getVersion() {
		return run(() -> bundle().getString("Version"));
	}

	public Boolean setLanguage(String culture) {
		this.culture = culture;
		return true;
	}

	public String getErrDesc() {
		String desc = errDesc;
		errDesc = null;
		return desc;
	}

	public Boolean CheckErrorExistence() {
		return errDesc != null;
	}
}
