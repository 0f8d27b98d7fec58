package org.apache.hadoop.io.compress.cmx;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.hadoop.io.compress.CompressionOutputStream;

/**
 * Cmx OutputStream - maintain suitable state flags
 * 
 * This class calls native code to implement its methods.
 * 
 */
public class CmxOutputStream extends CompressionOutputStream {

  // The cmxCompressor associated with the current OutputStream.
  protected CmxCompressor compressor;

  // A cmx-compressed byte[] buffer.
  protected byte[] compressedBytes;

  protected boolean closed = false;

  /**
   * Create a compression output stream that compresses the bytes
   * written to it with the given compressor and writes them to out.
   * 
   * @param out
   */
  public CmxOutputStream(OutputStream out, CmxCompressor compressor, int bufferSize) {
    super(out);

    if (out == null || compressor == null)
      throw new NullPointerException();
    else if (bufferSize <= 0)
      throw new IllegalArgumentException("Illegal bufferSize!");
    
    this.compressor  = compressor;
    this.compressedBytes = new byte[bufferSize];
  }

  private void checkClosed() throws IOException {
    if ( closed )
      throw new IOException("Stream is already closed!");
  }
  
  @Override
  public void close() throws IOException {
    if (!closed) {
      // Finishing first makes sure the last chunk is written before out is closed.
      try {
        finish();
      } finally {
        super.out.close();
        closed = true;
      }
    }
  }

  @Override
  public void finish() throws IOException {
    // Sets the flag first so that writeCompress() also flushes the final partial chunk.
    compressor.finish();
    
    writeCompress();
  }

  private byte[] oneByte = new byte[1];

  @Override
  public void write(int b) throws IOException {
    // Only the low 8 bits of b are written.
    oneByte[0] = (byte) (b & 0xff);
    write(oneByte, 0, oneByte.length);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    checkClosed();
    
    if (b == null)
      throw new NullPointerException();
    else if (off < 0 || len < 0 || off > b.length - len)
      throw new ArrayIndexOutOfBoundsException();
        
    // Throws IllegalStateException once finish() has been called.
    compressor.setInput(b, off, len);
    // Input may stay buffered until 64 KiB have gathered, so this can write nothing.
    writeCompress();
  }

  private void writeCompress() throws IOException {
    int numCompressedBytes;
    
    // Stops at the first 0, i.e. when the compressor has no compressed output to hand out.
    while ((numCompressedBytes = compressor.compress(compressedBytes, 0,
            compressedBytes.length)) > 0)
      out.write(compressedBytes, 0, numCompressedBytes);
  }

  @Override
  public void resetState() throws IOException {
    checkClosed();
    // Resets only the compressor; the closed flag is unchanged.
    compressor.reset();
  }
}
