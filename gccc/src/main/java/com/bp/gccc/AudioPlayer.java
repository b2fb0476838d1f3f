/*
 * Plays sampled audio through a Java Sound source line. The file and byte-array variants each
 * start a new thread that opens an AudioInputStream and hands it to the stream variant, so their
 * callers return at once. The stream variant plays on the calling thread and blocks until playback
 * has drained. Errors are printed and the sound is skipped.
 */
package com.bp.gccc;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class AudioPlayer
{
	/**
	 * Number of bytes read from the stream and written to the line on each pass of the copy loop.
	 */
	private final static int EXTERNAL_BUFFER_SIZE = 128000;

	/** Play a given audio file.
	    @param strFilename Name of the audio file.
	 */
	public static void play(final String strFilename)
	{
    Thread t = new Thread(new Runnable() {
        public void run() {
          try {
            AudioInputStream audioInputStream = null;
            File soundFile = new File(strFilename);
            audioInputStream = AudioSystem.getAudioInputStream(soundFile);
            play(audioInputStream);
            // Only the file variant closes its stream, and only when play returned without
            // throwing.
            audioInputStream.close();
          }
          catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      });
    t.start();
	}


  public static void play(final byte[] byteArray)
	{
    Thread t = new Thread(new Runnable() {
      public void run() {
        try {
          AudioInputStream audioInputStream = null;
          ByteArrayInputStream byteArrayStream = new
              ByteArrayInputStream(byteArray);

          audioInputStream = AudioSystem.getAudioInputStream(byteArrayStream);
          play(audioInputStream);
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    });
    t.start();
  }

  /**
   * Opens a line matching the stream's format, then copies the stream into it in buffer-sized
   * chunks until read returns -1.
   */
  public static void play(AudioInputStream audioInputStream)
  {
		AudioFormat	audioFormat = audioInputStream.getFormat();
    SourceDataLine line = null;
     DataLine.Info	info = new DataLine.Info(SourceDataLine.class, audioFormat);
    try {
      line = (SourceDataLine) AudioSystem.getLine(info);
      line.open(audioFormat);
   }
    catch (LineUnavailableException e) {
      e.printStackTrace();
      return;
    }
    catch (Exception e) {
      e.printStackTrace();
      return;
    }

		// Here the line is open: a failure to get or open it was reported above, and nothing is
		// played.
		line.start();

		int	nBytesRead = 0;
		byte[]	abData = new byte[EXTERNAL_BUFFER_SIZE];
		while (nBytesRead != -1) {
      try {
        nBytesRead = audioInputStream.read(abData, 0, abData.length);
      }
      catch (IOException e) {
				e.printStackTrace();
			}
      // read returns -1 at the end of the stream, and that value must not reach write as a length.
      if (nBytesRead >= 0) line.write(abData, 0, nBytesRead);
		}

		// drain blocks until all queued audio has played; closing first would cut off the tail.
		line.drain();
		line.close();

  }

}
