/*
 * Reads and writes the FlatBuffers table of one counter event, the element type of EventList.
 */
package com.ralsadex.statisticsdk.flat.update;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * FlatBuffers table of one counter event: time (ms) of the last call, type, count, name and
 * params (a JSON array string).
 */
public final class UpdateEvent extends Table {
  public UpdateEvent __assign(int _i, ByteBuffer _bb) { __reset(_i, _bb); return this; }

  public long time() { int o = __offset(4); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public short eventType() { int o = __offset(6); return o != 0 ? bb.getShort(o + bb_pos) : 0; }
  public int count() { int o = __offset(8); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public String eventName() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null; }
  public String eventParams() { int o = __offset(12); return o != 0 ? __string(o + bb_pos) : null; }

  /**
   * The name and params strings must be built first. Fields are added largest first: long, then
   * offsets, then int, then short. A count or type of 0 equals the default, so it is not stored
   * and reads back as 0.
   */
  public static int createUpdateEvent(FlatBufferBuilder builder, long time, short eventType, int count, int eventNameOffset, int eventParamsOffset) {
    builder.startTable(5);
    builder.addLong(0, time, 0L);
    builder.addOffset(4, eventParamsOffset, 0);
    builder.addOffset(3, eventNameOffset, 0);
    builder.addInt(2, count, 0);
    builder.addShort(1, eventType, 0);
    return builder.endTable();
  }
}
