/*
 * Signs a PDF with a private key and certificate chain loaded from a KeyStore, and writes the
 * signed copy to a separate destination file. getargs first fills the static fields from
 * "--name=value" options and one positional input path, and exits through usage when a required
 * value is missing. main then reads those fields in a fixed order: load the keystore, open the
 * PDF, set up the signature appearance, and optionally place a visible box. Without a time-stamp
 * URL the stamper signs the file when it closes; with one, main hashes the file, builds a detached
 * PKCS#7 with a time-stamp token, and inserts it itself.
 */
package pdfsign;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.TSAClientBouncyCastle;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.HashMap;

/**
 * All settings live in static fields that getargs writes and main reads, so getargs must run
 * before anything else.
 */
public class Main {
	
	/**
	 * When null, the PDF is opened without a password; otherwise its bytes in the platform default
	 * charset are passed to PdfReader.
	 */
	private static String pdfpass;
	private static String keystorename;
	private static String reason;
	private static String location;
	private static String file;
	private static String filedest;
	private static String contact;	
	private static String timestampurl;
	/**
	 * Raw page text: "last", a number or null; it is turned into pag only when visible is set.
	 */
	private static String page;
	
	/**
	 * storepass stays null unless --storepassword is given; keypass falls back to it in getargs.
	 */
	private static char[] storepass;
	private static char[] keypass;	
	
	/**
	 * x and y are the box's lower-left corner on the page, and whith and height are its size.
	 */
	private static int x = 5;
	private static int y = 5;
	private static int whith = 50;
	private static int height = 50;
	private static int pag = 1;
	private static boolean visible = false;	
	
	private static String keystoretype = "JKS";
	/**
	 * A null provider lets KeyStore.getInstance pick any installed provider for the type.
	 */
	private static String keystoreprovider = null;
	/**
	 * The same alias selects both the private key and its certificate chain.
	 */
	private static String keyalias = "mykey";	
		
	public static void main(String[] args) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, NoSuchProviderException, InvalidKeyException, SignatureException {
		
		getargs(args);		
				
		try {						
			// Load the key and certificate
			KeyStore ks = keystoreprovider == null ? KeyStore.getInstance(keystoretype) : KeyStore.getInstance(keystoretype, keystoreprovider);
			FileInputStream ksfile = new FileInputStream(keystorename);
			ks.load(ksfile,storepass);
			ksfile.close();
			String alias = ks.aliases().nextElement();
            // getKey returns null when the alias holds no key, and signing then has no key to use.
            PrivateKey key = (PrivateKey) ks.getKey(keyalias,keypass);
            Certificate[] chain = ks.getCertificateChain(keyalias);

            // Read the PDF
            PdfReader reader = pdfpass == null ? new PdfReader(file) : new PdfReader(file, pdfpass.getBytes());
	        FileOutputStream fout = new FileOutputStream(filedest);

	        // Prepare signature metadata
	        PdfStamper stp = PdfStamper.createSignature(reader, fout, '\0', null,true);
	        PdfSignatureAppearance sap = stp.getSignatureAppearance();
	        // No CRLs are passed, and the self-signed filter is named in the signature dictionary.
	        sap.setCrypto(key, chain, null,PdfSignatureAppearance.SELF_SIGNED);
	         
	        sap.setReason(reason);
	        sap.setLocation(location);
	        sap.setContact(contact);
	        
	        if (visible){
	        	
	        	// For example, "last" on a 12-page file gives 12 and "3" gives 3; a non-numeric
	        	// value makes Integer.valueOf throw NumberFormatException, which neither catch
	        	// block handles.
	        	if ("last".equals(page))			        		
			 		pag = reader.getNumberOfPages();
			 	else if (page == null || "1".equals(page))
			 		pag = 1;			 	
			 	else
			 		pag = Integer.valueOf(page);	        	
	        	        	
	        	// Rectangle takes lower-left and upper-right corners, so whith and height are added
	        	// to x and y. The defaults 5,5,50,50 give a 50 by 50 box.
	        	sap.setVisibleSignature(new Rectangle(x, y, x + whith, y + height), pag, null);
	        }

	        // In this branch close() computes and embeds the signature from the crypto set above.
	        if ( timestampurl == null ) {
	        	stp.close();
	        } else {
	        	// A detached PKCS#7 signature, with room for the time-stamp server's token.
	        	PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
	        	dic.setReason(reason);
	        	dic.setLocation(location);
	        	dic.setContact(contact);
	        	// The date comes from sap so that the dictionary and the signed attributes built
	        	// below share one timestamp.
	        	dic.setDate(new PdfDate(sap.getSignDate()));
	        	sap.setCryptoDictionary(dic);
	        	// Space reserved for the encoded PKCS#7. Hex writing doubles each byte and adds
	        	// two delimiters, so the placeholder is 15000 * 2 + 2 = 30002 characters.
	        	int contentEstimated = 15000;
	        	HashMap exc = new HashMap();
	        	exc.put(PdfName.CONTENTS, Integer.valueOf(contentEstimated * 2 + 2));
	        	// preClose writes the document with a blank /Contents placeholder, which fixes the
	        	// byte ranges that are hashed next.
	        	sap.preClose(exc);
	        	
	        	MessageDigest md = MessageDigest.getInstance("SHA1");
	        	// The range stream yields every byte of the output except the placeholder; it is
	        	// digested in 8 KB chunks.
	        	InputStream data = sap.getRangeStream();
	        	byte[] buf = new byte[8192];
	        	int n;
	        	while ( (n = data.read(buf)) > 0 )
	        		md.update(buf, 0, n);
	        	byte[] hash = md.digest();
	        	Calendar cal = sap.getSignDate();
	        	// The SHA1 name must match the digest computed above, because the PKCS#7 records
	        	// that algorithm.
	        	PdfPKCS7 sgn = new PdfPKCS7(key, chain, null, "SHA1", null, false);
	        	// The authenticated attributes bind the document hash and the signing date;
	        	// signing their bytes with update gives the signature value that getEncodedPKCS7
	        	// uses.
	        	byte[] sh = sgn.getAuthenticatedAttributeBytes(hash, cal, null);
	        	sgn.update(sh, 0, sh.length);
	        	// TSAClientBouncyCastle requests a time-stamp token from timestampurl and includes
	        	// it in the encoded result.
	        	byte[] encoded = sgn.getEncodedPKCS7(hash, cal, new TSAClientBouncyCastle(timestampurl), null);
	        	// The zero-padded fixed size makes the value fill the reserved placeholder
	        	// exactly; an encoding longer than 15000 bytes makes arraycopy throw, and nothing
	        	// catches that.
	        	byte[] contents = new byte[contentEstimated];
	        	System.arraycopy(encoded, 0, contents, 0, encoded.length);
	        	PdfDictionary dic2 = new PdfDictionary();
	        	dic2.put(PdfName.CONTENTS, new PdfString(contents).setHexWriting(true));
	        	// close(dic2) writes the contents into the reserved gap and finishes the output
	        	// file.
	        	sap.close(dic2);
	        }
			
		} catch (DocumentException de) {
			// Document and I/O errors print a label and a message, then exit with status 1; the
			// security exceptions in the throws clause leave main uncaught.
			System.err.println("DocumentException");
			System.err.println(de.getMessage());
			System.exit(1);
		} catch (IOException ioe) {
			System.err.println("IOException");
			System.err.println(ioe.getMessage());
			System.exit(1);
		}
						
		// Printed without a newline, and exit status 0 marks success.
		System.out.print("ok");
		System.exit(0);
		
	}
	
	/**
	 * Each option is matched by prefix, and the substring index equals the prefix length:
	 * "--reason=Approved" gives substring(9) = "Approved". A repeated option overwrites its
	 * earlier value. The first argument that matches no prefix becomes the input file, and any
	 * further one goes to usage. Numeric options that are not integers throw
	 * NumberFormatException.
	 */
	private static void getargs(String[] args) {
		 
		for ( int i = 0 ; i < args.length ; ++i ) {
			
			if ( args[i].startsWith("--pdfpassword=") ) {
				pdfpass = args[i].substring(14);
			} else if ( args[i].startsWith("--keypassword=") ) {				
				keypass = (args[i].substring(14)).toCharArray() ;
			} else if ( args[i].startsWith("--storepassword=") ) {
				storepass = (args[i].substring(16)).toCharArray() ;
			} else if ( args[i].startsWith("--reason=") ) {
				reason = args[i].substring(9);
			} else if ( args[i].startsWith("--location=") ) {
				location = args[i].substring(11);				
			} else if ( args[i].startsWith("--keyalias=") ) {
				keyalias = args[i].substring(11);				
			} else if ( args[i].startsWith("--keystore=") ) {
				keystorename = args[i].substring(11);
			} else if ( args[i].startsWith("--keystoretype=") ) {
				keystoretype = args[i].substring(15);				
			} else if ( args[i].startsWith("--keystoreprovider=") ) {
				keystoreprovider = args[i].substring(19);
			} else if ( args[i].startsWith("--timestampserver=") ) {
				timestampurl = args[i].substring(18);
			} else if ( args[i].startsWith("--filedest=") ) {
				filedest = args[i].substring(11);
			} else if ( args[i].startsWith("--contact=") ) {
					contact = args[i].substring(10);
			} else if ( args[i].startsWith("--x=") ) {
				x = Integer.valueOf(args[i].substring(4));
			} else if ( args[i].startsWith("--y=") ) {
				y = Integer.valueOf(args[i].substring(4));
			} else if ( args[i].startsWith("--whith=") ) {
				whith = Integer.valueOf(args[i].substring(8));
			} else if ( args[i].startsWith("--height=") ) {
				height = Integer.valueOf(args[i].substring(9));
			} else if ( args[i].startsWith("--page=") ) {
				page = args[i].substring(7);
			} else if ( args[i].startsWith("--visible") ) {
				visible = true;
			} else {
				if ( file == null )
					file = args[i];
				else
					usage("Unknown argument \"" + args[i] + "\"");
			}
		}
                 
        	// The checks run after all arguments are read, so options may come before or after the
        	// input path.
        	if ( file == null )
            	usage("No filename specified");
		
		if ( filedest == null )
            	usage("No file destination specified");
		
		if ( keystorename == null )
			usage("No keystore specified");
		
		if ( keyalias == null )
			usage("No keyalias specified");
			
		// The key password defaults to the store password.
		if ( keypass == null )
			keypass = storepass;
		
		// Reached with null only when neither --keypassword nor --storepassword was given.
		if ( keypass == null )
            	usage("No keypassword specified");
		
	}
	
	/**
	 * Prints the error and the help text to standard error, then exits with status 1, so no caller
	 * continues after it returns.
	 */
	private static void usage(String errorstring) {
		System.err.println("ERROR: " + errorstring);
		System.err.println("Usage: java -jar PdfSign.jar --keystore=<keystore file name>");
		System.err.println("                 --storepassword=<keystore password>");
		System.err.println("                 [--keyalias=<private key alias>]");
		System.err.println("                 [--keypassword=<private key password>]");
		System.err.println("                 [--keystoretype=<KeyStore type>]");
		System.err.println("                 [--keystoreprovider=<KeyStore provider>]");
		System.err.println("                 [--timestampserver=<url>]");
		System.err.println("                 [--location=<location comment>]");
		System.err.println("                 [--filedest=< file destination>]");
		System.err.println("                 [--reason=<reason comment>] Input.pdf");								   
		System.err.println();        
		System.err.println("--keystore          The filename of the KeyStore containing the private");
		System.err.println("                    key to sign the PDF document with");
		System.err.println("--storepassword     The password required to open the keystore.");
		System.err.println("--filedest          The filename destination");
		System.err.println("--x                 (optional) The x location to the signature.  Defaults to \"5\"");
		System.err.println("--y                 (optional) The y location to the signature. Defaults to \"5\"");
		System.err.println("--whith             (optional) The whith of the signature. Defaults to \"50\"");
		System.err.println("--height            (optional) The height of the signature. Defaults to \"50\"");
		System.err.println("--visible           (optional) Make signature visible.");
		System.err.println("--page              (optional) The page where the signature whill appear. Defaults to \"1\"");
		System.err.println("--keyalias          (optional) The name of the private key in the keystore.");
		System.err.println("                    Defaults to \"mykey\"");
		System.err.println("--keypassword       (optional) The password used to access the private key.");
		System.err.println("                    defaults to the value of the \"storepassword\" option");
		System.err.println("--timestampserver   The optional URL of an RFC3161 Timestamping server");
		System.err.println("--keystoretype      (optional) The type of KeyStore. Defaults to \"JKS\", for");
		System.err.println("                    \"Java KeyStore\". Other types like \"pkcs12\" may be");
		System.err.println("                    used provided an appropriate JCE provider is available");
		System.err.println("--reason            (optional) The reason the document is being signed");
		System.err.println("--location          (optional) The location the document is being signed at");
		System.err.println("--contact           (optional) The contact");
		System.err.println();
		System.err.println("Signs a PDF document read from standard-in, and writes it to \"Sign.pdf\".");
		System.err.println("To create a self-signed JKS keystore called \"testkeystore\" suitable for use");
		System.err.println("with the Adobe self-sign handler, run the following command:");
		System.err.println();
		System.err.println("  keytool -genkey -keyalg RSA -sigalg MD5withRSA -keystore testkeystore");
		System.exit(1);
	}	

}
