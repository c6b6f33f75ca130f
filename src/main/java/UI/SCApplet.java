package UI;

/** The page's smart-card and file toolkit: NFICorporate hands each of these to the page's window. */
public class SCApplet {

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
	public static String getHash(String text) { throw new UnsupportedOperationException(); }
	public String readText(String path) { throw new UnsupportedOperationException(); }
	public void writeText(String path, String text) { throw new UnsupportedOperationException(); }
	public void writeBase64(String path, String base64) { throw new UnsupportedOperationException(); }
	public void writeObjectBytes(String path, Object bytes) { throw new UnsupportedOperationException(); }
	public static Boolean deleteFile(String path) { throw new UnsupportedOperationException(); }
	public String[] listFiles(String folder) { throw new UnsupportedOperationException(); }
	public String binaryFileFromDiskToBase64(String path) { throw new UnsupportedOperationException(); }
	public String openFile() { throw new UnsupportedOperationException(); }
	public Object[] openFiles() { throw new UnsupportedOperationException(); }
	public String zipFileToBase64(String name, String text) { throw new UnsupportedOperationException(); }
	public String zipFilesToBase64(String[][] files) { throw new UnsupportedOperationException(); }
	public String zipFilesFromDiskToBase64(String[] paths) { throw new UnsupportedOperationException(); }
	public String zipBinaryFilesFromDiskToBase64(String[] paths) { throw new UnsupportedOperationException(); }
	public Object[] unzipFileFromBase64(String base64) { throw new UnsupportedOperationException(); }
	public Object[] unzipFilesFromBase64(String base64) { throw new UnsupportedOperationException(); }
	public Object[] unzipBinaryFileFromBase64(String base64) { throw new UnsupportedOperationException(); }
	public void setObject(String key, Object value) { throw new UnsupportedOperationException(); }
	public Object getObject(String key) { throw new UnsupportedOperationException(); }
	public String getVersion() { throw new UnsupportedOperationException(); }
	public Boolean setLanguage(String culture) { throw new UnsupportedOperationException(); }
	public String getErrDesc() { throw new UnsupportedOperationException(); }
	public Boolean CheckErrorExistence() { throw new UnsupportedOperationException(); }
}
