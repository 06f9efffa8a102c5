/*
 * Stand-in for the lab's bug-report upload server (outside code that can't be had here).
 * A plain HTTP server on loopback that takes the multipart POST of RSSUpload (form field
 * "report" holding the zipped report), stores the uploaded file in a folder and answers with
 * what it stored.
 *
 * Start: java stubs/ReportServer.java <port> <folder>
 * Then point GenericPublisher's report URL at it: sendReport "text" http://localhost:<port>/upload bug "me"
 * (or -Djnlp.defaultReportUrl=http://localhost:<port>/upload).
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class ReportServer {
	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		File folder = new File(args[1]);
		folder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			byte[] body = readAll(exchange.getRequestBody());
			String answer;
			int code;
			int b = (type == null) ? -1 : type.indexOf("boundary=");
			if (!"POST".equals(exchange.getRequestMethod()) || b < 0) {
				code = 400;
				answer = "expected a multipart POST";
			} else {
				byte[] boundary = ("--" + type.substring(b + 9)).getBytes(StandardCharsets.ISO_8859_1);
				String text = new String(body, StandardCharsets.ISO_8859_1);
				int headerStart = indexOf(body, boundary, 0) + boundary.length;
				int dataStart = text.indexOf("\r\n\r\n", headerStart) + 4;
				int dataEnd = indexOf(body, ("\r\n" + new String(boundary, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), dataStart);
				String header = text.substring(headerStart, dataStart);
				int f = header.indexOf("filename=\"");
				String name = (f < 0) ? "report.zip" : header.substring(f + 10, header.indexOf('"', f + 10));
				File out = new File(folder, new File(name).getName());
				Files.write(out.toPath(), Arrays.copyOfRange(body, dataStart, dataEnd));
				code = 200;
				answer = "stored " + out.getName() + " (" + (dataEnd - dataStart) + " bytes) " + exchange.getRequestURI().getQuery();
				System.out.println(answer);
			}
			byte[] a = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(code, a.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(a);
			}
		});
		server.start();
		System.out.println("report server on port " + port + ", storing into " + folder);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
