/*
 * Integration tests that run the packaged jar in a child JVM and check its exit code, its output
 * and the PDFs it writes. A one-time setup makes a temporary directory, an unencrypted three-page
 * PDF and a keystore, which every test shares through static fields. keytool and pdf build inputs,
 * sign launches the program, and signed wraps it for successful runs, then reopens the output and
 * checks its single signature. The timestamp test also starts a local time-stamp server as a
 * second process and points the program at it.
 */
package pdfsign;

import static org.junit.Assert.*;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the built target/PdfSign.jar as users do, on keystores and PDFs made here. */
public class MainIT {

	/**
	 * Child processes run on the same JRE as the tests rather than whatever is on the PATH.
	 */
	static final String JAVA = System.getProperty("java.home") + "/bin/";
	static String dir, in, key;

	@BeforeClass
	public static void data() throws Exception {
		// The trailing separator lets later code append bare file names to dir.
		dir = Files.createTempDirectory("pdfsign").toString() + "/";
		in = pdf("in.pdf", null);
		// No -keypass is given, so the key shares the store password; signed relies on that by
		// passing only --storepassword.
		key = "--keystore=" + keytool("signer.p12", "-storepass", "secret");
	}

	static String keytool(String store, String... args) throws Exception {
		// The subject is CN= plus the store's file name, which the JCEKS test later reads back as
		// the signer.
		List<String> cmd = new ArrayList<>(Arrays.asList(JAVA + "keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=" + store, "-keystore", dir + store));
		cmd.addAll(Arrays.asList(args));
		// inheritIO sends keytool's messages to the test console, and a nonzero exit fails the
		// caller.
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
		return dir + store;
	}

	static String pdf(String name, String owner) throws Exception {
		Document d = new Document();
		PdfWriter w = PdfWriter.getInstance(d, new FileOutputStream(dir + name));
		// A null user password with an owner password lets the file open without a password while
		// granting only printing.
		if ( owner != null )
			w.setEncryption(null, owner.getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.STANDARD_ENCRYPTION_128);
		d.open();
		for ( int i = 1 ; i <= 3 ; ++i ) {
			d.add(new Paragraph("Page " + i));
			d.newPage();
		}
		d.close();
		return dir + name;
	}

	/** Exit code, stdout and stderr of the program. */
	static String[] sign(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(JAVA + "java", "-jar", "target/PdfSign.jar"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).start();
		// Stdout is read to its end before stderr, and the exit code is awaited only after both.
		String out = new String(p.getInputStream().readAllBytes()), err = new String(p.getErrorStream().readAllBytes());
		return new String[] { "" + p.waitFor(), out, err };
	}

	/** Signs in with the signer's key, whose password defaults to the store's, or with what args set after it; the output holds one signature that verifies and covers it all. */
	static AcroFields signed(String in, String owner, String... args) throws Exception {
		// nanoTime gives each call its own output file, so two signings in one test never
		// overwrite each other.
		String out = dir + "out" + System.nanoTime() + ".pdf";
		List<String> all = new ArrayList<>(Arrays.asList(key, "--storepassword=secret", "--filedest=" + out, in));
		all.addAll(Arrays.asList(args));
		String[] r = sign(all.toArray(new String[0]));
		// The program must exit 0 and print exactly "ok" on stdout; stderr appears only as the
		// failure message.
		assertEquals(r[2], "0 ok", r[0] + " " + r[1]);
		// An encrypted output can be read only with the owner password's bytes.
		AcroFields af = new PdfReader(out, owner == null ? null : owner.getBytes()).getAcroFields();
		assertEquals(1, af.getSignatureNames().size());
		assertTrue(af.verifySignature("Signature1").verify());
		assertTrue(af.signatureCoversWholeDocument("Signature1"));
		return af;
	}

	@Test
	public void invisibleSignatureCarriesReasonLocationContact() throws Exception {
		AcroFields af = signed(in, null, "--reason=Approved", "--location=Lyon", "--contact=me@example.org");
		PdfPKCS7 p = af.verifySignature("Signature1");
		assertEquals("Approved", p.getReason());
		assertEquals("Lyon", p.getLocation());
		assertEquals("me@example.org", af.getSignatureDictionary("Signature1").getAsString(PdfName.CONTACTINFO).toString());
		// Page 1 with an all-zero rectangle is how an invisible signature reports its position.
		assertArrayEquals(new float[] { 1, 0, 0, 0, 0 }, af.getFieldPositions("Signature1"), 0);
	}

	@Test
	public void visibleSignatureStandsOnItsPageInItsBox() throws Exception {
		// With three pages, "last" resolves to page 3, and the default box runs from 5,5 to 55,55.
		// In the second call, x=100 and y=100 with width 200 and height 50 give the far corner
		// 300,150.
		assertArrayEquals(new float[] { 3, 5, 5, 55, 55 }, signed(in, null, "--visible", "--page=last").getFieldPositions("Signature1"), 0);
		assertArrayEquals(new float[] { 2, 100, 100, 300, 150 }, signed(in, null, "--visible", "--page=2", "--x=100", "--y=100", "--whith=200", "--height=50").getFieldPositions("Signature1"), 0);
	}

	@Test
	public void argumentErrorsPrintUsage() throws Exception {
		// The first element of each row is the expected message, and the rest are the program's
		// arguments.
		String[][] cases = {
			{ "No filename specified", key, "--keypassword=secret", "--filedest=o.pdf" },
			{ "No file destination specified", key, "--keypassword=secret", in },
			{ "No keypassword specified", key, "--filedest=o.pdf", in },
			{ "Unknown argument \"second.pdf\"", key, "--keypassword=secret", "--filedest=o.pdf", in, "second.pdf" } };
		for ( String[] c : cases ) {
			String[] r = sign(Arrays.copyOfRange(c, 1, c.length));
			assertEquals("1", r[0]);
			assertTrue(r[2], r[2].startsWith("ERROR: " + c[0] + "\nUsage: java -jar PdfSign.jar"));
		}
	}

	@Test
	public void signingErrorsPrintIOException() throws Exception {
		// A wrong store password and a missing input file must both end with exit 1 and an
		// IOException line.
		for ( String[] c : new String[][] { { "--storepassword=wrong", in }, { "--storepassword=secret", dir + "missing.pdf" } } ) {
			String[] r = sign(key, c[0], "--keypassword=secret", "--filedest=" + dir + "o.pdf", c[1]);
			assertEquals("1", r[0]);
			assertTrue(r[2], r[2].startsWith("IOException\n"));
		}
	}

	@Test
	public void jceksKeystoreThroughItsProvider() throws Exception {
		// This key gets its own password, unlike the key made in data.
		String store = keytool("signer.jceks", "-storetype", "JCEKS", "-alias", "signer", "-storepass", "secret", "-keypass", "keypass");
		PdfPKCS7 p = signed(in, null, "--keystore=" + store, "--keystoretype=JCEKS", "--keystoreprovider=SunJCE", "--keyalias=signer", "--keypassword=keypass").verifySignature("Signature1");
		assertEquals("CN=signer.jceks", p.getSigningCertificate().getSubjectDN().toString());
	}

	@Test
	public void pdfWithOwnerPassword() throws Exception {
		signed(pdf("enc.pdf", "owner"), "owner", "--pdfpassword=owner");
	}

	@Test
	public void timestampFromServer() throws Exception {
		// The stub's certificate needs the critical timeStamping extended key usage.
		String store = keytool("tsa.p12", "-storepass", "secret", "-ext", "EKU:critical=timeStamping");
		// Port 0 lets the system choose a free port, and stderr goes to a log file rather than an
		// unread pipe.
		Process tsa = new ProcessBuilder(JAVA + "java", "-cp", "target/PdfSign.jar", "stubs/TsaServer.java", "0", store, "secret").redirectError(new File(dir + "tsa.log")).start();
		try {
			String line = new BufferedReader(new InputStreamReader(tsa.getInputStream())).readLine();
			// The first stdout line ends in ":port", so the text after its last colon is the
			// chosen port.
			String url = "--timestampserver=http://127.0.0.1:" + line.substring(line.lastIndexOf(':') + 1) + "/";
			PdfPKCS7 p = signed(in, null, url, "--reason=Stamped").verifySignature("Signature1");
			assertEquals("Stamped", p.getReason());
			assertNotNull(p.getTimeStampToken());
			assertTrue(p.verifyTimestampImprint());
		} finally {
			// The server is stopped even when an assertion above fails.
			tsa.destroy();
		}
	}
}
