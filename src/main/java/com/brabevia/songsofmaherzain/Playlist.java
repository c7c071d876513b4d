/*
 * An immutable playlist with two helpers. PlaylistLoader reads and writes its binary file, and
 * PlaylistBuilder assembles one from parallel arrays. Both keep a volatile State that another
 * thread can set to CANCELLED. That stops their loops and keeps them from producing a playlist.
 * write produces exactly the layout that read parses: a marker, a timestamp, the id, the name,
 * four length-prefixed arrays, a track count, then four strings per track.
 */
package com.brabevia.songsofmaherzain;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A playlist: its id and name, the track data copied along with it, and its tracks. */
final class Playlist {
    final String id;
    final String name;
    final String[] sourceIds;
    final long[] startTimes;
    final long[] endTimes;
    final String[] attributions;
    final List<AudioItem> tracks;

    private Playlist(String id, String name, String[] sourceIds, long[] startTimes,
                     long[] endTimes, String[] attributions, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.sourceIds = sourceIds;
        this.startTimes = startTimes;
        this.endTimes = endTimes;
        this.attributions = attributions;
        // tracks is a read-only view, so callers such as showTracks can't change it. The list
        // passed in is wrapped, not copied.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /** The playlist that the loader read; context and flags add nothing to what was read. */
    Playlist(PlaylistLoader loader, Context context, byte flags) {
        // The loader must hold a playlist, from a finished read or from its constructor. The new
        // playlist shares that playlist's arrays and track list.
        this(loader.playlist.id, loader.playlist.name, loader.playlist.sourceIds,
                loader.playlist.startTimes, loader.playlist.endTimes,
                loader.playlist.attributions, loader.playlist.tracks);
    }

    /**
     * Reads a playlist from, and writes one to, an app-private file. The file holds a marker,
     * the time it was written, the playlist's fields and its tracks.
     */
    static final class PlaylistLoader {
        /**
         * Read and write have to match field for field. A change to one needs the same change in
         * the other.
         */
        enum State { PENDING, READING, WRITING, CANCELLED, FAILED, FINISHED }

        private static final int MARKER = 0x504c5331;

        /**
         * The field is volatile, so a CANCELLED set from another thread is seen by read's loop.
         */
        volatile State state = State.PENDING;
        /** When the file that was read, or is being written, was written. */
        long timestampMillis;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Throws FileNotFoundException when there is no such file; a file it can't parse leaves it FAILED. */
        void read(Context context, String filename) throws IOException {
            state = State.READING;
            // A missing file throws FileNotFoundException here, before the try block, so there is
            // nothing to close.
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                // A file with the wrong marker leaves the state FAILED, and the stream is closed
                // in the finally block.
                if (in.readInt() != MARKER) {
                    state = State.FAILED;
                    return;
                }
                long timestamp = in.readLong();
                String id = in.readUTF();
                String name = in.readUTF();
                String[] sourceIds = readStrings(in);
                long[] startTimes = readLongs(in);
                long[] endTimes = readLongs(in);
                String[] attributions = readStrings(in);
                int count = in.readInt();
                List<AudioItem> tracks = new ArrayList<>();
                // Cancellation is checked before each track is read.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // The playlist and timestamp are set only when not cancelled. A cancelled read
                // keeps whatever the loader held before.
                if (!isCancelled()) {
                    timestampMillis = timestamp;
                    playlist = new Playlist(id, name, sourceIds, startTimes, endTimes, attributions, tracks);
                    state = State.FINISHED;
                }
            } catch (EOFException | UTFDataFormatException | NegativeArraySizeException e) {
                state = State.FAILED;
            } finally {
                in.close();
            }
        }

        /**
         * The caller owns the stream and closes it. timestampMillis is set first, so it matches
         * the value written into the file.
         */
        void write(DataOutputStream out) throws IOException {
            timestampMillis = System.currentTimeMillis();
            out.writeInt(MARKER);
            out.writeLong(timestampMillis);
            out.writeUTF(playlist.id);
            out.writeUTF(playlist.name);
            writeStrings(out, playlist.sourceIds);
            writeLongs(out, playlist.startTimes);
            writeLongs(out, playlist.endTimes);
            writeStrings(out, playlist.attributions);
            out.writeInt(playlist.tracks.size());
            for (AudioItem item : playlist.tracks) {
                out.writeUTF(item.file);
                out.writeUTF(item.title);
                out.writeUTF(item.description);
                out.writeUTF(item.type);
            }
        }

        /**
         * The int length prefix sizes the array. A negative length throws
         * NegativeArraySizeException, which read turns into FAILED.
         */
        private static String[] readStrings(DataInputStream in) throws IOException {
            String[] values = new String[in.readInt()];
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readUTF();
            }
            return values;
        }

        private static long[] readLongs(DataInputStream in) throws IOException {
            long[] values = new long[in.readInt()];
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readLong();
            }
            return values;
        }

        /**
         * writeUTF throws UTFDataFormatException for a string longer than 65535 encoded bytes, and
         * a null element throws NullPointerException.
         */
        private static void writeStrings(DataOutputStream out, String[] values) throws IOException {
            out.writeInt(values.length);
            for (String value : values) {
                out.writeUTF(value);
            }
        }

        private static void writeLongs(DataOutputStream out, long[] values) throws IOException {
            out.writeInt(values.length);
            for (long value : values) {
                out.writeLong(value);
            }
        }
    }

    /** Builds a playlist of the given id and name, one track per entry of the expanded arrays. */
    static final class PlaylistBuilder {
        /**
         * Callers may set the four data arrays before build. They default to empty, so a built
         * playlist can always be written.
         */
        enum State { PENDING, RUNNING, CANCELLED, FINISHED }

        volatile State state = State.PENDING;
        final String id;
        final String name;
        /**
         * These empty defaults are written as a length of 0, and read back as empty arrays.
         */
        String[] sourceIds = new String[0];
        long[] startTimes = new long[0];
        long[] endTimes = new long[0];
        String[] attributions = new String[0];
        private final List<AudioItem> tracks = new ArrayList<>();

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * The arrays are parallel, and files.length sets the count. For example, 3 files give 3
         * tracks. If another array is shorter, ArrayIndexOutOfBoundsException is thrown. Calling
         * expand again appends tracks after the ones already added.
         */
        PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A builder that is already cancelled is not moved back to RUNNING, so the
            // cancellation holds.
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /** Returns null once cancelled. */
        Playlist build() {
            // A cancel during expand can leave part of the tracks added. This check keeps such a
            // partial list from becoming a playlist.
            if (isCancelled()) {
                return null;
            }
            state = State.FINISHED;
            return new Playlist(id, name, sourceIds, startTimes, endTimes, attributions, tracks);
        }
    }
}
