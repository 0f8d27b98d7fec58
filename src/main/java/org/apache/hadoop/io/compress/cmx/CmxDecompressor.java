package org.apache.hadoop.io.compress.cmx;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.compress.Decompressor;
import org.apache.hadoop.util.NativeCodeLoader;

/**
 * A {@link Decompressor} based on the 
 * cmx compression algorithm.
 * 
 */
public class CmxDecompressor implements Decompressor {
  private static final Log LOG =
    LogFactory.getLog(CmxDecompressor.class.getName());

  // The buffer size for compressed input
  static final int DEFAULT_COMPRESSED_BUFFER_SIZE =
      64 * 1024;

  // The buffer size for decompressed output
  static final int DEFAULT_DECOMPRESSED_BUFFER_SIZE =
      256 * 1024;

  /**
   * Extra room at the end of each direct buffer, as in CmxCompressor.
   */
  static final int EXTRA_BYTES_NEEDED_FOR_BUFFER = 8;
  
  // length in bytes of the compression header
  static final int HEADER_SIZE = 24;
  // offset in the header where the field compressedLength has its first byte
  static final int HEADER_COMPRESSED_LENGTH_OFFSET = 0;
  // offset in the header where the field decompressedLength has its first byte
  static final int HEADER_DECOMPRESSED_LENGTH_OFFSET = 4;
  // offset in the header where the field decompressedPosition has its first byte
  static final int HEADER_DECOMPRESSED_POSITION_OFFSET = 8;

  /**
   * Native return codes. 0 is also treated as a failure in decompressData().
   */
  final static int RC_MISMATCH_SIZE_DECOMPRESSED_BYTES=-1;
  final static int RC_INCORRECT_MAJOR_VERSION=-2;
  
  
  // Values read from the header of the current compressed block
  // (little-endian fields).
  int headerCompressedLength=0;
  // value read from the stream.
  int headerDecompressedLength=0;
  // value read from the stream.
  int headerDecompressedPosition=0;
  

  // User specified input data that has not been decompressed yet
  private byte[] userBuf = null;
  
  // indicates at what byte we should start reading.
  private int userBufOff = 0;
  
  // User specified input data that has not been decompressed yet
  private int userBufLen = 0;

  // The buffer we use to hold data that we receive from the Hadoop
  // framework. Since the cmxDecompressor only accepts data of certain
  // pre-defined sizes, we need to buffer data here and wait until
  // the buffer is full before we decompress it.
  private ByteBuffer compressedBuf = null;

  // The limit specifies how much data we can store in our compressedBuf.
  // The native decompressor reads "compressedBufLmt".
  private int compressedBufLmt = 0;

  // The buffer we use to hold data that we just decompressed. We copy
  // data from here to the caller's buffer.
  private ByteBuffer decompressedBuf = null;
  
  // The limit specifies how much data we can store in our decompressedBuf.
  private int decompressedBufLmt = 0;

  // Total number of bytes that have been read as input.
  private long bytesRead = 0;
  
  // Total number of bytes that have been written to output.
  private long bytesWritten = 0;

  // Indicates if we have already received the compressed header
  // for the current compressed block.
  private boolean receivedCompressedHeader = false;

  /**
   * These stay -1 until the native getters fill them; that happens only on a version mismatch.
   */
  private int fileMajorVersion       = -1;
  private int fileMinorVersion       = -1;
  private int decompressorMajorVersion = -1;

  //handle that holds the instance of this decompressor in the native world.
  private long nativeHandle;

  //These static native methods are used in the static block where we initialize the
  // JNI IDs.
  private static native void nativeInitIDs();
  
  private native void nativeInit();

  private native int nativeDecompress();
  private native void nativeFree();
  private native void nativeReset();
  private native void nativeGetFileVersion();
  private native void nativeGetDecompressorVersion();

  static {
    if (!NativeCodeLoader.buildSupportsCmx()) {
      String msg = "Hadoop was not compiled with CMX support.";
      LOG.error(msg);
      throw new IllegalStateException(msg);
    }
    nativeInitIDs();
  }


  /**
   * Creates a new decompressor.
   */
  public CmxDecompressor() {
    // 65536 + 8 = 65544 bytes. A block, header included, may not exceed this capacity.
    compressedBuf = ByteBuffer.allocateDirect(
                DEFAULT_COMPRESSED_BUFFER_SIZE
                + EXTRA_BYTES_NEEDED_FOR_BUFFER);
    
    decompressedBuf = ByteBuffer.allocateDirect(
                DEFAULT_DECOMPRESSED_BUFFER_SIZE
                + EXTRA_BYTES_NEEDED_FOR_BUFFER);
    init();
  }

  /**
   * (Re-)initialise this cmxDecompressor.
   * 
   */
  private void init() {
    
    headerCompressedLength = 0 ;
    headerDecompressedLength = 0 ;
    headerDecompressedPosition = 0 ;
    
    
    userBuf = null;
    userBufLen = 0;
    userBufOff = 0;
    
    compressedBuf.position(0);
    // The first HEADER_SIZE (24) bytes received fill only the header.
    compressedBuf.limit(HEADER_SIZE);
    decompressedBuf.position(0);
    decompressedBuf.limit(0);
    
    compressedBufLmt = DEFAULT_COMPRESSED_BUFFER_SIZE;
    decompressedBufLmt = DEFAULT_DECOMPRESSED_BUFFER_SIZE;
    
    nativeInit();
  }


  @Override
  public boolean finished() {
    // Always false. The end of data is detected from the underlying stream instead.
    return false;
  }

  /**
   * Does nothing; native memory is freed in {@link #finalize()}.
   */
  @Override
  public synchronized void end() {
  }

  /**
   * Frees the native memory of this cmxDecompressor.
   */
  @Override
  protected synchronized void finalize() {
    nativeFree();
  }

  /**
   * Checks if the Decompressor needs a dictionary.
   * 
   * @return <code>false</code> all the time since we do not
   * use a DICTIONARY
   *
   */
  @Override
  public synchronized boolean needsDictionary() {
    return false;
  }

  /**
   * Fills specified buffer with uncompressed data. Returns actual number
   * of bytes of uncompressed data.
   * A return value of 0 indicates that {@link #needsInput()} should be called 
   * in order to determine if more input data is required.
   *
   * @param b Buffer for the decompressed data
   * @param off Start offset of the data
   * @param len Size of the buffer
   * @return The actual number of bytes of cmxDecompressed data.
   */
  @Override
  public synchronized int decompress(byte[] b, int off, int len)
          throws IOException {
    if (b == null) {
      throw new NullPointerException();
    }
    if (off < 0 || len < 0 || off > b.length - len) {
      throw new ArrayIndexOutOfBoundsException();
    }

    int decompressedBytesNeeded = len;
    
    do {
      // If we have previously decompressed our data and still have some
      // buffered bytes there, use those
      if (decompressedBuf.remaining() > 0) {
        int outputBytes = Math.min(decompressedBytesNeeded, decompressedBuf.remaining());
        decompressedBuf.get(b, off, outputBytes);
        decompressedBytesNeeded -= outputBytes;
        off += outputBytes;
        bytesWritten += outputBytes;
      } else if (userBufLen > 0) {
        // Copies no further than the current limit, which is the end of either the 24-byte header
        // or the block.
        int inputBytes = Math.min(userBufLen, compressedBuf.remaining());
        
        compressedBuf.put(userBuf, userBufOff, inputBytes);
        userBufOff += inputBytes;
        userBufLen -= inputBytes;
        bytesRead += inputBytes;
        
        // compressedBuf is full: either a header or a whole block is present
        if (compressedBuf.remaining() <= 0) {
            // Alternates between the header phase and the body phase, one block at a time.
            if (receivedCompressedHeader) {
              // Must run before compressedBuf is rewound, since the native side reads the filled
              // block.
              decompressData();
              receivedCompressedHeader = false;
              
              // prepare compressed buffer for copy in of the header data
              compressedBuf.position(0);
              compressedBuf.limit(HEADER_SIZE);
            }
            else {
              receivedCompressedHeader = true;

              // Little-endian: byte 3 is the most significant. E.g. bytes 00 01 00 00 give 256.
              // Four 8-bit shifts push any value left from the previous block out of the int.
              for (int i = HEADER_COMPRESSED_LENGTH_OFFSET + 3;
                  i >= HEADER_COMPRESSED_LENGTH_OFFSET; i--) {
                headerCompressedLength <<= 8;
                headerCompressedLength += compressedBuf.get(i)& 0xFF;
              }
              
              // The length counts the 24-byte header, so it must lie between 24 and 65544.
              if (headerCompressedLength < HEADER_SIZE
                  || headerCompressedLength > compressedBuf.capacity()) {
                throw new IOException("Invalid compressed block length "
                    + headerCompressedLength + " in block header");
              }

              // the block ends after headerCompressedLength bytes
              compressedBuf.limit(headerCompressedLength);
              // The body bytes that follow are appended after the header, because the position
              // stays at 24.
              for (int i = HEADER_DECOMPRESSED_LENGTH_OFFSET + 3;
                  i >= HEADER_DECOMPRESSED_LENGTH_OFFSET; i--) {
                headerDecompressedLength <<= 8;
                headerDecompressedLength += compressedBuf.get(i )& 0xFF;
              }

              // The decompressed size must fit decompressedBuf, which holds at most 262144 + 8 =
              // 262152 bytes.
              if (headerDecompressedLength < 0
                  || headerDecompressedLength > decompressedBuf.capacity()) {
                throw new IOException("Invalid decompressed block length "
                    + headerDecompressedLength + " in block header");
              }

              // This value is not range-checked; it is only exposed through
              // CmxInputStream.getHeaderDecompressedPosition().
              for (int i = HEADER_DECOMPRESSED_POSITION_OFFSET + 3;
                  i >= HEADER_DECOMPRESSED_POSITION_OFFSET; i--) {
                headerDecompressedPosition <<= 8;
                headerDecompressedPosition += compressedBuf.get(i)& 0xFF ;
              }
            }
        }
      } else {
        // Input is used up, so the result may be below len, including 0.
        break;
      }
    } while (decompressedBytesNeeded > 0);

    return len - decompressedBytesNeeded;
  }

 private void decompressData() {
    /***
     * We need to decompress everything that is in compressedBuf
     * (from position() until limit())
     */
    compressedBufLmt = compressedBuf.limit();
    int returnCode = nativeDecompress();
    
    if (returnCode == 0) {
      String msg = "There has been an error in native decompress!";
      LOG.error(msg);
      throw new IllegalStateException(msg);
    } else if (returnCode == RC_MISMATCH_SIZE_DECOMPRESSED_BYTES) {
      String msg = "The length of decompressed data does not match the header!";
      LOG.error(msg);
      throw new IllegalStateException(msg);
    } else if (returnCode == RC_INCORRECT_MAJOR_VERSION) {
      // The version fields are filled only for this message.
      nativeGetFileVersion();
      nativeGetDecompressorVersion();
      String msg = "The file was written in MAJOR version " 
          + fileMajorVersion + " and MINOR version: " 
          + fileMinorVersion
          + ". The Decompressor only supports MAJOR versions up to: "
          + decompressorMajorVersion + ".";
      LOG.error(msg);
      throw new IllegalStateException(msg);
    }    
    decompressedBuf.position(0);
    // The output size is taken from the header, not from the native side.
    decompressedBuf.limit(headerDecompressedLength);
  }
  
  
  
  /**
   * Returns <code>true</code> if the input data buffer is empty and
   * {@link #setInput(byte[], int, int)} should be called to
   * provide more input.
   * 
   * @return <code>true</code> if the input data buffer is empty and
   * {@link #setInput(byte[], int, int)} should be called in
   * order to provide more input.
   */
  @Override
  public synchronized boolean needsInput() {
    // Also true while a header or block is only partly received, since more input is needed then.
    if (userBufLen > 0) {
      return false;
    }
    
    if (decompressedBuf.remaining() > 0) {
      return false;
    }

    return true;

  }

  /**
   * Resets decompressor so that a new set of input data can be processed.
   */
  @Override
  public synchronized void reset() {
    headerDecompressedPosition = 0 ;
    headerDecompressedLength = 0;
    headerCompressedLength = 0;
    userBuf = null;
    userBufLen = 0;
    userBufOff = 0;
    receivedCompressedHeader = false;
    
    compressedBuf.position(0);
    compressedBuf.limit(HEADER_SIZE);
    
    decompressedBuf.position(0);
    decompressedBuf.limit(0);
    
    compressedBufLmt   = DEFAULT_COMPRESSED_BUFFER_SIZE;
    decompressedBufLmt = DEFAULT_DECOMPRESSED_BUFFER_SIZE; 
    
    nativeReset();
  }

  /**
   * Not needed.
   */
  @Override
  public synchronized void setDictionary(byte[] b, int off, int len) {
    // do nothing
  }

  /**
   * Sets input data for decompression.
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
    if (userBufLen != 0) {
      // Only logs. Any bytes left from the previous input are replaced and never decompressed.
      LOG.error("Previous input has not been completely consumed yet!");
    }
    this.userBuf = b;
    this.userBufOff = off;
    this.userBufLen = len;
  }

  /**
   * Gets the number of unprocessed data in the input of the Decompressor.
   *
   * @return The number of unprocessed byte data in the input of the Decompressor.
   */
  @Override
  public int getRemaining() {
    // Bytes copied into compressedBuf count as processed.
    return userBufLen;
  }
}
