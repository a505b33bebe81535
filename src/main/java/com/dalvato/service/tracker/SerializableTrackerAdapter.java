/*
 * Buffers tracker events in an in-memory FIFO list and, depending on serialAt, writes the whole
 * list as one serialized EventWrapper array to a private app file named after the concrete
 * subclass. start must run first: it sets the context, creates a new buffer, then reloads saved
 * events through addEventWrapper, so size and replacement rules also apply to restored events.
 * stop saves the buffer. Subclasses set replaceOldData, serialAt and bufferMaxSize, add events
 * with addEventWrapper and drain them oldest first with getOldest.
 */
package com.dalvato.service.tracker;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * Buffers tracker events and serializes them to a private file.
 */
public abstract class SerializableTrackerAdapter implements ITracker {

    // Debug
    private static final String TAG = "SerializableTracker - ";

    // implements a backup mechanism with those modes
    public static final int SERIAL_NEVER = 0;
    /**
     * save writes for any mode above SERIAL_NEVER, while addEventWrapper saves after each add only
     * in SERIAL_AT_ALL_TRACK.
     */
    public static final int SERIAL_AT_FAILED_DISPATCH = 1;
    public static final int SERIAL_AT_ALL_TRACK = 2;

    // filename for saving
    private String fileName = null;
    // context 
    protected Context mContext = null;

    // behaviour when buffer is full
    protected boolean replaceOldData = true;
    // behaviour for serialization
    protected int serialAt = SERIAL_NEVER;
    // size of buffer
    protected int bufferMaxSize = 0;

    // event buffer
    private LinkedList<EventWrapper> lBuffer;

    /***************************************************************************
     * 
     * ITracker methods
     * 
     **************************************************************************/

    @Override
    public void start(Object args) {
        this.mContext = (Context) args;
        // The buffer is recreated on each start, so memory holds only what load restores from the
        // file.
        this.lBuffer = new LinkedList<EventWrapper>();
        // load does not check serialAt, so a file left from an earlier save is read even when
        // serialization is now off.
        load();
    }

    @Override
    public void stop() {
        save();
    }

    /**
     * @brief Serialize non-dispatched events
     * @return true if the events were written
     */
    public boolean save() {
        boolean b = false;
        // Serialization needs a context
        if (mContext != null && serialAt > SERIAL_NEVER) {

            FileOutputStream fos = null;
            try {
                // MODE_PRIVATE truncates the file, so each save replaces the previous snapshot
                // entirely.
                fos = mContext.openFileOutput(getFileName(), Context.MODE_PRIVATE);
                ObjectOutputStream out = new ObjectOutputStream(fos);

                // An array is written instead of the LinkedList because load casts the read object
                // to EventWrapper[].
                out.writeObject(this.lBuffer.toArray(new EventWrapper[0]));

                // Closing the object stream also closes fos; the finally close covers exceptions
                // thrown before this line.
                out.close();
                b = true;
            } catch (FileNotFoundException e) {
                Log.e("PHONEBACKUP", TAG + "serialize", e);
            } catch (IOException e) {
                Log.e("PHONEBACKUP", TAG + "serialize", e);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {}
                }
            }
        }
        return b;
    }

    /**
     * @brief Retreive last events list
     * @return true if the events were read
     */
    public boolean load() {
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "load");
        boolean b = false;

        // Serialization needs a context
        if (mContext != null) {

            FileInputStream fis = null;
            try {
                fis = mContext.openFileInput(getFileName());
                ObjectInputStream in = new ObjectInputStream(fis);
                EventWrapper[] o;
                try {
                    o = (EventWrapper[]) in.readObject();
                    if (o != null) {
                        for (int i = 0; i < o.length; ++i) {
                            // Example: bufferMaxSize 3, replaceOldData true, file holds e1..e5; e1
                            // to e3 fill the buffer, then e4 and e5 each evict the oldest, leaving
                            // e3, e4, e5. In SERIAL_AT_ALL_TRACK each restored event also triggers
                            // a full save.
                            addEventWrapper(o[i]);
                        }
                    }

                } catch (ClassNotFoundException e) {
                    Log.e("PHONEBACKUP", TAG + "deserialize", e);
                    return b;
                }
                in.close();
            } catch (FileNotFoundException e) {
                // A missing file, as on first use, only logs a warning in debug builds and makes
                // load return false.
                if (AppConfig.DEBUG)
                    Log.w("PHONEBACKUP", TAG + e.getLocalizedMessage());
                return b;
            } catch (IOException e) {
                Log.e("PHONEBACKUP", TAG + "deserialize", e);
                return b;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {}
                }
            }

            if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "loaded : " + this.lBuffer.size());
            b = true;
        }

        return b;
    }

    /**
     * Also rewrites the file as an empty array when serialization is enabled, so cleared events do
     * not come back on the next load.
     */
    public void clear() {
        lBuffer.clear();
        save();
    }

    /*
     * write an event
     */
    protected boolean addEventWrapper(final EventWrapper eWrapper) {
        // The return value is true only when the event was rejected because the buffer was full
        // and replaceOldData is false.
        boolean isFull = false;
        // is buffer full ?
        if (lBuffer.size() == bufferMaxSize) {
            // remove old if needed
            if (replaceOldData) {
                lBuffer.poll();
            }
            else {
                isFull = true;
            }
        }
        if (!isFull) {
            // add event to buffer
            lBuffer.add(eWrapper);
            // if needed then serialaze to phone memory
            if (serialAt == SERIAL_AT_ALL_TRACK) {
                save();
            }
        }
        return isFull;
    }

    protected EventWrapper getOldest() {
        EventWrapper eventWrapper = null;
        try {
            // LinkedList.poll returns null on an empty list instead of throwing, so callers get
            // null when nothing is buffered.
            eventWrapper = lBuffer.poll();
        } catch (NoSuchElementException e) {}
        return eventWrapper;
    }

    private String getFileName() {
        if (this.fileName == null) {
            // The runtime class is used, so each subclass reads and writes its own file.
            this.fileName = this.getClass().getCanonicalName();
        }
        return this.fileName;
    }

    /*
     * wrapper for buffered events
     */
    public static class EventWrapper implements Serializable {
        /**
         * A fixed serialVersionUID lets files saved earlier still deserialize after compatible
         * changes to this class.
         */
        private static final long serialVersionUID = 6949121322452299534L;

        public String label;

        public String category;

        public String action;

        public int value;

        public boolean pageOnly;

        @Override
        public String toString() {
            return label;
        }
    }
}
