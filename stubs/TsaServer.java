/*
 * Stand-in for an outside RFC 3161 time-stamp server, to try and test --timestampserver here.
 * It listens on the loopback port given and answers each POSTed time-stamp query with a real
 * token from BouncyCastle, signed by the first key of the keystore given, whose certificate
 * needs the critical extended key usage timeStamping. Run it with:
 *   java -cp target/PdfSign.jar stubs/TsaServer.java <port> <keystore> <password>
 */
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public class TsaServer {
	
	private static long serial = 0;
	
	public static void main(String[] args) throws Exception {
		
		Security.addProvider(new BouncyCastleProvider());
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(new FileInputStream(args[1]), args[2].toCharArray());
		String alias = ks.aliases().nextElement();
		X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
		
		// 1.2.3.4.1 is this stand-in's own policy.
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator((PrivateKey) ks.getKey(alias, args[2].toCharArray()), cert, TSPAlgorithms.SHA1, "1.2.3.4.1");
		tokens.setCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(Collections.singleton(cert))));
		TimeStampResponseGenerator responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
		
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			try {
				TimeStampRequest request = new TimeStampRequest(exchange.getRequestBody());
				byte[] reply = responses.generate(request, BigInteger.valueOf(++serial), new Date(), "BC").getEncoded();
				exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
				exchange.sendResponseHeaders(200, reply.length);
				exchange.getResponseBody().write(reply);
			} catch ( Exception e ) {
				exchange.sendResponseHeaders(400, -1);
			}
			exchange.close();
		});
		server.start();
		System.out.println("listening on " + server.getAddress());
	}
}
