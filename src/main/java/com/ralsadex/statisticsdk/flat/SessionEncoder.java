/*
 * Reads and writes the FlatBuffers table of one session, an element of AppData's sessions vector,
 * with its pages held as a nested vector.
 */
package com.ralsadex.statisticsdk.flat;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * FlatBuffers table of one session: start and end time (ms) and the pages shown in it.
 */
public final class SessionEncoder extends Table {
  public SessionEncoder __assign(int _i, ByteBuffer _bb) { __reset(_i, _bb); return this; }

  public long startTime() { int o = __offset(4); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public long endTime() { int o = __offset(6); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public PageEncoder page(int j) { int o = __offset(8); return o != 0 ? new PageEncoder().__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int pageCount() { int o = __offset(8); return o != 0 ? __vector_len(o) : 0; }

  /**
   * pagesOffset must come from createPagesVector, built together with its pages before this call.
   * Times of 0 are left out and read back as 0.
   */
  public static int createSession(FlatBufferBuilder builder, long startTime, long endTime, int pagesOffset) {
    builder.startTable(3);
    builder.addLong(1, endTime, 0L);
    builder.addLong(0, startTime, 0L);
    builder.addOffset(2, pagesOffset, 0);
    return builder.endTable();
  }

  /**
   * Adds page offsets from last to first, so page(0) is data[0]. An empty array gives an empty
   * vector and a pageCount of 0.
   */
  public static int createPagesVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
}
