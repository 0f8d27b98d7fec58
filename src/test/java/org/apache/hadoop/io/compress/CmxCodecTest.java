/*
 * Tests the cmx codec end to end through Hadoop's codec factory, CodecPool and stream classes.
 * Helpers make repeatable data seeded by its size, run it through the codec, read the
 * little-endian block headers back out of the compressed bytes, and hand-build blocks with a zlib
 * body from Deflater. The tests check round trips and header fields, reading that starts at a
 * block, reset and pooled reuse, refusal of malformed input, and the rules by which blocks close.
 * Each test uses the codec the factory picks for a ".cmx" path.
 */
package org.apache.hadoop.io.compress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.Deflater;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.compress.cmx.CmxCompressor;
import org.apache.hadoop.io.compress.cmx.CmxDecompressor;
import org.apache.hadoop.io.compress.cmx.CmxInputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The codec's jobs, run through Hadoop's CompressionCodecFactory and CodecPool with libcmx.
 */
public class CmxCodecTest {

  /**
   * JUnit gives each test a fresh directory and deletes it afterwards; readsFromABlock writes its
   * compressed file here so the local FileSystem can open it as a seekable stream.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final Configuration conf = new Configuration();

  /**
   * The factory picks the codec by the ".cmx" extension alone;
   * hadoopFindsTheCodecAndPoolsItsCompressors checks that this yields a CmxCodec.
   */
  private final CompressionCodec codec =
      new CompressionCodecFactory(conf).getCodec(new Path("data.cmx"));

  // ---------------------------------------------------------------- data and blocks

  private static byte[] text(int size) {
    // Seeding with the size makes every call with the same size return the same bytes.
    Random random = new Random(size);
    String[] words = new String[500];
    for (int i = 0; i < words.length; i++) {
      // Each word is an unsigned 32-bit value in base 36, at most seven characters, and reusing
      // only 500 of them makes the text compress well.
      words[i] = Long.toString(random.nextLong() & 0xffffffffL, 36);
    }
    StringBuilder sb = new StringBuilder();
    while (sb.length() < size) {
      sb.append(words[random.nextInt(words.length)]).append(' ');
    }
    // The loop can overshoot by up to one word and a space, so the substring trims it to exactly
    // size bytes; text(1) is the first character of one word.
    return sb.substring(0, size).getBytes(StandardCharsets.US_ASCII);
  }

  private static byte[] randomBytes(int size) {
    byte[] b = new byte[size];
    new Random(size).nextBytes(b);
    return b;
  }

  /**
   * Closing the stream in try-with-resources finishes it, so the last block is written before the
   * bytes are taken.
   */
  private byte[] compress(byte[] data, Compressor compressor) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (CompressionOutputStream out = codec.createOutputStream(bytes, compressor)) {
      out.write(data);
    }
    return bytes.toByteArray();
  }

  private byte[] decompress(byte[] compressed) throws IOException {
    try (InputStream in = codec.createInputStream(new ByteArrayInputStream(compressed))) {
      return in.readAllBytes();
    }
  }

  /** The header fields of each block: length, uncompressed length, position, MAJOR version. */
  private static List<int[]> blocks(byte[] compressed) {
    List<int[]> blocks = new ArrayList<>();
    // Each header starts with four little-endian ints; only these four are read, and the two that
    // follow are stepped over along with the body.
    ByteBuffer b = ByteBuffer.wrap(compressed).order(ByteOrder.LITTLE_ENDIAN);
    while (b.position() < compressed.length) {
      int start = b.position();
      int[] header = {b.getInt(), b.getInt(), b.getInt(), b.getInt()};
      blocks.add(header);
      // The first header field is the block's whole length, header included, so adding it to the
      // block's start lands on the next header.
      b.position(start + header[0]);
    }
    return blocks;
  }

  /** A block built by hand: a zlib body and a header that says the given lengths and version. */
  private static byte[] block(byte[] data, int position, int uncompressedLength, int major) {
    Deflater deflater = new Deflater();
    deflater.setInput(data);
    deflater.finish();
    // The 64 spare bytes leave room for zlib's overhead when the input does not shrink; deflate
    // returns how many bytes it wrote.
    byte[] body = new byte[data.length + 64];
    int bodyLength = deflater.deflate(body);
    // The header is six 4-byte ints, 24 bytes, and the length field counts them too: a 17-byte
    // body gives a length of 41.
    ByteBuffer b = ByteBuffer.allocate(24 + bodyLength).order(ByteOrder.LITTLE_ENDIAN);
    b.putInt(24 + bodyLength).putInt(uncompressedLength).putInt(position).putInt(major)
        .putInt(0).putInt(0).put(body, 0, bodyLength);
    return b.array();
  }

  private static byte[] block(String data, int position) {
    byte[] bytes = data.getBytes(StandardCharsets.US_ASCII);
    // Version 1 is the MAJOR version the decompressor accepts, and the uncompressed length is the
    // true one.
    return block(bytes, position, bytes.length, 1);
  }

  private static byte[] concat(byte[] a, byte[] b) {
    // copyOf pads with zeros up to the joint length, and b is then copied over that tail.
    byte[] c = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, c, a.length, b.length);
    return c;
  }

  // ---------------------------------------------------------------- the jobs

  @Test
  public void compressesAnySizeWhole() throws IOException {
    // Several blocks of text, incompressible bytes, about one chunk, one byte and nothing at all.
    for (byte[] data : new byte[][] {text(3 << 20), randomBytes(1 << 20), text(64 << 10),
        text(1), new byte[0]}) {
      byte[] compressed = compress(data, codec.createCompressor());
      assertArrayEquals("size " + data.length, data, decompress(compressed));
      // Hadoop's own stream drains the compressor until finished() says all is handed out
      ByteArrayOutputStream drained = new ByteArrayOutputStream();
      try (CompressionOutputStream out = new CompressorStream(drained, codec.createCompressor())) {
        out.write(data);
      }
      // The codec's own output stream and a plain CompressorStream must produce identical bytes.
      assertArrayEquals(compressed, drained.toByteArray());
      long position = 0;
      for (int[] block : blocks(compressed)) {
        // Positions run on from block to block: if the first block holds 131072 uncompressed
        // bytes, the second says 131072.
        assertEquals(position, block[2]);
        assertEquals(1, block[3]);
        position += block[1];
      }
      // For empty input this holds whether no block or one empty block is written, since both give
      // 0.
      assertEquals(data.length, position);
      // Only the 3 MiB text is required to shrink, to under half its size.
      assertTrue(data.length != 3 << 20 || compressed.length < data.length / 2);
    }
  }

  @Test
  public void decompressesBlocks() throws IOException {
    Decompressor decompressor = CodecPool.getDecompressor(codec);
    // "hello, " is 7 bytes, so the second block's position 7 continues the first.
    byte[] file = concat(block("hello, ", 0), block("world", 7));
    try (InputStream in = codec.createInputStream(new ByteArrayInputStream(file), decompressor)) {
      assertEquals("hello, world", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
    }
  }

  @Test
  public void hadoopFindsTheCodecAndPoolsItsCompressors() {
    CompressionCodecFactory factory = new CompressionCodecFactory(conf);
    assertTrue(codec instanceof CmxCodec);
    assertSame(CmxCodec.class, factory.getCodecByName("cmx").getClass());
    assertSame(CmxCodec.class, factory.getCodecByName("CmxCodec").getClass());

    Compressor compressor = CodecPool.getCompressor(codec);
    Decompressor decompressor = CodecPool.getDecompressor(codec);
    assertTrue(compressor instanceof CmxCompressor);
    assertTrue(decompressor instanceof CmxDecompressor);
    CodecPool.returnCompressor(compressor);
    CodecPool.returnDecompressor(decompressor);
    // The pool gives back the very instances returned to it, which is why reset must leave them as
    // good as new.
    assertSame(compressor, CodecPool.getCompressor(codec));
    assertSame(decompressor, CodecPool.getDecompressor(codec));
  }

  @Test
  public void readsFromABlock() throws IOException {
    byte[] data = text(1 << 20);
    byte[] compressed = compress(data, codec.createCompressor());
    // The first block's length is where the second block starts, and its uncompressed length is
    // how much data comes before that block.
    int start = blocks(compressed).get(0)[0];
    int skipped = blocks(compressed).get(0)[1];
    FileSystem fs = FileSystem.getLocal(conf);
    Path path = new Path(folder.getRoot().getPath(), "data.cmx");
    try (FSDataOutputStream out = fs.create(path)) {
      out.write(compressed);
    }
    SplittableCompressionCodec splittable = (SplittableCompressionCodec) codec;
    try (InputStream in = splittable.createInputStream(fs.open(path),
        CodecPool.getDecompressor(codec), start, compressed.length,
        SplittableCompressionCodec.READ_MODE.BYBLOCK)) {
      assertArrayEquals(Arrays.copyOfRange(data, skipped, data.length), in.readAllBytes());
    }

    ByteArrayInputStream notSeekable = new ByteArrayInputStream(compressed);
    try {
      splittable.createInputStream(notSeekable, codec.createDecompressor(), start,
          compressed.length, SplittableCompressionCodec.READ_MODE.BYBLOCK);
      fail("a stream that is not Seekable was taken");
    } catch (IOException expected) {
      // The stream is refused before a byte is read, so all of it is still available.
      assertEquals(compressed.length, notSeekable.available());
    }
  }

  @Test
  public void resetMakesCompressorsAndDecompressorsNew() throws IOException {
    byte[] first = text(300 << 10);
    byte[] second = randomBytes(100 << 10);
    Compressor compressor = CodecPool.getCompressor(codec);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    CompressionOutputStream out = codec.createOutputStream(bytes, compressor);
    out.write(first);
    out.finish();
    // After finish() the first stream's bytes are complete, so this size marks where the second
    // stream begins.
    int firstLength = bytes.size();
    out.resetState();
    out.write(second);
    out.close();
    byte[] both = bytes.toByteArray();
    assertArrayEquals(concat(first, second), decompress(both));
    // After resetState() the next stream's positions restart at 0 rather than running on from the
    // first.
    assertEquals(0, blocks(Arrays.copyOfRange(both, firstLength, both.length)).get(0)[2]);

    CodecPool.returnCompressor(compressor);
    // A pooled compressor reused after return must write exactly what the reset stream wrote for
    // the same input.
    assertArrayEquals(Arrays.copyOfRange(both, firstLength, both.length),
        compress(second, CodecPool.getCompressor(codec)));

    // a reader that stops in the middle of a block, then gives its decompressor back
    Decompressor decompressor = CodecPool.getDecompressor(codec);
    InputStream cut = new ByteArrayInputStream(both, 0, 100);
    try (InputStream in = codec.createInputStream(cut, decompressor)) {
      // Only 100 bytes of the first block are there, and the test expects end of stream rather
      // than an error.
      assertEquals(-1, in.read());
    }
    CodecPool.returnDecompressor(decompressor);
    byte[] compressedSecond = compress(second, codec.createCompressor());
    try (InputStream in = codec.createInputStream(new ByteArrayInputStream(compressedSecond),
        CodecPool.getDecompressor(codec))) {
      // A decompressor returned in the middle of a block must still decode a whole new stream once
      // reused.
      assertArrayEquals(second, in.readAllBytes());
    }
  }

  @Test
  public void reportsThePositionOfTheBlockBeingRead() throws IOException {
    byte[] compressed = compress(text(1 << 20), codec.createCompressor());
    int firstBlock = blocks(compressed).get(0)[1];
    try (CmxInputStream in =
        (CmxInputStream) codec.createInputStream(new ByteArrayInputStream(compressed))) {
      in.readNBytes(firstBlock);
      // Having read exactly the first block's bytes, the stream has not yet opened the second
      // block.
      assertEquals(0, in.getHeaderDecompressedPosition());
      in.read();
      assertEquals(firstBlock, in.getHeaderDecompressedPosition());
    }
  }

  @Test
  public void refusesBadData() throws IOException {
    byte[] good = block("some data", 0);
    byte[] shortLength = good.clone();
    // Lowering the length field's low byte to 23 makes it smaller than the 24-byte header.
    shortLength[0] = 23;
    byte[] hugeUncompressed = good.clone();
    // Byte 7 is the high byte of the little-endian uncompressed length, so this adds 16777216 to
    // the true 9.
    hugeUncompressed[7] = 1;
    assertRefused(IOException.class, "compressed block length", shortLength);
    assertRefused(IOException.class, "decompressed block length", hugeUncompressed);

    byte[] damaged = good.clone();
    // Flipping two bytes near the end of the zlib body makes the native inflate fail.
    damaged[good.length - 6] ^= 0x55;
    damaged[good.length - 5] ^= 0x55;
    assertRefused(IllegalStateException.class, "native decompress", damaged);
    // The header says 10 uncompressed bytes while the body inflates to 9.
    assertRefused(IllegalStateException.class, "does not match",
        block("some data".getBytes(StandardCharsets.US_ASCII), 0, 10, 1));
    assertRefused(IllegalStateException.class, "MAJOR version 2 and MINOR version: 0. "
        + "The Decompressor only supports MAJOR versions up to: 1.",
        block("some data".getBytes(StandardCharsets.US_ASCII), 0, 9, 2));

    CompressionOutputStream out = codec.createOutputStream(new ByteArrayOutputStream());
    out.close();
    try {
      out.write(1);
      fail("a closed stream took data");
    } catch (IOException expected) {
    }
    Compressor compressor = codec.createCompressor();
    compressor.finish();
    try {
      compressor.setInput(new byte[1], 0, 1);
      fail("the compressor took input after finish()");
    } catch (IllegalStateException expected) {
    }
  }

  private void assertRefused(Class<? extends Exception> type, String message, byte[] file) {
    try {
      decompress(file);
      fail("decoded: " + message);
    } catch (Exception e) {
      // Comparing classes with assertSame demands the exact exception type, not a subclass.
      assertSame(type, e.getClass());
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  // ---------------------------------------------------------------- how blocks close

  @Test
  public void blocksCloseAtTheLargestLengthOrUncompressedCount() throws IOException {
    // zeros shrink so far that a block closes when it holds 262144 uncompressed bytes
    List<int[]> zeros = blocks(compress(new byte[1 << 20], codec.createCompressor()));
    // 1 MiB of zeros is four blocks of 262144 uncompressed bytes each.
    assertEquals(4, zeros.size());
    for (int[] block : zeros) {
      assertEquals(256 << 10, block[1]);
    }
    // text closes a block before the next chunk takes it past 65536 bytes: whole chunks only
    List<int[]> text = blocks(compress(text(1 << 20), codec.createCompressor()));
    // The last block is skipped because it holds whatever is left over and may close for that
    // reason alone.
    for (int[] block : text.subList(0, text.size() - 1)) {
      assertTrue(block[0] <= 65536 && block[1] < (256 << 10));
      assertEquals(0, block[1] % (64 << 10));
    }
    // a chunk of random bytes fits no block whole: as much of it as fits fills a block
    int[] random = blocks(compress(randomBytes(64 << 10), codec.createCompressor())).get(0);
    // 65536 random bytes compress to slightly more than 65536, so a block holds only part of the
    // chunk and comes close to the limit.
    assertTrue(random[0] <= 65536 && random[0] > 65000 && random[1] < (64 << 10));
  }
}
