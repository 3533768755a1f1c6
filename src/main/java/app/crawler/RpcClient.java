/*
 * Makes one Hessian 2 call over HTTP POST and returns the reply cast to the caller's type. The
 * request carries the fixed method name, no arguments, and the caller's nonblank headers. One
 * SerializerFactory with SerializerExtension serves both the output and the input, so Text
 * converts the same way in both directions. Checked failures are wrapped with the URL; runtime
 * exceptions and errors pass through unchanged.
 */
package app.crawler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.SerializerFactory;

/**
 * One Hessian call over HTTP POST to a node object of another node's RemoteRegistry.
 * A failed transport, HTTP status or checked fault comes back as an UndeclaredThrowableException.
 */
public class RpcClient {
	// the method every registered node object answers with its reply object
	private static final String METHOD = "query";
	private final AppContext context;

	public RpcClient(AppContext context) {
		this.context = context;
	}

	public <T> T call(Class<T> type, String url, Map<String, String> headers) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// The context gives seconds; e.g. 30 becomes 30000 ms, used for both the connect and
			// the read timeout.
			int timeout = context.getDefaultTimeout() * 1000;
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-hessian");
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					// A null or empty value is skipped, so that header is not sent at all.
					if (header.getValue() != null && !"".equals(header.getValue())) {
						conn.setRequestProperty(header.getKey(), header.getValue());
					}
				}
			}
			SerializerFactory factory = new SerializerFactory(RpcClient.class.getClassLoader());
			factory.addFactory(new SerializerExtension());
			OutputStream os = conn.getOutputStream();
			Hessian2Output out = new Hessian2Output(os);
			out.setSerializerFactory(factory);
			out.call(METHOD, new Object[0]);
			out.flush();
			os.close();
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException(MessageBundle.getMessage("remote.call.status", url, String.valueOf(status)));
			}
			InputStream is = conn.getInputStream();
			try {
				// A Hessian 2 reply starts with 'H' and two version bytes. The first byte is
				// checked, and the next two reads skip the version before Hessian2Input parses the
				// rest.
				if (is.read() != 'H') {
					throw new IOException(MessageBundle.getMessage("remote.reply.invalid", url));
				}
				is.read();
				is.read();
				Hessian2Input in = new Hessian2Input(is);
				in.setSerializerFactory(factory);
				return type.cast(in.readReply(type));
			} finally {
				is.close();
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Error e) {
			throw e;
		} catch (Throwable e) {
			throw new UndeclaredThrowableException(e, MessageBundle.getMessage("remote.call.failed", url, e.getMessage()));
		}
	}
}
