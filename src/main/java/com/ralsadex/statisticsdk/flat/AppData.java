/*
 * Reads and builds the FlatBuffers root table of stored app data: vectors of sessions, events and
 * exceptions plus a long date. A writer first creates the child tables and their vectors, then
 * calls startAppData, the add methods and endAppData. A reader calls fromByteBuffer and walks each
 * vector by index up to its count.
 */
package com.ralsadex.statisticsdk.flat;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * FlatBuffers root table of a session file or a per-day data file: the sessions, events and
 * exceptions recorded, and the date (ms) of the first session.
 */
public final class AppData extends Table {
  /**
   * Switches the given buffer to little-endian, the FlatBuffers byte order. It then adds the root
   * offset stored at the buffer's position to that position to find the table.
   */
  public static AppData fromByteBuffer(ByteBuffer _bb) { _bb.order(ByteOrder.LITTLE_ENDIAN); return new AppData().__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb); }
  public AppData __assign(int _i, ByteBuffer _bb) { __reset(_i, _bb); return this; }

  /**
   * Vtable slots 4, 6, 8 and 10 hold fields 0 to 3. An absent vector gives null and a count of 0,
   * and an absent date gives 0.
   */
  public SessionEncoder session(int j) { int o = __offset(4); return o != 0 ? new SessionEncoder().__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int sessionCount() { int o = __offset(4); return o != 0 ? __vector_len(o) : 0; }
  public EventRecord event(int j) { int o = __offset(6); return o != 0 ? new EventRecord().__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int eventCount() { int o = __offset(6); return o != 0 ? __vector_len(o) : 0; }
  public ErrorEncoder exception(int j) { int o = __offset(8); return o != 0 ? new ErrorEncoder().__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int exceptionCount() { int o = __offset(8); return o != 0 ? __vector_len(o) : 0; }
  public long date() { int o = __offset(10); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }

  public static void startAppData(FlatBufferBuilder builder) { builder.startTable(4); }
  public static void addSessions(FlatBufferBuilder builder, int sessionsOffset) { builder.addOffset(0, sessionsOffset, 0); }
  /**
   * Offsets are added from last to first because the builder writes backward, so data[0] ends up
   * as element 0.
   */
  public static int createSessionsVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void addEvents(FlatBufferBuilder builder, int eventsOffset) { builder.addOffset(1, eventsOffset, 0); }
  public static int createEventsVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void addExceptions(FlatBufferBuilder builder, int exceptionsOffset) { builder.addOffset(2, exceptionsOffset, 0); }
  public static int createExceptionsVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  /**
   * Default 0L: a date of 0 is left out of the buffer and still reads back as 0.
   */
  public static void addDate(FlatBufferBuilder builder, long date) { builder.addLong(3, date, 0L); }
  public static int endAppData(FlatBufferBuilder builder) { return builder.endTable(); }
}
