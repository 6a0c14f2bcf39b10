/*
 * Converts between WAVE files and int sample arrays, one instance handling a single file in one
 * direction. openWavFile parses the RIFF header through readHeader and leaves the stream at the
 * first sample, after which readFrames decodes blocks of bytes into per-channel arrays. newWavFile
 * validates the format and writes a complete 44-byte header sized for the promised frame count,
 * and write encodes frames after it. Both directions share mFrameCounter, the scratch buffer and
 * the little-endian helpers, and close pads an odd-sized data chunk before closing the output.
 */
package com.calrozo.wavfiletools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes PCM RIFF/WAVE files: little-endian samples of validBits bits (8-bit ones
 * unsigned), channels interleaved frame by frame. A file is open either for reading
 * (openWavFile) or for writing (newWavFile).
 */
public class WavFile {
    /**
     * Frames per block: reads and writes move at most this many frames through mBuffer at a time,
     * which bounds the buffer's size.
     */
    private static final int BUFFER_FRAMES = 4096;

    private InputStream mInput;
    private OutputStream mOutput;
    private int mNumChannels;
    private long mNumFrames;
    private long mSampleRate;
    private int mValidBits;
    private int mBytesPerSample;
    /**
     * Frames read or written so far; compared with mNumFrames to stop reads at the end of the data
     * and to reject writes past it.
     */
    private long mFrameCounter;
    private byte[] mBuffer = new byte[0];

    private WavFile() {
    }

    /**
     * Opens the file for reading and parses its header up to the data chunk.
     *
     * @param buffered          reads through a buffer
     * @param skipUnknownChunks skips chunks other than "fmt " and "data" instead of failing on them
     */
    public static WavFile openWavFile(File file, boolean buffered, boolean skipUnknownChunks) throws IOException, WavFileException {
        WavFile wavFile = new WavFile();
        InputStream input = new FileInputStream(file);
        wavFile.mInput = buffered ? new BufferedInputStream(input) : input;
        try {
            // On a bad header the stream is closed before rethrowing, since the caller never
            // receives the WavFile to close.
            wavFile.readHeader(skipUnknownChunks);
        } catch (IOException | WavFileException e) {
            wavFile.mInput.close();
            throw e;
        }
        return wavFile;
    }

    /**
     * Creates the file and writes a header for numFrames frames, which must all be written before
     * close.
     */
    public static WavFile newWavFile(File file, int numChannels, long numFrames, int validBits, long sampleRate) throws IOException, WavFileException {
        // Rounds bits up to whole bytes, e.g. 12 bits gives (12 + 7) / 8 = 2 bytes.
        int bytesPerSample = (validBits + 7) / 8;
        long dataSize = numFrames * bytesPerSample * numChannels;
        // The RIFF size field holds 36 + dataSize plus a possible pad byte and must fit in 32
        // unsigned bits, so dataSize may be at most 0xFFFFFFFF - 37; channels must fit their
        // 16-bit field.
        if (numChannels < 1 || numChannels > 0xFFFF || validBits < 2 || validBits > 32 || numFrames < 0
                || sampleRate < 1 || sampleRate > 0xFFFFFFFFL || dataSize > 0xFFFFFFFFL - 37) {
            throw new WavFileException("Unsupported format: " + numChannels + " channels, " + numFrames
                    + " frames, " + validBits + " bits, " + sampleRate + " Hz");
        }
        WavFile wavFile = new WavFile();
        wavFile.mNumChannels = numChannels;
        wavFile.mNumFrames = numFrames;
        wavFile.mValidBits = validBits;
        wavFile.mBytesPerSample = bytesPerSample;
        wavFile.mSampleRate = sampleRate;

        // Bytes per frame, e.g. 2 channels of 16 bits give 4, and at 44100 Hz a byte rate of
        // 176400.
        int blockAlign = bytesPerSample * numChannels;
        byte[] header = new byte[44];
        putId(header, 0, "RIFF");
        // 36 covers "WAVE", the 24-byte format chunk and the 8-byte data chunk header; an odd
        // dataSize adds the pad byte that close writes.
        putLE(header, 4, 4, 36 + dataSize + (dataSize & 1));
        putId(header, 8, "WAVE");
        putId(header, 12, "fmt ");
        putLE(header, 16, 4, 16);
        putLE(header, 20, 2, 1);
        putLE(header, 22, 2, numChannels);
        putLE(header, 24, 4, sampleRate);
        putLE(header, 28, 4, sampleRate * blockAlign);
        putLE(header, 32, 2, blockAlign);
        putLE(header, 34, 2, validBits);
        putId(header, 36, "data");
        putLE(header, 40, 4, dataSize);

        wavFile.mOutput = new BufferedOutputStream(new FileOutputStream(file));
        wavFile.mOutput.write(header);
        return wavFile;
    }

    /**
     * Walks chunk by chunk after the 12-byte RIFF/WAVE preamble, taking the format from "fmt " and
     * stopping right after the "data" chunk header, so the next byte read is the first sample.
     */
    private void readHeader(boolean skipUnknownChunks) throws IOException, WavFileException {
        byte[] header = new byte[12];
        readFully(header, 12);
        if (!"RIFF".equals(getId(header, 0)) || !"WAVE".equals(getId(header, 8))) {
            throw new WavFileException("Not a RIFF/WAVE file");
        }

        boolean formatFound = false;
        byte[] chunkHeader = new byte[8];
        while (true) {
            readFully(chunkHeader, 8);
            String chunkId = getId(chunkHeader, 0);
            long chunkSize = getLE(chunkHeader, 4, 4);
            if (chunkId.equals("fmt ")) {
                if (chunkSize < 16) {
                    throw new WavFileException("Format chunk too short");
                }
                // Only the 16 standard PCM fields are read: tag at 0, channels at 2, rate at 4,
                // block align at 12 and bits at 14; the byte rate at 8 is not used.
                byte[] format = new byte[16];
                readFully(format, 16);
                mNumChannels = (int) getLE(format, 2, 2);
                mSampleRate = getLE(format, 4, 4);
                mValidBits = (int) getLE(format, 14, 2);
                mBytesPerSample = (mValidBits + 7) / 8;
                // Block align must match what the bits imply, e.g. 2 channels of 24 bits need 6.
                if (getLE(format, 0, 2) != 1 || mNumChannels == 0 || mValidBits < 2 || mValidBits > 32
                        || getLE(format, 12, 2) != mBytesPerSample * mNumChannels) {
                    throw new WavFileException("Not an uncompressed PCM format");
                }
                // Skips any extension bytes past the first 16, plus the pad byte of an odd-sized
                // chunk.
                skip(chunkSize - 16 + (chunkSize & 1));
                formatFound = true;
            } else if (chunkId.equals("data")) {
                if (!formatFound) {
                    throw new WavFileException("Data chunk before format chunk");
                }
                // Integer division drops a trailing partial frame, e.g. 10 bytes of stereo 16-bit
                // data give 2 frames.
                mNumFrames = chunkSize / (mBytesPerSample * mNumChannels);
                return;
            } else if (skipUnknownChunks) {
                // RIFF chunks start at even offsets, so an odd size is followed by a pad byte.
                skip(chunkSize + (chunkSize & 1));
            } else {
                throw new WavFileException("Unknown chunk " + chunkId);
            }
        }
    }

    public long getNumFrames() {
        return mNumFrames;
    }

    public long getSampleRate() {
        return mSampleRate;
    }

    public int getNumChannels() {
        return mNumChannels;
    }

    public int getValidBits() {
        return mValidBits;
    }

    /**
     * Reads up to numFramesToRead frames, channel c of frame i into sampleBuffer[c][i]. Returns
     * the number of frames read, fewer than asked at the end of the data.
     */
    public int readFrames(int[][] sampleBuffer, int numFramesToRead) throws IOException, WavFileException {
        if (mInput == null) {
            throw new WavFileException("Not open for reading");
        }
        int frameSize = mBytesPerSample * mNumChannels;
        int framesRead = 0;
        // Loops block by block; each pass takes the smallest of what is still asked, one block,
        // and what remains in the data.
        while (framesRead < numFramesToRead && mFrameCounter < mNumFrames) {
            int frames = (int) Math.min(Math.min(numFramesToRead - framesRead, BUFFER_FRAMES), mNumFrames - mFrameCounter);
            byte[] bytes = getBuffer(frames * frameSize);
            readFully(bytes, frames * frameSize);
            int position = 0;
            // Bytes are interleaved frame by frame, so position steps through every channel of
            // frame i before frame i + 1; sampleBuffer needs a row per channel, each at least
            // numFramesToRead long.
            for (int i = 0; i < frames; i++, framesRead++) {
                for (int c = 0; c < mNumChannels; c++, position += mBytesPerSample) {
                    sampleBuffer[c][framesRead] = getSample(bytes, position);
                }
            }
            mFrameCounter += frames;
        }
        // Zero once every frame has been read.
        return framesRead;
    }

    /**
     * Writes numFramesToWrite frames from an interleaved buffer (frame i, channel c at
     * i * channels + c).
     */
    public int writeFrames(int[] sampleBuffer, int numFramesToWrite) throws IOException, WavFileException {
        return write(null, sampleBuffer, numFramesToWrite);
    }

    /**
     * Writes numFramesToWrite frames, channel c of frame i from sampleBuffer[c][i].
     */
    public int writeFrames(int[][] sampleBuffer, int numFramesToWrite) throws IOException, WavFileException {
        return write(sampleBuffer, null, numFramesToWrite);
    }

    private int write(int[][] channels, int[] interleaved, int numFramesToWrite) throws IOException, WavFileException {
        if (mOutput == null) {
            throw new WavFileException("Not open for writing");
        }
        // Checked before any byte is written, so an over-long request leaves the file as it was.
        if (mFrameCounter + numFramesToWrite > mNumFrames) {
            throw new WavFileException("More frames than the header holds");
        }
        int frameSize = mBytesPerSample * mNumChannels;
        int framesWritten = 0;
        while (framesWritten < numFramesToWrite) {
            int frames = Math.min(numFramesToWrite - framesWritten, BUFFER_FRAMES);
            byte[] bytes = getBuffer(frames * frameSize);
            int position = 0;
            for (int i = 0; i < frames; i++, framesWritten++) {
                for (int c = 0; c < mNumChannels; c++, position += mBytesPerSample) {
                    // Exactly one of channels and interleaved is non-null, chosen by the public
                    // overload that called in.
                    putSample(bytes, position, channels != null ? channels[c][framesWritten]
                            : interleaved[framesWritten * mNumChannels + c]);
                }
            }
            mOutput.write(bytes, 0, frames * frameSize);
            mFrameCounter += frames;
        }
        return framesWritten;
    }

    public void close() throws IOException {
        if (mInput != null) {
            mInput.close();
            mInput = null;
        }
        if (mOutput != null) {
            // Matches the pad byte counted into the header's RIFF size for an odd data size, e.g.
            // 3 mono 8-bit frames.
            if ((mNumFrames * mBytesPerSample * mNumChannels) % 2 != 0) {
                mOutput.write(0);
            }
            mOutput.close();
            mOutput = null;
        }
    }

    /**
     * Returns a buffer at least size long, possibly longer, so callers always pass explicit
     * lengths.
     */
    private byte[] getBuffer(int size) {
        if (mBuffer.length < size) {
            mBuffer = new byte[size];
        }
        return mBuffer;
    }

    private int getSample(byte[] bytes, int position) {
        int value = (int) getLE(bytes, position, mBytesPerSample);
        // 8-bit WAVE samples are unsigned, so 128 maps to 0.
        if (mBytesPerSample == 1) {
            return value - 128;
        }
        // Wider samples are signed: shifting the top byte up to bit 31 and arithmetically back
        // sign-extends, e.g. 24-bit 0xFFFFFF becomes -1; 4-byte samples shift by 0.
        int shift = 32 - 8 * mBytesPerSample;
        return (value << shift) >> shift;
    }

    private void putSample(byte[] bytes, int position, int value) {
        // Adds 128 back for 8-bit; putLE keeps only the low bytes, so negative values are stored
        // as two's complement.
        putLE(bytes, position, mBytesPerSample, mBytesPerSample == 1 ? value + 128 : value);
    }

    /**
     * InputStream.read may return fewer bytes than asked, so this loops until length bytes have
     * arrived or the stream ends.
     */
    private void readFully(byte[] bytes, int length) throws IOException, WavFileException {
        int offset = 0;
        while (offset < length) {
            int read = mInput.read(bytes, offset, length - offset);
            if (read < 0) {
                throw new WavFileException("Unexpected end of file");
            }
            offset += read;
        }
    }

    private void skip(long count) throws IOException, WavFileException {
        while (count > 0) {
            // skip may return 0 without being at the end; reading one byte tells the two cases
            // apart and still advances.
            long skipped = mInput.skip(count);
            if (skipped <= 0) {
                if (mInput.read() < 0) {
                    throw new WavFileException("Unexpected end of file");
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }

    private static long getLE(byte[] bytes, int position, int length) {
        long value = 0;
        // Builds from the last, most significant byte down, e.g. bytes 0x44 0xAC 0x00 0x00 give
        // 0xAC44 = 44100.
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[position + i] & 0xFF);
        }
        return value;
    }

    private static void putLE(byte[] bytes, int position, int length, long value) {
        for (int i = 0; i < length; i++) {
            // Writes the low byte first and drops any bits beyond length bytes.
            bytes[position + i] = (byte) (value >> (8 * i));
        }
    }

    private static String getId(byte[] bytes, int position) {
        return new String(bytes, position, 4, StandardCharsets.US_ASCII);
    }

    private static void putId(byte[] bytes, int position, String id) {
        System.arraycopy(id.getBytes(StandardCharsets.US_ASCII), 0, bytes, position, 4);
    }
}
