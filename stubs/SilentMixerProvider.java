// Stand-in for a sound device, for machines that have none (it is not part of the game): a Java Sound
// mixer whose Clip lines read the stream they are opened with and keep position, start, stop, flush
// and close like a clip, with no output. Registered in META-INF/services beside this file.
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;


public class SilentMixerProvider extends MixerProvider {

	private static final SilentMixer mixer = new SilentMixer();

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] {mixer.getMixerInfo()};
	}

	public Mixer getMixer(Mixer.Info info) {
		if ((info != null) && !info.equals(mixer.getMixerInfo())) {
			throw new IllegalArgumentException("not this provider's mixer: " + info);
		}
		return mixer;
	}


	// Lines that need no device: the plain parts every Line has
	static abstract class SilentLine implements Line {
		boolean isOpen = false;
		public void open() throws LineUnavailableException { isOpen = true; }
		public void close() { isOpen = false; }
		public boolean isOpen() { return isOpen; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls: " + control); }
		/**
		 * Listeners are dropped, so no START, STOP, OPEN or CLOSE LineEvent is ever sent, unlike
		 * Java Sound lines, which notify their listeners.
		 */
		public void addLineListener(LineListener listener) {}
		public void removeLineListener(LineListener listener) {}
	}


	static class SilentMixer extends SilentLine implements Mixer {

		private final Mixer.Info info = new Mixer.Info("Silent mixer", "stubs", "stand-in for a sound device", "1.0") {};
		private final Line.Info clipInfo = new Line.Info(Clip.class);

		public Mixer.Info getMixerInfo() { return info; }
		public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
		public Line.Info[] getSourceLineInfo() { return new Line.Info[] {clipInfo}; }
		public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
		public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo(); }
		public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
		// Any request that a Clip satisfies: Clip, DataLine or Line
		public boolean isLineSupported(Line.Info info) { return info.getLineClass().isAssignableFrom(Clip.class); }
		public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
		public Line[] getSourceLines() { return new Line[0]; }
		public Line[] getTargetLines() { return new Line[0]; }
		public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
		public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("no synchronization"); }
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

		public Line getLine(Line.Info info) throws LineUnavailableException {
			if (!isLineSupported(info)) { throw new IllegalArgumentException("not supported: " + info); }
			return new SilentClip();
		}
	}


	// A clip that plays in real time without output: the position runs at the frame rate while it runs
	static class SilentClip extends SilentLine implements Clip {

		private AudioFormat format = null;
		private int bufferSize = 0;
		private int frames = 0;
		private int position = 0;
		private long startNanos = 0;
		private boolean running = false;

		public Line.Info getLineInfo() { return new DataLine.Info(Clip.class, format); }

		public void open(AudioFormat format, byte[] data, int offset, int bufferSize) throws LineUnavailableException {
			if (isOpen) { throw new IllegalStateException("clip is already open"); }
			this.format = format;
			this.bufferSize = bufferSize;
			frames = bufferSize / format.getFrameSize();
			position = 0;
			isOpen = true;
		}

		public void open(AudioInputStream stream) throws LineUnavailableException, IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			stream.transferTo(bytes);
			open(stream.getFormat(), bytes.toByteArray(), 0, bytes.size());
		}

		public void close() {
			stop();
			bufferSize = 0;
			frames = 0;
			position = 0;
			isOpen = false;
		}

		public void start() {
			if (isOpen && !running) {
				startNanos = System.nanoTime();
				running = true;
			}
		}

		public void stop() {
			position = getFramePosition();
			running = false;
		}

		public void drain() {
			while (isActive()) { Thread.onSpinWait(); }
		}

		// Nothing is queued for output, so there is no data to discard
		public void flush() {}

		public boolean isRunning() { return running && (getFramePosition() < frames); }
		public boolean isActive() { return isRunning(); }
		public AudioFormat getFormat() { return format; }
		public int getBufferSize() { return bufferSize; }
		public int available() { return 0; }
		public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
		public int getFrameLength() { return frames; }

		public int getFramePosition() {
			if (!running) { return position; }
			long played = (long) ((System.nanoTime() - startNanos) / 1e9 * format.getFrameRate());
			return (int) Math.min(frames, position + played);
		}

		public long getLongFramePosition() { return getFramePosition(); }
		public long getMicrosecondLength() { return (long) (frames * 1e6 / format.getFrameRate()); }
		public long getMicrosecondPosition() { return (long) (getFramePosition() * 1e6 / format.getFrameRate()); }

		public void setFramePosition(int frame) {
			position = Math.max(0, Math.min(frames, frame));
			startNanos = System.nanoTime();
		}

		public void setMicrosecondPosition(long microseconds) {
			setFramePosition((int) (microseconds * format.getFrameRate() / 1e6));
		}

		/**
		 * Loop points are ignored, and loop plays once from the current position, unlike Java
		 * Sound's Clip, which repeats the loop region count more times, or without end for
		 * LOOP_CONTINUOUSLY.
		 */
		public void setLoopPoints(int start, int end) {}
		public void loop(int count) { start(); }
	}

}
