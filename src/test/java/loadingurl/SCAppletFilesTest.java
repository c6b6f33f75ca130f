/*
 * Tests the page's file and data functions by calling them on the bank window. It covers writing
 * and reading text and binary files, listing and deleting, zipping texts or disk files to base64
 * and back, the open-file dialogs, stored objects and the version, and how failures are recorded.
 * Files go into a JUnit temp folder made for each test. Many functions take base64 arguments and
 * return base64 text, so App.base64 and App.text wrap both sides.
 */
package loadingurl;

import static loadingurl.App.base64;
import static loadingurl.App.text;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teamdev.jxbrowser.js.JsObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The page's file, zip, object, version and error functions, called on its window. */
class SCAppletFilesTest {
	final JsObject window = App.window();
	@TempDir
	File folder;

	private String path(String name) {
		// Absolute path inside this test's temp folder.
		return new File(folder, name).getPath();
	}

	/** The JSON array the page sends: texts quoted once more, as NFICorporate strips them. */
	private static String pathAndQuoted(String path, String value) {
		// E.g. the path /t/a.txt with value x becomes the JSON array ["/t/a.txt","\"x\""], which
		// is then encoded as base64.
		return base64(new JSONArray(List.of(path, "\"" + value + "\"")).toString());
	}

	@Test
	void filesWrittenAreReadListedAndDeleted() {
		// The bytes include 0 and 0xFF, so any text conversion would change them and fail the
		// compare.
		byte[] bytes = {0, 1, (byte) 0xFF, 10};
		window.call("writeText", pathAndQuoted(path("a.txt"), "Plaćanje"));
		window.call("writeBase64", pathAndQuoted(path("b.bin"), Base64.getEncoder().encodeToString(bytes)));
		// writeObjectBytes takes its path as base64 but its content as the plain base64 of the
		// bytes.
		window.call("writeObjectBytes", base64(path("c.bin")), Base64.getEncoder().encodeToString(bytes));
		// readText takes a plain path, while binaryFileFromDiskToBase64 and deleteFile take base64
		// paths.
		assertEquals("Plaćanje", text(window.call("readText", path("a.txt"))));
		assertArrayEquals(bytes, Base64.getDecoder().decode((String) window.call("binaryFileFromDiskToBase64", base64(path("b.bin")))));
		assertArrayEquals(bytes, Base64.getDecoder().decode((String) window.call("binaryFileFromDiskToBase64", base64(path("c.bin")))));
		// Only the set of names is compared, so listing order does not matter.
		assertEquals(Set.of("a.txt", "b.bin", "c.bin"), Set.copyOf(new JSONObject((String) window.call("listFiles", folder.getPath())).getJSONArray("Object").toList()));
		assertTrue((Boolean) window.call("deleteFile", base64(path("a.txt"))));
		assertFalse(new File(folder, "a.txt").exists());
	}

	@Test
	void zipsOfTextsAndOfFilesUnzipToTheSame() throws Exception {
		// The input is a base64 JSON array of [name, text] pairs; unzipping gives the same pairs
		// back in the same order.
		String zip = window.call("zipFilesToBase64", base64("[[\"a.txt\",\"prvi\"],[\"b.txt\",\"drugi\"]]"));
		assertEquals("[[\"a.txt\",\"prvi\"],[\"b.txt\",\"drugi\"]]", new JSONObject(text(window.call("unzipFilesFromBase64", zip))).getJSONArray("Object").toString());
		// The single-file form takes name and text as separate base64 arguments and unzips to one
		// pair.
		assertEquals("[\"c.txt\",\"treći\"]", new JSONObject(text(window.call("unzipFileFromBase64", (String) window.call("zipFileToBase64", base64("c.txt"), base64("treći"))))).getJSONArray("Object").toString());

		Files.writeString(new File(folder, "a.txt").toPath(), "sa diska");
		Files.write(new File(folder, "b.bin").toPath(), new byte[] {(byte) 0xFF, 0});
		// Entries zipped from disk are named by file name alone, without the folder.
		String paths = base64(new JSONArray(List.of(path("a.txt"))).toString());
		assertEquals("[[\"a.txt\",\"sa diska\"]]", new JSONObject(text(window.call("unzipFilesFromBase64", (String) window.call("zipFilesFromDiskToBase64", paths)))).getJSONArray("Object").toString());
		// Binary entries come back base64: the bytes FF 00 give /wA=.
		assertEquals("[\"b.bin\",\"/wA=\"]", new JSONObject((String) window.call("unzipBinaryFileFromBase64", (String) window.call("zipBinaryFilesFromDiskToBase64", base64("[\"" + path("b.bin") + "\"]")))).getJSONArray("Object").toString());
	}

	@Test
	void openFileAndOpenFilesGiveTheChosenTextsOrNullWhenCancelled() throws Exception {
		Files.writeString(new File(folder, "a.txt").toPath(), "prvi");
		Files.writeString(new File(folder, "b.txt").toPath(), "drugi");
		// One path selects that file in the chooser, and openFile returns its text.
		Dialogs.answer(List.of(path("a.txt")));
		assertEquals("prvi", text(window.call("openFile")));
		// Two paths fill a multi-selection chooser, and openFiles answers name and text pairs.
		Dialogs.answer(List.of(path("a.txt"), path("b.txt")));
		assertEquals("[[\"a.txt\",\"prvi\"],[\"b.txt\",\"drugi\"]]", new JSONObject(text(window.call("openFiles"))).getJSONArray("Object").toString());
		// No paths cancel the chooser, and both functions then give null.
		Dialogs.answer(List.of());
		assertNull(window.call("openFile"));
		Dialogs.answer(List.of());
		assertNull(window.call("openFiles"));
	}

	@Test
	void objectsKeptAndVersion() {
		window.call("setObject", "racuni", "[\"160-1\",\"160-2\"]");
		assertEquals("[\"160-1\",\"160-2\"]", window.call("getObject", "racuni"));
		assertEquals("1.0.0", window.call("getVersion"));
	}

	@Test
	void aFailureIsRecordedOnceThenThrownOrAnsweredNo() {
		String missing = path("nema.txt");
		// A missing file makes readText throw, and the failure is kept for the page to ask about.
		assertThrows(RuntimeException.class, () -> window.call("readText", missing));
		assertTrue((Boolean) window.call("CheckErrorExistence"));
		assertTrue(((String) window.call("getErrDesc")).contains(missing));
		// Once the description has been read, CheckErrorExistence gives false, so each failure is
		// reported once.
		assertFalse((Boolean) window.call("CheckErrorExistence"));

		new File(folder, "pun/fajl").mkdirs();
		// A folder that still holds a file is not deleted. deleteFile answers false instead of
		// throwing, and the description names the folder.
		assertFalse((Boolean) window.call("deleteFile", base64(path("pun"))));
		assertTrue(((String) window.call("getErrDesc")).contains("pun"));
	}
}
