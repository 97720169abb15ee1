/*
 * Serializes one Playlist to a versioned binary stream and reads it back from an app-private file,
 * tracking the load in a shared state field. write stamps savedAt and emits a fixed field order,
 * and load must read that same order. Only a complete, valid read replaces playlist. moveTo keeps
 * a CANCELLED set by another thread from being overwritten.
 */
package com.gartefen.Kiyosaki;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Saves a playlist with the time of saving to an app-private file and loads it back. The file is
 * binary: MAGIC, VERSION, savedAt, the playlist's fields and modes, its current index and items.
 */
public class PlaylistStore {
    private static final int MAGIC = 0x504C5354; // "PLST"
    private static final int VERSION = 1;

    /** Set to CANCELLED from another thread to stop a load. */
    public volatile TaskState state = TaskState.PENDING;
    /** When the playlist was saved (ms since the epoch). */
    public long savedAt;
    Playlist playlist;

    public PlaylistStore() {
    }

    public PlaylistStore(Playlist playlist) {
        this.playlist = playlist;
    }

    /** True when the load was cancelled. A file that is no playlist leaves state ERROR instead. */
    public boolean isInvalid() {
        return state == TaskState.CANCELLED;
    }

    public void write(DataOutputStream out) throws IOException {
        // savedAt is taken when writing starts and is stored in the header it describes.
        savedAt = System.currentTimeMillis();
        out.writeInt(MAGIC);
        out.writeInt(VERSION);
        out.writeLong(savedAt);
        Playlist p = playlist;
        for (String s : new String[] { p.id, p.name, p.folder, p.baseUrl, p.imageUrl, p.author, p.category,
                p.itemActivity }) {
            writeString(out, s);
        }
        // Modes and types are stored by constant name, so a name that is no longer a constant
        // makes load end in ERROR.
        out.writeUTF(p.repeatMode.name());
        out.writeUTF(p.shuffleMode.name());
        // Written as is; load restores it without a range check.
        out.writeInt(p.currentIndex);
        out.writeInt(p.items.size());
        for (AudioItem item : p.items) {
            out.writeInt(item.getDuration());
            out.writeUTF(item.getType().name());
            for (String s : new String[] { item.getUri(), item.getTitle(), item.getDescription(), item.getDate(),
                    item.getAlbum(), item.getArtist(), item.getYear() }) {
                writeString(out, s);
            }
        }
    }

    /** Throws FileNotFoundException when the file does not exist. */
    public void load(Context context, String fileName) throws IOException {
        moveTo(TaskState.RUNNING);
        // openFileInput throws before the try, and IOExceptions other than EOF pass through the
        // finally; both leave state at RUNNING.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            // A wrong header stops the load before reading further, and playlist keeps its earlier
            // value.
            if (in.readInt() != MAGIC || in.readInt() != VERSION) {
                moveTo(TaskState.ERROR);
                return;
            }
            savedAt = in.readLong();
            // Java evaluates arguments left to right, so the three reads take id, name and folder
            // in the order they were written.
            Playlist p = new Playlist(readString(in), readString(in), readString(in));
            p.baseUrl = readString(in);
            p.imageUrl = readString(in);
            p.author = readString(in);
            p.category = readString(in);
            p.itemActivity = readString(in);
            p.repeatMode = RepeatMode.valueOf(in.readUTF());
            p.shuffleMode = ShuffleMode.valueOf(in.readUTF());
            p.currentIndex = in.readInt();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                // On cancel the partly read items are dropped and playlist is not replaced.
                if (state == TaskState.CANCELLED) {
                    return;
                }
                int duration = in.readInt();
                AudioType type = AudioType.valueOf(in.readUTF());
                // The string reads follow the write order: uri, title, description, date, album,
                // artist, year.
                p.items.add(new AudioItem(readString(in), readString(in), readString(in), duration, readString(in),
                        readString(in), readString(in), readString(in), type));
            }
            playlist = p;
            moveTo(TaskState.DONE);
        } catch (EOFException e) {
            // A file that ends early is no playlist: a failed load.
            moveTo(TaskState.ERROR);
        } catch (IllegalArgumentException e) {
            // A mode or type name that is no constant.
            moveTo(TaskState.ERROR);
        } finally {
            in.close();
        }
    }

    /** A cancel, set from another thread, stays: no later state replaces it. */
    private void moveTo(TaskState next) {
        if (state != TaskState.CANCELLED) {
            state = next;
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        // The flag before each string lets null come back as null; writeUTF throws for a string
        // longer than 65535 encoded bytes.
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }
}
