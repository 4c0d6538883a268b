/*
 * Opens file URIs as plain files, android_asset paths included, and content and android.resource
 * URIs through the content resolver, handing every other scheme, asset and data included, to the
 * base source, where ExoPlayer's DefaultDataSource reads assets and data URIs itself.
 */
package com.google.android.exoplayer2.upstream;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Stand-in for ExoPlayer 2.10's DefaultDataSourceFactory: its data sources read file and content URIs themselves
 * and pass other URIs (http, https) to the base factory's data source.
 */
public class DefaultDataSourceFactory implements DataSource.Factory {

    private final Context context;
    private final TransferListener listener;
    private final DataSource.Factory baseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, DataSource.Factory baseDataSourceFactory) {
        this(context, null, baseDataSourceFactory);
    }

    public DefaultDataSourceFactory(Context context, TransferListener listener, DataSource.Factory baseDataSourceFactory) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.listener = listener;
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        return new DefaultDataSource(context, listener, baseDataSourceFactory.createDataSource());
    }

    /** Stand-in for DefaultDataSource. */
    private static final class DefaultDataSource implements DataSource {

        private final Context context;
        private final TransferListener listener;
        private final DataSource baseDataSource;
        private RandomAccessFile file;
        private InputStream content;
        private boolean baseOpen;

        DefaultDataSource(Context context, TransferListener listener, DataSource baseDataSource) {
            this.context = context;
            this.listener = listener;
            this.baseDataSource = baseDataSource;
        }

        @Override
        public long open(Uri uri, long position) throws IOException {
            String scheme = uri.getScheme();
            if (scheme == null || "file".equals(scheme)) {
                file = new RandomAccessFile(uri.getPath(), "r");
                file.seek(position);
                return file.length() - position;
            }
            if (ContentResolver.SCHEME_CONTENT.equals(scheme)
                    || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
                content = context.getContentResolver().openInputStream(uri);
                if (content == null) {
                    throw new FileNotFoundException("Could not open " + uri);
                }
                long skipped = 0;
                while (skipped < position) {
                    long step = content.skip(position - skipped);
                    // When skipping stops short, reading goes on from where it stopped, where
                    // ExoPlayer's ContentDataSource throws EOFException.
                    if (step <= 0) {
                        break;
                    }
                    skipped += step;
                }
                return -1;
            }
            baseOpen = true;
            return baseDataSource.open(uri, position);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int read;
            if (file != null) {
                read = file.read(buffer, offset, length);
            } else if (content != null) {
                read = content.read(buffer, offset, length);
            } else {
                return baseDataSource.read(buffer, offset, length);
            }
            // Only local reads reach the listener in this stub; reads through the base source are
            // not reported.
            if (read > 0 && listener != null) {
                listener.onBytesTransferred(this, false, read);
            }
            return read;
        }

        @Override
        public void close() throws IOException {
            try {
                if (file != null) {
                    file.close();
                }
                if (content != null) {
                    content.close();
                }
                if (baseOpen) {
                    baseDataSource.close();
                }
            } finally {
                file = null;
                content = null;
                baseOpen = false;
            }
        }
    }
}
