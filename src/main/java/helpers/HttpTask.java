package helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Runs doInBackground(url) off the UI thread and hands a result to onPostExecute on the main
 * thread. With download on, the result is the body of the url, or "err" when the download fails;
 * with download off, it is what doInBackground returned.
 */
public abstract class HttpTask {
    private final boolean download;

    public HttpTask() {
        this(null, true);
    }

    public HttpTask(Context context) {
        this(context, true);
    }

    public HttpTask(Context context, boolean download) {
        this.download = download;
    }

    public String doInBackground(String url) {
        return "";
    }

    public abstract void onPostExecute(String result);

    public void execute(final String url) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String result = doInBackground(url);
            if (download) result = fetch(url);
            final String text = result;
            handler.post(() -> onPostExecute(text));
        }).start();
    }

    private static String fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                return body.toString(StandardCharsets.UTF_8.name());
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return "err";
        }
    }
}
