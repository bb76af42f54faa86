/*
 * Stand-in for gdx-audio's VorbisDecoder, which no registry here serves: only the members that
 * valvaVik_2 calls. It decodes the Ogg Vorbis file at the first path with JOrbis and writes its
 * samples to a 16-bit PCM WAV file at the second.
 */
package com.badlogic.gdx.audio.io;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VorbisDecoder {
	private final InputStream in;
	private final RandomAccessFile out;
	private final SyncState sync = new SyncState();
	private final StreamState stream = new StreamState();
	private final Page page = new Page();
	private final Packet packet = new Packet();
	private final Info info = new Info();
	private final DspState dsp = new DspState();
	private final Block block = new Block(dsp);
	private int dataBytes = 0;

	public VorbisDecoder(String oggPath, String wavPath) throws IOException {
		in = new FileInputStream(oggPath);
		Comment comment = new Comment();
		info.init();
		comment.init();
		// identification, comment and setup headers
		for (int count = 0; count < 3; count++) {
			if (!nextPacket() || info.synthesis_headerin(comment, packet) < 0) {
				in.close();
				throw new IOException("not an Ogg Vorbis file: " + oggPath);
			}
		}
		dsp.synthesis_init(info);
		block.init(dsp);
		out = new RandomAccessFile(wavPath, "rw");
		out.setLength(0);
	}

	private boolean nextPacket() throws IOException {
		int result;
		while ((result = stream.packetout(packet)) != 1) {
			if (result == 0 && !nextPage()) {
				return false;
			}
		}
		return true;
	}

	private boolean nextPage() throws IOException {
		while (sync.pageout(page) != 1) {
			int index = sync.buffer(4096);
			int read = in.read(sync.data, index, 4096);
			if (read <= 0) {
				return false;
			}
			sync.wrote(read);
		}
		if (page.bos() != 0) {
			stream.init(page.serialno());
		}
		stream.pagein(page);
		return true;
	}

	/** Fills samples with interleaved decoded samples, appends them to the WAV and returns how many; 0 at the end. */
	public int readSamples(short[] samples) throws IOException {
		float[][][] pcm = new float[1][][];
		int[] index = new int[info.channels];
		int frames;
		while ((frames = dsp.synthesis_pcmout(pcm, index)) == 0) {
			if (!nextPacket()) {
				return 0;
			}
			if (block.synthesis(packet) == 0) {
				dsp.synthesis_blockin(block);
			}
		}
		frames = Math.min(frames, samples.length / info.channels);
		ByteBuffer bytes = ByteBuffer.allocate(frames * info.channels * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int frame = 0; frame < frames; frame++) {
			for (int channel = 0; channel < info.channels; channel++) {
				float value = pcm[0][channel][index[channel] + frame] * 32767f;
				short sample = (short)Math.max(-32768f, Math.min(32767f, value));
				samples[frame * info.channels + channel] = sample;
				bytes.putShort(sample);
			}
		}
		dsp.synthesis_read(frames);
		out.write(bytes.array());
		dataBytes += bytes.capacity();
		return frames * info.channels;
	}

	public void createOutputHeader() throws IOException {
		writeHeader();
	}

	/** Writes the header again with the sizes of the samples written so far. */
	public void closeOutputHeader() throws IOException {
		writeHeader();
	}

	private void writeHeader() throws IOException {
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVEfmt ".getBytes()).putInt(16)
			.putShort((short)1).putShort((short)info.channels).putInt(info.rate)
			.putInt(info.rate * info.channels * 2).putShort((short)(info.channels * 2)).putShort((short)16)
			.put("data".getBytes()).putInt(dataBytes);
		out.seek(0);
		out.write(header.array());
	}

	public void dispose() throws IOException {
		in.close();
		out.close();
	}
}
