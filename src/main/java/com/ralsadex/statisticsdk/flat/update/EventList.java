/*
 * Reads and writes the FlatBuffers root table of the counter-event file, which holds only a vector
 * of UpdateEvent tables.
 */
package com.ralsadex.statisticsdk.flat.update;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * FlatBuffers root table of the counter-event file: one UpdateEvent a name.
 */
public final class EventList extends Table {
  /**
   * Sets little-endian order on the buffer and follows the root offset stored at its position.
   */
  public static EventList fromByteBuffer(ByteBuffer _bb) { _bb.order(ByteOrder.LITTLE_ENDIAN); return new EventList().__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb); }
  public EventList __assign(int _i, ByteBuffer _bb) { __reset(_i, _bb); return this; }

  public UpdateEvent event(int j) { int o = __offset(4); return o != 0 ? new UpdateEvent().__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  /**
   * 0 when the vector is absent, in which case event(j) returns null.
   */
  public int eventCount() { int o = __offset(4); return o != 0 ? __vector_len(o) : 0; }

  public static void startEventList(FlatBufferBuilder builder) { builder.startTable(1); }
  public static void addEvents(FlatBufferBuilder builder, int eventsOffset) { builder.addOffset(0, eventsOffset, 0); }
  /**
   * Builds back to front, so data[0] becomes event(0). Every UpdateEvent must be finished before
   * this call, and this call must come before startEventList.
   */
  public static int createEventsVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static int endEventList(FlatBufferBuilder builder) { return builder.endTable(); }
}
