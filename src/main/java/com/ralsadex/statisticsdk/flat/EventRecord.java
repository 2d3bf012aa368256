/*
 * Reads and writes the FlatBuffers table of one custom event. It is used as an element of
 * AppData's events vector and, through fromByteBuffer, as the root of a single-event file.
 */
package com.ralsadex.statisticsdk.flat;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * FlatBuffers table of one custom event: time (ms), value, name, params (a JSON array string)
 * and type. It is also the root of a single-event file.
 */
public final class EventRecord extends Table {
  /**
   * Forces little-endian order on the given buffer and follows the root offset stored at its
   * position.
   */
  public static EventRecord fromByteBuffer(ByteBuffer _bb) { _bb.order(ByteOrder.LITTLE_ENDIAN); return new EventRecord().__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb); }
  public EventRecord __assign(int _i, ByteBuffer _bb) { __reset(_i, _bb); return this; }

  public long startTime() { int o = __offset(4); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  /**
   * A long here, while EventItem holds an int. A value of 12 reads back as 12L, and an unset value
   * reads back as 0.
   */
  public long eventValue() { int o = __offset(6); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public String eventName() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
  public String eventParams() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null; }
  public short eventType() { int o = __offset(12); return o != 0 ? bb.getShort(o + bb_pos) : 0; }

  /**
   * The name and params strings must be created before this call. Longs are added first, then
   * offsets, then the short, to keep padding small. A params offset of 0 equals the default and
   * leaves the field out, so eventParams() returns null.
   */
  public static int createEventRecord(FlatBufferBuilder builder, long timestamp, long value, int nameOffset, int paramsOffset, short type) {
    startEventRecord(builder);
    addValue(builder, value);
    addTimestamp(builder, timestamp);
    addParams(builder, paramsOffset);
    addName(builder, nameOffset);
    addType(builder, type);
    return endEventRecord(builder);
  }

  public static void startEventRecord(FlatBufferBuilder builder) { builder.startTable(5); }
  public static void addTimestamp(FlatBufferBuilder builder, long timestamp) { builder.addLong(0, timestamp, 0L); }
  public static void addValue(FlatBufferBuilder builder, long value) { builder.addLong(1, value, 0L); }
  public static void addName(FlatBufferBuilder builder, int nameOffset) { builder.addOffset(2, nameOffset, 0); }
  public static void addParams(FlatBufferBuilder builder, int paramsOffset) { builder.addOffset(3, paramsOffset, 0); }
  public static void addType(FlatBufferBuilder builder, short type) { builder.addShort(4, type, 0); }
  public static int endEventRecord(FlatBufferBuilder builder) { return builder.endTable(); }
}
