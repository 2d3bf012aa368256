/*
 * Reads and writes the FlatBuffers table of one page, an element of a session's pages vector.
 */
package com.ralsadex.statisticsdk.flat;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * FlatBuffers table of one page: its name and start and end time (ms).
 */
public final class PageEncoder extends Table {
  public PageEncoder __assign(int _i, ByteBuffer _bb) { __reset(_i, _bb); return this; }

  public String name() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public long startTime() { int o = __offset(6); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public long endTime() { int o = __offset(8); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }

  /**
   * The name string must exist before the table starts, and the two longs go in before the offset.
   * A start or end time of 0 is omitted and reads back as 0.
   */
  public static int createPage(FlatBufferBuilder builder, int nameOffset, long startTime, long endTime) {
    builder.startTable(3);
    builder.addLong(2, endTime, 0L);
    builder.addLong(1, startTime, 0L);
    builder.addOffset(0, nameOffset, 0);
    return builder.endTable();
  }
}
