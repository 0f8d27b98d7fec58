package org.apache.hadoop.io.compress.cmx;

import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.io.compress.SplitCompressionInputStream;
import org.apache.hadoop.io.compress.SplittableCompressionCodec;

/**
 * Cmx InputStream.
 * 
 * This class calls native code to implement its methods.
 * 
 */
public class CmxInputStream extends SplitCompressionInputStream {

  // The cmxDecompressor associated with the current InputStream.
  public CmxDecompressor decompressor = null;

  /**
   * Sized from io.file.buffer.size; compressed bytes are read from in into this array.
   */
  protected byte[] compressedBytes = null;

  /**
   * Set once the underlying stream has reported the end of its data.
   * {@link #available()} returns 0 only if this flag is set.
   */
  protected boolean endOfStream = false;

  protected boolean closed = false;
  
  private SplittableCompressionCodec.READ_MODE readMode;

  
  /**
   * Create a compression input stream that reads
   * the decompressed bytes from the given stream, using the given
   * decompressor. The stream covers the range from 0 to Long.MAX_VALUE.
   * 
   * @param in
   * @throws IOException
   */
  public CmxInputStream(InputStream in, CmxDecompressor decompressor, int bufferSize)
      throws IOException {
    // here this is basically the range of longs from 0 to the max positive value
    super(in, 0, Long.MAX_VALUE);
    // The whole-stream constructor always uses CONTINUOUS.
    readMode = SplittableCompressionCodec.READ_MODE.CONTINUOUS;
    init(in, decompressor, bufferSize);
  }

  public CmxInputStream(InputStream in, CmxDecompressor decompressor, long start,
      long end, SplittableCompressionCodec.READ_MODE readMode, int bufferSize) throws IOException {
    super(in, start, end);
    this.readMode = readMode;
    init(in, decompressor, bufferSize);
  }
  
  private void init(InputStream in, CmxDecompressor decompressor, int bufferSize) {
    //there had better be a stream to decompress, and a decompressor to use
    if (in == null || decompressor == null) {
      throw new NullPointerException();
    }
    
    else if (bufferSize <= 0) {
      throw new IllegalArgumentException("Illegal bufferSize!");
    }

    this.decompressor = decompressor;
    this.compressedBytes = new byte[bufferSize];
  }

  
  /**
   * Returns 0 once the end of the stream has been reached, 1 otherwise.
   */
  @Override
  public int available() throws IOException {
    checkClosed();
    // This is not a byte count: it is 1 until the end of the stream has been seen, then 0.
    return endOfStream ? 0 : 1;
  }

  private void checkClosed() throws IOException {
    if (closed) {
      throw new IOException("Stream is already closed!");
    }
  }

  @Override
  public void close() throws IOException {
    if (!closed) {
      // Closes only the underlying stream; the decompressor is left as it is.
      in.close();
      closed = true;
    }
  }

  /**
   * Returns the position field of the most recently parsed block header.
   */
  public int getHeaderDecompressedPosition (){
    return decompressor.headerDecompressedPosition;
  }

  // single byte buffer used by read()
  private byte[] oneByte = new byte[1];

  @Override
  public int read() throws IOException {
    checkClosed();
    int bytesRead = read(oneByte, 0, oneByte.length);
    // Masks the byte into 0..255, so that -1 can only mean end of stream.
    return (bytesRead == -1) ? -1 : (oneByte[0] & 0xff);
  }
  

  
  /**
   * Reads from the underlying stream until 
   *    - at least 1 byte is decompressed;
   *    - the end of the stream is detected; or
   *    - an exception is thrown.
   * 
   * @param b buffer to be filled with the decompressed data
   * @param off offset in b at which to start writing
   * @param len maximum number of bytes to be read
   */
  
  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    checkClosed();
    if (b == null) {
      throw new NullPointerException();
    }
    if (off < 0 || len < 0 || off > b.length - len) {
      throw new ArrayIndexOutOfBoundsException();
    }
    
    // Once the end has been reached, -1 is returned until resetState().
    if ( endOfStream )
    	// It does not make sense to keep on reading once we have finished
    	// the stream.
    	return -1;

    if (len == 0) {
      return 0;
    }
    
    int numUncompressedBytes = 0;
    do {
      // New input is read only when the decompressor holds neither input bytes nor output.
      if (decompressor.needsInput()) {
        int bytesRead = in.read(compressedBytes, 0, compressedBytes.length);
        // At the end of the stream, a partly received header or block is dropped.
        if (bytesRead == -1) {
            endOfStream = true;
            return -1;
        }
        decompressor.setInput(compressedBytes, 0, bytesRead);
      }
      // Repeats while 0 bytes come back, e.g. when the input ends in the middle of a block.
      numUncompressedBytes = decompressor.decompress(b, off, len);

    } while (numUncompressedBytes == 0);

    return numUncompressedBytes;
  }

  @Override
  public void resetState() throws IOException {
    checkClosed();
    // Clears endOfStream so that reading can resume.
    decompressor.reset();
    endOfStream = false;
  }
}
