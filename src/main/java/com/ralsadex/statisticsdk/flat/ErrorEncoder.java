/*
 * Reads and writes the FlatBuffers table of one error record, an element of AppData's exceptions
 * vector.
 */
package com.ralsadex.statisticsdk.flat;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * FlatBuffers table of one recorded error: time (ms), app version code and name, message and
 * stack trace.
 */
public final class ErrorEncoder extends Table {
  public ErrorEncoder __assign(int _i, ByteBuffer _bb) { __reset(_i, _bb); return this; }

  public long time() { int o = __offset(4); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public short versionCode() { int o = __offset(6); return o != 0 ? bb.getShort(o + bb_pos) : 0; }
  public String versionName() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
  public String message() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null; }
  public String content() { int o = __offset(12); return o != 0 ? __string(o + bb_pos) : null; }

  /**
   * The version name, message and content strings must already be in the builder, since no string
   * can be made while a table is open. Fields go in largest first (long, then offsets, then
   * short), which keeps padding small. Field ids, not call order, fix each field's vtable slot.
   */
  public static int createError(FlatBufferBuilder builder, long time, short versionCode, int versionNameOffset, int messageOffset, int contentOffset) {
    builder.startTable(5);
    builder.addLong(0, time, 0L);
    builder.addOffset(4, contentOffset, 0);
    builder.addOffset(3, messageOffset, 0);
    builder.addOffset(2, versionNameOffset, 0);
    builder.addShort(1, versionCode, 0);
    return builder.endTable();
  }
}
