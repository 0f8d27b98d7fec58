package org.apache.hadoop.io.compress.cmx;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.compress.Compressor;
import org.apache.hadoop.util.NativeCodeLoader;

/**
 * A {@link Compressor} based on the 
 * cmx compression algorithm.
 * 
 */
public class CmxCompressor implements Compressor {


  private static final String _COPYRIGHT =
    "Licensed Materials - Property of Example Corp\n" +
    "(C) Copyright Example Corp. 2014\n" +
    "US Government Users Restricted Rights - Use, duplication " +
    "disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

  private static final Log LOG =
    LogFactory.getLog(CmxCompressor.class.getName());

  // The buffer size for uncompressed input 
  public static final int DEFAULT_UNCOMPRESSED_BUFFER_SIZE =
      64 * 1024;

  // The buffer size for compressed input
  public static final int DEFAULT_COMPRESSED_BUFFER_SIZE =
      64 * 1024;

  // The size of the buffer where we decompress data until limit
  // is reached.
  static final int DEFAULT_DECOMPRESSED_BUFFER_SIZE = 256 * 1024;

  // Extra room allocated at the end of each direct buffer.
  static final int EXTRA_BYTES_NEEDED_FOR_BUFFER = 8;

  // User specified input data that has not been compressed yet
  private byte[] userBuf = null;

  // indicates at what byte we should start reading.
  private int userBufOff = 0;

  // User specified input data that has not been compressed yet
  private int userBufLen = 0;

  // The buffer we use to hold data that we receive from the Hadoop
  // framework. Since the cmxCompressor only accepts data of certain
  // pre-defined sizes, we need to buffer data here and wait until
  // the buffer is full before we compress it.
  private ByteBuffer uncompressedBuf = null;

  // The limit specifies how much data we can store in our uncompressedBuf.
  // The native compressor reads "uncompressedBufLmt".
  private int uncompressedBufLmt = 0;

  // The buffer we use to hold data that we just compressed. We copy
  // data from here to the caller's buffer.
  private ByteBuffer compressedBuf = null;

  // The limit specifies how much data we can store in our compressedBuf.
  private int compressedBufLmt = 0;

  // The limit specifies how much data we can store in our decompressedBuf.
  private int decompressedBufMax = 0;

  // Total number of bytes that have been read as input.
  private long bytesRead = 0;

  // Total number of bytes that have been written to output.
  private long bytesWritten = 0;

  // Indicates if the Hadoop framework has signaled that it has
  // no more data.
  private boolean finish = false;

  // If we just called nativeCompress() and the buffer for
  // uncompressed data was full, we now have data waiting to be
  // compressed. We cannot read userBuf in this case but must first
  // have nativeCompress() compress the data in uncompressedBuf.
  // Otherwise the values in uncompressedBuf would be overwritten.
  private boolean leftoverUncompressedBytes = false;
  
  // Set to 1 once finish() has been called, so the native side pads
  // the last chunk with zeros.
  private int isPadLastChunkWithZeros = 0 ;
  
  //handle that holds the instance of this compressor in the native world.
  private long nativeHandle;

  int counter = 0;

  //These static native methods are used in the static block where we initialize the
  // JNI IDs.
  private static native void nativeInitIDs();

  private native void nativeInit();

  private native void nativeHardReset();
  
  private native int nativeCompress();

  private native void nativeFree();
  
  private native void nativePad();

  static {
    // If this check fails, the class never initialises, and every later use of the class fails
    // with NoClassDefFoundError.
    if (!NativeCodeLoader.buildSupportsCmx()) {
      String msg = "Hadoop was not compiled with CMX support.";
      LOG.error(msg);
      throw new IllegalStateException(msg);
    }
    // Runs once per class load, before any instance calls a native method.
    nativeInitIDs();
  }



  /**
   * Creates a new compressor
   */
  public CmxCompressor() {
    // buf for uncompressed data
    uncompressedBuf = ByteBuffer.allocateDirect(
            DEFAULT_UNCOMPRESSED_BUFFER_SIZE 
            + EXTRA_BYTES_NEEDED_FOR_BUFFER);

    // buf for compressed data
    compressedBuf = ByteBuffer.allocateDirect(
            DEFAULT_COMPRESSED_BUFFER_SIZE
            + EXTRA_BYTES_NEEDED_FOR_BUFFER);
    
    // The buffers are direct so the native side can use them. Each holds 65536 + 8 = 65544 bytes,
    // while only the first 65536 are filled with data.
    init();
  }

  /**
   * Returns the total number of compressed bytes output so far.
   *
   * @return the total (non-negative) number of compressed bytes output so far
   */
  @Override
  public synchronized long getBytesWritten() {
    return bytesWritten;
  }

  /**
   * <p>Compresses a sequence of bytes and returns the number 
   * of bytes stored in the buffer supplied.
   * 
   * <p>
   *
   * @param b Buffer for the compressed data
   * @param off Start offset of the data
   * @param len Size of the buffer
   * @return The actual number of bytes of compressed data.
   */
  @Override
  public synchronized int compress(byte[] b, int off, int len)
          throws IOException {
    if (b == null) {
      throw new NullPointerException();
    }
    
    // Comparing off against b.length - len avoids the int overflow that off + len could cause,
    // e.g. off = 1 with len = Integer.MAX_VALUE.
    if (off < 0 || len < 0 || off > b.length - len) {
      throw new ArrayIndexOutOfBoundsException();
    }

    // Loops until len bytes are delivered or no further progress is possible. The result may be
    // less than len, including 0.
    int compressedBytesNeeded = len;
    do {     
    
      // If we have previously compressed our data and still have some
      // buffered bytes there, use those
      if (compressedBuf.remaining() > 0) {
        int outputBytes = 
                (compressedBytesNeeded > compressedBuf.remaining()) ?
                compressedBuf.remaining() : compressedBytesNeeded;
        compressedBuf.get(b, off, outputBytes);
        compressedBytesNeeded -= outputBytes;
        off += outputBytes;
        bytesWritten += outputBytes;
      } else if (leftoverUncompressedBytes) {
        // Input that the native side did not consume must be compressed before userBuf is read
        // again; otherwise it would be overwritten.
        leftoverUncompressedBytes = compressData(false /*lastChunk*/);
      } else if (userBufLen > 0) {
        // If we get here "leftoverUncompressedBytes" is false, so the
        // uncompressedBuf can be refilled with data from the user.
        if (uncompressedBuf.remaining() <= 0) {
          // After init the limit is 0, so the first fill also takes this branch and opens the full
          // 64 KiB window.
          uncompressedBuf.position(0);
          uncompressedBuf.limit(DEFAULT_UNCOMPRESSED_BUFFER_SIZE);
        }
        int inputBytes = 
                (userBufLen > uncompressedBuf.remaining()) ?
                uncompressedBuf.remaining() : userBufLen;
        uncompressedBuf.put(userBuf, userBufOff, inputBytes);
        userBufOff += inputBytes;
        userBufLen -= inputBytes;
        bytesRead += inputBytes;
        // A chunk that is not the last one is compressed only once exactly 65536 input bytes have
        // been gathered.
        if (uncompressedBuf.remaining() <= 0) {
          // Since we still have data in user buffer 
          // the "lastChunk" flag should be false.
          leftoverUncompressedBytes = compressData(false /*lastChunk*/);
        }
      } else if (finish) {
        
        // A partly filled chunk is cut at its fill level, e.g. 1000 buffered bytes give limit
        // 1000. It then has no room left, so the next pass takes the padding branch.
        if (uncompressedBuf.remaining() > 0) {
          // One final call to compressData() where lastChunk is true
          uncompressedBuf.limit(uncompressedBuf.position());
          leftoverUncompressedBytes = compressData(true /*lastChunk*/);
        } else if (compressedBufLmt != 0) {
          // let the native side pad the last chunk, then hand it out
          nativePad();
          // A non-zero compressedBufLmt means the native side holds output that has not been
          // handed out yet. Zeroing it lets the next pass reach the break.
          compressedBuf.position(0);
          compressedBuf.limit(compressedBufLmt);
          compressedBufLmt = 0;
        } else {
          break;
        }
      } else {
        break;
      }
    } while (compressedBytesNeeded > 0);

    // Counts only the bytes copied into b during this call.
    return len - compressedBytesNeeded;
  }

  // Compresses the filled part of uncompressedBuf natively and exposes
  // the result in compressedBuf. Returns true if uncompressed data is left over.
  private boolean compressData(boolean lastChunk) {
    // The native side compresses uncompressedBufLmt bytes, which is the limit set by the caller.
    uncompressedBufLmt = uncompressedBuf.limit();
    // The flag follows finish, not lastChunk, so a full chunk compressed after finish() is also
    // flagged 1.
    if (finish) {
      isPadLastChunkWithZeros = 1;
    } else {
      isPadLastChunkWithZeros = 0;
    }
    int returnCode = nativeCompress();
    // 0 is the only failure code. Otherwise bit 0x01 means the input was consumed, 0x02 means the
    // compressed buffer is exhausted, and 0x04 means the decompressed maximum was reached.
    if (returnCode == 0) {
      String msg = "There has been an error in native compress!";
      LOG.error(msg);
      throw new IllegalStateException(msg);
    }
    boolean uncompressedConsumed = (returnCode & 0x01) != 0;
    boolean compressedExhausted  = (returnCode & 0x02) != 0;
    boolean decompressedMaxReached  = (returnCode & 0x04) != 0;
    
    if (LOG.isDebugEnabled()) {
      String msg = new StringBuilder()
          .append("uncompressedConsumed> ").append(uncompressedConsumed)
          .append(" : ")
          .append("compressedExhausted> ").append(compressedExhausted)
          .append(" : ")
          .append("decompressedMaxReached> ").append(decompressedMaxReached)
          .toString();
      LOG.debug(msg);
    }
   
    // Unless this is the last chunk or bit 0x02 or 0x04 is set, compressedBuf stays empty and the
    // caller gets nothing yet.
    if ((!lastChunk) && !compressedExhausted && !decompressedMaxReached) {
      compressedBuf.position(0);
      compressedBuf.limit(0);
    } else {
      compressedBuf.position(0);
      // compressedBufLmt is read here as the output size; zeroing it marks that output as handed
      // out.
      compressedBuf.limit(compressedBufLmt);
      compressedBufLmt = 0;
    }
    
    // true makes compress() run compressData again before it reads any more of userBuf.
    return !uncompressedConsumed;
  }


  /**
   * Does nothing; native memory is freed in {@link #finalize()}.
   */
  @Override
  public synchronized void end()  {
  }
  
  
   @Override
  protected synchronized void finalize() {
    // The native memory is released only here, not in end().
    nativeFree();
  }

  /**
   * Signals the compressor that the end of input 
   * data has been reached.
   * 
   */
  @Override
  public synchronized void finish() {
    // Only sets a flag. The final chunk is produced by later compress() calls.
    finish = true;
  }

  /**
   * Returns whether {@link #finish()} has been called and all compressed output handed out.
   */
  @Override
  public synchronized boolean finished() {
    // True once compress() has nothing more to hand out: beyond what needsInput() checks, no
    // chunk or open block is left.
    return finish && needsInput() && !leftoverUncompressedBytes
        && uncompressedBuf.remaining() <= 0 && compressedBufLmt == 0;
  }



  /**
   * Returns the total number of uncompressed bytes input so far.
   *
   * @return the total (non-negative) number of uncompressed bytes input so far
   */
  @Override
  public synchronized long getBytesRead() {
    return bytesRead;
  }

  /**
   * Initialise the Cmx.
   */
  private void init() {
    userBuf = null;
    userBufLen = 0;
    userBufOff = 0;
    bytesWritten = 0;
    bytesRead = 0;
    finish = false;
    
    leftoverUncompressedBytes = false;
        
    uncompressedBuf.position(0);
    uncompressedBuf.limit(0);
    compressedBuf.position(0);
    compressedBuf.limit(0);
    
    // The default limits are visible only during nativeInit. They are zeroed afterwards because
    // compress() treats a non-zero compressedBufLmt as pending output.
    uncompressedBufLmt = DEFAULT_UNCOMPRESSED_BUFFER_SIZE;
    compressedBufLmt = DEFAULT_COMPRESSED_BUFFER_SIZE;
    decompressedBufMax = DEFAULT_DECOMPRESSED_BUFFER_SIZE;
    nativeInit();
    
    uncompressedBufLmt = 0;
    compressedBufLmt = 0;
    isPadLastChunkWithZeros = 0;
  }

  /**
   * Check if there is data that needs to be compressed.
   * @return A boolean indicating if the Compressor needs
   * a new set of data to compress.
   */
  @Override
  public synchronized boolean needsInput() {
    // Ignores input still held in uncompressedBuf, which is not yet compressed. true only means
    // userBuf is used up and no compressed bytes are waiting.
    if (userBufLen > 0) {
      return false;
    }

    if (compressedBuf.remaining() > 0) {
      return false;
    }

    return true;
  }


  /**
   * Resets compressor so that a new set of input data can be processed.
   */
  @Override
  public synchronized void reset() {
    userBuf = null;
    userBufLen = 0;
    userBufOff = 0;
    bytesWritten = 0;
    bytesRead = 0;
    finish = false;
    leftoverUncompressedBytes = false;
    
    uncompressedBuf.position(0);
    uncompressedBuf.limit(0);
    compressedBuf.position(0);
    compressedBuf.limit(0);      
    
    // As in init, the defaults are visible only during nativeHardReset and are zeroed afterwards.
    uncompressedBufLmt = DEFAULT_UNCOMPRESSED_BUFFER_SIZE;
    compressedBufLmt   = DEFAULT_COMPRESSED_BUFFER_SIZE;
    decompressedBufMax = DEFAULT_DECOMPRESSED_BUFFER_SIZE;

    nativeHardReset();
    
    uncompressedBufLmt = 0;
    compressedBufLmt = 0;
    isPadLastChunkWithZeros = 0;
  }

  /**
   * Does nothing.
   */
  @Override
  public synchronized void setDictionary(byte[] b, int off, int len) {
    // Do nothing
  }

  /**
   * Sets input data for compression. 
   * <p>
   *
   * @param b Input data
   * @param off Start offset
   * @param len Length
   */
  @Override
  public synchronized void setInput(byte[] b, int off, int len) {
    if (b == null) {
      throw new NullPointerException();
    }
    if (off < 0 || len < 0 || off > b.length - len) {
      throw new ArrayIndexOutOfBoundsException();
    }
    
    if (finish) {
      String msg = "Compression is about to finish!";
      LOG.error(msg);
      throw new IllegalStateException(msg);
    }
    // b is kept by reference and read lazily by compress(). Its bytes must stay unchanged until
    // userBufLen reaches 0.
    if ( userBufLen != 0) {
      String msg = "Previous input has not been completely consumed yet!";
      LOG.error(msg);
      throw new IllegalStateException(msg);
    }
    
    this.userBuf = b;
    this.userBufOff = off;
    this.userBufLen = len;
  }

  /**
   * Resets the compressor; the configuration is ignored.
   *
   * @param conf Configuration
   */  
  @Override
  public void reinit(Configuration conf) {
    // conf is ignored.
    reset();
  }

}
