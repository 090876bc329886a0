/*
 * Stand-in for the trip server, which can't be had here: an HTTP server on 127.0.0.1 that stores
 * the body of each POST in a folder, under the file name of its Content-Disposition header, and
 * answers 201.
 */
package com.dornero.mkg.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadReceiver {
	private static final Pattern FILENAME = Pattern.compile("filename=\"?([^\";]+)\"?");
	private final HttpServer server;
	private final File folder;
	private final List<String> received = new ArrayList<String>();

	public UploadReceiver(File folder) throws IOException {
		this.folder = folder;
		folder.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				store(exchange);
			}
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/trips";
	}

	/** Names of the files received, in order; a name sent twice is listed twice. */
	public synchronized List<String> received() {
		return new ArrayList<String>(received);
	}

	public File folder() {
		return folder;
	}

	public void stop() {
		server.stop(0);
	}

	private void store(HttpExchange exchange) throws IOException {
		String disposition = exchange.getRequestHeaders().getFirst("Content-Disposition");
		Matcher m = FILENAME.matcher(disposition == null ? "" : disposition);
		if (!"POST".equals(exchange.getRequestMethod()) || !m.find()) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		String name = new File(m.group(1)).getName();
		InputStream body = exchange.getRequestBody();
		Files.copy(body, new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		synchronized (this) {
			received.add(name);
		}
		exchange.sendResponseHeaders(201, -1);
		exchange.close();
	}
}
