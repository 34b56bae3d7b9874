/*
 * Bound service that downloads message attachments over HTTP into the configured save location and
 * reports progress to one listener. downloadFile stores an OkHttp Call in requestsMap keyed by
 * URL, then runs it on a thread pool, writing to a ".part" file that is renamed when the copy
 * ends. The worker removes the entry on completion or error, so isInQueue reports downloads in
 * flight and repeated requests for a queued URL start nothing new. setListener has to be called
 * before downloadFile or stopDownload, because the listener is used without a null check.
 */
package co.calvitro.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import co.calvitro.database.PrefManager;
import co.calvitro.extras.Constants;
import co.calvitro.extras.Utils;
import co.calvitro.objects.ChatMessage;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpFileTransferService extends Service
{
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Concurrent map because it is read and written from the caller's thread and from download
	 * worker threads.
	 */
	private Map<String, Call> requestsMap = new ConcurrentHashMap<String, Call>();
	private PrefManager prefs;
	private FileTransferListener listener;
	/**
	 * Cached pool: each concurrent download gets its own worker thread.
	 */
	private ExecutorService downloadThread = Executors.newCachedThreadPool();

	@Override
	public IBinder onBind(Intent arg0)
	{
		return mBinder;
	}

	@Override
	public void onCreate()
	{
		Utils.log("ChatApp", "http service created");
		this.prefs = PrefManager.getInstance(this);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return START_STICKY;
	}

	public void setListener(FileTransferListener listener)
	{
		this.listener = listener;
	}



	public void downloadFile(final ChatMessage msg)
	{
		final String url = msg.getFileDownloadUrl();
		Utils.log("ChatApp", url);
		// Fired before any check, so it is also reported for files already present or already
		// queued.
		listener.onDownloadStarted(url);
		final File f = msg.getFile(prefs.getSaveLocation());

		// A file at the final path counts as complete without any network call.
		if (f.exists()) //File already downloaded
		{
			listener.onDownloadComplete(url);
		}
		else if (!f.exists() && !requestsMap.containsKey(url))
		{

			// The call is kept by URL so stopDownload can cancel it, also while the body is read.
			Request req = new Request.Builder().url(url).tag(url).build();
			requestsMap.put(url, Constants.getClient(this).newCall(req)); //put the initial request into the map for later use

			downloadThread.execute(new Runnable()
			{
				@Override
				public void run() {
					OutputStream output = null;
					BufferedInputStream in = null;
					try
					{
						// Re-checked on the worker, since the file may have appeared after the
						// task was queued.
						if (!f.exists())
						{
							if (requestsMap.containsKey(url))
							{
								File inProgressFile = new File(f.getAbsolutePath() + ".part");
								inProgressFile.getParentFile().mkdirs();
								Utils.log("ChatApp", inProgressFile.getAbsolutePath());
								Response rsp = requestsMap.get(url).execute();
								// A non-2xx status is turned into an exception so it takes the
								// error path and no ".part" file gets renamed into place.
								if (!rsp.isSuccessful()) throw new IOException("HTTP " + rsp.code());
								in = new BufferedInputStream(rsp.body().byteStream());
								output = new FileOutputStream(inProgressFile);
								long length, done = 0;
								// OkHttp reports -1 when the length is unknown, and that value is
								// passed on as the total.
								length = rsp.body().contentLength();
								byte data[] = new byte[8192];
								int count;

								while ((count = in.read(data)) != -1)
								{
									done = done + count;
									output.write(data, 0, count);
									// Called on the worker thread once per chunk of up to 8192
									// bytes, with the running byte count.
									listener.onDownloadUpdate(url, length, done);
								}
								output.flush();
								output.close();
								in.close();
								// The final name appears only after the whole body is written,
								// which is what the exists checks rely on.
								inProgressFile.renameTo(f);
								output = null;
								in = null;
							}
						}


						// Also reached when the file already existed at the worker check, which
						// reports completion without downloading.
						requestsMap.remove(url); //remove from requestsMap
						listener.onDownloadComplete(url);
					}
					catch(Exception e) {
						e.printStackTrace();
						if (in != null)
						{
							try
							{
								in.close();
							}
							catch (IOException ignore) {

							}
						}
						if (output != null)
						{
							try
							{
								output.close();
							}
							catch (IOException ignore) {

							}
						}
						// Clearing the entry lets a later downloadFile call retry the same URL.
						requestsMap.remove(url); //remove from requestsMap
						listener.onDownloadError(url);
					}
				}
			});
		}
	}

	public void stopDownload(String url)
	{
		Call call = requestsMap.get(url);
		// Cancelling makes the worker's execute or read throw, so the error callback follows as
		// well. onDownloadStopped fires even for URLs that are not queued.
		if (call != null) call.cancel();
		listener.onDownloadStopped(url);
	}
	public boolean isInQueue(String url)
	{
		return requestsMap.containsKey(url);
	}

	public class LocalBinder extends Binder
	{
		public HttpFileTransferService getService()
		{
			return HttpFileTransferService.this;
		}
	}

	/**
	 * Apart from onDownloadStarted, onDownloadStopped and completion for files already present,
	 * the download callbacks run on worker threads, not the main thread.
	 */
	public static interface FileTransferListener
	{
		public void onDownloadStarted(String url);
		public void onDownloadUpdate(String url, long total, long done);
		public void onDownloadComplete(String url);
		public void onDownloadError(String url);
		public void onDownloadStopped(String url);
		public void onUploaded(String url);
	}
}
