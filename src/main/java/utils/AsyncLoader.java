/*
 * Runs network work for its caller on one background thread that drains a shared FIFO queue of
 * GET, form POST and image items, one at a time. Results go back through a Handler to the thread
 * that built the loader, and an item's canceled flag is checked there just before delivery.
 * Downloaded images are kept in an LruCache keyed by URL, so a later downloadImage for the same
 * URL is answered at once. addToQueue and the worker's exit step share the loader's lock so that a
 * queued item always finds a running worker.
 */
package utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class AsyncLoader {
    private ConcurrentLinkedQueue<QueueItem> queue;
    private Thread thread;
    private AsyncLoaderWorker worker = new AsyncLoaderWorker();
    /**
     * Handler() binds to the Looper of the constructing thread, so the loader must be created on a
     * thread with a Looper; every callback and image update runs there.
     */
    private final Handler handler = new Handler();
    /**
     * 4 MiB, with image size counted as row bytes times height.
     */
    int cacheSize = 1024 * 1024 * 4;
    LruCache<String,Bitmap> imageCache = null;


    public interface AsyncRequestCallback {
        void onRequestCompleted(String responseString);
        void onRequestFailed();
    }

    public void getUrl(String urlString, AsyncRequestCallback callback) {
        QueueItem queueItem = new QueueItem(urlString, callback);
        addToQueue(queueItem);
    }

    public void postUrl(final String urlString, List<NameValuePair> postData, AsyncRequestCallback callback) {
        QueueItem queueItem = new QueuePostItem(urlString, postData, callback);
        addToQueue(queueItem);
    }

    /**
     * Returns true when the cached bitmap was set synchronously, false when a download was queued.
     * The first call only creates the cache, which is empty then. Two requests for the same URL
     * before the first finishes each queue a separate download.
     */
    public boolean downloadImage(String urlString, ImageView imageView) {
        if (imageCache == null) {
            imageCache = new LruCache<String,Bitmap>(cacheSize) {
                protected int sizeOf(String key,Bitmap bitmap) {
                    return bitmap.getRowBytes() * bitmap.getHeight();
                }
            };
        } else {
            Bitmap bitmap = imageCache.get(urlString);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                return true;
            }
        }

        QueueImageItem queueImageItem = new QueueImageItem(urlString, imageView);
        addToQueue(queueImageItem);

        return false;
    }

    /**
     * Synchronized with the worker's exit block, so checking the thread state and replacing the
     * thread cannot race with a worker that is just finishing.
     */
    public synchronized void addToQueue(QueueItem queueItem) {
        if (queue == null) {
            queue = new ConcurrentLinkedQueue<QueueItem>();
        }

        queue.add(queueItem);

        if (thread == null || thread.getState() == Thread.State.TERMINATED) {
            thread = new Thread(worker);
            thread.start();
        } else if (thread.getState() == Thread.State.NEW) {
            thread.start();
        }
    }

    /**
     * Compares views by identity. A matching item still downloads, but its bitmap is not applied;
     * items still being processed stay in the queue and can be canceled too.
     */
    public void cancelLoadingForImageView(ImageView imageView) {
        if (queue == null) {
            queue = new ConcurrentLinkedQueue<QueueItem>();
        }
        for (Object queueObj : queue) {
            if (queueObj instanceof QueueImageItem) {
                QueueImageItem queueImageItem = (QueueImageItem) queueObj;
                if (queueImageItem.imageView == imageView) {
                    queueImageItem.canceled = true;
                }
            }
        }
    }

    private class QueueItem {
        public String urlString;
        public AsyncRequestCallback callback;
        /**
         * Read on the Handler thread when a result is delivered, so setting it before that moment
         * suppresses delivery.
         */
        public Boolean canceled;

        public QueueItem(String aUrlString, AsyncRequestCallback aCallback) {
            urlString = aUrlString;
            callback = aCallback;
            canceled = false;
        }
    }

    private class QueuePostItem extends QueueItem {
        public List<NameValuePair> postData;

        public QueuePostItem(String aUrlString, List<NameValuePair> aPostData, AsyncRequestCallback aCallback) {
            super(aUrlString, aCallback);

            postData = aPostData;
        }
    }

    private class QueueImageItem extends QueueItem {
        public ImageView imageView;

        public QueueImageItem(String aUrlString, ImageView aImageView) {
            // Image items carry no callback, which is why failure delivery guards against a
            // NullPointerException.
            super(aUrlString, null);

            imageView = aImageView;
        }
    }

    private class AsyncLoaderWorker implements Runnable {
        @Override
        public void run() {
            while (queue.size() > 0) {
                final QueueItem item = queue.peek();

                try {
                    if (item instanceof QueueImageItem) {
                        URL url = new URL(item.urlString);
                        URLConnection conn = url.openConnection();
                        conn.connect();
                        InputStream is = conn.getInputStream();
                        BufferedInputStream bis = new BufferedInputStream(is);
                        final Bitmap bitmap = BitmapFactory.decodeStream(bis);
                        bis.close();
                        is.close();

                        // decodeStream returns null for data it cannot decode; null is not cached,
                        // but it is still posted, which clears the ImageView.
                        if (bitmap != null) {
                            imageCache.put(item.urlString, bitmap);
                        }

                        final QueueImageItem queueImageItem = (QueueImageItem) item;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!item.canceled) {
                                    queueImageItem.imageView.setImageBitmap(bitmap);
                                }
                            }
                        });
                    } else if (item instanceof QueuePostItem) {
                        // A fresh client and context per request, so no cookies or connections are
                        // shared with other requests or with the application's shared client.
                        HttpContext localContext = new BasicHttpContext();
                        HttpClient httpclient = new DefaultHttpClient();
                        HttpPost httppost = new HttpPost(item.urlString);
                        httppost.setEntity(new UrlEncodedFormEntity(((QueuePostItem) item).postData));
                        HttpResponse response = httpclient.execute(httppost, localContext);
                        final int statusCode = response.getStatusLine().getStatusCode();
                        final String data = EntityUtils.toString(response.getEntity());
                        httpclient.getConnectionManager().shutdown();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!item.canceled) {
                                    // Any 2xx status (for example 201) passes the body to
                                    // onRequestCompleted; other statuses such as 404 call
                                    // onRequestFailed and drop the body.
                                    if (statusCode >= 200 && statusCode < 300) {
                                        item.callback.onRequestCompleted(data);
                                    } else {
                                        item.callback.onRequestFailed();
                                    }
                                }
                            }
                        });
                    } else {
                        HttpContext localContext = new BasicHttpContext();
                        HttpClient httpclient = new DefaultHttpClient();
                        HttpGet httpget = new HttpGet(item.urlString);
                        HttpResponse response = httpclient.execute(httpget, localContext);
                        final int statusCode = response.getStatusLine().getStatusCode();
                        final String data = EntityUtils.toString(response.getEntity());
                        httpclient.getConnectionManager().shutdown();
                        
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!item.canceled) {
                                    if (statusCode >= 200 && statusCode < 300) {
                                        item.callback.onRequestCompleted(data);
                                    } else {
                                        item.callback.onRequestFailed();
                                    }
                                }
                            }
                        });
                    }
                } catch(IOException | RuntimeException e) {
                    Log.e("AsyncLoader", e.toString());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!item.canceled) {
                                try {
                                    // For image items the callback is null, so this throws and the
                                    // catch below logs instead of failing.
                                    item.callback.onRequestFailed();
                                } catch (NullPointerException exception) {
                                    Log.e("AsyncLoader", "Null callback pointer for request with URL '" + item.urlString + "'");
                                }
                            }
                        }
                    });
                }

                // Removed whether the request succeeded, failed or was canceled.
                queue.poll();
            }

            // An item queued after the check above found no new thread started, as this one was
            // still running: it gets one here.
            synchronized (AsyncLoader.this) {
                thread = null;
                if (queue.size() > 0) {
                    thread = new Thread(worker);
                    thread.start();
                }
            }
        }
    }
}
