package org.apache.hadoop.io.compress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Seekable;
import org.apache.hadoop.io.compress.cmx.CmxCompressor;
import org.apache.hadoop.io.compress.cmx.CmxDecompressor;
import org.apache.hadoop.io.compress.cmx.CmxInputStream;
import org.apache.hadoop.io.compress.cmx.CmxOutputStream;

/**
 * This class creates cmx compressors/decompressors.
 */
@InterfaceAudience.Public
@InterfaceStability.Evolving
public class CmxCodec implements Configurable, SplittableCompressionCodec {
  /**
   * Default size of an IO compression buffer.
   */
  static final int DEFAULT_IO_BUFFER_SIZE = 4 * 1024;

  /**
   * Must be set through setConf before any create*Stream method is called, since each of them
   * reads io.file.buffer.size from it.
   */
  Configuration conf;

  /**
   * Set the configuration to be used by this object.
   * 
   * @param conf the configuration object.
   */
  @Override
  public void setConf(Configuration conf) {
    this.conf = conf;
  }

  /**
   * Return the configuration used by this object.
   * 
   * @return the configuration object used by this object.
   */
  @Override
  public Configuration getConf() {
    return conf;
  }

  /**
   * Create a {@link CompressionOutputStream} that will write to the given
   * {@link OutputStream}.
   * 
   * @param out the location for the final output stream
   * @return a stream the user can write uncompressed data to, to have it
   * compressed
   * @throws IOException
   */
  @Override
  public CompressionOutputStream createOutputStream(OutputStream out)
      throws IOException {
    // The buffer size comes from io.file.buffer.size and defaults to 4096 bytes (4 * 1024). It
    // sizes the byte array the stream uses to pass compressed data to the underlying stream.
    return new CmxOutputStream(out, (CmxCompressor) createCompressor(),
        conf.getInt("io.file.buffer.size", DEFAULT_IO_BUFFER_SIZE));
  }

  /**
   * Create a {@link CompressionOutputStream} that will write to the given
   * {@link OutputStream} with the given {@link Compressor}.
   * 
   * @param out the location for the final output stream
   * @param compressor compressor to use
   * @return a stream the user can write uncompressed data to, to have it
   * compressed
   * @throws IOException
   */
  @Override
  public CompressionOutputStream createOutputStream(OutputStream out,
      Compressor compressor) throws IOException {
    // The compressor must be a CmxCompressor; any other Compressor fails here with a
    // ClassCastException.
    return new CmxOutputStream(out, (CmxCompressor) compressor,
        conf.getInt("io.file.buffer.size", DEFAULT_IO_BUFFER_SIZE));
  }

  /**
   * Create a new {@link Compressor} for use by this {@link CompressionCodec}.
   * 
   * @return a new compressor for use by this codec.
   */
  @Override
  public Compressor createCompressor() {
    return new CmxCompressor();
  }

  /**
   * Create a new {@link Decompressor} for use by this {@link CompressionCodec}.
   * 
   * @return a new decompressor for use by this codec.
   */
  @Override
  public Decompressor createDecompressor() {
    return new CmxDecompressor();
  }

  /**
   * Create a {@link CompressionInputStream} that will read from the given
   * InputStream and return a stream for uncompressing data.
   * 
   * @param in the stream to read compressed bytes from
   * @return a stream to read uncompressed bytes from
   * @throws IOException
   */
  @Override
  public CompressionInputStream createInputStream(InputStream in)
      throws IOException {
    return new CmxInputStream(in, (CmxDecompressor) createDecompressor(),
        conf.getInt("io.file.buffer.size", DEFAULT_IO_BUFFER_SIZE));
  }

  /**
   * Create a {@link CompressionInputStream} that will read from the given
   * {@link InputStream} with the given {@link Decompressor}.
   * 
   * @param in the stream to read compressed bytes from
   * @param decompressor decompressor to use
   * @return a stream to read uncompressed bytes from
   * @throws IOException
   */
  @Override
  public CompressionInputStream createInputStream(InputStream in,
      Decompressor decompressor) throws IOException {
    // The decompressor must be a CmxDecompressor; any other Decompressor fails here with a
    // ClassCastException.
    return new CmxInputStream(in, (CmxDecompressor) decompressor,
        conf.getInt("io.file.buffer.size", DEFAULT_IO_BUFFER_SIZE));
  }

  /**
   * Create a stream decompressor that will read from the given input stream.
   * 
   * @param seekableIn the input stream to read from
   * @param decompressor decompressor to use
   * @param start the start of the data region of interest
   * @param end the end of the data region of interest
   * @param readMode controls whether progress is reported continuously or
   * intermittently by the returned stream.
   * @return a new compression input stream providing the region of interest
   * @throws IOException
   */
  @Override
  public SplitCompressionInputStream createInputStream(
      InputStream seekableIn, Decompressor decompressor, long start, long end,
      READ_MODE readMode) throws IOException {
    // Only a Seekable stream can be positioned at start, so anything else is rejected before any
    // data is read.
    if (!(seekableIn instanceof Seekable)) {
      throw new IOException("seekableIn must be an instance of " +
          Seekable.class.getName());
    }

    // position the stream at the start of the region of interest
    ((Seekable) seekableIn).seek(start);

    // start and end are passed on unchanged. Decoding begins at the byte at start, so start has to
    // be where a block header begins.
    return new CmxInputStream(seekableIn,
        (CmxDecompressor) decompressor, start, end, readMode,
        conf.getInt("io.file.buffer.size", DEFAULT_IO_BUFFER_SIZE));
  }

  /**
   * Get the type of {@link Compressor} needed by this {@link CompressionCodec}.
   * 
   * @return the type of compressor needed by this codec.
   */
  @Override
  public Class<? extends Compressor> getCompressorType() {
    // Must name the same class that createCompressor returns.
    return CmxCompressor.class;
  }

  /**
   * Get the type of {@link Decompressor} needed by this {@link CompressionCodec}
   * .
   * 
   * @return the type of decompressor needed by this codec.
   */
  @Override
  public Class<? extends Decompressor> getDecompressorType() {
    // Must name the same class that createDecompressor returns.
    return CmxDecompressor.class;
  }

  /**
   * Get the default filename extension for this kind of compression.
   * 
   * @return the extension including the '.'
   */
  @Override
  public String getDefaultExtension() {
    // The extension includes the leading dot.
    return ".cmx";
  }

}
