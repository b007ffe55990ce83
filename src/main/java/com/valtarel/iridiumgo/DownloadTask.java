package com.valtarel.iridiumgo;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.valtarel.paid.R;

import org.joda.time.DateTime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the url of an IridiumGoFileDownload into its file name (a full path) and shows the
 * status, progress, size and speed in the views it found. The result is the file name, or the
 * HTTP status or error that stopped it; the callbacks learn which.
 */
public class DownloadTask extends AsyncTask<Void, Long, String> {

    private final IridiumGoFileDownload download;
    private long startedAt;

    public DownloadTask(IridiumGoFileDownload download) {
        this.download = download;
    }

    private void log(String text) {
        String line = download.timeFormat.print(new DateTime()) + " " + text;
        if (IridiumGoFileDownload.getStatusView(download) != null) {
            CharSequence previous = IridiumGoFileDownload.getStatusView(download).getText();
            IridiumGoFileDownload.getStatusView(download).setText(previous.length() == 0 ? line : line + "\n" + previous);
        }
        IridiumGoFileDownload.getLogger(download).debug(IridiumGoFileDownload.getTag() + " - Iridium Go - " + text);
    }

    @Override
    protected void onPreExecute() {
        startedAt = System.currentTimeMillis();
        String name = new File(IridiumGoFileDownload.getFileName(download)).getName();
        log(IridiumGoFileDownload.getContext(download).getString(R.string.iridium_go_download_downloading) + " " + name);
        for (View view : new View[]{IridiumGoFileDownload.getStatusView(download), IridiumGoFileDownload.getSizeView(download),
                IridiumGoFileDownload.getSpeedView(download), IridiumGoFileDownload.getProgressBar(download), IridiumGoFileDownload.getProgressBar2(download)}) {
            if (view != null) view.setVisibility(View.VISIBLE);
        }
        if (IridiumGoFileDownload.getProgressBar(download) != null) IridiumGoFileDownload.getProgressBar(download).setProgress(0);
        // the second bar turns until the first bytes come over the satellite link
        if (IridiumGoFileDownload.getProgressBar2(download) != null) IridiumGoFileDownload.getProgressBar2(download).setIndeterminate(true);
    }

    @Override
    protected String doInBackground(Void... params) {
        File file = new File(IridiumGoFileDownload.getFileName(download));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(IridiumGoFileDownload.getUrl(download)).openConnection());
            connection.setConnectTimeout(download.connectTimeout);
            connection.setReadTimeout(download.readTimeout);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) return Integer.toString(status);
            long length = connection.getContentLength();
            file.getParentFile().mkdirs();
            long total = 0, shown = 0, shownAt = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (isCancelled()) break;
                    out.write(buffer, 0, n);
                    total += n;
                    if (total - shown >= 16384 || System.currentTimeMillis() - shownAt >= 500 || total == length) {
                        shown = total;
                        shownAt = System.currentTimeMillis();
                        publishProgress(total, length);
                    }
                }
            }
            if (isCancelled()) {
                file.delete();
                return "canceled";
            }
            publishProgress(total, total);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(IridiumGoFileDownload.getTag(), "Iridium Go - download: " + e);
            file.delete();
            return e.getClass().getSimpleName();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        long total = values[0], length = values[1] > 0 ? values[1] : values[0];
        int percent = length > 0 ? (int) (total * 100 / length) : 0;
        download.progressPercent = IridiumGoFileDownload.setProgress(download, percent);
        if (IridiumGoFileDownload.getProgressBar(download) != null) IridiumGoFileDownload.getProgressBar(download).setProgress(percent);
        if (IridiumGoFileDownload.getProgressBar2(download) != null) IridiumGoFileDownload.getProgressBar2(download).setVisibility(View.GONE);
        if (IridiumGoFileDownload.getSizeView(download) != null) {
            IridiumGoFileDownload.getSizeView(download).setText(IridiumGoFileDownload.getContext(download)
                    .getString(R.string.iridium_go_download_size, (int) (total / 1024), (int) (length / 1024)));
        }
        double seconds = Math.max(1, System.currentTimeMillis() - startedAt) / 1000.0;
        if (IridiumGoFileDownload.getSpeedView(download) != null) {
            IridiumGoFileDownload.getSpeedView(download).setText(IridiumGoFileDownload.getContext(download)
                    .getString(R.string.iridium_go_download_speed, total / 1024.0 / seconds));
        }
    }

    private void hideBars() {
        if (IridiumGoFileDownload.getProgressBar(download) != null) IridiumGoFileDownload.getProgressBar(download).setVisibility(View.GONE);
        if (IridiumGoFileDownload.getProgressBar2(download) != null) IridiumGoFileDownload.getProgressBar2(download).setVisibility(View.GONE);
    }

    @Override
    protected void onPostExecute(String result) {
        hideBars();
        if (result.equals(IridiumGoFileDownload.getFileName(download)) || result.equals(new File(IridiumGoFileDownload.getFileName(download)).getAbsolutePath())) {
            log(IridiumGoFileDownload.getContext(download).getString(R.string.iridium_go_download_done) + " " + new File(result).getName());
            IridiumGoFileDownload.getCallbacks(download).didFinishTransfers();
        } else {
            log(IridiumGoFileDownload.getContext(download).getString(R.string.iridium_go_download_failed) + " " + result);
            IridiumGoFileDownload.getCallbacks(download).failedToFinishDownload();
        }
    }

    @Override
    protected void onCancelled(String result) {
        hideBars();
        if (IridiumGoFileDownload.isDebug(download)) Log.v(IridiumGoFileDownload.getTag(), "Iridium Go - download task was canceled");
        IridiumGoFileDownload.getCallbacks(download).downloadCanceled();
    }
}
