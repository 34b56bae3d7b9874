/*
 * Wraps an OkHttp request body so that writing it reports upload progress: writeTo sends the
 * delegate's bytes through a forwarding sink that adds up each write and passes the running count
 * and the total length to the callback.
 */
package co.calvitro.extras;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Wraps a request body and reports the bytes written so far (upload progress).
 */
public class CountingRequestBody extends RequestBody {

	public interface RequestProgressCallback {
		void onRequestProgress(long written, long total);
	}

	private final RequestBody delegate;
	private final RequestProgressCallback callback;

	public CountingRequestBody(RequestBody delegate, RequestProgressCallback callback) {
		this.delegate = delegate;
		this.callback = callback;
	}

	@Override
	public MediaType contentType() {
		return delegate.contentType();
	}

	@Override
	public long contentLength() throws IOException {
		return delegate.contentLength();
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		// Read once before writing, so every progress report carries the same total.
		final long total = contentLength();
		BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
			private long written;

			@Override
			public void write(Buffer source, long byteCount) throws IOException {
				super.write(source, byteCount);
				written += byteCount;
				if (callback != null) callback.onRequestProgress(written, total);
			}
		});
		delegate.writeTo(counting);
		// The counting sink sits behind an Okio buffer; without this flush its last buffered bytes
		// would not reach the real sink, and their progress would not be reported.
		counting.flush();
	}
}
