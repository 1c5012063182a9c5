/*
 * Started service that downloads a named file into the Ring+ Images folder on external storage and
 * reports progress to the caller. Each start launches its own thread, which copies the remote
 * content in 1 KB chunks and sends a percentage through the ResultReceiver from the intent. Every
 * thread ends with a final progress of 100 and stopSelf, whether or not the download succeeded.
 */
package rs.vallerel.orionring2.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.ResultReceiver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends Service {

    private static final String TAG = "DownloadService";

    /**
     * Result code sent with every progress Bundle, both per chunk and at the end.
     */
    public static final int UPDATE_PROGRESS = 8344;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            // The url extra is a file name appended both to the local folder and to the remote
            // content path; receiver gets the progress reports.
            final String urlToDownload = intent.getStringExtra("url");
            final ResultReceiver receiver = intent.getParcelableExtra("receiver");


            new Thread(new Runnable() {
                @Override
                public void run() {
                    int count;
                    try {
                        String filePath = Environment.getExternalStorageDirectory().getAbsoluteFile() + File.separator + "Ring+" + File.separator + "Ring+ Images" + File.separator + urlToDownload;

                        File baseDir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + File.separator + "Ring+" + File.separator + "Ring+ Images");
                        // Canonical paths resolve any .. segments, so a name that lands outside
                        // the images folder, or on the folder itself, throws and skips the
                        // download; the final 100 is still sent.
                        if (!new File(filePath).getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
                            throw new IOException();
                        }

                        URL url = new URL("https://uploads.example/content/" + urlToDownload);
                        URLConnection conection = url.openConnection();
                        conection.connect();

                        // getting file length
                        int lenghtOfFile = conection.getContentLength();

                        // input stream to read file - with 8k buffer
                        InputStream input = new BufferedInputStream(url.openStream());

                        // Output stream to write file

                        File file = new File(filePath);

                        // An existing copy is replaced: it is deleted, then the empty file and any
                        // missing parent folders are created, with a failure there ignored.
                        if (file.exists()) {

                            file.delete();
                        }

                        if (!file.exists()) {

                            try {
                                new File(file.getParent()).mkdirs();
                                file.createNewFile();

                            } catch (IOException e) {
                            }
                        }


                        OutputStream output = new FileOutputStream(filePath);

                        byte data[] = new byte[1024];

                        long total = 0;

                        // Progress is the share of the content length read so far, e.g. 3072 of
                        // 10240 bytes gives 30; each report is sent before its chunk is written.
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            // publishing the progress....
                            int progress = (int) ((total * 100) / lenghtOfFile);
                            Bundle resultData = new Bundle();
                            resultData.putInt("progress", progress);
                            receiver.send(UPDATE_PROGRESS, resultData);


                            // writing data to file
                            output.write(data, 0, count);
                        }

                        // flushing output
                        output.flush();

                        // closing streams
                        output.close();
                        input.close();

                    } catch (IOException e) {
                    }

                    // Reached after success or after any IOException, so the receiver always ends
                    // on 100 and the service stops.
                    Bundle resultData = new Bundle();
                    resultData.putInt("progress", 100);
                    receiver.send(UPDATE_PROGRESS, resultData);

                    stopSelf();

                }

            }).start();
        }

        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }
}
